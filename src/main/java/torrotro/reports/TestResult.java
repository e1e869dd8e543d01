/*
 * Holds one test run's outcome; TraceResultJsonWriter in the same package reads its
 * package-private fields directly.
 */
package torrotro.reports;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TestResult {
	/**
	 * Shared by all instances and threads, so numbers start at 1 and each construction gets a
	 * distinct value within the JVM.
	 */
	private static final AtomicInteger COUNTER = new AtomicInteger(0);

	final int number;

	String name;
	String message;

	List<BEvent> log = new ArrayList<>();
	/**
	 * trace and status stay null until same-package code sets them, and both must be set before
	 * the result is written.
	 */
	List<String> trace;
	String status;
	double duration;
    double traceCriticality;

	public TestResult(String name) {
		super();
		this.number = COUNTER.incrementAndGet();
		this.name = name;
	}

	/**
	 * Returns the live list, so callers append events to it directly.
	 */
	public List<BEvent> getLog() {
		return log;
	}

	public int getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public double getDuration() {
		return duration;
	}

	public double getTraceCriticality() {
		return traceCriticality;
	}

	public void setTraceCriticality(double traceCriticality) {
		this.traceCriticality = traceCriticality;
	}

	public String getMessage() {
		return message;
	}
}
