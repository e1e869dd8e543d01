/*
 * Static type checks telling whether an object is a BPjs event set or a single event.
 */
package torrotro.dsls;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;

public class BpBaseHelper {

    public static boolean isEventSet(Object anObject) {
        return anObject instanceof EventSet;
    }

    public static boolean isEvent(Object anObject) {
        return anObject instanceof BEvent;
    }
}
