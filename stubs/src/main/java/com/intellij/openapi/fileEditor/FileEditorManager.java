// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Stand-in for the IDE's open editors (the IDE is not available here): one editor tab per open
 * file. Listeners hear whenever the selected file changes.
 */
public class FileEditorManager {
    private final JTabbedPane tabs = new JTabbedPane();
    private final List files = new ArrayList();
    private final List editors = new ArrayList();
    private final List listeners = new ArrayList();
    private VirtualFile selectedFile;

    public FileEditorManager(Project project) {
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int i = tabs.getSelectedIndex();
                select(i < 0 ? null : (VirtualFile) files.get(i));
            }
        });
    }

    public static FileEditorManager getInstance(Project project) {
        return (FileEditorManager) project.getService(FileEditorManager.class);
    }

    public void addFileEditorManagerListener(FileEditorManagerListener listener) {
        listeners.add(listener);
    }

    public VirtualFile getSelectedFile() {
        return selectedFile;
    }

    public Editor getSelectedEditor() {
        int i = files.indexOf(selectedFile);
        return i < 0 ? null : (Editor) editors.get(i);
    }

    /**
     * Opens the file in a tab (or selects its tab) and scrolls to the position.
     *
     * @return the editor, or null when the file can't be read
     */
    public Editor openFile(OpenFileDescriptor descriptor, ScrollType scrollType, boolean focusEditor) {
        VirtualFile file = descriptor.getFile();
        int i = files.indexOf(file);
        if (i < 0) {
            try {
                Editor editor = new Editor(file.getFile());
                files.add(file);
                editors.add(editor);
                i = files.size() - 1;
                tabs.addTab(file.getName(), editor.getComponent());
            } catch (IOException e) {
                return null;
            }
        }
        Editor editor = (Editor) editors.get(i);
        tabs.setSelectedIndex(i);
        select(file);
        editor.getScrollingModel().scrollTo(new LogicalPosition(descriptor.getLine(), descriptor.getColumn()), scrollType);
        return editor;
    }

    public JComponent getComponent() {
        return tabs;
    }

    private void select(VirtualFile file) {
        if (file == null ? selectedFile == null : file.equals(selectedFile)) {
            return;
        }
        FileEditorManagerEvent event = new FileEditorManagerEvent(selectedFile, file);
        selectedFile = file;
        for (int i = 0; i < listeners.size(); i++) {
            ((FileEditorManagerListener) listeners.get(i)).selectedFileChanged(event);
        }
    }
}
