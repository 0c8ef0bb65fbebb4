/*
 * Builds the about content on a three-column GridBagLayout. An icon slot sits in column 0 and a
 * title image spans columns 1 and 2. Below that come rows of titles in column 1 and values in
 * column 2, with a tiled bar across all columns at the bottom. The icon label starts empty:
 * showSplash fills it and hideSplash clears it, so the splash is set only while shown.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.VersionInfo;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class AboutPanel {
	private final JLabel iconLabel = new JLabel();
	private final ImageIcon splashIcon;
	private final JPanel panel;
	
	public AboutPanel() {
		splashIcon = UiUtils.loadIcon("about_splash.gif", "title");
		panel = new JPanel();
		buildLayout();
	}

    /**
     * Two constraint objects move down together: textgbc for titles in column 1 and dtagbc for
     * values in column 2. Each row step increments both gridy values so the rows stay aligned.
     * setConstraints copies the constraints, so changing an object after a component is added does
     * not affect that component.
     */
    private void buildLayout() {
        GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		// With a null background the panel takes its parent's background, which here is the
		// dialog's white.
		panel.setBackground(null);
		
		GridBagConstraints gbc;
		
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHEAST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		
		GridBagConstraints textgbc = new GridBagConstraints();
		textgbc.anchor = GridBagConstraints.NORTHWEST;
		textgbc.gridwidth = 2;
		textgbc.gridx = 1;
		textgbc.gridy = 0;
		textgbc.ipadx = 10;
		textgbc.ipady = 20;
		layout.setConstraints(iconLabel, gbc);
		panel.add(iconLabel);
		
		JLabel namelabel = new JLabel(UiUtils.loadIcon("about_splash_name.gif", "title"));
		layout.setConstraints(namelabel, textgbc);
		panel.add(namelabel);
		
		textgbc.anchor = GridBagConstraints.NORTHWEST;
		textgbc.ipady = 5;
		textgbc.gridwidth = 1;
		textgbc.gridy++;
		
		GridBagConstraints dtagbc = new GridBagConstraints();
		dtagbc.anchor = GridBagConstraints.NORTHWEST;
		dtagbc.gridwidth = 1;
		dtagbc.ipadx = 10;
		dtagbc.ipady = 5;
		dtagbc.gridx = 2;
		dtagbc.gridy = textgbc.gridy;
		JLabel copyright = new JLabel("Copyright (C) 2002  Example Tools Ltd" );
		layout.setConstraints(copyright, dtagbc);
		panel.add(copyright);
		
		 
		textgbc.gridy++;
		dtagbc.gridy++;
		JTextArea link=new JTextArea("http://www.example-tools.example/clover" );
		link.setEditable(false);
		link.setBorder(null);
		layout.setConstraints(link, dtagbc);
		panel.add(link);
		
		textgbc.gridy++;
		dtagbc.gridy++;
		JLabel versionTitle = new JLabel("Version:");
		layout.setConstraints(versionTitle, textgbc);
		panel.add(versionTitle);
		JLabel versionLabel = new JLabel(VersionInfo.VERSION);
		layout.setConstraints(versionLabel, dtagbc);
		panel.add(versionLabel);

		textgbc.gridy++;
		dtagbc.gridy++;
		JLabel infoTitle = new JLabel("License:");
		layout.setConstraints(infoTitle, textgbc);
		panel.add(infoTitle);
        
        // Licensee and key appear on two lines. Forty columns sets the preferred width, and the
        // borderless scroll pane keeps the text looking like a label.
        JTextArea infoLabel = new JTextArea(VersionInfo.licensee+"\n"+VersionInfo.licenseKey);
        infoLabel.setColumns(40);
		infoLabel.setEditable(false);
        infoLabel.setBorder(null);
        JScrollPane scroll = new JScrollPane(infoLabel);
        scroll.setBorder(null);
        layout.setConstraints(scroll, dtagbc);
		panel.add(scroll);
		
		textgbc.gridy++;
        dtagbc.gridy++;
        // This anchor applies to the image row; no later component uses dtagbc.
        dtagbc.anchor = GridBagConstraints.SOUTHEAST;
        JLabel cortexLabel = new JLabel(UiUtils.loadIcon("cortex_low.gif", "ctx"));
        layout.setConstraints(cortexLabel, dtagbc);
        panel.add(cortexLabel);
		
        textgbc.gridy++;
		dtagbc.gridy++;
		// Fresh constraints let the bar start at column 0, span all three columns and fill
		// horizontally. TiledBackground has a preferred width of 0, so its width comes only from
		// this fill.
		gbc = new GridBagConstraints();
		gbc.gridy = textgbc.gridy;
		gbc.gridx = 0;
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		Icon icon = UiUtils.loadIcon("about_splash_bgbar.jpg", "background");
		TiledBackground tiledBackground = new TiledBackground(icon);
		layout.setConstraints(tiledBackground, gbc);
		panel.add(tiledBackground);
    }
    
    public Container getPanel() {
    	return panel;
    }

	public void showSplash() {
		iconLabel.setIcon(splashIcon);
		// flush discards the image's cached pixel data, so it is rebuilt when next painted.
		splashIcon.getImage().flush();
	}
	
	public void hideSplash() {
		iconLabel.setIcon(null);
	}

}
