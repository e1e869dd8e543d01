package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.function.Predicate;

/**
 * A transition between two states of a b-program's state space.
 */
public interface StateSpaceEdge {

	/**
	 * With a single visit method, a lambda can serve as visitor.
	 */
	@FunctionalInterface
	interface Visitor {
		void visit(BEventEdge bEventEdge);
	}

	StateSpaceNode getSource();

	StateSpaceNode getDest();

	/** @return the events of this edge that pass the filter. */
	List<BEvent> filterEvents(Predicate<BEvent> filter);

	/**
	 * Calls the visitor method for this edge's concrete type.
	 */
	void accept(Visitor visitor);
}
