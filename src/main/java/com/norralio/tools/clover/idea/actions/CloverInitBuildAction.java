/*
 * Runs an instrumented compile of the project. The options dialog decides whether to go on. A
 * BuildListener forwards every build event to the progress dialog, and a CloverBuilder is
 * configured from the component's settings, the project's source and class roots and its compiler
 * output directory. compile is called before start, and an exception from compile ends the action
 * before start. After the listener hears buildFinished, the coverage is reloaded on the Swing
 * event thread.
 */
package com.norralio.tools.clover.idea.actions;

import com.norralio.tools.clover.builder.BuildEvent;
import com.norralio.tools.clover.builder.BuildListener;
import com.norralio.tools.clover.builder.CloverBuilder;
import com.norralio.tools.clover.idea.CloverProjectComponent;
import com.norralio.tools.clover.idea.config.Settings;
import com.norralio.tools.clover.idea.dialogs.BuildOptionsDialog;
import com.norralio.tools.clover.idea.dialogs.BuildProgressDialog;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectRootManager;
import com.intellij.openapi.projectRoots.ProjectRootType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Builds the project with Clover: the build options dialog, then a CloverBuilder over the
 * project's source roots with the compilation settings, reporting to the progress dialog. The
 * coverage is reloaded when the build ends.
 */
public class CloverInitBuildAction extends AnAction {
    public CloverInitBuildAction() {
        super("Build with Clover", "Compile the project with Clover instrumentation",
                new ImageIcon(CloverInitBuildAction.class.getResource("/icons/clovercompile_sml.png")));
    }

    public void actionPerformed(AnActionEvent e) {
        Project project = (Project) e.getDataContext().getData("project");
        final CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        // The project root is needed because it becomes the builder's base directory; without it,
        // or without a component, the action silently does nothing.
        if (plugin == null || plugin.getProjectRoot() == null) {
            return;
        }
        BuildOptionsDialog options = BuildOptionsDialog.create(project);
        options.show();
        // Any exit other than the compile code, such as cancelling, ends the action before
        // anything is built.
        if (options.getExitCode() != BuildOptionsDialog.COMPILE_EXIT_CODE) {
            return;
        }
        final BuildProgressDialog progress = BuildProgressDialog.create(project, options.isShowConsole(), true);
        BuildListener listener = new BuildListener() {
            public void buildStarted(BuildEvent event) {
                progress.buildStarted(event);
            }

            public void messageLogged(BuildEvent event) {
                progress.messageLogged(event);
            }

            public void buildFinished(BuildEvent event) {
                progress.buildFinished(event);
                // The reload is queued with invokeLater instead of running inside the listener
                // call, so it happens on the Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        plugin.reloadCoverage();
                    }
                });
            }
        };
        // Each setting is read with a value given beside its key, for example HEAPSIZE with 128
        // and FORK_COMPILER with true.
        Settings settings = plugin.getSettings();
        CloverBuilder builder = new CloverBuilder(listener, plugin.getCoverageDbPath(),
                new File(plugin.getProjectRoot()), options.isDeleteExisting());
        builder.setFork(settings.getBoolean(Settings.FORK_COMPILER, true));
        builder.setMaxMemory(settings.getInt(Settings.HEAPSIZE, 128));
        builder.setJava14(settings.getBoolean(Settings.SUPPORT_ASSERT, true));
        builder.setDebug(settings.getBoolean(Settings.DEBUG_COMPILE, true));
        builder.setIncludes(settings.getString(Settings.INCLUDES_PATTERN, ""));
        builder.setExcludes(settings.getString(Settings.EXCLUDES_PATTERN, ""));
        builder.setUseClassIncludes(settings.getString(Settings.USECLASS_INCLUDES_PATTERN, ""));
        builder.setUseClassExcludes(settings.getString(Settings.USECLASS_EXCLUDES_PATTERN, ""));
        builder.setPreserve(settings.getBoolean(Settings.PRESERVE_INSTR_SRC, true));
        // The flush interval is passed only when the interval flush policy is on, so its 5000
        // applies only then; the temp directory below follows the same pattern with USER_TMP_DIR.
        if (settings.getBoolean(Settings.INTERVAL_FLUSHPOLICY, false)) {
            builder.setFlushInterval(settings.getInt(Settings.FLUSHPOLICY_INTERVAL, 5000));
        }
        if (settings.getBoolean(Settings.USER_TMP_DIR, false)) {
            builder.setTmpDir(settings.getString(Settings.TMP_DIR, ""));
        }

        ProjectRootManager roots = ProjectRootManager.getInstance(project);
        // Each source root becomes a File built from its presentable URL, kept in the order the
        // root manager returns.
        VirtualFile[] sourceRoots = roots.getRootFiles(ProjectRootType.SOURCE);
        File[] sources = new File[sourceRoots.length];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = new File(sourceRoots[i].getPresentableUrl());
        }
        VirtualFile[] classRoots = roots.getRootFiles(ProjectRootType.CLASS);
        StringBuffer classpath = new StringBuffer();
        for (int i = 0; i < classRoots.length; i++) {
            // Roots are joined with the platform separator and no leading one, so roots a and b
            // give "a:b" on Unix and "a;b" on Windows.
            classpath.append(i > 0 ? File.pathSeparator : "").append(classRoots[i].getPresentableUrl());
        }
        File dest = new File(roots.getCompilerOutput().getPresentableUrl());
        // The output directory is created before compiling; the result of mkdirs is not checked.
        dest.mkdirs();
        // If compile throws, its message is shown in an error dialog and the builder is never
        // started.
        try {
            builder.compile(sources, null, dest, classpath.toString());
        } catch (Exception ex) {
            Messages.showMessageDialog(project, ex.getMessage(), "Clover Build", Messages.getErrorIcon());
            return;
        }
        builder.start();
        // A background compile never opens the progress dialog, though the dialog still receives
        // every event through the listener.
        if (!options.isCompileInBackground()) {
            progress.show();
        }
    }

    public void update(AnActionEvent e) {
        // This action depends only on a component being present; unlike the view actions, it is
        // not tied to the tool window.
        e.getPresentation().setEnabled(ActionSupport.getPlugin(e) != null);
    }
}
