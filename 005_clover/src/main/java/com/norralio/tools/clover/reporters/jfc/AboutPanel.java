/*
 * Builds the contents of an about screen as a Swing panel on a GridBagLayout: a splash image slot,
 * a name image, an HTML text block, a logo and a full-width banner. The constructor lays
 * everything out once. Callers then take the finished container from getContentPanel and use
 * showSplash and hideSplash to put the splash image into the first-column label or take it out
 * again.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.BuildOptions;
import com.norralio.tools.clover.reporting.jfc.IconLoader;
import com.norralio.tools.clover.util.format.TextFormat;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutPanel {
    /**
     * Sits at cell (0,0) and starts without an icon; showSplash and hideSplash are the only code
     * that changes its icon.
     */
    private final JLabel iconLabel = new JLabel();
    private final ImageIcon splashIcon = IconLoader
            .loadIcon("about_splash.gif", "title");

    private final JPanel contentPanel = new JPanel();

    public AboutPanel() {
        layoutComponents();
    }

    private void layoutComponents() {
        GridBagLayout layout = new GridBagLayout();
        contentPanel.setLayout(layout);
        // A null background makes the panel inherit its parent's background instead of painting
        // its own.
        contentPanel.setBackground(null);

        // Places the splash label at column 0, row 0, anchored NORTHEAST so it hugs the text
        // column to its right.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.gridx = 0;
        gbc.gridy = 0;

        // Puts the name image at row 0, spanning columns 1 and 2; ipadx and ipady widen and
        // heighten the component's minimum size rather than adding outer margin.
        GridBagConstraints textgbc = new GridBagConstraints();
        textgbc.anchor = GridBagConstraints.NORTHWEST;
        textgbc.gridwidth = 2;
        textgbc.gridx = 1;
        textgbc.gridy = 0;
        textgbc.ipadx = 10;
        textgbc.ipady = 20;

        layout.setConstraints(iconLabel, gbc);
        contentPanel.add(iconLabel);

        JLabel nameLabel = new JLabel(IconLoader.loadIcon("about_splash_name.gif", "title"));
        layout.setConstraints(nameLabel, textgbc);
        contentPanel.add(nameLabel);

        // From here textgbc is only used as a row counter for the later rows (0 becomes 1 here),
        // while the other components get their own constraints.
        textgbc.anchor = GridBagConstraints.NORTHWEST;
        textgbc.ipady = 5;
        textgbc.gridwidth = 1;
        textgbc.gridy++;

        // Fresh constraints put the HTML text at column 1 of row 1, spanning columns 1 and 2.
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = 2;
        gbc.ipadx = 10;
        gbc.ipady = 5;
        gbc.gridx=1;
        gbc.gridy = textgbc.gridy;

        // MessageFormat pattern: {0} to {3} are filled in order by the array passed to format; an
        // apostrophe added to this template would be treated as quoting and would need doubling.
        String txt = "<table>" +
                      "<font face=\"Arial,Helvetica,sanserif\">" +
                       "<tr><td></td><td>{0}</td></tr>" +
                      "</font>" +
                      "<font face=\"Arial,Helvetica,sanserif\">" +
                       "<tr><td></td><td>{1}</td></tr>" +
                      "</font>" +
                      "<font face=\"Arial,Helvetica,sanserif\">" +
                       "<tr><td align=\"right\" valign=\"top\"><b>Version</b></td><td>{2}</td></tr>" +
                      "</font>" +
                      "<font face=\"Arial,Helvetica,sanserif\">" +
                       "<tr><td align=\"right\" valign=\"top\"><b>License</b></td><td>{3}</td></tr>" +
                      "</font>" +
                      "</table>";

        String temp = null;

        // The fourth field joins sourceDir with licenseFile in verbose mode or with cacheDir
        // otherwise, separated by a newline, and only this field is passed through
        // TextFormat.toHtml.
        if (BuildOptions.verboseMode) {
            temp = BuildOptions.sourceDir + "\n" + BuildOptions.licenseFile;
        } else {
            temp = BuildOptions.sourceDir + "\n" + BuildOptions.cacheDir;
        }

        String year = "2002,2003";
        String companyName = "Example Software";
        MessageFormat mf = new MessageFormat(txt);
        temp = mf.format(new Object[] { 
            "Copyright (C) "+year+" "+companyName, 
            "http://www.vendor.example/clover", 
            "1.2.4_02", 
            TextFormat.toHtml(temp) });

        // The pane renders the formatted string as HTML, and is made read-only and borderless so
        // it reads as plain text in the panel.
        JEditorPane text = new JEditorPane("text/html", temp);
        text.setEditable(false);
        text.setBorder(null);
        layout.setConstraints(text, gbc);
        contentPanel.add(text);

        // imagegbc starts at column 2, row 1, but both counters are incremented before use, so the
        // logo lands at (2,2), anchored SOUTHEAST.
        GridBagConstraints imagegbc = new GridBagConstraints();
        imagegbc.anchor = GridBagConstraints.NORTHWEST;
        imagegbc.gridwidth = 1;
        imagegbc.ipadx = 10;
        imagegbc.ipady = 5;
        imagegbc.gridx = 2;
        imagegbc.gridy = textgbc.gridy;

        textgbc.gridy++;
        imagegbc.gridy++;

        imagegbc.anchor = GridBagConstraints.SOUTHEAST;
        JLabel cortexLogo = new JLabel(IconLoader.loadIcon("cortex_low.gif", "ctx"));
        layout.setConstraints(cortexLogo, imagegbc);
        contentPanel.add(cortexLogo);

        // Both counters advance again to row 3, giving the banner its own row below the logo.
        textgbc.gridy++;
        imagegbc.gridy++;

        // The banner starts at column 0, spans all three columns and stretches horizontally to the
        // panel's width.
        gbc = new GridBagConstraints();
        gbc.gridy = textgbc.gridy;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        BannerPanel bp = new BannerPanel(IconLoader.loadIcon("about_splash_bgbar.jpg",
                                                       "background"));

        layout.setConstraints(bp, gbc);
        contentPanel.add(bp);
    }
    
    
    public Container getContentPanel() {
        return contentPanel;
    }

    /**
     * Flushing releases the image's cached resources so it is rebuilt the next time the label
     * paints it.
     */
    public void showSplash() {
        iconLabel.setIcon(splashIcon);
        splashIcon.getImage().flush();
    }
    
    /**
     * With no icon the label has no image to show, so column 0 takes up no space for it.
     */
    public void hideSplash() {
        iconLabel.setIcon(null);   
    }
}
