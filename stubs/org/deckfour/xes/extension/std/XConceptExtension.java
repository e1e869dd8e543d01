// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;

public class XConceptExtension extends XExtension {
    private static final XConceptExtension INSTANCE = new XConceptExtension();

    private XConceptExtension() {
        super("Concept", "concept");
    }

    public static XConceptExtension instance() {
        return INSTANCE;
    }

    /** Sets the {@code concept:name} attribute of the element. */
    public void assignName(XAttributable element, String name) {
        assign(element, factory().createAttributeLiteral("concept:name", name, this));
    }
}
