/*
 * Registers a library named "Context" with script code from libs/context.js. Before the program
 * runs, it wires a ContextProxy into storage handling. It supplies no actuator.
 */
package torrotro.libraries.context;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class ContextLibrary implements TorrotroLibrary {
  @Override
  public String getName() {
    return "Context";
  }

  @Override
  public List<String> getCodeResources() {
    return List.of("libs/context.js");
  }

  @Override
  public void preProcess(TorrotroBProgram aBProg) {
    // One proxy instance goes to both the storage strategy and the global scope, so script code
    // and the strategy see the same object.
    ContextProxy proxy = new ContextProxy();
    aBProg.setStorageModificationStrategy(new CtxStorageModificationStrategy(proxy));
    aBProg.putInGlobalScope("ctx_proxy", proxy);
  }

  @Override
  public Optional<Actuator> getActuator(RunOptions runOptions) {
    return Optional.empty();
  }
}
