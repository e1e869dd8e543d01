// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.extension.std;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttributable;

public class XOrganizationalExtension extends XExtension {
    private static final XOrganizationalExtension INSTANCE = new XOrganizationalExtension();

    private XOrganizationalExtension() {
        super("Organizational", "org");
    }

    public static XOrganizationalExtension instance() {
        return INSTANCE;
    }

    /** Sets the {@code org:resource} attribute of the element. */
    public void assignResource(XAttributable element, String resource) {
        assign(element, factory().createAttributeLiteral("org:resource", resource, this));
    }
}
