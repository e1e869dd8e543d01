/*
 * Connects the runtime-values library to a run. It names the library, supplies its JavaScript
 * resource and chooses the actuator. With the dry-run option set, the actuator only logs events.
 * Otherwise it executes them against storage backed by the shared extractor manager instance.
 */
package torrotro.libraries.runtimevalues;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;
import torrotro.runtimevalues.RuntimeValueExtractorManager;

/**
 * The Runtime Values library.
 * <p>
 * This library is manipulating the RuntimeValueExtractorManager.instance().
 * </p>
 * 
 */
public class RuntimeValuesLibrary implements TorrotroLibrary {
    @Override
    public String getName() {
        return "Runtime Values";
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/runtimeValues.js");
    }

    @Override
    public void preProcess( TorrotroBProgram aBProg ) {
        // nothing yet
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        boolean dryRun = runOptions.get(Config.Keys.DRY_RUN, boolean.class);
        // Each call builds a new actuator, so outside dry-run mode each call also gets a new
        // storage.
        return Optional.of(dryRun ? new RTEDryRunActuator() : new RuntimeValuesActuator(RuntimeValueExtractorManager.instance()));
    }
}
