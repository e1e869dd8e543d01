package torrotro.libraries.runtimevalues.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import org.mozilla.javascript.Function;

/**
 * Event carrying a function, provided by an "outsider", for generating a sequence of other events.
 * 
 */
public class EventSequenceByRuntimeValues extends BEvent {
	Function eventGenFunction;

	private EventSequenceByRuntimeValues() {
	}

	public EventSequenceByRuntimeValues(Function eventGenFunction) {
		// The name captures the function's toString at construction. setEventGenFunction does not
		// update the name.
		super("EventSequenceByRuntimeValues(" + eventGenFunction + ")");
		this.eventGenFunction = eventGenFunction;
	}

	public Function getEventGenFunction() {
		return eventGenFunction;
	}

	public void setEventGenFunction(Function eventGenFunction) {
		this.eventGenFunction = eventGenFunction;
	}

	/**
	 * Currently does nothing.
	 */
	public void execute() throws Exception {
	}
}
