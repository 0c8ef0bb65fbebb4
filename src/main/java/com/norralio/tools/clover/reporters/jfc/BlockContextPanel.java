package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.Assertions;
import com.norralio.tools.clover.ContextFilter;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel that provides check boxes for selecting a set of block contexts
 * for coverage calculations.
 *
 * @see com.norralio.tools.clover.ContextFilter
 */
public class BlockContextPanel extends JPanel {
    private JLabel headerLabel;
    private JPanel checkBoxPanel;
    private HashMap checkBoxes;

    /**
     * Creates new BlockContextPanel panel.
     */
    public BlockContextPanel(int coverageMask) {
        headerLabel = new JLabel("Select the block contexts to ignore in coverage calculations");
        checkBoxPanel = new JPanel();
        checkBoxes = new HashMap();

        // The boxes must exist before setSelectedMask runs, because it asserts that each context
        // has one.
        buildCheckBoxes();
        setSelectedMask(coverageMask);
        
        setLayout(new BorderLayout());
        add(headerLabel, BorderLayout.NORTH);
        add(checkBoxPanel, BorderLayout.CENTER);
    }

    public void setSelectedMask(int coverageMask) {
        Iterator i = ContextFilter.getKeywords().iterator();
        while (i.hasNext()) {
            String contextName = (String) i.next();
            int contextValue = ContextFilter.flagFor(contextName);

            // A box is checked when its context value adds a bit missing from the mask. Example:
            // mask 0xfffe with value 1 gives a checked box.
            boolean selected = ((coverageMask | contextValue) != coverageMask);
            
            JCheckBox checkBox = (JCheckBox) checkBoxes.get(contextName);
            Assertions.assertTrue(checkBox != null, contextName);
            checkBox.setSelected(selected);
        }
    }

    public int getCoverageMask() {
        // Starts from ContextFilter.ALL and subtracts the value of each checked context. This clears
        // a bit, and undoes setSelectedMask, because each value is a distinct single bit inside ALL.
        int coverageMask = ContextFilter.ALL;
        Iterator i = ContextFilter.getKeywords().iterator();
        while (i.hasNext()) {
            String contextName = (String) i.next();
            int contextValue = ContextFilter.flagFor(contextName);

            JCheckBox checkBox = (JCheckBox) checkBoxes.get(contextName);
            Assertions.assertTrue(checkBox != null, contextName);
            if (checkBox.isSelected()) {
                coverageMask -= contextValue;
            }
        }
        return coverageMask;
    }

    /**
     * Adds the check boxes to the panel.
     */
    private void buildCheckBoxes() {
        List blockContextNames = ContextFilter.getKeywords();

        // With the row count fixed at four, GridLayout works out the number of columns from how
        // many boxes are added.
        checkBoxPanel.setLayout(new GridLayout(4, 4));
        Iterator i = blockContextNames.iterator();
        while (i.hasNext()) {
            JCheckBox checkBox = new JCheckBox((String) i.next(), false);
            // Keyed by the label text, which is the context name both mask methods look up.
            checkBoxes.put(checkBox.getText(), checkBox);
            checkBoxPanel.add(checkBox);
        }

    }
}
