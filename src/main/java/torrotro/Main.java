/*
 * Parses the command-line options and the license, sets up the console logger, registers runtime
 * value extractors, optionally seeds the shared random generator, and then dispatches to the run
 * mode named by the COMMAND option. Analyze, GenJs and Combi receive a b-program prepared by
 * setupBProgram, which also routes the b-program's log into the console logger and installs the
 * prioritized event selection strategy. The static fields log, options, license and verbose are
 * shared state that the other methods and the nested listeners read, so main must assign them
 * first. Failures end the process through halt, which exits with the ExitCode's value.
 */
package torrotro;

import il.ac.bgu.cs.bp.bpjs.analysis.DfsBProgramVerifier;
import il.ac.bgu.cs.bp.bpjs.analysis.ExecutionTrace;
import il.ac.bgu.cs.bp.bpjs.analysis.violations.Violation;
import il.ac.bgu.cs.bp.bpjs.execution.jsproxy.BpLog;
import il.ac.bgu.cs.bp.bpjs.execution.listeners.BProgramRunnerListener;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;
import il.ac.bgu.cs.bp.bpjs.model.BThreadSyncSnapshot;
import il.ac.bgu.cs.bp.bpjs.model.SafetyViolationTag;

import java.io.IOException;
import java.util.Optional;
import java.util.Random;

import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;

import torrotro.bprogram.MissingSourceFilesException;
import torrotro.bprogram.PlannedHaltViolation;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.bprogram.TorrotroPrioritizedEss;
import torrotro.configs.BadConfigurationException;
import torrotro.configs.Config;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.tn5250.Tn5250Actuator;
import torrotro.libraries.tn5250.Tn5250RuntimeValueExtractor;
import torrotro.license.License;
import torrotro.license.LicenseLoader;
import torrotro.runmodes.AnalysisMode;
import torrotro.runmodes.CombinatorialsMode;
import torrotro.runmodes.CreateMode;
import torrotro.runmodes.EnsembleMode;
import torrotro.runmodes.GenBookMode;
import torrotro.runmodes.GenJsMode;
import torrotro.runmodes.GenScriptsMode;
import torrotro.runmodes.ReportMode;
import torrotro.runmodes.SampleMode;
import torrotro.runmodes.TestExecutionMode;
import torrotro.runtimevalues.EchoValueExtractor;
import torrotro.runtimevalues.RuntimeValueExtractorManager;
import torrotro.runtimevalues.XMLExtractor;
import torrotro.util.JsUtils;

/**
 * Command line Main, contains main(String[] args).
 *
 */
public class Main {

    public static final String APP_NAME = "provengo";
    /**
     * Starts as plain output so messages can be logged before main replaces it with the logger
     * chosen from the options.
     */
    public static AdaptiveOut log = new AdaptiveOut.PlainOut();
    /**
     * Shared generator that setRandomSeed reseeds; other code can read it through this public
     * field.
     */
    public static Random rndGen = new Random();
    private static License license;

    /**
     * Boxed and null until main reads the VERBOSE option; main, setupBProgram and isVerbose rely
     * on that assignment having happened.
     */
    private static Boolean verbose;
    public static RunOptions options;

    public static License getLicense() {
        return license;
    }

    /**
     * Sets test generation random seed.
     */
    public static void setRandomSeed(int seed) {
        // A seed of 0 means none was chosen, so one is drawn from rndGen and logged, letting the
        // run be repeated by passing that value. For example, seed 42 is logged as user-provided
        // and then used as is.
        if (seed != 0) {
            log.info( "User provided seed: " + seed);
        } else {
            seed = rndGen.nextInt();
            log.info("Random seed: " + seed);
        }
        rndGen.setSeed(seed);
    }
 
