package com.norralio.tools.clover.reporters.html;

import java.io.InputStream;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Loads the report templates through the class loader that loaded this program, which under an
 * Ant taskdef is not the thread's context class loader.
 */
public class CloverVelocityResourceLoader extends ClasspathResourceLoader {
    public InputStream getResourceStream(String name) throws ResourceNotFoundException {
        InputStream in = CloverVelocityResourceLoader.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new ResourceNotFoundException("Template not found: " + name);
        }
        return in;
    }
}
