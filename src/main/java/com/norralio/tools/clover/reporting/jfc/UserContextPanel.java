/*
 * Shows the method and statement entries of a registry context as table rows with Type, Id, Filter
 * and Enabled columns, and lets the user tick or untick each entry. The panel builds a nested
 * table model that snapshots the registry's ids and each id's current match state whenever a
 * context is set. Checkbox edits only change the model's flag list. The panel's enabled state
 * drives both the model's editability and the table's interaction, and getContext is the point
 * where flags reach the context.
 */
package com.norralio.tools.clover.reporting.jfc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import com.norralio.tools.clover.context.ContextEntry;
import com.norralio.tools.clover.context.ContextRegistry;
import com.norralio.tools.clover.context.RegistryContext;

/**
 * Edits to the Enabled checkboxes stay in the table model until getContext() copies them into the
 * context.
 */
public class UserContextPanel extends JPanel {

    private JScrollPane scrollPane;
    private JTable table;
    private boolean enabled = true;

    /**
     * Holds the same context object as the table model; setContext updates both so they stay in
     * step.
     */
    private RegistryContext context;
    private UserContextTableModel tableModel;

    public UserContextPanel(RegistryContext regContext) {
        this(regContext, true);
    }
    
    public UserContextPanel(RegistryContext regContext, boolean enabled) {
        this.enabled = enabled;
        this.context = regContext;

        // The model receives the same enabled flag, so the Enabled checkboxes are editable from
        // the start only when the panel is enabled.
        tableModel = new UserContextTableModel(regContext, enabled);
        setLayout(new BorderLayout());
        table = new JTable(tableModel) {
            public String getToolTipText(MouseEvent evt) {
                Point p = evt.getPoint();
                int row = this.rowAtPoint(p);
                int col = this.columnAtPoint(p);
                // Model column 3 holds a Boolean, so it keeps the default tooltip. Other columns
                // show their cell text.
                if (this.convertColumnIndexToModel(col) != UserContextTableModel.COLUMN_ENABLED) {
                    // getValueAt here takes view indices; for the Type, Id and Filter columns the
                    // model returns text, which the cast expects.
                    return (String)getValueAt(row, col);
                } else {
                    return super.getToolTipText(evt);
                }
            }
        };

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane = new JScrollPane(table);
        // Asks for a 460 by 150 pixel visible area; further rows are reached by scrolling.
        table.setPreferredScrollableViewportSize(new Dimension(460, 150));
        // View column 2 is Filter at construction time.
        table.getColumnModel().getColumn(2).setPreferredWidth(250);
        add(scrollPane, BorderLayout.CENTER);

    }

    /**
     * Rebuilds all rows from the new context, so checkbox edits not yet applied are lost;
     * editability is left as it was.
     */
    public void setContext(RegistryContext rc) {
        this.context = rc;
        tableModel.setContext(this.context);
    }

    public RegistryContext getContext() {
        // Applies pending checkbox edits so the returned context reflects them.
        tableModel.applyChanges();
        return context;
    }

    /**
     * Overrides JPanel's enabled state with the panel's own flag, which isEnabled returns.
     */
    public void setEnabled(boolean flag) {
        this.enabled = flag;
        tableModel.setEditable(flag);
        table.setEnabled(flag);
        // Clearing the selection leaves no highlighted row in a read-only table.
        if (!flag) {
            table.clearSelection();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Static, so it keeps no reference to the panel and reads only the context it is given.
     */
    static class UserContextTableModel extends AbstractTableModel {    
        private static String[] columnNames = { "Type", "Id", "Filter", "Enabled" };
        private static final int COLUMN_TYPE = 0;
        private static final int COLUMN_ID = 1;
        private static final int COLUMN_FILTER = 2;
        private static final int COLUMN_ENABLED = 3;

        private RegistryContext context;
        /**
         * Holds ContextEntry objects; enabledFlags holds the Boolean for the row at the same
         * index.
         */
        private List rows;
        private List enabledFlags;
        /**
         * Checked by isCellEditable, so turning it off blocks checkbox edits without rebuilding
         * rows.
         */
        private boolean editable = false;

        public UserContextTableModel(RegistryContext regContext, boolean editable) {
            this.editable = editable;
            setContext(regContext);
        }

        /**
         * Rows are sorted method ids, then sorted statement ids. rows and enabledFlags are
         * parallel lists sharing each index. Each flag starts as whether the context matches the
         * id. Unapplied edits are discarded.
         */
        public void setContext(RegistryContext regContext) {            
            this.context = regContext;
            ContextRegistry registry = regContext.getRegistry();

            rows = new ArrayList();
            enabledFlags = new ArrayList();

            // The id collection is copied into a new list before sorting, so the sort reorders
            // only this copy.
            List methodIds = new ArrayList(registry.getMethodIds());
            Collections.sort(methodIds);
            Iterator i;
            for (i = methodIds.iterator(); i.hasNext();) {
                String id = (String) i.next();
                ContextEntry entry = registry.getMethodContext(id);
                rows.add(entry);
                // A method id and a statement id with the same text each get their own row.
                enabledFlags.add(new Boolean(regContext.matchesName(id)));
            }

            List statementIds = new ArrayList(registry.getStatementIds());
            Collections.sort(statementIds);
            for (i = statementIds.iterator(); i.hasNext();) {
                String id = (String) i.next();
                ContextEntry entry = registry.getStatementContext(id);
                rows.add(entry);
                enabledFlags.add(new Boolean(regContext.matchesName(id)));
            }
            // Tells the JTable that row count and contents may both have changed.
            fireTableDataChanged();
        }

        public void applyChanges() {
            // Writes every row's flag, changed or not.
            for (int i = 0; i < enabledFlags.size(); i++) {
                Boolean flag = (Boolean)enabledFlags.get(i);
                ContextEntry entry = (ContextEntry)rows.get(i);
                // Each row's id is used as the key, so flags reach the entry at the same index
                // they were shown at.
                context.setEnabled(entry.getId(), flag.booleanValue());
            }
        }
        
        public boolean isEditable() {
            return editable;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        public int getRowCount() {
            // Equals the method count plus the statement count taken at the last setContext.
            return rows.size();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public boolean isCellEditable(int row, int column)  {
            // Only the Enabled column, and only while editable.
            return editable && column == COLUMN_ENABLED;
        }

        public Class getColumnClass(int column) {
            // Reporting Boolean makes JTable draw this column as checkboxes.
            if (column == COLUMN_ENABLED) return Boolean.class;
            return String.class;
        }

        public void setValueAt(Object aValue, int row, int column) {
            // Other columns ignore edits but still fire an update.
            if (column == COLUMN_ENABLED) {
                // JTable's checkbox editor supplies a Boolean here because getColumnClass reports
                // Boolean for this column.
                enabledFlags.set(row, (Boolean)aValue);
            }
            fireTableCellUpdated(row, column);
        }

        public Object getValueAt(int row, int col) {
            ContextEntry entry = (ContextEntry)rows.get(row);

            switch (col) {
                // Only TYPE_METHOD shows as "Method"; every other entry type shows as "Stmt".
                case COLUMN_TYPE: return  (entry.getType() == ContextEntry.TYPE_METHOD) ? "Method" : "Stmt";
                case COLUMN_ID: return entry.getId();
                // An entry whose regexp is foo.* shows as "Regexp: foo.*".
                case COLUMN_FILTER: return ("Regexp: " + entry.getRegexp());
                case COLUMN_ENABLED: return enabledFlags.get(row);
                // Any column outside the four known indices gives null.
                default: return null;
            }
        }

    }

}
