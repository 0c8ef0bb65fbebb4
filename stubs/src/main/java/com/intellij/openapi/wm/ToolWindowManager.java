// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Stand-in for the IDE's tool window registry (the IDE is not available here). Its component is
 * the left side of the host window: a button per registered tool window, and the visible one.
 */
public class ToolWindowManager {
    private final Map windows = new LinkedHashMap();
    private final JPanel component = new JPanel(new BorderLayout());

    public ToolWindowManager(Project project) {
    }

    public static ToolWindowManager getInstance(Project project) {
        return (ToolWindowManager) project.getService(ToolWindowManager.class);
    }

    public ToolWindow registerToolWindow(String id, JComponent component, ToolWindowAnchor anchor) {
        ToolWindow window = new ToolWindow(this, id, component);
        windows.put(id, window);
        layoutWindows();
        return window;
    }

    public void unregisterToolWindow(String id) {
        windows.remove(id);
        layoutWindows();
    }

    public ToolWindow getToolWindow(String id) {
        return (ToolWindow) windows.get(id);
    }

    public JComponent getComponent() {
        return component;
    }

    void layoutWindows() {
        component.removeAll();
        JPanel stripe = new JPanel();
        stripe.setLayout(new BoxLayout(stripe, BoxLayout.Y_AXIS));
        for (Iterator i = windows.values().iterator(); i.hasNext();) {
            final ToolWindow window = (ToolWindow) i.next();
            final JToggleButton button = new JToggleButton(window.getId(), window.getIcon(), window.isVisible());
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (button.isSelected()) {
                        window.show(null);
                    } else {
                        window.hide(null);
                    }
                }
            });
            stripe.add(button);
            if (window.isVisible()) {
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(new JLabel(window.getTitle()), BorderLayout.NORTH);
                panel.add(window.getComponent(), BorderLayout.CENTER);
                component.add(panel, BorderLayout.CENTER);
            }
        }
        component.add(stripe, BorderLayout.WEST);
        component.revalidate();
        component.repaint();
    }
}
