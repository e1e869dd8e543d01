// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.extension;

import org.deckfour.xes.factory.XFactory;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XAttributable;
import org.deckfour.xes.model.XAttribute;

/** A standard XES extension, declared in a log's header; its attribute keys start with "prefix:". */
public abstract class XExtension {
    private final String name;
    private final String prefix;

    protected XExtension(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    public String getName() { return name; }
    public String getPrefix() { return prefix; }
    /**
     * A String here; OpenXES returns java.net.URI.
     */
    public String getUri() { return "http://www.xes-standard.org/" + prefix + ".xesext"; }

    protected static XFactory factory() {
        return XFactoryRegistry.instance().currentDefault();
    }

    protected static void assign(XAttributable element, XAttribute attribute) {
        element.getAttributes().put(attribute.getKey(), attribute);
    }
}
