package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.ContextFilter;

import java.awt.GridLayout;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * One check box per context keyword. The value is a ContextFilter mask: a ticked box keeps that
 * context's elements in the coverage. Bits that no keyword names pass through unchanged.
 */
public class ContextFilterPanel extends JPanel {

    private final List keywords = ContextFilter.getKeywords();
    private final JCheckBox[] boxes = new JCheckBox[keywords.size()];
    private int otherBits;

    public ContextFilterPanel(int mask) {
        setLayout(new GridLayout(0, 3));
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = new JCheckBox((String) keywords.get(i));
            add(boxes[i]);
        }
        setFilter(mask);
    }

    public int getFilter() {
        int mask = otherBits;
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i].isSelected()) {
                mask |= ContextFilter.flagFor((String) keywords.get(i));
            }
        }
        return mask;
    }

    public void setFilter(int mask) {
        otherBits = mask;
        for (int i = 0; i < boxes.length; i++) {
            int flag = ContextFilter.flagFor((String) keywords.get(i));
            boxes[i].setSelected((mask & flag) != 0);
            otherBits &= ~flag;
        }
    }
}
