/*
 * Gives an event's data field as a string-keyed map when that field is a Map. Otherwise, including
 * when there is no data, it gives empty.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;
import java.util.Optional;

/**
 * Helper methods BProgram etc.
 *
 */
public class BpHelper {

	public static Optional<Map<String, Object>> getEventData(BEvent event ) {
		return event.getDataField()
        .filter(obj -> obj instanceof Map)
        .map( obj -> (Map<String, Object>)obj);
    }
}
