/*
 * Settings page for the coverage viewer that moves eight viewer options between a Settings object
 * and Swing controls through two LocalConfig snapshots. loadConfig keeps the settings, builds an
 * applied snapshot from them and a separate pending copy, then pushes the applied values into the
 * controls. isChanged and saveConfig both first copy the control states into the pending snapshot;
 * isChanged compares it with the applied one, while saveConfig writes it into the given Settings
 * and makes it the new applied snapshot. Chosen colours are held only as button backgrounds until
 * they are read back.
 */
package com.norralio.tools.clover.idea.config;

import com.norralio.tools.clover.reporters.jfc.ContextFilterPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ViewerConfigPanel extends ConfigPanel {
	/**
	 * Plain value holder for the eight viewer options, used both as the last loaded or saved state
	 * and as the state currently shown in the controls.
	 */
	class LocalConfig {
		/**
		 * These initial values are the fallbacks that the Settings constructor keeps when a key is
		 * missing or holds another type.
		 */
		public int contextFilter = 0x7FFF;
		public boolean autoscroll = true;
		public boolean flattenPackages = false;
		public boolean loadCoverageAtStartup = false;
		public boolean showCoverageInGutter = true;
		public boolean showSummaryInToolbar = true;

		public int errorStripeRgb = 0xFF0000;
		public int srcHighlightRgb = 0xFAC8C8;

		public LocalConfig() { }

		/**
		 * Copy constructor, so that two snapshots never share one object and editing the pending
		 * one leaves the applied one unchanged.
		 */
		public LocalConfig(LocalConfig from) {
			contextFilter = from.contextFilter;
			autoscroll = from.autoscroll;
			flattenPackages = from.flattenPackages;
			loadCoverageAtStartup = from.loadCoverageAtStartup;
			showCoverageInGutter = from.showCoverageInGutter;
			showSummaryInToolbar = from.showSummaryInToolbar;
			errorStripeRgb = from.errorStripeRgb;
			srcHighlightRgb = from.srcHighlightRgb;
		}

		/**
		 * Each getter falls back to the field's current value, so an absent or wrongly typed
		 * entry, such as a String under AUTOSCROLL, leaves the initializer value in place.
		 */
		public LocalConfig(Settings settings) {
			contextFilter = settings.getInt(Settings.CONTEXT_FILTER, contextFilter);
			autoscroll = settings.getBoolean(Settings.AUTOSCROLL, autoscroll);
			flattenPackages = settings.getBoolean(Settings.FLATTEN_PKGS, flattenPackages);
			loadCoverageAtStartup = settings.getBoolean(Settings.LOAD_COVERAGE_AT_STARTUP, loadCoverageAtStartup);
			showCoverageInGutter = settings.getBoolean(Settings.SHOW_COVERAGE_IN_GUTTER, showCoverageInGutter);
			showSummaryInToolbar = settings.getBoolean(Settings.SHOW_SUMMARY_IN_TOOLBAR, showSummaryInToolbar);
			errorStripeRgb = settings.getInt(Settings.ERROR_STRIPE_RGB, errorStripeRgb);
			srcHighlightRgb = settings.getInt(Settings.SRC_HILIGHT_RGB, srcHighlightRgb);
		}

		/**
		 * Writes all eight keys, replacing whatever values the target Settings already held for
		 * them.
		 */
		public void saveTo(Settings settings) {
			settings.putInt(Settings.CONTEXT_FILTER, contextFilter);
			settings.putBoolean(Settings.AUTOSCROLL, autoscroll);
			settings.putBoolean(Settings.FLATTEN_PKGS, flattenPackages);
			settings.putBoolean(Settings.LOAD_COVERAGE_AT_STARTUP, loadCoverageAtStartup);
			settings.putBoolean(Settings.SHOW_COVERAGE_IN_GUTTER, showCoverageInGutter);
			settings.putBoolean(Settings.SHOW_SUMMARY_IN_TOOLBAR, showSummaryInToolbar);
			settings.putInt(Settings.ERROR_STRIPE_RGB, errorStripeRgb);
			settings.putInt(Settings.SRC_HILIGHT_RGB, srcHighlightRgb);
		}

		/**
		 * Compares every field, so one toggled checkbox or one colour differing only in its low
		 * byte makes two snapshots unequal.
		 */
		public boolean equals(Object o) {
			try {
				if (o == null) return false;
				if (!(o instanceof LocalConfig)) return false;
				LocalConfig other = (LocalConfig) o;

				return (contextFilter == other.contextFilter) &&
						(autoscroll == other.autoscroll) &&
						(flattenPackages == other.flattenPackages) &&
						(loadCoverageAtStartup == other.loadCoverageAtStartup) &&
						(showCoverageInGutter == other.showCoverageInGutter) &&
						(showSummaryInToolbar == other.showSummaryInToolbar) &&
						(errorStripeRgb == other.errorStripeRgb) &&
						(srcHighlightRgb == other.srcHighlightRgb);

			} catch (Exception e) {
				return false;
			}
		}
	}

	private ImageIcon icon;
	private Settings settings;

	/**
	 * Until loadConfig runs, both fields refer to this one object, so readControls updates both at
	 * once and isChanged reports false.
	 */
	private LocalConfig appliedConfig = new LocalConfig();
	private LocalConfig pendingConfig = appliedConfig;

	private ContextFilterPanel contextFilterPanel;
	private JCheckBox autoscrollBox;
	private JCheckBox flattenBox;
	private JCheckBox loadAtStartupBox;
	private JCheckBox gutterBox;
	private JCheckBox summaryBox;
	private JButton errorStripeButton;
	private JButton highlightButton;


	/**
	 * The icon is looked up from the classpath root through the named class; if that class cannot
	 * be loaded, loadClass throws NoClassDefFoundError from this constructor.
	 */
	public ViewerConfigPanel() {
		super("Viewer");

		URL url = loadClass("com.norralio.tools.clover.idea.actions.CloverViewCoverageToggleAction").getResource("/icons/cloverview_sml.png");
		icon = new ImageIcon(url);

		buildLayout();
	}

	/**
	 * Refreshes the pending snapshot from the controls first, so the comparison reflects what the
	 * user sees now and not what was read earlier.
	 */
	public boolean isChanged() {
		readControls();
		return !(appliedConfig.equals(pendingConfig));
	}

	/**
	 * The settings field must be set before resetConfig, which reads from it.
	 */
	public void loadConfig(Settings settings) {
		this.settings = settings;

		resetConfig();
		writeControls();
	}

	public Settings saveConfig(Settings settings) {
		readControls();

		// Writes the values just read from the controls, not the loaded ones.
		pendingConfig.saveTo(settings);
		// The applied snapshot is a separate copy, as resetConfig leaves it.
		appliedConfig = new LocalConfig(pendingConfig);

		return settings;
	}

	protected Icon getIcon() {
		return icon;
	}

	/* ---------------------------------------------------------------------- */

	private void resetConfig() {
		// Builds the applied snapshot from the stored settings and gives the pending snapshot its
		// own copy of it.
		appliedConfig = new LocalConfig(settings);
		pendingConfig = new LocalConfig(appliedConfig);
	}

	/**
	 * Reads every control into the pending snapshot; the applied snapshot stays as it was.
	 */
	private void readControls() {
		pendingConfig.contextFilter = contextFilterPanel.getFilter();
		pendingConfig.autoscroll = autoscrollBox.isSelected();
		pendingConfig.flattenPackages = flattenBox.isSelected();
		pendingConfig.loadCoverageAtStartup = loadAtStartupBox.isSelected();
		pendingConfig.showCoverageInGutter = gutterBox.isSelected();
		pendingConfig.showSummaryInToolbar = summaryBox.isSelected();
		// getRGB() puts alpha 0xFF in the top byte, which the 0xRRGGBB values leave out.
		pendingConfig.errorStripeRgb = errorStripeButton.getBackground().getRGB() & 0xFFFFFF;
		pendingConfig.srcHighlightRgb = highlightButton.getBackground().getRGB() & 0xFFFFFF;
	}

	/**
	 * Sets the controls from the applied snapshot; new Color(int) takes only the low 24 bits and
	 * gives full opacity, so 0xFAC8C8 shows as an opaque pink background.
	 */
	private void writeControls() {
		contextFilterPanel.setFilter(appliedConfig.contextFilter);
		autoscrollBox.setSelected(appliedConfig.autoscroll);
		flattenBox.setSelected(appliedConfig.flattenPackages);
		loadAtStartupBox.setSelected(appliedConfig.loadCoverageAtStartup);
		gutterBox.setSelected(appliedConfig.showCoverageInGutter);
		summaryBox.setSelected(appliedConfig.showSummaryInToolbar);
		errorStripeButton.setBackground(new Color(appliedConfig.errorStripeRgb));
		highlightButton.setBackground(new Color(appliedConfig.srcHighlightRgb));
	}

	/**
	 * The content sits in NORTH of the outer BorderLayout, so it keeps its preferred height
	 * instead of stretching over the whole page.
	 */
	private void buildLayout() {
		setLayout(new BorderLayout());

		JPanel content = new JPanel();
		content.setLayout(new BorderLayout());
		content.add(buildContextFilterPanel(), BorderLayout.CENTER);
		content.add(buildGeneralPanel(), BorderLayout.WEST);
		content.add(buildHighlightPanel(), BorderLayout.SOUTH);

		add(content, BorderLayout.NORTH);
	}

	private JComponent buildContextFilterPanel() {
		JPanel contextPanel = new JPanel();
		contextPanel.setLayout(new BorderLayout());
		contextPanel.setBorder(createSectionBorder("Context Filter"));

		// Starts at filter 0; loadConfig replaces this through setFilter with the applied value.
		contextFilterPanel = new ContextFilterPanel(0);
		contextPanel.add(contextFilterPanel, BorderLayout.CENTER);

		return contextPanel;
	}

	private JComponent buildGeneralPanel() {
		JPanel general = new JPanel();
		general.setBorder(createSectionBorder("General"));
		// Y_AXIS stacks the checkboxes top to bottom in the order they are added.
		general.setLayout(new BoxLayout(general, BoxLayout.Y_AXIS));

		loadAtStartupBox = new JCheckBox("Load coverage data at startup");
		autoscrollBox = new JCheckBox("Autoscroll to source");
		flattenBox = new JCheckBox("Flatten packages");
		summaryBox = new JCheckBox("Show summary in main toolbar");

		general.add(loadAtStartupBox);
		general.add(autoscrollBox);
		general.add(flattenBox);
		general.add(summaryBox);

		return general;
	}

	private JComponent buildHighlightPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(createSectionBorder("Source Highlighting"));

		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		// Columns are 0 for the colour button, 1 for its label and 2 for the checkbox; row 0 holds
		// the error stripe entries and the gutter checkbox, row 1 the highlight button and label
		// only.
		int row = 0;
		GridBagConstraints buttonCons = new GridBagConstraints();
		buttonCons.gridx = 0;
		GridBagConstraints labelCons = new GridBagConstraints();
		labelCons.gridx = 1;
		GridBagConstraints checkBoxCons = new GridBagConstraints();
		checkBoxCons.gridx = 2;

		checkBoxCons.anchor = labelCons.anchor = buttonCons.anchor = GridBagConstraints.NORTHWEST;

		// GridBagLayout.setConstraints stores a copy, so these shared constraint objects can be
		// changed again for the next row without moving components already added.
		checkBoxCons.gridy = labelCons.gridy = buttonCons.gridy = row++;
		buttonCons.insets = new Insets(0, 5, 0, 5);
		checkBoxCons.insets = new Insets(0, 15, 0, 0);

		/* error stripe */
		errorStripeButton = new JButton();
		errorStripeButton.setMargin(new Insets(5, 5, 5, 5));
		errorStripeButton.setFocusPainted(false);
		// Opaque is set so the background, which holds the chosen colour, is actually painted.
		errorStripeButton.setOpaque(true);

		errorStripeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			// The dialog opens in a later event-queue task; showDialog returns null on cancel, so
			// the button keeps its old colour then.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				Color c = JColorChooser.showDialog(panel, "Choose error stripe color for zero coverage", errorStripeButton.getBackground());
				if (c != null) {
			// Only the button changes here; the colour reaches settings when readControls runs in
			// isChanged or saveConfig.
			errorStripeButton.setBackground(c);
				}
			}
				});
			}
		});

		layout.setConstraints(errorStripeButton, buttonCons);
		panel.add(errorStripeButton);

		JLabel errStripeLabel = new JLabel("Error stripe color");
		layout.setConstraints(errStripeLabel, labelCons);
		panel.add(errStripeLabel);

		gutterBox = new JCheckBox("Show coverage info in gutter");
		layout.setConstraints(gutterBox, checkBoxCons);
		panel.add(gutterBox);

		/* source hilight */
		checkBoxCons.gridy = labelCons.gridy = buttonCons.gridy = row++;
		highlightButton = new JButton();
		highlightButton.setMargin(new Insets(5, 5, 5, 5));
		highlightButton.setFocusPainted(false);
		highlightButton.setOpaque(true);
		highlightButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				Color c = JColorChooser.showDialog(panel, "Choose source hilight color for zero coverage", highlightButton.getBackground());
				if (c != null) {
			highlightButton.setBackground(c);
				}
			}
				});
			}
		});


		layout.setConstraints(highlightButton, buttonCons);
		panel.add(highlightButton);

		JLabel highlightLabel = new JLabel("Source highlight color");
		layout.setConstraints(highlightLabel, labelCons);
		panel.add(highlightLabel);

		return panel;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so callers need no
	 * checked-exception handling.
	 */
	static Class loadClass (String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
