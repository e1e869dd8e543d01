/*
 * Builds a state-space graph of a b-program, one step at a time, as an inspection that is handed
 * execution traces. Each call looks only at the newest step of the trace: a one-state trace sets
 * the start node, and any longer trace adds one event edge to the shared BProgramStateSpace. The
 * inspection never reports a violation, so the search is never stopped because of it. Callers read
 * the collected graph through getSpace.
 */
package torrotro.analysis;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTraceInspection;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

import java.util.Optional;

import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;

/**
 * Space mapping inspection used during the statespace mapping process
 */
public class StateSpaceMappingInspection implements ExecutionTraceInspection {

	/**
	 * Shared across every inspectTrace call, and it grows edge by edge.
	 */
	private final BProgramStateSpace space = new BProgramStateSpace();

	@Override
	public String title() {
		return "StateSpaceMapper";
	}

	@Override
	public Optional<Violation> inspectTrace(ExecutionTrace aTrace) {

		// The trace holds at least one state here. The last entry is always the newest state, and
		// every branch below uses it.
		int stateCount = aTrace.getStateCount();

		BProgramSyncSnapshot lastNode = aTrace.getNodes().get(stateCount-1).getState();
		BpssNode bpsslastNode = BpssNode.getNode(lastNode);

		// The three cases are told apart only by trace length and cyclicity. A length of 1 means
		// no event has been taken yet.
		if ( stateCount == 1 ) {
			// We only have a starting point:
			space.setStartNode( bpsslastNode );

		} else if (aTrace.isCyclic() ) {
			// On a cycle the last event leads back to an earlier state. The edge goes from the
			// newest node to the entry at the cycle index, so no new node is added for that
			// revisit.
			Optional<BEvent> evt = aTrace.getLastEvent();
			ExecutionTrace.Entry dest = aTrace.getNodes().get(aTrace.getCycleToIndex());
			final BpssNode bpssDestNode = BpssNode.getNode(dest.getState());
			final StateSpaceEdge edge = BEventEdge.getEdge(bpsslastNode, evt.get(), bpssDestNode);
			space.addEdge( edge );

		} else {
			// For a plain extension, the source is the second-to-last entry, and its recorded
			// event is the one that led to the newest state. For example, a trace of 3 states
			// yields the edge from entry 1 to entry 2.
			ExecutionTrace.Entry src = aTrace.getNodes().get(stateCount - 2);
			final BpssNode bpssSrcNode = BpssNode.getNode(src.getState());
			final StateSpaceEdge edge = BEventEdge.getEdge(bpssSrcNode, src.getEvent().get(), bpsslastNode);
			space.addEdge( edge );
		}

		// Always empty: this inspection only records and never flags anything.
		return Optional.empty();
	}

	/**
	 * Accessor to the state space object where the maps are collected.
	 * @return The {@link BProgramStateSpace} object that is being prepared.
	 */
	public BProgramStateSpace getSpace() {
		return space;
	}
}
