/*
 * Builds a modal Swing dialog for producing XML, PDF or HTML coverage reports from the coverage
 * data passed in at construction. The constructor lays out three option tabs, a collapsible filter
 * section and the Generate/Close buttons, then wires their listeners; showDialog then sizes,
 * centres and opens it. Pressing Generate checks which tab is selected and builds a PackageReport
 * configuration from that tab's fields, the shared filter mask and the coverage file name. It
 * validates that configuration and hands it to CloverReporter. Validation failures and thrown
 * exceptions are shown to the user in message boxes, and exceptions are also logged.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageInit;
import com.norralio.tools.clover.reporters.BaseReport;
import com.norralio.tools.clover.reporters.CloverReporter;
import com.norralio.tools.clover.reporters.PackageReport;
import com.norralio.tools.clover.reporters.ReportFormat;
import com.norralio.tools.clover.reporters.html.HtmlReporter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class ReportDialog {
    /**
     * Internal vertical padding given to each top-level row (tabs, filter area, buttons) through
     * the dialog's GridBag constraints.
     */
    private static final int ROW_PADDING = 5;
    private static final ConsoleLog log = ConsoleLog.getInstance();

    private final JDialog dialog;
    private final JButton closeButton = new JButton("Close");
    private final JButton generateButton = new JButton("Generate");
    private final JButton filterButton = new JButton("Filter...");
    /**
     * Shared by all three tabs: whatever mask it holds when Generate is pressed becomes the
     * ContextFilter of the report, even while the filter section is hidden. It starts from
     * ContextFilter.ALL.
     */
    private final BlockContextPanel filterPanel = new BlockContextPanel(ContextFilter.ALL);
    private final JTabbedPane tabs = new JTabbedPane();

    /**
     * The three tab panels are compared by identity in generateForSelectedTab, so the create
     * methods must return these exact objects.
     */
    private final JPanel htmlPanel = new JPanel();
    private final JPanel xmlPanel = new JPanel();
    private final JPanel pdfPanel = new JPanel();

    private final JTextField htmlOutputField = new JTextField(25);
    private final JCheckBox showSourceBox = new JCheckBox("Show source");
    private final JTextField htmlTitleField = new JTextField(25);
    private final JComboBox sortCombo = new JComboBox(HtmlReporter.ORDER_LABELS);

    private final JTextField xmlOutputField = new JTextField(25);
    private final JCheckBox lineInfoBox = new JCheckBox("Include line information");
    private final JTextField xmlTitleField = new JTextField(25);

    private final JTextField pdfOutputField = new JTextField(25);
    private final JTextField pdfTitleField = new JTextField(25);
    /**
     * Only its file name is used here, as the init string of every report configuration.
     */
    private final CoverageData coverage;
    /**
     * Holds the filter panel under a titled border; the Filter... button toggles its visibility.
     */
    private final JPanel filterWrapper = new JPanel(new BorderLayout());

    public ReportDialog(JFrame parent, CoverageData coverage) {
        // The dialog is modal, so the show() call in showDialog blocks until Close hides it.
        this.dialog = new JDialog(parent, "Generate Reports", true);
        this.coverage = coverage;
        // Layout must come first so that every component the listeners refer to has already been
        // placed.
        layoutDialog();
        attachListeners();
    }

    public void showDialog() {
        // Packing before centring gives the dialog its real size, so centerOver works with final
        // dimensions.
        dialog.pack();
        UiUtils.centerOver(dialog.getParent(), dialog);
        dialog.show();
    }

    private void attachListeners() {
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.hide();
            }
        });

        generateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                generateForSelectedTab();
            }
        });
        filterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is not resizable, so repacking is what grows or shrinks it when the
                // filter section appears or disappears.
                filterWrapper.setVisible(!filterWrapper.isVisible());
                dialog.pack();
            }
        });
    }

    private void generateForSelectedTab() {
        // The selected panel is matched against the three panel fields. A tab whose panel matches
        // none of them makes Generate do nothing.
        Component selectedComp = tabs.getSelectedComponent();

        try {
            if (selectedComp == htmlPanel)
                generateHtmlReport();
            else if (selectedComp == xmlPanel)
                generateXmlReport();
            else if (selectedComp == pdfPanel)
                generatePdfReport();

        } catch (IOException e) {
            log.error("A problem was encountered while rendering the report", e);
            showError("An IO error occured:\n" + e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            showError("There was an error generating the report:\n" + e.getMessage());
        }

    }

    /**
     * Builds an indexed package report. Its line detail comes from the checkbox, and the title and
     * output file come from the XML tab.
     */
    private void generateXmlReport() throws Exception {
        BaseReport config = new PackageReport(PackageReport.INDEXED);
        config.setInitString(this.coverage.getFileName());
        // The format is installed before the getFormat() calls below, since those calls configure
        // whichever format is set at that moment.
        config.setFormat(ReportFormat.DEFAULT_XML);
        config.setOutFile(new File(this.xmlOutputField.getText()));
        config.getFormat().setSrcLevel(this.lineInfoBox.isSelected());
        config.setTitle(xmlTitleField.getText());
        config.getFormat().setFilter(new ContextFilter(this.filterPanel.getCoverageMask()));

        // When validation fails, the reason is shown and nothing is generated, so the user can
        // correct the fields and press Generate again.
        if (!config.validate()) {
            showError(config.getValidationFailureReason());
            return;
        }

        CloverReporter.generateReport(config);
        this.showMessage("Success", "XML report generated to:\n" + config.getOutFile());
    }

    private void generatePdfReport() throws Exception {
        // The PDF report is a summary package report. It has no source-level option, so only the
        // output file, title and filter are taken from the tab.
        BaseReport config = new PackageReport(PackageReport.SUMMARY);
        config.setInitString(this.coverage.getFileName());
        config.setFormat(ReportFormat.DEFAULT_PDF);
        config.setOutFile(new File(this.pdfOutputField.getText()));
        config.setTitle(pdfTitleField.getText());
        config.getFormat().setFilter(new ContextFilter(this.filterPanel.getCoverageMask()));

        if (!config.validate()) {
            this.showError(config.getValidationFailureReason());
            return;
        }

        CloverReporter.generateReport(config);
        this.showMessage("Success", "PDF report generated to:\n" + config.getOutFile());
    }

    /**
     * Builds a full package report. The output field names a directory here, not a single file.
     */
    private void generateHtmlReport() throws Exception {
        BaseReport config = new PackageReport(PackageReport.FULL);
        config.setInitString(this.coverage.getFileName());
        config.setOutFile(new File(this.htmlOutputField.getText()));
        config.setTitle(htmlTitleField.getText());
        config.setFormat(ReportFormat.DEFAULT_HTML);
        config.getFormat().setFilter(new ContextFilter(this.filterPanel.getCoverageMask()));
        config.getFormat().setSrcLevel(this.showSourceBox.isSelected());

        // getSelectedIndex returns -1 when nothing is selected; in that case setOrderby is not
        // called at all.
        int orderby = this.sortCombo.getSelectedIndex();

        // The combo lists HtmlReporter.ORDER_LABELS, so ORDER_CODES must match it in length and order.
        // For example, picking the third name sends ORDER_CODES[2].
        if (orderby != -1)
            config.getFormat().setOrderby(HtmlReporter.ORDER_CODES[orderby]);

        if (!config.validate()) {
            this.showError(config.getValidationFailureReason());
            return;
        }

        CloverReporter.generateReport(config);
        this.showMessage("Success", "HTML report generated to:\n" + config.getOutFile());
    }

    private CoverageData.RunInfo getRunInfo(ContextFilter mask) {
        // Asks for the latest run.
        return this.coverage.getRunFiltered(mask);
    }

    /**
     * The top-level grid stacks three rows: tabs, filter area and buttons. Each fills the full
     * width because gridwidth is REMAINDER.
     */
    private void layoutDialog() {
        dialog.setResizable(false);
        GridBagLayout dialogLayout = new GridBagLayout();
        GridBagConstraints dialogCons = new GridBagConstraints();
        dialogCons.gridwidth = GridBagConstraints.REMAINDER;
        dialogCons.fill = GridBagConstraints.BOTH;
        dialogCons.weightx = 1d;
        dialogCons.weighty = 1d;
        dialogCons.ipady = ROW_PADDING;

        Container content = dialog.getContentPane();
        content.setLayout(dialogLayout);

        // The tabs are filled and added to the tabbed pane before the pane itself is placed in the
        // content pane.
        addTabs();

        // This local is the outer panel returned by createFilterPanel, holding the toggle button
        // and wrapper. It hides the BlockContextPanel field of the same name.
        Component filterPanel = createFilterPanel();
        Component buttonPanel = createButtonPanel();

        dialogLayout.setConstraints(tabs, dialogCons);
        content.add(tabs);
        dialogLayout.setConstraints(filterPanel, dialogCons);
        content.add(filterPanel);
        dialogLayout.setConstraints(buttonPanel, dialogCons);
        content.add(buttonPanel);
    }

    private Component createFilterPanel() {
        filterWrapper.setBorder(BorderFactory.createTitledBorder("Filter"));
        filterWrapper.add(filterPanel, BorderLayout.CENTER);

        // GridBagLayout stores a copy of the constraints in setConstraints, which is why the same
        // cons object can be changed between the two components.
        GridBagLayout layoutMgr = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.anchor = GridBagConstraints.NORTHWEST;
        cons.weightx = 1d;
        cons.weighty = 1d;

        JPanel panel = new JPanel(layoutMgr);
        layoutMgr.setConstraints(this.filterButton, cons);
        panel.add(this.filterButton);

        // Fill is switched on only after the button is placed, so the button keeps its natural
        // size while the wrapper stretches.
        cons.fill = GridBagConstraints.BOTH;
        layoutMgr.setConstraints(this.filterWrapper, cons);
        panel.add(this.filterWrapper);
        // The section is added hidden, so the dialog first packs without it; the Filter... button
        // reveals it.
        filterWrapper.setVisible(false);
        return panel;
    }

    private Component createButtonPanel() {
        // Buttons are right-aligned in the order Generate, then Close.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(generateButton);
        panel.add(closeButton);
        return panel;
    }

    private void addTabs() {
        tabs.addTab("XML", createXmlPanel());
        tabs.addTab("PDF", createPdfPanel());
        tabs.addTab("HTML", createHtmlPanel());

        // Each tab is enabled only when CoverageInit.isLicensed returns true for the argument
        // given on its line. A disabled tab cannot be selected to generate that format.
        tabs.setEnabledAt(tabs.indexOfTab("XML"), CoverageInit.isLicensed(2));
        tabs.setEnabledAt(tabs.indexOfTab("PDF"), CoverageInit.isLicensed(8));
        tabs.setEnabledAt(tabs.indexOfTab("HTML"), CoverageInit.isLicensed(4));
    }

    private Component createXmlPanel() {
        // Label constraints leave gridwidth at its default, and field constraints use REMAINDER.
        // Each label-then-field pair therefore forms one row of a two-column form.
        GridBagLayout xmlLayout = new GridBagLayout();
        GridBagConstraints labelCons = new GridBagConstraints();
        labelCons.anchor = GridBagConstraints.NORTHWEST;
        GridBagConstraints xmlCons = new GridBagConstraints();
        xmlCons.anchor = GridBagConstraints.NORTHWEST;
        xmlCons.gridwidth = GridBagConstraints.REMAINDER;
        xmlCons.weightx = 1.0;
        xmlCons.weighty = 1.0;

        xmlPanel.setLayout(xmlLayout);

        JLabel title = new JLabel("Output File:");
        xmlLayout.setConstraints(title, labelCons);
        xmlPanel.add(title);
        // The field lets the user type a path or pick a single file through a chooser.
        Component field = UiUtils.createFileChooserField(dialog, xmlOutputField, JFileChooser.FILES_ONLY);
        xmlLayout.setConstraints(field, xmlCons);
        xmlPanel.add(field);

        title = new JLabel("Report title:");
        xmlLayout.setConstraints(title, labelCons);
        xmlPanel.add(title);
        xmlLayout.setConstraints(xmlTitleField, xmlCons);
        xmlPanel.add(xmlTitleField);

        // An empty label fills the label column, so the checkbox lines up under the fields instead
        // of starting a row on the left.
        title = new JLabel("");
        xmlLayout.setConstraints(title, labelCons);
        xmlPanel.add(title);
        xmlLayout.setConstraints(lineInfoBox, xmlCons);
        xmlPanel.add(lineInfoBox);

        return xmlPanel;
    }

    private Component createPdfPanel() {
        GridBagLayout pdfLayout = new GridBagLayout();
        GridBagConstraints labelCons = new GridBagConstraints();
        labelCons.anchor = GridBagConstraints.NORTHWEST;
        GridBagConstraints pdfCons = new GridBagConstraints();
        pdfCons.anchor = GridBagConstraints.NORTHWEST;
        pdfCons.gridwidth = GridBagConstraints.REMAINDER;
        pdfCons.weightx = 1.0;
        pdfCons.weighty = 1.0;
        pdfPanel.setLayout(pdfLayout);

        JLabel title = new JLabel("Output File:");
        pdfLayout.setConstraints(title, labelCons);
        pdfPanel.add(title);
        Component field = UiUtils.createFileChooserField(dialog, pdfOutputField, JFileChooser.FILES_ONLY);
        pdfLayout.setConstraints(field, pdfCons);
        pdfPanel.add(field);

        title = new JLabel("Report title:");
        pdfLayout.setConstraints(title, labelCons);
        pdfPanel.add(title);
        pdfLayout.setConstraints(pdfTitleField, pdfCons);
        pdfPanel.add(pdfTitleField);

        return pdfPanel;
    }

    private Component createHtmlPanel() {
        // Non-editable, so the selection is always one of ORDER_LABELS and its index stays valid
        // for ORDER_CODES.
        sortCombo.setEditable(false);
        GridBagLayout htmlLayout = new GridBagLayout();
        GridBagConstraints labelCons = new GridBagConstraints();
        labelCons.anchor = GridBagConstraints.NORTHWEST;

        GridBagConstraints htmlCons = new GridBagConstraints();
        htmlCons.anchor = GridBagConstraints.NORTHWEST;
        htmlCons.gridwidth = GridBagConstraints.REMAINDER;
        htmlCons.weightx = 1.0;
        htmlCons.weighty = 1.0;
        htmlPanel.setLayout(htmlLayout);

        JLabel title = new JLabel("Output Dir:");
        htmlLayout.setConstraints(title, labelCons);
        htmlPanel.add(title);
        // The HTML report is written into a directory, so the chooser here accepts only
        // directories.
        Component field = UiUtils.createFileChooserField(dialog, htmlOutputField, JFileChooser.DIRECTORIES_ONLY);
        htmlLayout.setConstraints(field, htmlCons);
        htmlPanel.add(field);

        title = new JLabel("Report title:");
        htmlLayout.setConstraints(title, labelCons);
        htmlPanel.add(title);

        htmlLayout.setConstraints(htmlTitleField, htmlCons);
        htmlPanel.add(htmlTitleField);

        // An empty label keeps the checkbox in the second column, as on the XML tab.
        title = new JLabel("");
        htmlLayout.setConstraints(title, labelCons);
        htmlPanel.add(title);
        htmlLayout.setConstraints(showSourceBox, htmlCons);
        htmlPanel.add(showSourceBox);

        title = new JLabel("Sort by:");
        htmlLayout.setConstraints(title, labelCons);
        htmlPanel.add(title);
        htmlLayout.setConstraints(sortCombo, htmlCons);
        htmlPanel.add(sortCombo);
        return htmlPanel;
    }

    private void showError(String message) {
        // Message boxes are parented to the report dialog, so they appear over it and block it
        // until they are dismissed.
        JOptionPane.showMessageDialog(dialog, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Used after a successful generation, with the output path in the message.
     */
    private void showMessage(String heading, String message) {
        JOptionPane.showMessageDialog(dialog, message, heading, JOptionPane.INFORMATION_MESSAGE);
    }
}
