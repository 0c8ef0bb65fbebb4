/*
 * Shows one source file's text with its coverage marked. showCoverage reads the file through
 * loadSource, which builds sourceText and records each line's start and end character offsets,
 * loads the text into a new document, and passes the coverage to the gutter, summary bar and
 * navigation bar. Highlighting and scrolling are queued on the Swing event thread, and the
 * highlights use the recorded offsets, so they depend on the text loaded last. showCoverage must
 * run before updateData, which reads fileCvg.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.FileCoverage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Highlighter;
import javax.swing.text.StyledDocument;

public class SourceViewPanel extends JPanel {

    /**
     * Starting length of both offset arrays; growLineArrays doubles them when a file has more
     * lines.
     */
    private static int INITIAL_LINE_CAPACITY = 500;
    private JScrollPane scrollPane;
    private JPanel contentPanel;
    private JTextPane textPane;
    private NavigationBar controls;
    private LineNumberGutter gutter;
    private SummaryBar summaryBar;
    private String sourceText;
    private File file;
    private FileCoverage fileCvg;
    private int lineCount;
    private WarningPanel warningPanel;
    /**
     * lineStarts[i] is the offset in sourceText where 0-based line i begins, and lineEnds[i] the
     * offset just past its newline; lines "ab" and "" give starts 0 and 3 and ends 3 and 4.
     */
    private int[] lineStarts = new int[INITIAL_LINE_CAPACITY];
    private int[] lineEnds = new int[INITIAL_LINE_CAPACITY];
    private Font font = new Font("Monospaced", Font.PLAIN, 12);
    private Highlighter.HighlightPainter hilighter;

    public SourceViewPanel() {
        super();

        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        textPane = new JTextPane();
        textPane.setMargin(new Insets(0,0,0,0));
        textPane.setEditable(false);

        setFont(font);
        textPane.setFont(font);
        // The gutter, navigation bar, summary bar and warning panel stay hidden until showCoverage
        // has content to show.
        gutter = new LineNumberGutter(font, 0);
        gutter.setVisible(false);

        contentPanel.add(gutter, BorderLayout.WEST);
        contentPanel.add(textPane, BorderLayout.CENTER);

        hilighter = new DefaultHighlighter.DefaultHighlightPainter(ColorPalette.PINK);
        setLayout(new BorderLayout());
        scrollPane = new JScrollPane(contentPanel);
        // One scroll unit is two font sizes, 24 pixels for the 12-point font.
        scrollPane.getVerticalScrollBar().setUnitIncrement(font.getSize() * 2);

        controls = new NavigationBar(this, gutter);
        controls.setVisible(false);

        summaryBar = new SummaryBar(controls, 0);

        summaryBar.setVisible(false);
        warningPanel = new WarningPanel();
        warningPanel.setVisible(false);

        add(controls, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(summaryBar, BorderLayout.EAST);
        add(warningPanel, BorderLayout.SOUTH);

        // Presses in the text and in the gutter both go through selectLineAt, so either one
        // selects the line under the pointer.
        textPane.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                selectLineAt(evt);
            }
        });
        gutter.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                selectLineAt(evt);
            }
        });
    }

    public void setPreferredSize(Dimension d) {
        super.setPreferredSize(d);
        // The navigation bar takes 70 pixels of the height and the scroll pane gets the rest; 600
        // pixels leaves 530.
        scrollPane.setPreferredSize(new Dimension(d.width, d.height - 70));
        controls.setPreferredSize(new Dimension(d.width, 70));
    }

    public void highlightLine(int line) {
        gutter.highlightLine(line);
    }

    public void selectLineAt(MouseEvent evt) {
        final int line = 1 + evt.getY() / getFontMetrics(getFont()).getHeight();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                controls.selectLine(line, false);
            }
        });
    }

    private void growLineArrays() {
        // Doubles the capacity, 500 to 1000, and copies both arrays so their entries stay paired
        // by index.
        int len = lineStarts.length * 2;
        int[] oldStarts = lineStarts;
        int[] newStarts = new int[len];
        int[] oldEnds = lineEnds;
        int[] newEnds = new int[len];
        System.arraycopy(oldStarts, 0, newStarts, 0, oldStarts.length);
        System.arraycopy(oldEnds, 0, newEnds, 0, oldEnds.length);
        lineStarts = newStarts;
        lineEnds = newEnds;
    }

    /**
     * Loads the source code from the given file and records the offsets of each line.
     *
     * @param filename The name of the file that needs to be shown.
     * @param encoding The file encoding, or null for the platform default.
     * @return Length of the longest line, or -1 if there are none.
     */
    private int loadSource(String filename, String encoding) {
        // Reset before reading, so a failed read leaves no text and zero lines.
        sourceText = null;
        lineCount = 0;

        int fileLen = -1;
        Reader in = null;
        FileInputStream fis = null;

        try {
            file = new File(filename);
            StringBuffer buf = new StringBuffer(32000);

            String line = null;
            int len = 0;
            // With no encoding, FileReader uses the platform charset; otherwise a FileInputStream
            // is wrapped so the named charset decodes it. An unknown charset name throws an
            // IOException, which is caught below, and fis stays set so finally can close it.
            if (encoding == null) {
                in = new FileReader(file);
            } else {
                fis = new FileInputStream(file);
                in = new InputStreamReader(fis, encoding);
            }
            LineNumberReader lnr = new LineNumberReader(in);
            line = lnr.readLine();
            // This local count shadows the field and is copied into it only after the whole file
            // has been read.
            int lineCount = 0;
            int chCount = 0;
            while (line != null) {
                // The arrays grow just before the first write past their end.
                if (lineCount == lineStarts.length) {
                    growLineArrays();
                }
                //set the current line start position BEFORE getting the line length
                //since even an empty line has a line separator (i.e length will be 1 at least)
                lineStarts[lineCount] = chCount;
                len = line.length();
                // fileLen tracks the longest line in characters and stays -1 when the file has no
                // lines.
                if (len > fileLen) {
                    fileLen = len;
                }
                // The +1 is for the "\n" appended below for each line, whatever separator the file
                // used, so offsets index sourceText and not the file's bytes.
                chCount += len + 1;
                //set the line end - do it AFTER updating the character count
                lineEnds[lineCount] = chCount;
                lineCount++;

                buf.append(line + "\n");

                line = lnr.readLine();
            }
            this.lineCount = lineCount;
            sourceText = buf.toString();
            lnr.close();
        } catch (SecurityException ex) {
            //report safe
            ex.printStackTrace();
        } catch (IOException ex) {
            //report safe
            ex.printStackTrace();
        } finally {
            // A failed read or an unsupported encoding still closes the file.
            try {
                // Closing the reader also closes the stream under it; fis is closed directly only
                // when no reader was made.
                if (in != null) {
                    in.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
            }
        }

        return fileLen;
    }

    /**
     * Replaces the coverage shown with the given data if it belongs to the same file,
     * and refreshes the display.
     *
     */
    public void updateData(FileCoverage coverage ) {
        // Data for a different filename is ignored; only coverage is replaced, and the text is not
        // reloaded.
        if (!fileCvg.getFilename().equals(coverage.getFilename())) {
            return; //wrong file ref
        }
        fileCvg = coverage;
        gutter.setCoverage(fileCvg);
        summaryBar.setCoverage(fileCvg);
        controls.setCoverage(fileCvg);
        applyHighlights();
    }

    public void showCoverage(FileCoverage coverage, final String type, final int line) {
        fileCvg = coverage;
        // The file is read again on each call; len, the longest line, sizes the pane's width
        // below.
        int len = loadSource(fileCvg.getFilename(), fileCvg.getEncoding());
        StyledDocument newDoc = new DefaultStyledDocument();
        try {
            newDoc.insertString(0, sourceText, null);
        } catch (BadLocationException e) {
            //report safe
            e.printStackTrace();
            return;
        }

        // The document is set before applyHighlights because the highlight offsets refer to this
        // text; the highlighting and scrolling run later on the event queue.
        textPane.setDocument(newDoc);
        gutter.setCoverage(fileCvg);
        summaryBar.setCoverage(fileCvg);
        controls.showCoverage(fileCvg, type, line);

        applyHighlights();

        scrollToLine(line);

        gutter.setVisible(true);
        controls.setVisible(true);
        summaryBar.setVisible(true);

        // The warning appears only when the coverage data is marked out of date against the
        // source.
        if (coverage.isUpToDate()) {
            warningPanel.setVisible(false);
        } else {
            warningPanel.setMessage("The source file used to generate this report was changed after Clover generated coverage " +
                    "information. The coverage reported may not match the source lines. You should regenerate the coverage " +
                    "information and the report to ensure the files are in sync.");
            warningPanel.setVisible(true);
        }
        // The preferred size comes from font metrics: 16-pixel lines times 100 lines gives 1600
        // high, and the widest character advance times the longest line gives the width.
        int height = textPane.getFontMetrics(textPane.getFont()).getHeight() * lineCount;
        int width = textPane.getFontMetrics(textPane.getFont()).getMaxAdvance() * len;

        Dimension d = new Dimension(width, height);

        textPane.setPreferredSize(d);
        textPane.setSize(d);
    }

    public void applyHighlights() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // Old highlights are removed first so repeated calls do not stack.
                    textPane.getHighlighter().removeAllHighlights();
                    // Stale coverage may count more lines than the file now has.
                    int lineLen = Math.min(fileCvg.getLineCount(), lineCount);
                    // The 0-based i picks both the coverage entry and the offsets, and each
                    // highlight runs through the line's newline, up to lineEnds[i].
                    for (int i = 0; i < lineLen; i++) {
                        if (fileCvg.needsHilight(i)) {
                            textPane.getHighlighter().addHighlight(lineStarts[i], lineEnds[i], hilighter);
                        }
                    }
                } catch (BadLocationException ex) {
                    //report safe
                    ex.printStackTrace();
                    return;
                }
            }
        });
    }

    public void scrollToLine(final int line) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                highlightLine(line);
                Rectangle area = textPane.getVisibleRect();
                int upperLimit = area.y + area.height/3;
                int lowerLimit = area.y - area.height/2;
                int height = textPane.getFontMetrics(textPane.getFont()).getHeight();

                //line is 1-based.
                area.y = (line - 1) * height;
                // Puts the target line in the middle of the view.
                area.y -= area.height/2;
                if (area.y < lowerLimit || area.y > upperLimit) {
                    //keep the view from scrolling past the end of the text
                    int overShoot = (area.y + area.height) - textPane.getHeight();
                    if (overShoot > 0) {
                        area.y = area.y - overShoot;
                    }
                    textPane.scrollRectToVisible(area);
                }
            }
        });
    }

    /**
     * Set by loadSource; it is null until showCoverage has run.
     */
    public File getFile() {
        return file;
    }
}
