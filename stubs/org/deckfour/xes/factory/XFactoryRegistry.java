// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.factory;

public class XFactoryRegistry {
    private static final XFactoryRegistry INSTANCE = new XFactoryRegistry();
    /**
     * Fixed here; OpenXES can replace the default.
     */
    private final XFactory currentDefault = new XFactory.Naive();

    public static XFactoryRegistry instance() {
        return INSTANCE;
    }

    public XFactory currentDefault() {
        return currentDefault;
    }
}
