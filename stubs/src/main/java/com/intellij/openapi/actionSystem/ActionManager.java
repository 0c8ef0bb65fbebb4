// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;

/**
 * Stand-in for the IDE's action registry (the IDE is not available here). It holds the IDE's
 * "MainMenu" and "MainToolBar" groups and makes toolbars whose buttons update and run their
 * actions with the open project in the data context.
 */
public class ActionManager {
    private static final ActionManager instance = new ActionManager();

    private final Map actions = new HashMap();
    private final List toolbars = new ArrayList();

    private ActionManager() {
        actions.put("MainMenu", new DefaultActionGroup());
        actions.put("MainToolBar", new DefaultActionGroup());
    }

    public static ActionManager getInstance() {
        return instance;
    }

    /**
     * Only the two empty groups made in the constructor are known in this stub, so any other id
     * gives null, where the IDE returns every action it and its plug-ins register.
     */
    public AnAction getAction(String id) {
        return (AnAction) actions.get(id);
    }

    /**
     * The place argument is ignored in this stub.
     */
    public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
        Toolbar toolbar = new Toolbar(group, horizontal);
        toolbars.add(toolbar);
        return toolbar;
    }

    /**
     * Calls update on every action of every toolbar, as the IDE does after each user action.
     */
    public void updateAll() {
        for (int i = 0; i < toolbars.size(); i++) {
            ((Toolbar) toolbars.get(i)).update();
        }
    }

    /**
     * This data context answers only "project", with Project.getCurrent(), and gives null for
     * every other key, unlike the IDE's, which offers many more.
     */
    static AnActionEvent createEvent(AnAction action) {
        Presentation presentation = new Presentation();
        Presentation template = action.getTemplatePresentation();
        presentation.setText(template.getText());
        presentation.setDescription(template.getDescription());
        presentation.setIcon(template.getIcon());
        return new AnActionEvent(new DataContext() {
            public Object getData(String dataId) {
                return "project".equals(dataId) ? Project.getCurrent() : null;
            }
        }, presentation);
    }

    private class Toolbar implements ActionToolbar {
        // While shown, the toolbar updates its actions twice a second, as the IDE does.
        private final Timer timer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update();
            }
        });
        private final JToolBar component = new JToolBar() {
            public void addNotify() {
                super.addNotify();
                timer.start();
            }

            public void removeNotify() {
                timer.stop();
                super.removeNotify();
            }
        };
        private final List buttons = new ArrayList();
        private final List buttonActions = new ArrayList();

        Toolbar(ActionGroup group, boolean horizontal) {
            component.setOrientation(horizontal ? JToolBar.HORIZONTAL : JToolBar.VERTICAL);
            component.setFloatable(false);
            addGroup(group);
            update();
        }

        private void addGroup(ActionGroup group) {
            // The group's children are read once, here, so actions added to it later never appear,
            // unlike the IDE, whose toolbars re-read their group when they update.
            AnAction[] children = group.getChildren(null);
            for (int i = 0; i < children.length; i++) {
                if (children[i] == null) {
                    component.addSeparator();
                } else if (children[i] instanceof ActionGroup) {
                    addGroup((ActionGroup) children[i]);
                } else {
                    final AnAction action = children[i];
                    AbstractButton button = action instanceof ToggleAction ? (AbstractButton) new JToggleButton() : new JButton();
                    button.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            AnActionEvent event = createEvent(action);
                            action.update(event);
                            if (event.getPresentation().isEnabled()) {
                                action.actionPerformed(event);
                            }
                            updateAll();
                        }
                    });
                    buttons.add(button);
                    buttonActions.add(action);
                    component.add(button);
                }
            }
        }

        void update() {
            for (int i = 0; i < buttons.size(); i++) {
                AbstractButton button = (AbstractButton) buttons.get(i);
                AnAction action = (AnAction) buttonActions.get(i);
                AnActionEvent event = createEvent(action);
                action.update(event);
                Presentation p = event.getPresentation();
                button.setIcon(p.getIcon());
                button.setText(p.getText());
                button.setToolTipText(p.getText());
                button.setEnabled(p.isEnabled());
                button.setVisible(p.isVisible());
                if (action instanceof ToggleAction) {
                    button.setSelected(((ToggleAction) action).isSelected(event));
                }
            }
        }

        public JComponent getComponent() {
            return component;
        }
    }
}
