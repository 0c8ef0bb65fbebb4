/*
 * Builds a settings page of coverage instrumentation and compilation options and moves those
 * options between its Swing widgets and a key-value Settings store. Values pass through the inner
 * LocalConfig. loadConfig reads the store into config, copies it into savedConfig and pushes
 * config into the widgets. isChanged and saveConfig both first copy every widget into savedConfig;
 * isChanged then compares the two objects, while saveConfig writes savedConfig out and copies it
 * back into config. The widget listeners only enable or disable dependent controls or fill the
 * temp dir field, and never touch either config object.
 */
package com.norralio.tools.clover.idea.config;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Clover configuration panel for source compilation options. Note that this and the 
 * associated LocalConfig are manually associated between UI components and 
 * property values.
 */
public class CompilationPanel extends ConfigPanel {
    /**
     * Loaded from the classpath once per panel and handed out unchanged by getIcon.
     */
    private ImageIcon icon = new ImageIcon(
            CompilationPanel.class.getResource("/icons/clovercompile_sml.png"));

    /**
     * Null until loadConfig sets it. LocalConfig's store constructor reads its string settings
     * through getStore, so it depends on this field.
     */
    private Settings store;

    /**
     * Filled from the widgets by readUiIntoConfig, and the object saveConfig writes to the store.
     */
    private LocalConfig savedConfig;
    /**
     * Both fields start as one shared object holding the defaults, so isChanged reports false
     * until loadConfig splits them. From then on config keeps the values as loaded or last saved,
     * and savedConfig receives whatever readUiIntoConfig takes from the widgets.
     */
    private LocalConfig config = savedConfig = new LocalConfig();

    /**
     * Every widget below is created during initLayout and kept for the panel's life. Each input
     * widget maps to one LocalConfig field in readUiIntoConfig and writeConfigToUi, and each radio
     * pair shares a single boolean.
     */
    private JTextField initStringField;
    private JCheckBox relativeCheckBox;

    /**
     * Usable only while the Interval radio is selected; writeConfigToUi and the flush radio
     * listener both apply that rule.
     */
    private WholeNumberField flushIntervalField;
    private JRadioButton userSpecifiedRadio;
    private JRadioButton automaticRadio;
    private JRadioButton directedRadio;
    private JRadioButton intervalRadio;

    private JTextField includesField;
    private JTextField excludesField;
    private JTextField useClassIncludesField;
    private JTextField useClassExcludesField;

    private JCheckBox forkCheckBox;
    private JCheckBox preserveSourceCheckBox;
    private WholeNumberField heapSizeField;
    private JCheckBox showConsoleCheckBox;
    private JCheckBox supportAssertCheckBox;
	private JCheckBox verboseCheckBox;
    private JCheckBox debugInfoCheckBox;
    private JCheckBox compileInBackgroundBox;
    /**
     * Kept as fields, unlike the other labels, so they can be dimmed together with heapSizeField
     * when forking is switched off.
     */
    private JLabel heapSizeLabel;
    private JLabel megLabel;

    /**
     * The checkbox controls whether the path field and its browse button are usable.
     */
    private JCheckBox tempDirCheckBox;
    private JTextField tempDirField;
    private JButton browseButton;

    public CompilationPanel() {
        super("Compilation");

        // initLayout must come first, because writeConfigToUi dereferences every widget field. At
        // this point config still holds the LocalConfig defaults, since no store has been loaded.
        initLayout();
        writeConfigToUi();
    }

    /**
     * Returns the flag indicating if the UI elements are different
     * to the loaded config.
     *
     * @return <code>true</code> if this panel was modified.
     */
    public boolean isChanged() {
        // Copies the widgets into savedConfig while config keeps the loaded or last saved values.
        // For example, loading heapSize 128 and then typing 256 makes the two objects differ, so
        // the method returns true.
        readUiIntoConfig();

        // LocalConfig.equals compares all nineteen setting fields, so a change to any input widget
        // counts.
        return !config.equals(savedConfig);
    }

    /**
     * Loads the config associated with the current project and shows it in the UI.
     */
    public void loadConfig(Settings store) {
        // Must be assigned before resetConfigs, whose LocalConfig(Settings) reads the string keys
        // through getStore rather than through its argument.
        this.store = store;
        resetConfigs();
        // Runs after the reset so the widgets, and their enabled states, show the freshly loaded
        // values.
        writeConfigToUi();
    }

    /**
     * Saves the config associated with the current project.
     */
    public Settings saveConfig(Settings store) {
        // Takes the values from the widgets, so what is written is exactly what the page shows,
        // even if isChanged was never called.
        readUiIntoConfig();

        // Writes to the store passed in; the store field kept by loadConfig is not replaced.
        savedConfig.saveTo(store);
        // config keeps a separate copy of the saved values, as resetConfigs leaves them, so the
        // next edit shows up in isChanged.
        config = new LocalConfig(savedConfig);
        // Returns the very object it was given, now holding all nineteen keys.
        return store;
    }

