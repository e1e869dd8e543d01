/*
 * Walks an exception's cause chain and reports whether any link is a Rhino or BPjs exception.
 */
package torrotro.util;

import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;

import org.mozilla.javascript.RhinoException;

public class JsUtils {
	public static boolean isJSException(Throwable ex) {
		while (ex != null) {
			if (ex instanceof RhinoException || ex instanceof BPjsException) {
				return true;
			}
			ex = ex.getCause();
		}
		return false;
	}
}
