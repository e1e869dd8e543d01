/*
 * Replays a fixed list of events in order, ignoring requests and blocks. It keeps a cursor that
 * only select advances.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionResult;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.EventSelectionStrategy;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Event selection strategy for replaying traces, ignoring requests and blocks
 *
 */
public class PlaybackESS implements EventSelectionStrategy {
	private final List<BEvent> events;
	/**
	 * The index of the next event to replay. selectableEvents reads it without changing it, so
	 * only select consumes events. An instance is therefore used for a single replay.
	 */
	private int eventIdx = 0;

    public PlaybackESS(List<BEvent> events) {
		this.events = events;
	}

	@Override
	public Set<BEvent> selectableEvents(BProgramSyncSnapshot bpss) {
		return (eventIdx < events.size())
				? Collections.singleton(events.get(eventIdx))
				: Collections.emptySet();
	}

	@Override
	public Optional<EventSelectionResult> select(BProgramSyncSnapshot bpss, Set<BEvent> selectableEvents) {
		// For example, with events [a, b] the first select returns a and the second returns b.
		// After that the result is empty, and no event can be selected.
		return (eventIdx < events.size())
				? Optional.of(new EventSelectionResult(events.get(eventIdx++), Collections.emptySet()))
				: Optional.empty();
	}
}