    /**
     * Program's main point of entry.
     * Reads run configuration and executes other torrotro entry-points according to given configuration.
     * @param args Command line arguments 
     * @throws TorrotroException if any
     * @throws java.io.IOException if any
     */
    public static void main(String[] args) throws TorrotroException, IOException {
        
        // The license loader takes the parsed options, so both steps share one try and a bad
        // configuration stops both.
        try {
            options = new RunOptions(args);
            license = new LicenseLoader( options ).getLicenses();
        } catch (BadConfigurationException bce) {
            // options may be null here, so the no-argument get() is used; without an existing
            // instance it falls to get(null), which yields plain output.
            AdaptiveOut out = AdaptiveOut.get();
            out.pushStage("CONFIG");
            out.error("Error reading configuration file: " + bce.getProblem());
            out.error("Configuration file: " + bce.getFilePath());
            // halt calls System.exit, so the code below never sees a null options; printError is
            // false because the problem has already been reported above.
            halt(ExitCode.ModelIntegrity, false);
            //Prevents null pointer from being passed in 
            //variables further down the line 
        }
        verbose = options.get( Config.Keys.VERBOSE, boolean.class );
        // Replaces the initial plain logger; colors are chosen only when a console exists,
        // NO_COLOR is false, and TERM is set or the Windows check passes.
        log = AdaptiveOut.get( options );
        log.pushStage( "SETUP" );
        if ( verbose ) {
            // Lowering the threshold to Fine makes every fine() call in this class actually print.
            log.setLevel(AdaptiveOut.Level.Fine);
        }
        log.printLogo();

        // Extractors are registered under the names "tn5250", "xml" and "echo" before any run mode
        // starts.
        final RuntimeValueExtractorManager rveMgr = RuntimeValueExtractorManager.instance();
        final String tn5250ActuatorAddress = options.get( Config.Keys.TN5250, String.class );
        rveMgr.register( "tn5250", new Tn5250RuntimeValueExtractor(new Tn5250Actuator( tn5250ActuatorAddress )) );
        rveMgr.register( "xml", new XMLExtractor());
        rveMgr.register( "echo", new EchoValueExtractor());
        if ( verbose ) {
            final Package mainPackage = Main.class.getPackage();
            // The implementation version comes from the jar manifest and is null when the code
            // runs unpackaged, hence the "???" fallback.
            final String version = mainPackage.getImplementationVersion();
            log.fine("Version: " + ((version != null) ? version : "???"));
            if ( !options.getConfiguredKeys().isEmpty() ) {
                log.fine("Configured Keys:");
                // Keys are printed in sorted order, and only those whose value is present.
                options.getConfiguredKeys().stream().sorted()
                    .filter( k->options.getOptional( k, Object.class ).isPresent() )
                    .forEach( k-> log.fine( String.format(" %s\t%s", k, options.get( k, Object.class).toString() ) ) );
            }
        }
        final Optional<Integer> randomSeed = options.getOptional( Config.Keys.RANDOM_SEED, Integer.class );
        // Reseeding happens only when the option is given; a given value of 0 still leads to a
        // randomly drawn seed.
        randomSeed.ifPresent(Main::setRandomSeed);

        RunModeOption runMode = options.get( Config.Keys.COMMAND, RunModeOption.class );
        // Create mode gets no input-path line.
        if ( ! runMode.equals(RunModeOption.Create) ) {
            log.info("Input path: " + options.getProjectPath().toAbsolutePath().normalize());
        }

        if ( verbose ) {
            log.fine("Run mode: " + runMode);
            randomSeed.ifPresent( seed->log.fine("Random seed: " + seed) );
        }

        try{
            // Only Analyze, GenJs and Combi are handed a b-program built here; the other modes
            // receive just the options.
            switch (runMode) {
                case Execute:
                    new TestExecutionMode().go(options);
                    break;
                case Analyze:
                    new AnalysisMode(setupBProgram( options )).go(options);
                    break;
                case GenScripts:
                    new GenScriptsMode().go(options);
                    break;
                case GenJs:
                    new GenJsMode( setupBProgram( options )).go(options);
                    break;
                case Combi:
                    new CombinatorialsMode( setupBProgram( options )).go(options);
                    break;
                case Ensembler:
                    new EnsembleMode().go(options);
                    break;
                case Sample:
                    new SampleMode().go(options);
                    break;
                case Report:
                    new ReportMode().go(options);
                    break;
                case GenTestBook:
                    new GenBookMode().go(options);
                    break;
                case Create:
                    new CreateMode().go( options );
                    break;
                default:
                    // Reached only for a RunModeOption constant without a case above.
                    log.error("Unknown run mode " + runMode + ".");
                    halt(ExitCode.BadRequest);
            }
        } catch (TorrotroException ex) {
            log.error( "/!\\ Error: " + ex.getMessage() );
            // logError prints the JS script stack trace or the Java exception; Java stack frames
            // appear only at Fine level.
            log.logError( ex );
            if ( ! verbose ) {
                log.error( "(run with --verbose to get the full stack trace)" );
            }
            // Exceptions caused by JavaScript exit with JSError, all others with ExecutionError.
            if(JsUtils.isJSException(ex)){
                halt(ExitCode.JSError);
            }else{
                halt(ExitCode.ExecutionError);
            }
        }
        //low level jsEngine exceptions are thrown from rhino, not handled by catch block above
        //catch them here to beautify them before they reach the console
        catch (EcmaError ecmaError) {
            // Rhino errors that are not wrapped in a TorrotroException arrive here; the message
            // and the script stack trace are logged together.
            log.error( ecmaError.getErrorMessage()+"\n"+ecmaError.getScriptStackTrace());
            halt(ExitCode.JSError);
        }catch(EvaluatorException ee ){
            log.error(ee.getMessage() );
            halt(ExitCode.JSError);
        }
    }

