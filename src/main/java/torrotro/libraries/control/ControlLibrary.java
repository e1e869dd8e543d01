/*
 * Registers a control library whose name and script resources are given by the caller. It needs no
 * program preprocessing and supplies a ControlActuator to carry out its events.
 */
package torrotro.libraries.control;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class ControlLibrary implements TorrotroLibrary {

  private final String name;
  private final List<String> resources;

  public ControlLibrary(String name, List<String> resources) {
    this.name = name;
    this.resources = resources;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<String> getCodeResources() {
    return resources;
  }

  @Override
  public void preProcess(TorrotroBProgram aBProg) {}

  @Override
  public Optional<Actuator> getActuator(RunOptions runOptions) {
    // Each call builds a new actuator, so its batch-mode flag is not shared between calls.
    return Optional.of(new ControlActuator());
  }
}
