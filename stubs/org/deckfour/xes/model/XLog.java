// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.model;

import java.util.List;
import java.util.Set;

import org.deckfour.xes.extension.XExtension;

public interface XLog extends XAttributable, List<XTrace> {
    /**
     * OpenXES's XLog also has classifiers and global attributes; this stub has only extensions.
     */
    Set<XExtension> getExtensions();
}
