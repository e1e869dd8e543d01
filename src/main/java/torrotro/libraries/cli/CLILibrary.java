/*
 * Supplies CLI support under the name CLI with one script resource and no pre-processing, creating
 * a new CLIActuator on each getActuator call; LibraryManager files it under the key cli.
 */
package torrotro.libraries.cli;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class CLILibrary implements TorrotroLibrary {
    @Override
    public String getName() {return "CLI";}

    @Override
    public List<String> getCodeResources() {return List.of("libs/cli.js");}

    @Override
    public void preProcess(TorrotroBProgram aBProg) {}

    @Override
    public Optional<Actuator> getActuator(RunOptions aRunOptions) {return Optional.of(new CLIActuator());}

}
