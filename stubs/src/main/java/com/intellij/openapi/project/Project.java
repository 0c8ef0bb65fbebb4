// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.project;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the IDE's open project (the IDE is not available here). The plug-in uses it only
 * as a key; the stand-in host keeps here the managers the IDE gives each project.
 */
public class Project {
    private static Project current;

    private final String name;
    private final File baseDir;
    private final Map services = new HashMap();

    /**
     * The stand-in host has one project open at a time: the one made last.
     */
    public Project(String name, File baseDir) {
        this.name = name;
        this.baseDir = baseDir;
        current = this;
    }

    public static Project getCurrent() {
        return current;
    }

    public String getName() {
        return name;
    }

    public File getBaseDir() {
        return baseDir;
    }

    /**
     * Returns this project's instance of a manager class, made on first use by its
     * (Project) constructor.
     */
    public synchronized Object getService(Class type) {
        Object service = services.get(type);
        if (service == null) {
            try {
                service = type.getConstructor(new Class[] {Project.class}).newInstance(new Object[] {this});
            } catch (Exception e) {
                throw new IllegalStateException(type + ": " + e);
            }
            services.put(type, service);
        }
        return service;
    }
}
