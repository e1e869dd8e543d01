/*
 * Registers the REST library with code from libs/rest.js. It needs no preprocessing and returns a
 * new RESTActuator on each getActuator call. isRestEvent decides which events that actuator
 * handles.
 */
package torrotro.libraries.rest;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class RESTLibrary implements TorrotroLibrary {
  /**
   * Serves both as the library name and as the lib tag that isRestEvent matches against.
   */
  public static final String JS_NAME = "REST";

  @Override
  public String getName() {
    return JS_NAME;
  }

  @Override
  public List<String> getCodeResources() {
    return List.of("libs/rest.js");
  }

  @Override
  public void preProcess(TorrotroBProgram aBProg) {}

  @Override
  public Optional<Actuator> getActuator(RunOptions runOptions) {
    return Optional.of(new RESTActuator());
  }

  public static boolean isRestEvent(BEvent event) {
    Object eventDataObject = event.getData();
    // Null data, non-NativeObject data, or any lib value other than "REST" means the event is not
    // a REST event.
    if (eventDataObject == null) {
      return false;
    }
    if (eventDataObject instanceof NativeObject) {
      NativeObject data = (NativeObject) event.getData();
      Object lib = data.get("lib");
      return JS_NAME.equals(lib);
    }
    return false;
  }
}
