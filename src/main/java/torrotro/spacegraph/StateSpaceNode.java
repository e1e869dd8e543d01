package torrotro.spacegraph;

/**
 * A state in a b-program's state space.
 */
public interface StateSpaceNode {

	/**
	 * Two visit methods, one per node type, so a lambda cannot implement it.
	 */
	interface Visitor {
		void visit(BpssNode bpssNode);

		void visit(BpssListNode bpssListNode);
	}

	void accept(Visitor visitor);
}