    /**
     * Returns the component icon.
     */
    protected Icon getIcon() {
        return icon;
    }

    // Helpers
    // ------------------------------------------------------------------------

    private void resetConfigs() {
        // Passes the store field, which loadConfig has just set, so the values read through the
        // argument and the values read through getStore come from the same store.
        config = new LocalConfig(store);
        // A separate copy is needed: readUiIntoConfig writes into savedConfig, and if both fields
        // named one object, isChanged would compare that object with itself.
        savedConfig = new LocalConfig(config);
    }

    private void initLayout() {
        // The top section in NORTH keeps its preferred height, and the compile section in CENTER
        // takes whatever height is left.
        setLayout(new BorderLayout());
        JPanel topPanel = new JPanel();
        JPanel topLeftPanel = new JPanel();

        topPanel.setLayout(new BorderLayout());
        topLeftPanel.setLayout(new BorderLayout());
        // The initstring section sits above the flush policy section in the left column, and the
        // filtering section fills the remaining width to their right.
        topLeftPanel.add(createInitStringPanel(), BorderLayout.CENTER);
        topLeftPanel.add(createFlushPolicyPanel(), BorderLayout.SOUTH);
        topPanel.add(topLeftPanel, BorderLayout.WEST);
        topPanel.add(createFilteringPanel(), BorderLayout.CENTER);

        add(topPanel, BorderLayout.NORTH);
        add(createCompilePanel(), BorderLayout.CENTER);
    }

