/*
 * Builds a BProgram from an ordered list of build stages, which are inline strings, classpath
 * resources and file paths. It runs each stage into the global scope and can print them back. Both
 * setupProgramScope and printSource walk the same list with visitors, in list order, so later
 * stages see what earlier ones defined. Stages are evaluated from their cached content, which for
 * resources and paths is filled in by ProgramLoader.
 */
package torrotro.bprogram;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsCodeEvaluationException;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsException;
import il.ac.bgu.cs.bp.bpjs.exceptions.BPjsRuntimeException;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

/**
 * {@link BProgram} extension that provides helpers for printing, debugging, etc.
 *
 */
public class TorrotroBProgram extends BProgram {

	/**
	 * Visit order here sets the order in which stages are evaluated and printed.
	 */
	private final List<TorrotroBProgramBuilder.BuildStage> buildStages;

	/**
	 * Package-private, so only code in this package, such as the builder, creates instances.
	 */
	TorrotroBProgram( List<TorrotroBProgramBuilder.BuildStage> buildStages, String aName) {
		super(aName);
		this.buildStages = buildStages;
	}

	/**
	 * Prints the sources of this program as they were passed-in and compiled 
	 * into the program, using the specified {@link PrintWriter}
	 * @param out the writer the sources are printed to.
	 * @throws IOException declared for reading errors; resource reading errors are rethrown as {@link RuntimeException}.
	 */
    public void printSource(final PrintWriter out) throws IOException {
        // String and path stages are printed from their cache, with file stages wrapped in
        // START/END markers. Resource stages are read again from the classpath instead of the
        // cache.
        final TorrotroBProgramBuilder.BuildStageVisitor vst = new TorrotroBProgramBuilder.BuildStageVisitor() {
			@Override
			public void visit(TorrotroBProgramBuilder.StringStage sts) {
				out.println(sts.getContentCache());
			}
			@Override
			public void visit(TorrotroBProgramBuilder.ResourceStage rss) {
				try {
					printResource( rss.getName(), out );
				} catch (IOException ex) {
					// Wraps the checked exception so it can leave the forEach below. Printing then
					// stops at the failing resource.
					throw new RuntimeException("Error reading resource "+rss.getName(), ex);
				}
			}
			@Override
			public void visit(TorrotroBProgramBuilder.PathStage ps) {
				out.println("// File: " + ps.getName() + " START");
				out.println( ps.getContentCache() );
				out.println("// File: " + ps.getName() + " END");
			}
		};
		buildStages.forEach( s -> s.accept(vst));
    }

	@Override
	protected void setupProgramScope(Scriptable scope) {
		// Holds one Rhino context open for all the stages, and closes it once every stage has been
		// evaluated.
		try ( final Context context = BPjs.enterRhinoContext() ) {
			final TorrotroBProgramBuilder.BuildStageVisitor vst = new TorrotroBProgramBuilder.BuildStageVisitor() {
				@Override
				public void visit(TorrotroBProgramBuilder.StringStage sts) {
					evaluate( sts.getContentCache(), sts.getName(), context);
				}
				@Override
				public void visit(TorrotroBProgramBuilder.ResourceStage rss) {
					evaluate( rss.getContentCache(), rss.getName(), context);
				}
				@Override
				public void visit(TorrotroBProgramBuilder.PathStage ps) {
					evaluate( ps.getContentCache(), ps.getName(), context);
				}
			};
			buildStages.forEach( s -> s.accept(vst));
		} // ends the content setup
	}

	private void printResource(String resourceName, PrintWriter out) throws IOException {
		out.println("\n// resource: " + resourceName +" START");
		
		// Looks the resource up through the thread's context class loader. A missing resource
		// gives null, and the reader built on it throws a NullPointerException. This is turned
		// into an IOException below, whether or not assertions are enabled.
		try (
			final InputStream baeDslStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);) {
			assert( baeDslStream != null );
			
			try (final BufferedReader rdr = new BufferedReader( new InputStreamReader(baeDslStream, StandardCharsets.UTF_8)) ) {
				rdr.lines().forEach( out::println );
				out.println("// resource: "+resourceName+ " END");
			}
		} catch ( IOException iox ) {
			throw new IOException("Error loading resource " + resourceName + ": " + iox.getMessage(), iox);
		} catch ( NullPointerException npe ) {
			throw new IOException("NPE Error loading resource " + resourceName + ".", npe);
		}
	}
	
	/**
	 * Evaluates the script in the program's global scope, translating exceptions
	 * wrapped by Rhino into BPjs exceptions.
	 */
	@Override
	public Object evaluate( String script, String scriptName, Context curCtx ) {
		
		try {
			return curCtx.evaluateString(getGlobalScope(), script, scriptName, 1, null);
		} catch (WrappedException wrapped) {
            try {
				// Rethrows the unwrapped cause so that the catch blocks below can map it by type.
				throw wrapped.getCause();
				
			} catch (BPjsException be) {
				// BPjs exceptions pass through unchanged.
				throw be;
				
			} catch (IllegalStateException ise) {
				final String msg = ise.getMessage();
				// Only Rhino's continuation-capture error is translated, as a sync called outside
				// a b-thread. Any other IllegalStateException is rethrown as it is.
				if ( msg != null && msg.contains("Cannot capture continuation") && msg.contains("executeScriptWithContinuations or callFunctionWithContinuations")) {
					throw new BPjsCodeEvaluationException("bp.sync called outside of a b-thread");
				} else {
					throw ise;
				}
				
			} catch (NullPointerException npe) {
				// A NullPointerException here is reported as a b-thread-only call made from global
				// code.
				throw new BPjsRuntimeException("Cannot call sync/request/waitFor/block outside of a bthread");
				
			} catch (Throwable generalException) {
				// Any other cause is wrapped with its message kept, so the method throws only
				// unchecked exceptions.
				throw new BPjsRuntimeException("(Wrapped) Exception evaluating BProgram code: " + generalException.getMessage(), generalException);
			}
		}
	}	
}
