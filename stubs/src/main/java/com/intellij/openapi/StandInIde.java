// Stand-in for the IDE (not available here): the example that does the IDE's part for the plug-in
// (README, IDE plug-in).
package com.intellij.openapi;

import com.norralio.tools.clover.idea.CloverPluginStub;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectRootManager;
import com.intellij.openapi.projectRoots.ProjectRootType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Example of the IDE's part only (the IDE is not available here): opens a project folder, makes
 * the plug-in's project component, runs its lifecycle and shows the main toolbar, the registered
 * tool windows, the editors and the component's settings page in one window. The component's
 * settings are kept in clover-plugin.xml in the project folder.
 * Usage: StandInIde [projectDir] (its src folder is the source root).
 */
public class StandInIde {
    public static void main(String[] args) throws Exception {
        final File dir = new File(args.length > 0 ? args[0] : ".").getCanonicalFile();
        final File store = new File(dir, "clover-plugin.xml");
        // Here Project is built directly from a name and a folder. In IntelliJ IDEA, Project is an
        // interface that the IDE supplies, so it is never constructed this way. The VirtualFile
        // below is likewise made straight from a java.io.File, whereas IDEA's VirtualFile is
        // abstract and comes from the IDE's file system.
        final Project project = new Project(dir.getName(), dir);
        File src = new File(dir, "src");
        if (src.isDirectory()) {
            ProjectRootManager.getInstance(project).addRoot(ProjectRootType.SOURCE, new VirtualFile(src));
        }

        final CloverPluginStub plugin = new CloverPluginStub(project);

        plugin.readExternal(store.exists() ? new SAXBuilder().build(store).getRootElement() : new Element("component"));
        plugin.initComponent();
        plugin.projectOpened();

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final JFrame frame = new JFrame("Stand-in IDE: " + project.getName());
                frame.getContentPane().add(ActionManager.getInstance().createActionToolbar("MainToolbar",
                        (ActionGroup) ActionManager.getInstance().getAction("MainToolBar"), true).getComponent(),
                        BorderLayout.NORTH);

                JTabbedPane center = new JTabbedPane();
                center.addTab("Editors", FileEditorManager.getInstance(project).getComponent());
                JPanel settingsPage = new JPanel(new BorderLayout());
                settingsPage.add(plugin.createComponent(), BorderLayout.CENTER);
                JButton apply = new JButton("Apply");
                apply.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            if (plugin.isModified()) {
                                plugin.apply();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                buttons.add(apply);
                settingsPage.add(buttons, BorderLayout.SOUTH);
                center.addTab("Settings: " + plugin.getDisplayName(), plugin.getIcon(), settingsPage);

                ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Clover");
                if (toolWindow != null) {
                    toolWindow.show(null);
                }
                frame.getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                        ToolWindowManager.getInstance(project).getComponent(), center), BorderLayout.CENTER);

                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        try {
                            Element element = new Element("component");
                            plugin.writeExternal(element);
                            OutputStream out = new FileOutputStream(store);
                            new XMLOutputter().output(new Document(element), out);
                            out.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        plugin.disposeUIResources();
                        plugin.projectClosed();
                        plugin.disposeComponent();
                        System.exit(0);
                    }
                });
                frame.setSize(1000, 700);
                frame.setVisible(true);
            }
        });
    }
}
