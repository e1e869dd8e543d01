// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.model;

/** An element that carries (possibly nested) attributes. */
public interface XAttributable {
    XAttributeMap getAttributes();
}
