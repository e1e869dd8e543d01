/*
 * Selects events by an integer priority supplied from outside. selectableEvents gathers the events
 * that some statement requests and none blocks, ranks them with the prioritizer, and keeps only
 * those that tie for the highest value.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.internal.Pair;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SyncStatement;
import il.ac.bgu.cs.bp.bpjs.model.eventselection.AbstractEventSelectionStrategy;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSet;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.EventSets;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Priority-based event selection. Of the requested and not blocked events, all
 * events sharing the highest priority are selectable.
 *
 */
public class PrioritizedEventsESS extends AbstractEventSelectionStrategy {

	public interface Prioritizer {
		int prioritize(BEvent event);
	}

	/**
	 * Must be set through setPrioritizer before selectableEvents finds any candidate event.
	 * Otherwise the prioritize call dereferences null.
	 */
	private Prioritizer prioritizer;
	
	@Override
	public Set<BEvent> selectableEvents(final BProgramSyncSnapshot bpss) {
		// The union of every non-null statement's block set. EventSets.none is dropped because it
		// blocks nothing.
		final EventSet blocked = EventSets.anyOf(bpss.getStatements().stream()
				.filter(Objects::nonNull)
				.map(SyncStatement::getBlock)
				.filter(r -> r != EventSets.none)
				.collect(Collectors.toSet()));

		// A Set, so an event requested by several statements is counted once.
		final Set<BEvent> possibleOptions = bpss.getStatements().stream()
				.flatMap(s -> getRequestedAndNotBlocked(s, blocked).stream())
				.collect(Collectors.toSet());

		// This early return is needed because prioritized.get(0) below would fail on an empty
		// list.
		if (possibleOptions.isEmpty()) {
			return Collections.emptySet();
		}

		// Sorts by descending priority. For example, a=3, b=5 and c=5 sort as b, c, a.
		List<Pair<BEvent,Integer>> prioritized = possibleOptions.stream()
				.map(e -> new Pair<>(e, prioritizer.prioritize(e)))
				.sorted((p1, p2) -> p2.getRight() - p1.getRight())
				.collect(Collectors.toList());
		
		// The first entry holds the largest priority. In the example above, max = 5.
		int max = prioritized.get(0).getRight();
		
		// takeWhile works only because the list is sorted. It stops at the first lower priority,
		// so the example returns {b, c}.
		return prioritized.stream().takeWhile(p -> p.getRight() == max)
				.map(Pair::getLeft).collect(Collectors.toSet());
	}

	/**
	 * Sets the prioritizer for the {@link BEvent}s.
	 * @param prioritizer the prioritizer to set
	 */
	public void setPrioritizer(Prioritizer prioritizer) {
		this.prioritizer = prioritizer;
	}

    /**
     * @return the prioritizer
     */
	public Prioritizer getPrioritizer() {
		return prioritizer;
	}
}
