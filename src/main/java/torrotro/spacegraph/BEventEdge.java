/*
 * Represents a state-space transition caused by one selected event, linking a source node to a
 * destination node. Edges compare by value over all three parts, so two edges built separately for
 * the same step count as one in hash-based sets.
 */
package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * An edge made by selecting a single event.
 */
public class BEventEdge implements StateSpaceEdge {
	private final StateSpaceNode source;
	private final BEvent bEvent;
	private final StateSpaceNode dest;

	private BEventEdge(StateSpaceNode source, BEvent bEvent, StateSpaceNode dest) {
		this.source = source;
		this.bEvent = bEvent;
		this.dest = dest;
	}

	/**
	 * Each call builds a new edge; equality, not identity, is what merges duplicates.
	 */
	public static BEventEdge getEdge(StateSpaceNode source, BEvent bEvent, StateSpaceNode dest) {
		return new BEventEdge(source, bEvent, dest);
	}

	public BEvent getBEvent() {
		return bEvent;
	}

	@Override
	public StateSpaceNode getSource() {
		return source;
	}

	@Override
	public StateSpaceNode getDest() {
		return dest;
	}

	@Override
	public List<BEvent> filterEvents(Predicate<BEvent> filter) {
		// Yields a one-element list holding the event when it passes the filter, otherwise an
		// empty list.
		return filter.test(bEvent) ? List.of(bEvent) : List.of();
	}

	@Override
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BEventEdge)) {
			return false;
		}
		BEventEdge other = (BEventEdge) o;
		return source.equals(other.source) && bEvent.equals(other.bEvent) && dest.equals(other.dest);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, bEvent, dest);
	}
}
