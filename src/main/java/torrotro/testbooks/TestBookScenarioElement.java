/*
 * Base type for scenario elements, which a Visitor handles as step or table cases.
 */
package torrotro.testbooks;

public abstract class TestBookScenarioElement {

	public abstract void accept(Visitor v);
	public interface Visitor {
		public void visit(StepElement se);
		public void visit(TableElement te);
	}
	
	public abstract String typeName();
	
}
