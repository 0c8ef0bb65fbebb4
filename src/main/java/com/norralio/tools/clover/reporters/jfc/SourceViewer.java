/*
 * Reads a source file from disk into a read-only text pane and keeps the start and end character
 * offsets of each line, which refreshHighlights uses to mark the lines the SourceCoverage reports
 * as needing a highlight. displayFile drives the sequence: readSource fills the text and offsets,
 * the document is replaced, the gutter, minimap and header receive the coverage, and then
 * highlighting and scrolling are queued on the event thread. Presses on the text or the gutter are
 * turned into a line number and sent to the header's gotoLine.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.SourceCoverage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Highlighter;
import javax.swing.text.StyledDocument;

/**
 * Shows one source file with a coverage gutter on the left, a navigation header above and a
 * minimap on the right. The three side parts stay hidden until displayFile has read a file.
 */
public class SourceViewer extends JPanel {
    /**
     * Starting capacity of the offset arrays; growBuffers doubles it as needed.
     */
    private static int INITIAL_LINES = 500;
    private JScrollPane scrollPane;
    private JPanel editorPanel;
    private JTextPane textPane;
    private SourceNavigationPanel header;
    private CoverageGutter lineNumbers;
    private MinimapPanel margin;
    
    private String text;
    private SourceCoverage file;
    private int lineCount;
    /**
     * lineStarts[i] and lineEnds[i] are offsets into text for zero-based line i; only the first
     * lineCount entries belong to the current file.
     */
    private int[] lineStarts = new int[INITIAL_LINES];
    private int[] lineEnds = new int[INITIAL_LINES];
    
    private boolean lineNumbersVisible = true;
    private boolean headerVisible = true;
    private boolean marginVisible = true;
    
    private Highlighter.HighlightPainter highlightPainter;
    
