package com.norralio.tools.clover.idea.config;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * Base for one settings page. Each page copies its values in from a Settings object and back out,
 * and reports whether its controls differ from what was last loaded or saved.
 */
public abstract class ConfigPanel extends JPanel {
	public ConfigPanel(String title) {
		// The title is stored as the component's name, not drawn on the panel.
		setName(title);
	}

	/**
	 * Read the page's properties from the given settings and refresh the current display.
	 * 
	 * @see Settings
	 * @see Settings#get
	 */
	public abstract void loadConfig(Settings config);

	/**
	 * Save any properties that this page needs to the passed config object.
	 * 
	 * @param settings the config data to save page properties back into
	 * @return the settings object with the updated content.
	 * @see Settings
	 * @see Settings#putBoolean
	 * @see Settings#putInt
	 * @see Settings#put
	 */
	public abstract Settings saveConfig(Settings settings);

	/**
	 * Return true if the current page has changes that need applying. The page should work out for
	 * itself if anything has changed by inspecting the button states since loadConfig/saveConfig was
	 * last called.
	 */
	public abstract boolean isChanged();

	/**
	 * Return the icon for this panel. Can be null.
	 */
	protected Icon getIcon() {
		return null;
	}

	/**
	 * Create a read only text area with specified text.
	 */
	protected JComponent createTextArea(String text) {
		JTextArea ta = new JTextArea(text);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		// Uses the panel's own background and font so the read-only text looks like a label rather
		// than an input field.
		ta.setBackground(getBackground());
		ta.setFont(getFont());
		ta.setEditable(false);

		return ta;
	}

	/**
	 * Create a border with specified title
	 */
	protected Border createSectionBorder(String title) {
		// Outer 3px gap separates neighbouring sections (6px between two), the titled border sits
		// inside it, and the inner 2px gap keeps content off the title line.
		return BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3),
				BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
						BorderFactory.createEmptyBorder(2, 2, 2, 2)));
	}
}
