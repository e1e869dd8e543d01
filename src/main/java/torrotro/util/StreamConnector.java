package torrotro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import torrotro.Main;

/**
 * A thread copying everything from an input stream to an output stream, until the input ends.
 */
public class StreamConnector extends Thread {

	private final InputStream in;
	private final OutputStream out;

	public StreamConnector(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		try {
			in.transferTo(out);
			// Flushes so the last bytes reach the output before the thread ends.
			out.flush();
		} catch (IOException iox) {
			// Logged, not thrown; copying stops at the failure.
			Main.log.error("Error while copying a stream: " + iox.getMessage());
		}
	}

	/**
	 * Waits until all the input is copied.
	 */
	public void await() throws InterruptedException {
		// Returns once run ends, whether the input ended or copying failed.
		join();
	}
}
