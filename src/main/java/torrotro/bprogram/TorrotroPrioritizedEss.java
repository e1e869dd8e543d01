/*
 * Supplies one shared event selection strategy that ranks each event with a whole-number priority
 * taken from its type and its data. Environment events get 0; otherwise a NativeObject payload can
 * set the priority directly through "eventPriority", or indirectly through its "lib" tag; every
 * other event gets the default of 5.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionStrategy;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.events.EnvEvent;

public class TorrotroPrioritizedEss extends PrioritizedEventsESS {
    private static PrioritizedEventsESS INSTANCE = null;

    private TorrotroPrioritizedEss() {}

    /**
     * The strategy is created and configured on the first call only; later calls return the same
     * object, so every program built in this process shares this prioritizer.
     */
    public static EventSelectionStrategy get() {
        if (INSTANCE == null) {
            INSTANCE = new PrioritizedEventsESS();
            // The checks run in order, so an explicit priority wins over the lib tag: data {lib:
            // "bp-base", eventPriority: 3} gives 3, not 10.
            INSTANCE.setPrioritizer(e -> {
                if (e == null) {
                    throw new IllegalArgumentException("Event e cannot be null");
                } else if (e instanceof EnvEvent) {
                    return 0;
                }else if(e.getData() != null) {
                    Object data = e.getData();
                    if (data instanceof NativeObject) {
                        Object priority = ((NativeObject) data).get("eventPriority");
                        if (priority != null) {
                            return ((Number) priority).intValue();
                        }
                        Object lib = ((NativeObject) data).get("lib");
                        if (lib != null && lib.toString().equals("bp-base")) {
                            return 10;
                        }
                        if (lib != null && lib.toString().equals("story-lines")) {
                            return 9;
                        }
                    }
                }
                // Reached for events with no data, with data that is not a NativeObject, or with a
                // NativeObject whose lib is absent or unrecognized.
                return 5;
            });
        }
        return INSTANCE;
    }
}