    private JComponent createInitStringPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(createSectionBorder("Initstring"));

        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);

        int y = 0;

        // One constraints object per column. Each new row sets gridy on all three so the
        // components of a row line up. GridBagLayout.setConstraints stores a copy, so changing
        // these objects later does not move components already placed.
        GridBagConstraints labelCons = new GridBagConstraints();
        labelCons.gridx = 0;
        GridBagConstraints label2Cons = new GridBagConstraints();
        label2Cons.gridx = 1;
        GridBagConstraints label3Cons = new GridBagConstraints();
        label3Cons.gridx = 2;

        labelCons.anchor = label2Cons.anchor = label3Cons.anchor = GridBagConstraints.WEST;
        labelCons.gridy = label2Cons.gridy = label3Cons.gridy = y++;
        labelCons.fill = GridBagConstraints.BOTH;
        labelCons.weightx = 1;
        // Spanning all three columns lets the description and both radios use the full width of
        // the section.
        labelCons.gridwidth = 3;

        JComponent label = createTextArea("The Initstring specifies where Clover should store coverage data.  Select 'Automatic' to have Clover manage this location for you (relative to your project directory).\n");

        layout.setConstraints(label, labelCons);
        panel.add(label);

        labelCons.gridy = label2Cons.gridy = label3Cons.gridy = y++;

        this.automaticRadio = new JRadioButton("Automatic");
        // The shared radio listener tests these action commands; only "manual" turns the
        // initstring controls on.
        this.automaticRadio.setActionCommand("auto");

        this.userSpecifiedRadio = new JRadioButton("User Specified: ");
        this.userSpecifiedRadio.setActionCommand("manual");

        // Makes the two radios mutually exclusive. ButtonGroup.add registers the group on each
        // button's model, so a local variable is enough.
        final ButtonGroup btnGroup = new ButtonGroup();

        btnGroup.add(automaticRadio);
        btnGroup.add(userSpecifiedRadio);

        layout.setConstraints(automaticRadio, labelCons);
        panel.add(automaticRadio);

        labelCons.gridy = label2Cons.gridy = label3Cons.gridy = y++;

        layout.setConstraints(userSpecifiedRadio, labelCons);
        panel.add(userSpecifiedRadio);

        labelCons.gridy = label2Cons.gridy = label3Cons.gridy = y++;
        // Row 3 switches to single-column cells. The empty spacer gets 25 pixels of padding in
        // column 0, which indents the field under the radio text, and weightx 1 on column 1 lets
        // the field's column absorb spare width.
        labelCons.gridwidth = 1;
        labelCons.ipadx = 25;
        label2Cons.weightx = 1;

        JLabel spacerLbl = new JLabel();

        layout.setConstraints(spacerLbl, labelCons);
        panel.add(spacerLbl);

        this.initStringField = new JTextField(25);

        layout.setConstraints(initStringField, label2Cons);
        panel.add(initStringField);

        labelCons.gridy = label2Cons.gridy = label3Cons.gridy = y++;

        // The second spacer reuses the padded column-0 constraints, so the checkbox lines up under
        // the initstring field.
        JLabel spacerLb2 = new JLabel();

        layout.setConstraints(spacerLb2, labelCons);
        panel.add(spacerLb2);

        this.relativeCheckBox = new JCheckBox("relative to project dir");

        layout.setConstraints(relativeCheckBox, label2Cons);
        panel.add(relativeCheckBox);


        // One listener serves both radios and derives the state from the command. Clicking
        // Automatic sends "auto", so enabled is false and the field and checkbox are disabled;
        // clicking User Specified sends "manual" and turns them back on. The field is also made
        // read-only, not just dimmed.
        final ActionListener radioListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final boolean enabled = "manual".equals(e.getActionCommand());
                getInitStringField(CompilationPanel.this).setEnabled(enabled);
                getInitStringField(CompilationPanel.this).setEditable(enabled);
                getRelativeCheckBox(CompilationPanel.this).setEnabled(enabled);

            }
        };

        userSpecifiedRadio.addActionListener(radioListener);
        automaticRadio.addActionListener(radioListener);

        return panel;
    }

    private JComponent createFilteringPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(createSectionBorder("Filtering"));

        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        int y = 0;

        // A single column in which every component gets its own row, stretched to the full width
        // by weightx 1 and fill BOTH. Rows 0 to 4 hold the first description and the includes and
        // excludes pairs, row 5 a gap, and rows 6 to 10 the second description and the use-class
        // pairs.
        GridBagConstraints labelCons = new GridBagConstraints();
        labelCons.gridx = 0;
        labelCons.gridy = y++;
        labelCons.weightx = 1;
        labelCons.fill = GridBagConstraints.BOTH;
        labelCons.gridwidth = 1;

        // Preferred width, in columns, shared by all four pattern fields.
        final int size = 25;

        final JComponent label = createTextArea("Use Ant patternset notation to control which src files are included for instrumentation by Clover.\n");

        layout.setConstraints(label, labelCons);
        panel.add(label);

        labelCons.gridy = y++;
        JLabel includesLabel = new JLabel("Includes:");

        layout.setConstraints(includesLabel, labelCons);
        panel.add(includesLabel);

        labelCons.gridy = y++;

        includesField = new JTextField(size);

        layout.setConstraints(includesField, labelCons);
        panel.add(includesField);

        labelCons.gridy = y++;

        JLabel excludesLabel = new JLabel("Excludes:");

        layout.setConstraints(excludesLabel, labelCons);
        panel.add(excludesLabel);

        labelCons.gridy = y++;

        excludesField = new JTextField(size);

        layout.setConstraints(excludesField, labelCons);
        panel.add(excludesField);

        labelCons.gridy = y++;

        // A single space gives the label the height of one text line, which separates the two
        // groups; an empty label would have no height.
        JLabel gapLabel = new JLabel(" ");

        layout.setConstraints(gapLabel, labelCons);
        panel.add(gapLabel);


        labelCons.gridy = y++;

        final JComponent label3 = createTextArea("Use Ant patternset notation to control which src files are instrumented by Clover using a inner class. This instrumentation method preseves the public interface of the class.\n");

        layout.setConstraints(label3, labelCons);
        panel.add(label3);

        labelCons.gridy = y++;

        JLabel useClassIncludesLabel = new JLabel("UseClass Includes:");

        layout.setConstraints(useClassIncludesLabel, labelCons);
        panel.add(useClassIncludesLabel);

        labelCons.gridy = y++;

        useClassIncludesField = new JTextField(size);

        layout.setConstraints(useClassIncludesField, labelCons);
        panel.add(useClassIncludesField);

        labelCons.gridy = y++;

        JLabel useClassExcludesLabel = new JLabel("UseClass Excludes:");

        layout.setConstraints(useClassExcludesLabel, labelCons);
        panel.add(useClassExcludesLabel);

        labelCons.gridy = y++;

        this.useClassExcludesField = new JTextField(size);

        layout.setConstraints(useClassExcludesField, labelCons);
        panel.add(useClassExcludesField);

        return panel;
    }

    private JComponent createFlushPolicyPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(createSectionBorder("Flush Policy"));

        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);

        int y = 0;

        GridBagConstraints labelCons = new GridBagConstraints();
        labelCons.gridx = 0;
        GridBagConstraints label2Cons = new GridBagConstraints();
        label2Cons.gridx = 1;
        GridBagConstraints label3Cons = new GridBagConstraints();
        label3Cons.gridx = 2;

        labelCons.anchor = label2Cons.anchor = label3Cons.anchor = GridBagConstraints.WEST;
        labelCons.gridy = label2Cons.gridy = label3Cons.gridy = y++;
        labelCons.fill = GridBagConstraints.BOTH;
        labelCons.weightx = 1;
        labelCons.gridwidth = 3;

        JComponent label = createTextArea("The Flush Policy controls how Clover writes coverage data to disk at runtime.\n");

        layout.setConstraints(label, labelCons);
        panel.add(label);


        labelCons.gridy = label2Cons.gridy = label3Cons.gridy = y++;
        // The Directed radio still spans three columns, because gridwidth is unchanged from the
        // description row; only the weights are reset.
        label2Cons.weightx = 0;
        labelCons.weightx = 0;

        directedRadio = new JRadioButton("Directed");
        directedRadio.setActionCommand("directed");

        layout.setConstraints(directedRadio, labelCons);
        panel.add(directedRadio);

        labelCons.gridy = label2Cons.gridy = label3Cons.gridy = y++;
        // On the interval row each cell covers one column: the radio in column 0, the number field
        // in column 1, and the unit label in column 2.
        label3Cons.gridwidth = label2Cons.gridwidth = labelCons.gridwidth = 1;
        label2Cons.weightx = 0;
        labelCons.weightx = 0;

        intervalRadio = new JRadioButton("Interval.  Flush every");
        intervalRadio.setActionCommand("interval");

        layout.setConstraints(intervalRadio, labelCons);
        panel.add(intervalRadio);

        final ButtonGroup btnGroup = new ButtonGroup();

        btnGroup.add(directedRadio);
        btnGroup.add(intervalRadio);

        flushIntervalField = new WholeNumberField(0, 5);
        flushIntervalField.setHorizontalAlignment(SwingConstants.RIGHT);

        layout.setConstraints(flushIntervalField, label2Cons);
        panel.add(flushIntervalField);

        JLabel msecondsLabel = new JLabel(" msecs");

        label3Cons.ipadx = 4;
        // Giving the unit label's column the spare width keeps the number field right next to the
        // radio instead of drifting across the panel.
        label3Cons.weightx = 1;

        layout.setConstraints(msecondsLabel, label3Cons);
        panel.add(msecondsLabel);

        // Works like the initstring listener: the "interval" command enables the field and makes
        // it editable, and "directed" disables it.
        ActionListener radioListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final boolean enabled = "interval".equals(e.getActionCommand());
                getFlushIntervalField(CompilationPanel.this).setEnabled(enabled);
                getFlushIntervalField(CompilationPanel.this).setEditable(enabled);
            }
        };

        intervalRadio.addActionListener(radioListener);
        directedRadio.addActionListener(radioListener);

        return panel;
    }

    private JComponent createCompilePanel() {
        JPanel panel = new JPanel();
        panel.setBorder(createSectionBorder("Compilation with Clover"));

        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        int y = 0;

        // Six columns. Every row assignment sets gridy on all six objects so they stay on the same
        // row.
        GridBagConstraints firstCons = new GridBagConstraints();
        firstCons.gridx = 0;
        GridBagConstraints secondCons = new GridBagConstraints();
        secondCons.gridx = 1;
        GridBagConstraints thirdCons = new GridBagConstraints();
        thirdCons.gridx = 2;
        GridBagConstraints fourthCons = new GridBagConstraints();
        fourthCons.gridx = 3;
        GridBagConstraints fifthCons = new GridBagConstraints();
        fifthCons.gridx = 4;
        GridBagConstraints sixthCons = new GridBagConstraints();
        sixthCons.gridx = 5;

        sixthCons.anchor = fifthCons.anchor = fourthCons.anchor = thirdCons.anchor = secondCons.anchor = firstCons.anchor = GridBagConstraints.NORTHWEST;
        sixthCons.gridy = fifthCons.gridy = fourthCons.gridy = thirdCons.gridy = secondCons.gridy = firstCons.gridy = y++;

        final JComponent compileLabel = this.createTextArea("These settings control the Clover compilation process.\n");
        // REMAINDER makes the description run to the end of its row, whatever the column count.
        firstCons.gridwidth = GridBagConstraints.REMAINDER;
        firstCons.fill = GridBagConstraints.BOTH;

        layout.setConstraints(compileLabel, firstCons);
        panel.add(compileLabel);

        sixthCons.gridy = fifthCons.gridy = fourthCons.gridy = thirdCons.gridy = secondCons.gridy = firstCons.gridy = y++;

        firstCons.fill = GridBagConstraints.NONE;

        // The fork checkbox covers columns 0 to 3, which on the next row hold the spacer, heap
        // label, heap field and unit label. This lines up Preserve, Show console and Verbose in
        // column 4.
        firstCons.gridwidth = 4;
        // Only the last column takes spare width, so the other columns stay at their preferred
        // sizes.
        sixthCons.weightx = 1;
        sixthCons.ipadx = 20;
        sixthCons.fill = GridBagConstraints.HORIZONTAL;

        forkCheckBox = new JCheckBox("Run compiler in separate process");

        preserveSourceCheckBox = new JCheckBox("Preserve Instrumented Source");

        debugInfoCheckBox = new JCheckBox("Include debug info in compilation");

        layout.setConstraints(forkCheckBox, firstCons);
        layout.setConstraints(preserveSourceCheckBox, fifthCons);
        layout.setConstraints(debugInfoCheckBox, sixthCons);

        panel.add(forkCheckBox);
        panel.add(preserveSourceCheckBox);
        panel.add(debugInfoCheckBox);

        sixthCons.gridy = fifthCons.gridy = fourthCons.gridy = thirdCons.gridy = secondCons.gridy = firstCons.gridy = y++;

        // The padded spacer in column 0 indents the heap size controls under the fork checkbox.
        firstCons.ipadx = 25;
        firstCons.gridwidth = 1;

        JLabel emptyLabel = new JLabel();
        heapSizeLabel = new JLabel("Heap Size: ");
        heapSizeField = new WholeNumberField(0, 4);
        heapSizeField.setHorizontalAlignment(SwingConstants.RIGHT);

        megLabel = new JLabel(" meg");
        showConsoleCheckBox = new JCheckBox("Show compiler console");
        compileInBackgroundBox = new JCheckBox("Compile in Background");

        layout.setConstraints(emptyLabel, firstCons);
        layout.setConstraints(heapSizeLabel, secondCons);
        layout.setConstraints(heapSizeField, thirdCons);
        layout.setConstraints(megLabel, fourthCons);
        layout.setConstraints(showConsoleCheckBox, fifthCons);
        layout.setConstraints(compileInBackgroundBox, sixthCons);

        /* emptyLabel is just a spacer */
        panel.add(emptyLabel);
        panel.add(heapSizeLabel);
        panel.add(heapSizeField);
        panel.add(megLabel);
        panel.add(showConsoleCheckBox);
        panel.add(compileInBackgroundBox);

        // Reads the checkbox state rather than an action command. Turning fork off dims the heap
        // field and both of its labels; their editable flag is left as is.
        forkCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final boolean selected = getForkCheckBox(CompilationPanel.this).isSelected();
                getHeapSizeField(CompilationPanel.this).setEnabled(selected);
                getHeapSizeLabel(CompilationPanel.this).setEnabled(selected);
                getMegLabel(CompilationPanel.this).setEnabled(selected);
            }
        });


        sixthCons.gridy = fifthCons.gridy = fourthCons.gridy = thirdCons.gridy = secondCons.gridy = firstCons.gridy = y++;

        // The padding is cleared because the assert checkbox spans four columns itself and should
        // not be pushed wider.
        firstCons.ipadx = 0;
        firstCons.gridwidth = 4;

        supportAssertCheckBox = new JCheckBox("Support the 'Assert' keyword");
        verboseCheckBox = new JCheckBox("Verbose compilation log");

        layout.setConstraints(supportAssertCheckBox, firstCons);
        layout.setConstraints(verboseCheckBox, fifthCons);

        panel.add(supportAssertCheckBox);
        panel.add(verboseCheckBox);

        sixthCons.gridy = fifthCons.gridy = fourthCons.gridy = thirdCons.gridy = secondCons.gridy = firstCons.gridy = y++;
        tempDirCheckBox = new JCheckBox("specify temp dir to use: ");
        firstCons.gridwidth = GridBagConstraints.REMAINDER;

        layout.setConstraints(tempDirCheckBox, firstCons);

        panel.add(tempDirCheckBox);

        sixthCons.gridy = fifthCons.gridy = fourthCons.gridy = thirdCons.gridy = secondCons.gridy = firstCons.gridy = y++;
        // The directory row starts in column 1 and runs to the end, so it is indented by column
        // 0's width under the temp dir checkbox.
        secondCons.gridwidth = GridBagConstraints.REMAINDER;
        secondCons.weightx = 1;

        // LEFT alignment with zero gaps keeps the text field and the browse button flush against
        // each other.
        JPanel dirPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

        tempDirField = new JTextField(45);
        browseButton = new JButton("...");
        // Zero insets keep the "..." button no larger than its text.
        browseButton.setMargin(new Insets(0, 0, 0, 0));

        dirPanel.add(tempDirField);
        dirPanel.add(browseButton);

        layout.setConstraints(dirPanel, secondCons);
        panel.add(dirPanel);

        browseButton.addActionListener(new ActionListener() {
            // Used as the dialog's parent, so the chooser is placed relative to this panel.
            private final Component parent = CompilationPanel.this;

            public void actionPerformed(ActionEvent e) {
                // Opens at whatever path is currently typed in the field, and offers only
                // directories.
                final JFileChooser fileChooser = new JFileChooser(getTempDirField(CompilationPanel.this).getText());
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // Only an approved choice changes the field, and it stores an absolute path; a
                // cancelled dialog leaves the text untouched.
                if (fileChooser.showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION)
                    getTempDirField(CompilationPanel.this).setText(fileChooser.getSelectedFile().getAbsolutePath());
            }
        });

        // Same pattern as the fork listener: the checkbox state enables the path field, its
        // editing and the browse button together.
        tempDirCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final boolean selected = getTempDirCheckBox(CompilationPanel.this).isSelected();
                getTempDirField(CompilationPanel.this).setEnabled(selected);
                getTempDirField(CompilationPanel.this).setEditable(selected);
                getBrowseButton(CompilationPanel.this).setEnabled(selected);
            }
        });

        return panel;

    }


    // Config <-> UI
    // ------------------------------------------------------------------------

    private void readUiIntoConfig() {
        // Every value goes into savedConfig, and config is left untouched; the two objects' roles
        // in isChanged and saveConfig depend on this split.
        savedConfig.initString = this.initStringField.getText();
        savedConfig.intervalFlush = intervalRadio.isSelected();
        savedConfig.flushInterval = this.flushIntervalField.getValue();
        // Each radio pair is stored as one boolean, read from only one of its buttons: Automatic
        // here and Interval for the flush policy.
        savedConfig.managesDbLoc = automaticRadio.isSelected();
        savedConfig.initStringRelProject = this.relativeCheckBox.isSelected();

        savedConfig.includes = this.includesField.getText();
        savedConfig.excludes = this.excludesField.getText();
        savedConfig.useClassIncludes = this.useClassIncludesField.getText();
        savedConfig.useClassExcludes = this.useClassExcludesField.getText();

        savedConfig.forkCompiler = this.forkCheckBox.isSelected();
        savedConfig.heapSize = this.heapSizeField.getValue();
        savedConfig.preserveSource = this.preserveSourceCheckBox.isSelected();
        savedConfig.supportAssert = this.supportAssertCheckBox.isSelected();
        savedConfig.showConsole = this.showConsoleCheckBox.isSelected();
        savedConfig.verboseCompile = this.verboseCheckBox.isSelected();
        savedConfig.debugInfo = this.debugInfoCheckBox.isSelected();
        savedConfig.compileInBackground = this.compileInBackgroundBox.isSelected();

        savedConfig.useTempDir = this.tempDirCheckBox.isSelected();
        savedConfig.tempDir = this.tempDirField.getText();
    }

    private void writeConfigToUi() {
        // Reads config, not savedConfig, so the widgets show the loaded or last saved values.
        boolean managesDbLoc = config.managesDbLoc;

        this.automaticRadio.setSelected(managesDbLoc);
        this.userSpecifiedRadio.setSelected(!managesDbLoc);

        // A null string leaves the field's current text in place instead of clearing it; the same
        // guard covers the four pattern fields.
        if (config.initString != null) {
            this.initStringField.setText(config.initString);
        }

        // setSelected on a radio does not fire an ActionEvent, so the listener never runs here.
        // These calls set the same enabled and editable state the listener would.
        this.initStringField.setEnabled(!managesDbLoc);
        this.initStringField.setEditable(!managesDbLoc);
        this.relativeCheckBox.setSelected(config.initStringRelProject);
        this.relativeCheckBox.setEnabled(!managesDbLoc);

        final boolean intervalFlush = config.intervalFlush;

        this.directedRadio.setSelected(!intervalFlush);
        this.intervalRadio.setSelected(intervalFlush);

        this.flushIntervalField.setValue(config.flushInterval);
        this.flushIntervalField.setEnabled(intervalFlush);
        this.flushIntervalField.setEditable(intervalFlush);

        if (config.includes != null)
            this.includesField.setText(config.includes);
        if (config.excludes != null)
            this.excludesField.setText(config.excludes);

        if (config.useClassExcludes != null)
            this.useClassExcludesField.setText(config.useClassExcludes);
        if (config.useClassIncludes != null)
            this.useClassIncludesField.setText(config.useClassIncludes);

        boolean forkCompiler = config.forkCompiler;
        this.forkCheckBox.setSelected(forkCompiler);
        // Same reason as the radios: setting the checkbox programmatically fires no action, so the
        // heap controls are dimmed here directly.
        this.heapSizeLabel.setEnabled(forkCompiler);
        this.heapSizeField.setEnabled(forkCompiler);
        this.megLabel.setEnabled(forkCompiler);
        this.heapSizeField.setValue(config.heapSize);

        this.preserveSourceCheckBox.setSelected(config.preserveSource);
        this.showConsoleCheckBox.setSelected(config.showConsole);
        this.supportAssertCheckBox.setSelected(config.supportAssert);
        this.verboseCheckBox.setSelected(config.verboseCompile);
        this.debugInfoCheckBox.setSelected(config.debugInfo);
        this.compileInBackgroundBox.setSelected(config.compileInBackground);

        // Unlike the other strings, the temp dir text is set without a null guard.
        this.tempDirField.setText(config.tempDir);
        boolean useTempDir = config.useTempDir;
        // Again, setSelected fires no action, so the path field and browse button states are set
        // to match.
        this.tempDirCheckBox.setSelected(useTempDir);
        tempDirField.setEditable(useTempDir);
        tempDirField.setEnabled(useTempDir);
        browseButton.setEnabled(useTempDir);
    }

    //Access helpers for managing inner class access
    // ------------------------------------------------------------------------
    static Settings getStore(CompilationPanel panel) {
        // Returns null until loadConfig has run. LocalConfig's store constructor calls this, so it
        // must not be used on a panel that has no store.
        return panel.store;
    }

    static JTextField getInitStringField(CompilationPanel panel) {
        // These accessors return the widget fields unchanged; the listeners reach the widgets
        // through them rather than directly.
        return panel.initStringField;
    }

    static JCheckBox getRelativeCheckBox(CompilationPanel panel) {
        return panel.relativeCheckBox;
    }

    static WholeNumberField getFlushIntervalField(CompilationPanel panel) {
        return panel.flushIntervalField;
    }

    static JCheckBox getForkCheckBox(CompilationPanel panel) {
        return panel.forkCheckBox;
    }

    static WholeNumberField getHeapSizeField(CompilationPanel panel) {
        return panel.heapSizeField;
    }

    static JLabel getHeapSizeLabel(CompilationPanel panel) {
        return panel.heapSizeLabel;
    }

    static JLabel getMegLabel(CompilationPanel panel) {
        return panel.megLabel;
    }

    static JTextField getTempDirField(CompilationPanel panel) {
        return panel.tempDirField;
    }

    static JCheckBox getTempDirCheckBox(CompilationPanel panel) {
        return panel.tempDirCheckBox;
    }

    static JButton getBrowseButton(CompilationPanel panel) {
        return panel.browseButton;
    }


    // The config object
    // ----------------
    class LocalConfig {

        // initstring
        public boolean managesDbLoc = true;
        /**
         * The field initializers are the defaults shown before any store is loaded, and the second
         * arguments of the store reads. With them, Automatic is selected and the directed flush
         * policy is used.
         */
        public boolean initStringRelProject = false;
        public String initString = "";

        // filtering
        public String includes = "";
        public String excludes = "";
        public String useClassIncludes = "";
        public String useClassExcludes = "";

        /**
         * Leaves every field at its initializer; in this class it only builds the shared starting
         * object of the panel.
         */
        public LocalConfig() {
        }

        /**
         * Copies all nineteen fields. The String fields share references, and since String is
         * immutable, assigning a new value to one copy never shows in the other.
         */
        public LocalConfig(LocalConfig o) {
            managesDbLoc = o.managesDbLoc;
            initStringRelProject = o.initStringRelProject;
            initString = o.initString;

            intervalFlush = o.intervalFlush;
            flushInterval = o.flushInterval;

            includes = o.includes;
            excludes = o.excludes;
            useClassIncludes = o.useClassIncludes;
            useClassExcludes = o.useClassExcludes;

            heapSize = o.heapSize;

            forkCompiler = o.forkCompiler;
            preserveSource = o.preserveSource;
            showConsole = o.showConsole;
            supportAssert = o.supportAssert;
            verboseCompile = o.verboseCompile;
            compileInBackground = o.compileInBackground;
            debugInfo = o.debugInfo;

            useTempDir = o.useTempDir;
            tempDir = o.tempDir;
        }

        /**
         * Java runs the field initializers before this body, including those declared further
         * down, so each read receives its declared default as the second argument, for example
         * 5000 for flushInterval and 128 for heapSize.
         */
        public LocalConfig(Settings store) {
            managesDbLoc = store.getBoolean("MANAGES_DBLOC", managesDbLoc);
            initStringRelProject = store.getBoolean("INITSTRING_REL_PROJECT", initStringRelProject);

            intervalFlush = store.getBoolean("INTERVAL_FLUSHPOLICY", intervalFlush);
            flushInterval = store.getInt("FLUSHPOLICY_INTERVAL", flushInterval);

            // The string settings are read through the panel's store field, not the argument. This
            // works only after loadConfig has set that field, and resetConfigs passes that same
            // object.
            initString = getStore(CompilationPanel.this).getString("INITSTRING", initString);

            includes = getStore(CompilationPanel.this).getString("INCLUDES_PATTERN", includes);
            excludes = getStore(CompilationPanel.this).getString("EXCLUDES_PATTERN", excludes);

            useClassIncludes = getStore(CompilationPanel.this).getString("USECLASS_INCLUDES_PATTERN", useClassIncludes);
            useClassExcludes = getStore(CompilationPanel.this).getString("USECLASS_EXCLUDES_PATTERN", useClassExcludes);

            heapSize = store.getInt("HEAPSIZE", heapSize);

            forkCompiler = store.getBoolean("FORK_COMPILER", forkCompiler);
            preserveSource = store.getBoolean("PRESERVE_INSTR_SRC", preserveSource);
            showConsole = store.getBoolean("SHOW_CONSOLE", showConsole);
            supportAssert = store.getBoolean("SUPPORT_ASSERT", supportAssert);
            verboseCompile = store.getBoolean("VERBOSE_COMPILE", verboseCompile);
            compileInBackground = store.getBoolean("COMPILE_BG", compileInBackground);
            debugInfo = store.getBoolean("DEBUG_COMPILE", debugInfo);

            useTempDir = store.getBoolean("USER_TMP_DIR", useTempDir);
            // The temp dir string comes from the argument, unlike the other string settings.
            tempDir = store.getString("TMP_DIR", tempDir);
        }

        // flushpolicy
        public boolean intervalFlush = false;
        /**
         * Milliseconds, matching the unit label next to the flush interval field.
         */
        public int flushInterval = 5000;

        // compilation
        public int heapSize = 128;
        public boolean forkCompiler = true;
        public boolean preserveSource = true;
        public boolean showConsole = true;
        public boolean supportAssert = true;
        public boolean verboseCompile = false;
        public boolean debugInfo = true;
        public boolean compileInBackground = true;
        public boolean useTempDir = false;
        public String tempDir = "";

        /**
         * Writes the same nineteen keys the store constructor reads. A key renamed in only one of
         * the two places would no longer be read back on the next load.
         */
        public void saveTo(Settings store) {
            store.putBoolean("MANAGES_DBLOC", managesDbLoc);
            store.putBoolean("INITSTRING_REL_PROJECT", initStringRelProject);

            store.putBoolean("INTERVAL_FLUSHPOLICY", intervalFlush);
            store.putInt("FLUSHPOLICY_INTERVAL", flushInterval);

            // String settings go through put, while booleans and ints use typed puts.
            store.put("INITSTRING", initString);
            store.put("INCLUDES_PATTERN", includes);
            store.put("EXCLUDES_PATTERN", excludes);

            store.put("USECLASS_INCLUDES_PATTERN", useClassIncludes);
            store.put("USECLASS_EXCLUDES_PATTERN", useClassExcludes);

            store.putBoolean("FORK_COMPILER", forkCompiler);
            store.putInt("HEAPSIZE", heapSize);
            store.putBoolean("PRESERVE_INSTR_SRC", preserveSource);
            store.putBoolean("SHOW_CONSOLE", showConsole);
            store.putBoolean("SUPPORT_ASSERT", supportAssert);
            store.putBoolean("VERBOSE_COMPILE", verboseCompile);
            store.putBoolean("COMPILE_BG", compileInBackground);
            store.putBoolean("DEBUG_COMPILE", debugInfo);

            store.putBoolean("USER_TMP_DIR", useTempDir);
            store.put("TMP_DIR", tempDir);
        }

        public boolean equals(Object obj) {
            try {
                if (obj == null || !(obj instanceof LocalConfig))
                    return false;

                LocalConfig otherObj = (LocalConfig) obj;
                // Compares primitives with == and strings with equals, one field at a time,
                // stopping at the first mismatch.
                return otherObj.managesDbLoc == this.managesDbLoc &&
                        otherObj.initStringRelProject == this.initStringRelProject &&
                        otherObj.intervalFlush == this.intervalFlush &&
                        otherObj.flushInterval == this.flushInterval &&
                        otherObj.initString.equals(this.initString) &&
                        otherObj.includes.equals(this.includes) &&
                        otherObj.excludes.equals(this.excludes) &&
                        otherObj.useClassIncludes.equals(this.useClassIncludes) &&
                        otherObj.useClassExcludes.equals(this.useClassExcludes) &&
                        otherObj.forkCompiler == this.forkCompiler &&
                        otherObj.heapSize == this.heapSize &&
                        otherObj.preserveSource == this.preserveSource &&
                        otherObj.showConsole == this.showConsole &&
                        otherObj.supportAssert == this.supportAssert &&
                        otherObj.compileInBackground == this.compileInBackground &&
                        otherObj.verboseCompile == this.verboseCompile &&
                        otherObj.debugInfo == this.debugInfo &&
                        otherObj.useTempDir == this.useTempDir &&
                        otherObj.tempDir.equals(this.tempDir);
            } catch (Exception e) {
                // Any null string field that is reached ends in false. A null in otherObj throws
                // NullPointerException, which is caught here, and a null in this compares unequal
                // to any string.
                return false;
            }
        }
    }   // LocalConfig
}
