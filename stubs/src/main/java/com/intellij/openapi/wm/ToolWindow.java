// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.wm;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Stand-in for the IDE's tool window (the IDE is not available here): a registered panel that
 * its manager shows beside the editors while it is visible.
 */
public class ToolWindow {
    private final ToolWindowManager manager;
    private final String id;
    private final JComponent component;
    private String title;
    private Icon icon;
    private ToolWindowType type = ToolWindowType.DOCKED;
    private boolean visible;

    ToolWindow(ToolWindowManager manager, String id, JComponent component) {
        this.manager = manager;
        this.id = id;
        this.component = component;
        this.title = id;
    }

    public String getId() {
        return id;
    }

    public JComponent getComponent() {
        return component;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Only docked windows are shown, so none hides itself on losing focus.
     */
    public boolean isAutoHide() {
        return false;
    }

    public void show(Runnable runnable) {
        visible = true;
        manager.layoutWindows();
        if (runnable != null) {
            runnable.run();
        }
    }

    public void hide(Runnable runnable) {
        visible = false;
        manager.layoutWindows();
        if (runnable != null) {
            runnable.run();
        }
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public ToolWindowType getType() {
        return type;
    }

    public void setType(ToolWindowType type, Runnable runnable) {
        this.type = type;
        if (runnable != null) {
            runnable.run();
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        manager.layoutWindows();
    }
}
