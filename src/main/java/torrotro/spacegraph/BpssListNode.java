/*
 * Represents a state-space node made of a list of b-program snapshots, with its equality and hash
 * taken from that list.
 */
package torrotro.spacegraph;

import il.ac.bgu.cs.bp.bpjs.model.BProgramSyncSnapshot;

import java.util.List;

/**
 * A state-space node standing for a list of b-program snapshots.
 */
public class BpssListNode implements StateSpaceNode {
	private final List<BProgramSyncSnapshot> bpssList;

	public BpssListNode(List<BProgramSyncSnapshot> bpssList) {
		this.bpssList = bpssList;
	}

	public List<BProgramSyncSnapshot> getBpssList() {
		return bpssList;
	}

	@Override
	public void accept(Visitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean equals(Object o) {
		// List equality is order-sensitive, so the same snapshots in another order make a
		// different node.
		return o instanceof BpssListNode && bpssList.equals(((BpssListNode) o).bpssList);
	}

	@Override
	public int hashCode() {
		return bpssList.hashCode();
	}
}
