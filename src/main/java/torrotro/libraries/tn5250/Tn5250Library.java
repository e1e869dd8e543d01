package torrotro.libraries.tn5250;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

/**
 * Library for driving AS400 / IBM System i applications through a TN5250 terminal, reached over HTTP
 * at {@code tn5250.server} (see {@link Tn5250Actuator} for the events and the protocol).
 */
public class Tn5250Library implements TorrotroLibrary {
    /**
     * This is also the "lib" value an event's data must carry for Tn5250Actuator to handle it.
     */
    public static final String JS_NAME = "TN5250";

    @Override
    public String getName() {
        return JS_NAME;
    }

    @Override
    public List<String> getCodeResources() {
        return List.of("libs/tn5250.js");
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {}

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        // The base URL comes from the tn5250.server option. Paths are appended to it directly, so
        // it must end with '/'.
        return Optional.of(new Tn5250Actuator(runOptions.get(Config.Keys.TN5250, String.class)));
    }
}