    public SourceViewer() {
        // editor panel
        editorPanel = new JPanel();
        editorPanel.setLayout(new BorderLayout());

        textPane = new JTextPane();
        textPane.setMargin(new Insets(0, 0, 0, 0));
        textPane.setEditable(false);

        lineNumbers = new CoverageGutter(textPane.getFont(), 0);
        lineNumbers.setVisible(false);
        editorPanel.add(lineNumbers, BorderLayout.WEST);
        editorPanel.add(textPane, BorderLayout.CENTER);

        highlightPainter =
            new DefaultHighlighter.DefaultHighlightPainter(CoverageColors.highlightColor);
            
        // main viewer panel
        setLayout(new BorderLayout());

        scrollPane = new JScrollPane(editorPanel);
        // The header is built with this viewer and the gutter, and the minimap with the header,
        // linking the three parts at construction.
        header = new SourceNavigationPanel(this, lineNumbers);
        header.setVisible(false);
        margin = new MinimapPanel(header, 0);
        margin.setVisible(false);
        add(header, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(margin, BorderLayout.EAST);

        // The text pane and the gutter both route presses through handleClick, so a press on
        // either maps to a line in the same way.
        textPane.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                SourceViewer.this.handleClick(e);
            }
        });
        lineNumbers.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                SourceViewer.this.handleClick(e);
            }
        });

    
    }
    
    /**
     * 70 pixels of the requested height go to the header and the scroll pane gets the rest; a
     * height of 600 leaves 530 for the scroll pane.
     */
    public void setPreferredSize(Dimension preferredSize) {
        super.setPreferredSize(preferredSize);
        scrollPane.setPreferredSize(new Dimension(preferredSize.width,
            preferredSize.height - 70));
        header.setPreferredSize(new Dimension(preferredSize.width, 70));
    }

    public void highlightLine(int line) {
        lineNumbers.setCurrentLine(line);
    }

    public void handleClick(MouseEvent e) {
        final int targetLine =
            1 + e.getY() / getFontMetrics(getFont()).getHeight();
        // gotoLine runs later on the event thread, after the press has been handled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                headerOf(SourceViewer.this).gotoLine(targetLine, false);
            }
        });
    }
    

    
    /**
     * Doubles both arrays together, keeping them the same length (500 becomes 1000), and copies
     * the existing offsets.
     */
    private void growBuffers() {
        int newLen = 2 * lineStarts.length;
        int[] newLineStarts = new int[newLen];
        int[] newLineEnds = new int[newLen];
        System.arraycopy(lineStarts, 0, newLineStarts, 0, lineStarts.length);
        System.arraycopy(lineEnds, 0, newLineEnds, 0, lineEnds.length);
        lineStarts = newLineStarts;
        lineEnds = newLineEnds;
    }

    /**
     * Returns the longest line's length in characters, or -1 for an empty file. If reading fails,
     * text stays null and lineCount stays 0.
     */
    private int readSource(String filename) {
        text = null;
        lineCount = 0;
        int maxLineLen = -1;
        LineNumberReader in = null;
        try {
            StringBuffer buf = new StringBuffer(32000);
            in = new LineNumberReader(new FileReader(filename));
            String line = in.readLine();
            int lineNum = 0;
            int pos = 0;

            while (line != null) {
                // Grows before writing, so index lineNum always fits.
                if (lineNum == lineStarts.length) {
                    growBuffers();
                }
                lineStarts[lineNum] = pos;
                int len = line.length();
                if (len > maxLineLen) {
                    maxLineLen = len;
                }
                // Each line adds its length plus one for the "\n" appended below. Lines "ab" and
                // "c" give starts 0 and 3 and ends 3 and 5, so an end offset covers the newline.
                // readLine drops "\r\n" or "\r", so the offsets refer to the rebuilt text and not
                // to the file's bytes.
                pos += len + 1;
                lineEnds[lineNum] = pos;
                lineNum++;
                buf.append(line + "\n");
                line = in.readLine();
            }
            lineCount = lineNum;

            text = buf.toString();
            return maxLineLen;
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return maxLineLen;
    }

    /**
     * line is one-based, since scrollToLine places it at (line - 1) times the line height.
     */
    public void displayFile(SourceCoverage file, String projectRelative, int line) {
        this.file = file;

        int maxLineLen = readSource(this.file.getFilename());
        // Nothing was read (readSource has printed why): the view goes back to its empty state
        // instead of showing the file's coverage over no text.
        if (text == null) {
            textPane.setDocument(new DefaultStyledDocument());
            lineNumbers.setVisible(false);
            header.setVisible(false);
            margin.setVisible(false);
            return;
        }

        // A fresh document is made for each file rather than editing the old one.
        StyledDocument doc = new DefaultStyledDocument();
        try {
            doc.insertString(0, text, null);
        } catch (BadLocationException e) {
            e.printStackTrace();
            return;
        }
        textPane.setDocument(doc);


        // The coverage is handed out now, but refreshHighlights and scrollToLine only queue work,
        // which runs after the parts below are made visible and the size is set.
        lineNumbers.setCoverage(this.file);
        margin.setCoverage(this.file);
        this.header.showClass(this.file, projectRelative, line);

        refreshHighlights();
        scrollToLine(line);

        lineNumbers.setVisible(true);
        header.setVisible(true);
        margin.setVisible(true);

        // The preferred size is a rough bound: line count times font height, and longest line
        // times the widest glyph advance. For example, 200 lines at 15 pixels and 80 characters at
        // 9 pixels give 720 by 3000.
        int h = textPane.getFontMetrics(textPane.getFont()).getHeight() * lineCount;
        int w = textPane.getFontMetrics(textPane.getFont()).getMaxAdvance() * maxLineLen;
        Dimension size = new Dimension(w, h);
        textPane.setPreferredSize(size);
        textPane.setSize(size);
    }

    /**
     * Clears every highlight, then adds one for each line where needsHilight is true, running from
     * that line's start offset to its end offset; this runs on the event thread.
     */
    public void refreshHighlights() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    textPaneOf(SourceViewer.this).getHighlighter().removeAllHighlights();
                    int count = fileOf(SourceViewer.this).getLineCount();
                    for (int i = 0; i < count; i++) {
                        if (fileOf(SourceViewer.this).needsHilight(i)) {
                            textPaneOf(SourceViewer.this).getHighlighter().addHighlight(lineStartsOf(SourceViewer.this)[i],
                                lineEndsOf(SourceViewer.this)[i], highlightPainterOf(SourceViewer.this));
                        }
                    }
                } catch (BadLocationException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    
    public void scrollToLine(final int line) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                highlightLine(line);

                Rectangle r = textPaneOf(SourceViewer.this).getVisibleRect();

                // The current visible rect gives a window from r.y - height/2 to r.y + height/3.
                // The pane scrolls only when the new target y falls outside it, so targets near
                // the current position leave the view where it is.
                int minY = r.y + r.height / 3;
                int maxY = r.y - r.height / 2;
                int lineHeight = textPaneOf(SourceViewer.this).getFontMetrics(textPaneOf(SourceViewer.this).getFont()).getHeight();

                r.y = (line - 1) * lineHeight;
                r.y -= r.height / 2;

                if (r.y < maxY || r.y > minY) {
                    // A rect that would run past the pane's bottom is moved up so that it ends at
                    // the pane's height.
                    int bottom = r.y + r.height;
                    int max = textPaneOf(SourceViewer.this).getHeight();
                    if (bottom > max) {
                        r.y -= bottom - max;
                    }
                    textPaneOf(SourceViewer.this).scrollRectToVisible(r);
                }
            }
        });
    }

    /**
     * These static accessors let the anonymous Runnables reach private state through the viewer
     * they are given.
     */
    static SourceNavigationPanel headerOf(SourceViewer viewer) {
        return viewer.header;
    }

    static JTextPane textPaneOf(SourceViewer viewer) {
        return viewer.textPane;
    }
    
    static SourceCoverage fileOf(SourceViewer srcViewer) {
        return srcViewer.file;
    }

    static int[] lineStartsOf(SourceViewer srcViewer) {
        return srcViewer.lineStarts;
    }

    static int[] lineEndsOf(SourceViewer srcViewer) {
        return srcViewer.lineEnds;
    }

    static Highlighter.HighlightPainter highlightPainterOf(SourceViewer srcViewer) {
        return srcViewer.highlightPainter;
    }

}
