// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** Attributes by key, in insertion order. */
public interface XAttributeMap extends Map<String, XAttribute> {
    class Impl extends LinkedHashMap<String, XAttribute> implements XAttributeMap {}
}
