/*
 * Shows one source file as read-only text with flagged lines highlighted. A per-line info column
 * sits on the left, a navigation bar above and an overview column on the right. setSource reads
 * the file and records each line's character offsets, then fills the text pane and passes the
 * coverage info to the three side components. It finally queues highlighting and scrolling on the
 * event thread. Mouse presses on the text or the info column become a line number that is handed
 * to the navigation bar.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.FileCoverageInfo;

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

public class SourceView extends JPanel
{
    private static int INITIAL_CAPACITY = 500;

    private JScrollPane  srcScrollPanel;
    private JPanel        srcPanel;
    private JTextPane    srcTextPane;
    private NavBar       navBar;
    private LineInfoView infoCol;
    private OverviewColumn jumpCol;

    private String content;
    private FileCoverageInfo mInfo;

    private int linecount;
    /**
     * startOffset[i] and endOffset[i] bracket 0-based line i in content, with the end including
     * its newline. Both arrays grow by doubling: 500, then 1000, and so on.
     */
    private int[] startOffset = new int[INITIAL_CAPACITY];
    private int[] endOffset = new int[INITIAL_CAPACITY];

    private boolean showStmts = true;
    private boolean showMethods = true;
    private boolean showConds = true;

    private Highlighter.HighlightPainter mHighlightPainter;


    public SourceView() {
	super();

	srcPanel = new JPanel();
	srcPanel.setLayout(new BorderLayout());

	srcTextPane = new JTextPane();
	srcTextPane.setMargin(new Insets(0,0,0,0));
	srcTextPane.setEditable(false);

        // Built with the text pane's font, so its rows line up with the text rows that
        // moveFocusLine and showLine measure.
        infoCol = new LineInfoView(srcTextPane.getFont(), 0);
	infoCol.setVisible(false);

        srcPanel.add(infoCol, BorderLayout.WEST);
        srcPanel.add(srcTextPane, BorderLayout.CENTER);

	mHighlightPainter = new DefaultHighlighter.DefaultHighlightPainter(Colours.RED_HILIGHT);

	setLayout(new BorderLayout());

        srcScrollPanel = new JScrollPane(srcPanel);

        navBar = new NavBar(this, infoCol);
	navBar.setVisible(false);

	jumpCol = new OverviewColumn(navBar, 0);
	jumpCol.setVisible(false);

        add(navBar, BorderLayout.NORTH);
        add(srcScrollPanel, BorderLayout.CENTER);
	add(jumpCol, BorderLayout.EAST);


	srcTextPane.addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			moveFocusLine(e);
		}
	});

	infoCol.addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			moveFocusLine(e);
		}
	});
    }

    /**
     * The navigation bar gets a fixed 70 pixels of height and the scroll pane gets the remainder.
     */
    public void setPreferredSize(Dimension d) {
	super.setPreferredSize(d);

	srcScrollPanel.setPreferredSize(new Dimension(d.width, d.height - 70));
	navBar.setPreferredSize(new Dimension(d.width, 70));	
    }


    public void movePointer(int line) {
	infoCol.movePointer(line);
    }

    public void moveFocusLine(MouseEvent e) {
	// 1-based line from the click height in the text pane's rows. Example: font height 15 and
	// y=44 give line 1 + 2 = 3.
	int line = 1 + e.getY()/srcTextPane.getFontMetrics(srcTextPane.getFont()).getHeight();
	// Deferred to the event thread, so the navigation bar reacts after the current mouse event has
	// finished.
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    navBar.moveFocusLine(line, false);
		}
	    });
    }

    private void increaseOffsetCapacity() {
	int size = startOffset.length * 2;
	int[] start = new int[size];
	int[] end = new int[size];
	System.arraycopy(startOffset, 0, start, 0, startOffset.length);
	System.arraycopy(endOffset, 0, end, 0, endOffset.length);
	startOffset = start;
	endOffset = end;
    }

    /**
     * Reads the whole file into content, ending each line with one newline, and fills the offset
     * arrays. Example: lines "ab" and "" give offsets 0..3 and 3..4. Returns the longest line's
     * length, or -1 when no line was read. On an I/O or security failure, content stays null and
     * linecount stays 0.
     */
    private int readSourceFile(String aFilename) {
	int lines;
	int longest = -1;
	
	content = null;
	linecount = 0;
	LineNumberReader lnr = null;
	
        try {
	    StringBuffer buf = new StringBuffer(32000);
            lnr = 
                new LineNumberReader(new FileReader(aFilename));
	    String line = lnr.readLine();
	    lines = 0;
	    int cnt = 0;
	    int length = 0;
	    while (line != null) {
		if (lines == startOffset.length) increaseOffsetCapacity();
		startOffset[lines] = cnt;
		length = line.length();
		if (length > longest) longest = length;
		// +1 for the "\n" appended to each line
		cnt += length + 1;
		endOffset[lines] = cnt;
		lines++;
		buf.append(line + "\n");
		line = lnr.readLine();
	    }
	    linecount = lines;
	    content = buf.toString();
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (lnr != null) {
                try {
                    lnr.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
	return longest;
    }

    public void setSource(FileCoverageInfo aInfo, String aClassname, int startLine) {
	mInfo = aInfo;
	int longest = readSourceFile(mInfo.getFilename());
	// Nothing was read (readSourceFile has printed why): the view goes back to its empty state
	// instead of showing the file's coverage over no text.
	if (content == null) {
	    srcTextPane.setDocument(new DefaultStyledDocument());
	    infoCol.setVisible(false);
	    navBar.setVisible(false);
	    jumpCol.setVisible(false);
	    return;
	}

	StyledDocument doc = new DefaultStyledDocument();
	try {
	    doc.insertString(0, content, null);
	}
	catch (BadLocationException e) {
	    e.printStackTrace();
	    return;
	}
	srcTextPane.setDocument(doc);
	
	infoCol.setCoverageInfo(mInfo);
	jumpCol.setCoverageInfo(mInfo);
	navBar.setSource(mInfo, aClassname, startLine);

	// Both calls only queue work with invokeLater, so that work runs after this method returns,
	// once the new document and preferred size are in place.
	doHilighting();

	showLine(startLine);

	infoCol.setVisible(true);
	navBar.setVisible(true);
	jumpCol.setVisible(true);

	// The preferred size is an estimate: rows times font height for the height, and the longest
	// line times the widest glyph's advance for the width, so the width is an upper bound.
	int h = srcTextPane.getFontMetrics(srcTextPane.getFont()).getHeight();
	h*=linecount;
	int fontw = srcTextPane.getFontMetrics(srcTextPane.getFont()).getMaxAdvance();
	int w = fontw * longest;

	Dimension size = new Dimension(w, h); 

	srcTextPane.setPreferredSize(size);
	srcTextPane.setSize(size);

    }

    /**
     * Old highlights are cleared first. Each band spans startOffset to endOffset, which includes
     * the trailing newline.
     */
    public void doHilighting() {
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
    		    try {
            	        srcTextPane.getHighlighter().removeAllHighlights();
			int numLines = mInfo.getLineCount();
			for (int i = 0; i < numLines; i++) {
			    if (mInfo.needsHilight(i)) {
				srcTextPane.getHighlighter().addHighlight(startOffset[i], endOffset[i], mHighlightPainter);
			    }
			}
                    } catch (BadLocationException ble) {
                        ble.printStackTrace();
                    }
                }
	});
    }

    /**
     * Moves the pointer to the 1-based line, then centres that line in the view, but only when the
     * target is far from the current position.
     */
    public void showLine(int line) {
	SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    SourceView.this.movePointer(line);
                    Rectangle vis = srcTextPane.getVisibleRect();

		    int upper = vis.y + vis.height/3;
		    int lower = vis.y - vis.height/2;
		    
		    int height = srcTextPane.getFontMetrics(srcTextPane.getFont()).getHeight();
		    vis.y = (line-1) * height;
		    
		    vis.y -= vis.height/2;
		    // Scrolls only when the target lies outside the band from half a view above to a third
		    // of a view below the current top. From top 0 that band is -150..100, so 450 scrolls.
		    if (vis.y < lower || vis.y > upper) {
			int newbottom = vis.y + vis.height;
			int textheight = srcTextPane.getHeight();
			// Keeps the rectangle inside the text. With text height 700, a bottom of 750 is pulled
			// back by 50, giving y = 400.
			if (newbottom > textheight) {
			    vis.y -= (newbottom - textheight);
			}
			
			srcTextPane.scrollRectToVisible(vis);
		    }
		}
	    }
	    );
    }

}
