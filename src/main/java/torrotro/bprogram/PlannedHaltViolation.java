package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;

/**
 * Model-checking Violation used to indicate out that a state-space search should stop.
 *
 */
public class PlannedHaltViolation extends Violation {

	/**
	 * Single shared instance with no counter-example trace attached.
	 */
	public static final PlannedHaltViolation INSTANCE = new PlannedHaltViolation(null);
	
	private PlannedHaltViolation(ExecutionTrace counterExampleTrace) {
		super(counterExampleTrace);
	}

	@Override
	public String decsribe() {
		return "Planned Violation";
	}

}
