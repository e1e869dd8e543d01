/*
 * Turns the stored events of one run back into BEvent objects, keeping their order. Each entry's
 * full-event JSON string is parsed and then decoded with JsonTraceCodecUtils in the given scope.
 */
package torrotro.reports.reporterV2.db;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mozilla.javascript.Scriptable;

import torrotro.TorrotroException;
import torrotro.runsourceio.JsonTraceCodecUtils;

public class DbTraceDecoder {

    public static List<BEvent> convertToEvents(List<EventSelectionEntry> runEvents, Scriptable scope) throws TorrotroException {
        List<BEvent> events = new ArrayList<>();
        for (EventSelectionEntry event : runEvents) {
            try {
                JSONObject jsonEvt = new JSONObject(event.getbEvent());
                BEvent bEvent = JsonTraceCodecUtils.jsonToEvent(jsonEvt, scope);
                events.add(bEvent);
            } catch (IOException | ClassNotFoundException e){
                throw new TorrotroException("Event conversion failed: "+ e.getMessage());
            }

        }
        return events;
    }
}
