/*
 * Holds a name-to-library registry behind a shared instance, filling it with the default libraries
 * the first time get or getAll finds it empty. Entries are keyed by the name passed to register,
 * so one library can sit under several keys, as TN5250 and AS400 do. Registering an existing key
 * replaces its value but keeps its original position in iteration order.
 */
package torrotro.libraries;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import torrotro.libraries.cli.CLILibrary;
import torrotro.libraries.combies.CombiesLibrary;
import torrotro.libraries.context.ContextLibrary;
import torrotro.libraries.control.ControlLibrary;
import torrotro.libraries.rest.RESTLibrary;
import torrotro.libraries.runtimevalues.RuntimeValuesLibrary;
import torrotro.libraries.selenium.SeleniumLibrary;
import torrotro.libraries.tn5250.Tn5250Library;

public class LibraryManager {

    private static final LibraryManager INSTANCE = new LibraryManager();

    public static LibraryManager instance() {
        return INSTANCE;
    }

    private final Map<String, TorrotroLibrary> registry = new LinkedHashMap<>();

    /**
     * TN5250 must be registered before AS400, which is looked up from it; by then the registry
     * already holds entries, so get does not start default registration again.
     */
    private void registerDefaultLibraries() {
        register(new JSOnlyTorrotroLibrary("textAssertion", List.of("libs/textAssertions.js")));
        register("RuntimeValues", new RuntimeValuesLibrary());
        register("TN5250", new Tn5250Library());
        register("AS400", LibraryManager.instance().get("TN5250"));
        register("selenium", new SeleniumLibrary());
        register("context", new ContextLibrary());
        register("rest", new RESTLibrary());
        register("cli", new CLILibrary());
        register(new JSOnlyTorrotroLibrary("constraints", List.of("libs/constraintsLib.js")));
        register(new JSOnlyTorrotroLibrary("combi", List.of("libs/combinatorialsLib.js")));
        register(new ControlLibrary("ctrl", List.of("libs/controlLib.js")));
        register("combies", CombiesLibrary.instance());
    }

    public <R extends TorrotroLibrary> R register(R aLibrary) {
        return register(aLibrary.getName(), aLibrary);
    }

    public <R extends TorrotroLibrary> R register(String aName, R aLibrary) {
        registry.put(aName, aLibrary);
        return aLibrary;
    }

    public TorrotroLibrary get(String aName) {
        if (registry.isEmpty())
            registerDefaultLibraries();

        return registry.get(aName);
    }

    /**
     * Registers the defaults without checking the registry, so after a lazy load each default key
     * gets a fresh object, except combies, which stays the same singleton.
     */
    public void loadDefaults() {
        registerDefaultLibraries();
    }

    public Collection<TorrotroLibrary> getAll() {
        if (registry.isEmpty())
            registerDefaultLibraries();

        return registry.values();
    }
}
