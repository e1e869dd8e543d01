// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.model;

/**
 * An XES attribute. Its value is a String, Date, Long or Boolean; lists and containers
 * have a null value, and keep their members in {@link #getAttributes()}.
 */
public interface XAttribute extends XAttributable {
    String getKey();
    Object getValue();
}
