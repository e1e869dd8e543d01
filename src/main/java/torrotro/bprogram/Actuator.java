package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;

import torrotro.configs.RunOptions;
import torrotro.reports.ActuationRecord;

/**
 * Interface for setting up a BProgram runtime for execution. Allows to specify
 * data object to use when replying to external events. BProgram execution has
 * three phases: setup, (event)actuate and clean.
 * <p>
 * The <b>setup</b> phase takes place before the executor starts to run the
 * program. Any preparations required, e.g. connecting to a communicator object
 * or setting up internal data structures are expected to take place during this
 * phase.
 * <p>
 * The <b>actuate</b> phase is where the actual interaction of the program with
 * external systems takes place, either by actuating devices, sending events to
 * a cloud service, etc.
 * <p>
 * The <b>cleanup</b> step happens when there is an error in actuation. The
 * interface implementation is expected to clean up any resources and connections to
 * be re-started again in another execution.
 * <p>
 * Changing BProgram objects or data in them is highly discouraged, as using an
 * actuator requires a running b-program.
 * <p>
 * Different instances of actuators can be loaded using the {@link RunOptions}
 * class.
 * <p>
 * Actuators need not be thread-safe.
 * 
 */
public interface Actuator {


	/**
	 * Prepares the actuator before execution starts, using the given run options. The default
	 * needs no preparation and returns an ok record. Implementations that open connections or
	 * build internal structures override it. They can report a failed preparation through the
	 * returned record instead of throwing.
	 */
	default Optional<ActuationRecord> setup(RunOptions runOptions) {
		return Optional.of(ActuationRecord.ok());
	}

	/**
	 * Interact with the external system, informing it of the current state of
	 * execution using the results of the given event.
	 * 
	 * @param bprogram
	 *            The program associated with the notification.
	 * @param event
	 *            Event selected and executed.
	 * @return Record describing the result of the interaction. if the result is
	 *         not ok, the execution will be halted. (Exception thrown are also
	 *         reported as NOK in a record.)
	 */
	Optional<ActuationRecord> actuate(BProgram bprogram, BEvent event);

	/**
	 * Cleanup after an actuate-clean-? sequence. Can be called multiple times.
	 */
	void clean();

}
