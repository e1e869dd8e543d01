package torrotro.reports;

import java.io.BufferedWriter;
import java.io.IOException;

import torrotro.spacegraph.BProgramStateSpace;

/**
 * Writes a b-program's state space in some format.
 */
public interface BProgramStateSpaceWriter {
	/**
	 * out is owned by the caller. GraphvizStateSpaceWriter neither flushes nor closes it.
	 */
	void write(BProgramStateSpace space, BufferedWriter out) throws IOException;
}