    public static TorrotroBProgram setupBProgram( RunOptions options ) {
        // Each call creates a new builder, so firstBuild() is expected to be true and the name,
        // run mode and directory get set.
        final TorrotroBProgram bprog = setupBProgram( options, new TorrotroBProgramBuilder( options ) );
        if ( verbose ) {
            bprog.setLogLevel(BpLog.LogLevel.Fine);
        }
        return bprog;
    }

    public static TorrotroBProgram setupBProgram( RunOptions options, TorrotroBProgramBuilder builder ) {
        // Callers supplying their own builder get the library listing by default.
        return setupBProgram( options, builder, true );
    }

    /**
     * Prepares BProgram for execution.
     *
     * This method initializes BProgram options and builds the BProgram, reporting the libraries in use.
     * It also routes the BProgram's log output to the console logger and sets its event selection strategy.
     *
     * @param options runOption arguments. This method can be used inside or outside a run mode (e.g. run mode can call
     * this method to create and prepare a BProgram and do further setup before returning it back to the Main).
     * @param builder the BProgram builder
     * @param printLibrariesLogs whether to log the libraries in use
     * @return prepared BProgram
     */
    public static TorrotroBProgram setupBProgram( RunOptions options, TorrotroBProgramBuilder builder
                                                , boolean printLibrariesLogs) {
        TorrotroBProgram product;
        try {
            // The BUILD stage is popped in the finally block, on the successful return as well as
            // on every catch.
            log.pushStage("BUILD");
            // Name, run mode and project directory are set only on a builder's first build, so a
            // reused builder keeps its earlier settings. The name is the last element of the
            // project path.
            if ( builder.firstBuild() ) {
                log.fine("Initial BProgram loading.");
                builder
                    .setBProgramName( options.getProjectPath().getFileName().toString() )
                    .setRunMode(options.get( Config.Keys.COMMAND, RunModeOption.class ))
                    .setProjectDirectory( options.getProjectPath() );
            }
            
            product = builder.build();
            if ( printLibrariesLogs ) {
                // Listing the libraries requires verbose, and since fine messages print only at
                // Fine level, nothing here shows otherwise.
                if ( builder.getLibrariesInUse().isEmpty() ) {
                    log.fine( "No libraries in use" );
                } else if ( verbose ) {
                    log.fine( "Libraries in use:" );
                    builder.getLibrariesInUse().forEach( l->log.fine( " - " + l.getName() ) );
                }
                log.fine( "Loading completed.");
            }
            // The b-program's log text passes through asStream, which turns each
            // newline-terminated line into one Info-level log call.
            product.setLoggerOutputStreamer( log.asStream( AdaptiveOut.Level.Info ) );
            product.setEventSelectionStrategy( TorrotroPrioritizedEss.get() );
            return product;
        } catch (IOException ex) {
            log.error("IO Error while reading BProgram: " + ex.getMessage());
            log.fine(ex);
           
            
        } catch ( MissingSourceFilesException te ){
            log.error( te.getMessage() );
        } catch ( TorrotroException te ){
            log.error("Error setting up the b-program:" + te.getMessage());
            log.fine(te);
        }finally {
            log.popStage();
        }
        // Reached only after one of the catches above; halt exits with ModelIntegrity.
        halt(ExitCode.ModelIntegrity);
        return null; // this code is unreachable but the editor is complaining
    }
    
    public static RunOptions getRunOptions(){ return options; }
    
    public static void halt( ExitCode ex ) {
        halt( ex, true );
    }
    
