// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.extension.std;

import java.util.Date;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;

public class XTimeExtension extends XExtension {
    private static final XTimeExtension INSTANCE = new XTimeExtension();

    private XTimeExtension() {
        super("Time", "time");
    }

    public static XTimeExtension instance() {
        return INSTANCE;
    }

    /** Sets the {@code time:timestamp} attribute of the element. */
    public void assignTimestamp(XAttributable element, Date timestamp) {
        assign(element, factory().createAttributeTimestamp("time:timestamp", timestamp, this));
    }
}
