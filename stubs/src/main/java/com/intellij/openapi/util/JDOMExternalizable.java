// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.util;

import org.jdom.Element;

/**
 * Stand-in for the IDE's settings storage type (the IDE is not available here): the IDE hands a
 * component its stored element at start and asks it to write one at save.
 */
public interface JDOMExternalizable {
    void readExternal(Element element) throws InvalidDataException;

    void writeExternal(Element element) throws WriteExternalException;
}