    public static void halt( ExitCode ex, boolean printError ) {
        // Only exit codes above TestExecutionErrorsAndFailures print the termination lines, after
        // replacing the top stage with "Main".
        if ( printError && ex.getValue() > ExitCode.TestExecutionErrorsAndFailures.getValue() ) {
            log.swapStage("Main");
            log.error( "Terminating because of pervious errors. See logs." );
            log.error( ex.getValue() + " "  + ex.name());
        }
        System.exit( ex.getValue() );
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static class DfsProgressPrinter implements DfsBProgramVerifier.ProgressListener {

        /**
         * Counts hits over the whole DFS run: the first hit warns immediately and done reports the
         * total when there was more than one.
         */
        long maxTraceHitCount = 0;

        @Override
        public void started( DfsBProgramVerifier vfr ) {
            log.fine("DFS started");
        }

        @Override
        public void iterationCount( long count, long statesHit, DfsBProgramVerifier vfr ) {
            log.info(String.format("%,d iterations, %,d states hit", count, statesHit));
        }

        @Override
        public void maxTraceLengthHit( ExecutionTrace aTrace, DfsBProgramVerifier vfr ) {
            maxTraceHitCount++;
            if ( maxTraceHitCount == 1) {
                log.warn("Max trace length hit. Consider increasing it using --max-depth.");
            }
        }

        @Override
        public boolean violationFound( Violation aViolation, DfsBProgramVerifier vfr ) {
            // Planned halts are not logged as violations and return false; every other violation
            // is warned about and returns true.
            if ( aViolation instanceof PlannedHaltViolation ) {
                return false;
            } else {
                log.warn("Violation found: " + aViolation.decsribe() );
                return true;
            }
        }

        @Override
        public void done( DfsBProgramVerifier vfr ) {
            if ( maxTraceHitCount > 1 ) {
                log.warn( String.format("Max trace length hit %,d times", maxTraceHitCount) );
            }
            log.fine("DFS done");
        }
    }

    public static class ExecutionProgressPrinter implements BProgramRunnerListener{
          /**
           * Consulted on each callback so that dry runs stay quiet; assertion failures and errors
           * are logged even in a dry run.
           */
          private final TestExecutionMode testExecutionMode;

        public ExecutionProgressPrinter(TestExecutionMode testExecutionMode) {
            this.testExecutionMode = testExecutionMode;
        }
          
        @Override
        public void starting(BProgram bprog) {
            if (!testExecutionMode.isDryRun()) {
                log.fine("B-program starting");
            }
        }

        @Override
        public void started( BProgram bp ) {
            if (!testExecutionMode.isDryRun()) {
                log.info("B-program started");
            }
        }

        @Override
        public void superstepDone( BProgram bp ) {
            if (!testExecutionMode.isDryRun()) {
                log.info("Super-step done");
            }
        }

        @Override
        public void ended( BProgram bp ) {
            if (!testExecutionMode.isDryRun()) {
                log.info("B-program ended");
            }
        }

        @Override
        public void assertionFailed(BProgram bp, SafetyViolationTag theFailedAssertion) {
            log.info("Assertion failed: "+theFailedAssertion.getMessage());
        }
        
        @Override
        public void bthreadAdded( BProgram bp, BThreadSyncSnapshot theBThread ) {
            if( !testExecutionMode.isDryRun() ){
                log.fine("Added b-thread: " + theBThread.getName());
            }
        }

        @Override
        public void bthreadRemoved( BProgram bp, BThreadSyncSnapshot theBThread ) {
            if (!testExecutionMode.isDryRun())  {
                log.fine("Removed b-thread: " + theBThread.getName());
            }
        }

        @Override
        public void bthreadDone( BProgram bp, BThreadSyncSnapshot theBThread ) {
            if (!testExecutionMode.isDryRun()) {
                log.fine("Completed b-thread: " + theBThread.getName());
            }
        }

        @Override
        public void eventSelected( BProgram bp, BEvent theEvent ) {
            if (!testExecutionMode.isDryRun()) {
                // log.event formats the event name and data to match the logger, with colors when
                // ANSI output is active.
                log.info( "Selected: " + log.event( theEvent ));
            }
        }

        @Override
        public void error( BProgram bp, Exception ex ) {
            // The exception is logged and then rethrown wrapped in a RuntimeException, which stops
            // the run instead of letting it continue.
            log.error( ex.getMessage() );
            log.logError( ex );

            // Program should not continue to work as planned on an error.
            throw new RuntimeException( "Test Fail", ex);
        }

        @Override
        public void halted( BProgram bp ) {
            if (!testExecutionMode.isDryRun()) {
                // Logged as a warning rather than info, unlike a normal end.
                log.warn("B-program halted");
            }
        }
    }
}
