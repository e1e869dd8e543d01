/*
 * Carries out events whose data object has lib "Ctrl". A sleep verb blocks the thread for the
 * given milliseconds, and pause waits for a line on standard input unless batch mode is on. A
 * marker verb logs its value as a mark. setup must run before actuate so the batch flag is read
 * from the run options. Each handled event yields an ActuationRecord, while other events yield an
 * empty Optional.
 */
package torrotro.libraries.control;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;
import java.util.Scanner;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationRecord;
import torrotro.runsourceio.JsonTraceCodecUtils;

/** This actuator handles control events. */
public class ControlActuator implements Actuator {
  /**
   * Set only in setup; until then it is false, so pause would wait for input.
   */
  private boolean isBatchMode;

  @Override
  public Optional<ActuationRecord> setup(RunOptions runOptions) {
    this.isBatchMode = runOptions.get(Config.Keys.BATCH_MODE, boolean.class);
    return Actuator.super.setup(runOptions);
  }

  /**
   * True only when the event data is a NativeObject whose lib property equals "Ctrl"; null data
   * fails the instanceof test.
   */
  public static boolean isControlEvent(BEvent event) {
    Object eventDataObject = event.getData();
    if (eventDataObject instanceof NativeObject) {
      NativeObject data = (NativeObject) event.getData();
      Object lib = data.get("lib");
      return "Ctrl".equals(lib);
    }
    return false;
  }

  @Override
  public Optional<ActuationRecord> actuate(BProgram bp, BEvent event) {
    if (isControlEvent(event)) {
      NativeObject data = (NativeObject) event.getData();
      var lib = data.get("lib");
      if ("Ctrl".equals(lib)) {
        var verb = data.get("verb");
        var value = data.getOrDefault("value", null);

        ActuationRecord result;
        if ("sleep".equals(verb)) {
          try {
            // Script numbers arrive as Double, so 1500.7 sleeps 1500 ms. A non-Double value raises
            // ClassCastException and an absent value raises NullPointerException on unboxing; both
            // become error records below.
            var milliSec = (double) value;
            Thread.sleep(Double.valueOf(milliSec).longValue());
            result = ActuationRecord.ok();
          } catch (InterruptedException e) {
            result = ActuationRecord.error(e, "Fail on Ctrl.sleep(" + value + ")");
          } catch (ClassCastException e) {
            result = ActuationRecord.error(e, "millisecond is illegal type, " +
                "it should be a numeric value");
          } catch (NullPointerException e) {
            result = ActuationRecord.error(e, "millisecond is missing");
          }
        } else if ("pause".equals(verb)) {
          if (!isBatchMode) {
            Main.log.info("Run paused, Press <enter> to continue.");
            Scanner scanner = new Scanner(System.in);
            scanner.nextLine();
          }
          result = ActuationRecord.ok();
        } else if ("marker".equals(verb)) {
          String markedValue = this.getStringMarkedValue(value);
          Main.log.mark(markedValue);
          result = ActuationRecord.ok();
        } else {
          Main.log.warn("Ctrl: Unknown verb '" + verb + "'");
          result = ActuationRecord.error(new RuntimeException(
              "Ctrl: Unknown verb '" + verb + "'"));
        }
        return Optional.of(result);
      }
    }
    return Optional.empty();
  }

  @Override
  public void clean() {}

  /**
   * Script objects are logged as JSON, anything else through String.valueOf, so an absent value is
   * logged as "null".
   */
  private String getStringMarkedValue(Object value) {
    if (value instanceof ScriptableObject) {
      return JsonTraceCodecUtils.getJsonUsingJavascript(value);
    } else {
      return String.valueOf(value);
    }
  }
}
