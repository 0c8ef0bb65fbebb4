/*
 * Puts an AboutPanel inside a modal, non-resizable dialog that hides when clicked anywhere.
 * showDialog sets the splash, sizes and centres the dialog, then blocks in show until the dialog
 * is hidden, so hideSplash runs only after it closes.
 */
package com.norralio.tools.clover.reporters.jfc;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

public class AboutDialog {
	private final JDialog dialog;
	private final AboutPanel aboutPanel = new AboutPanel();
	
	public AboutDialog(Frame parent) {
		dialog = new JDialog(parent, "About Clover", true);

        dialog.setResizable(false);
		dialog.setBackground(Color.white);
		dialog.setForeground(Color.black);
		installContent();
		dialog.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) { dialog.hide(); }			
		});
	}
    private void installContent() {
		dialog.setContentPane(aboutPanel.getPanel());
	}
	
    public void showDialog() {
		aboutPanel.showSplash();
    	dialog.pack();
		UiUtils.centerOver(dialog.getParent(), dialog); // after size is known
		dialog.show();
		aboutPanel.hideSplash();
	}
}
