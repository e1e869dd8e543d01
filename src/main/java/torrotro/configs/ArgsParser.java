/*
 * Builds the command-line grammar once and turns raw arguments into an argparse4j Namespace whose
 * keys are configuration labels from Config.Keys, so parsed values use the same names as
 * configuration entries. Global flags sit on the root parser. Each subcommand gets its own
 * subparser that records a RunModeOption under "command" and shares option definitions through
 * small helper methods. Callers use parse, which builds the grammar on first use. On bad input it
 * prints the logo and the error, then either halts the process or returns null.
 */
package torrotro.configs;

import static net.sourceforge.argparse4j.impl.Arguments.append;
import static net.sourceforge.argparse4j.impl.Arguments.caseInsensitiveEnumType;
import static net.sourceforge.argparse4j.impl.Arguments.storeTrue;

import java.io.File;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.impl.Arguments;
import net.sourceforge.argparse4j.impl.action.VersionArgumentAction;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;
import net.sourceforge.argparse4j.inf.Namespace;
import net.sourceforge.argparse4j.inf.Subparser;
import net.sourceforge.argparse4j.inf.Subparsers;

import torrotro.AdaptiveOut;
import torrotro.ExitCode;
import torrotro.Main;
import torrotro.configs.Config.Keys;

public class ArgsParser {
  /**
   * Static and built lazily, so every ArgsParser instance reuses the grammar made by the first
   * parse call.
   */
  private static ArgumentParser parser;

  /**
   * Returns the parsed Namespace, or null when parsing fails and exitOnFail is false; with
   * exitOnFail true, a failure ends the process with ExitCode.BadRequest instead of returning.
   */
  public Namespace parse(String[] args, boolean exitOnFail) {
    if (parser == null) {
      parser = buildParser();
    }
    try {
      return parser.parseArgs(args);
    } catch (ArgumentParserException e) {
      AdaptiveOut out = AdaptiveOut.get();
      // The logo is printed before argparse4j writes its usage and error text, so that text
      // appears beneath it.
      out.printLogo();
      parser.handleError(e);
      if (exitOnFail) {
        Main.halt(ExitCode.BadRequest);
      }
      return null;
    }
  }

  private ArgumentParser buildParser() {
    // The "@" prefix lets an argument such as @args.txt be replaced by the arguments read from
    // that file.
    ArgumentParser retVal = ArgumentParsers.newFor("provengo").fromFilePrefix("@").build()
        .description("Provengo's unified Spec/QA engine");

    Package mainPackage = Main.class.getPackage();
    // getImplementationVersion reads the jar manifest and is null when the code runs outside a
    // packaged jar, which is why --version may print the "???" placeholder.
    String version = mainPackage.getImplementationVersion();
    retVal.version(version != null ? version : "???");

    // Every dest is a Keys label: VERBOSE has no explicit label, so it is stored as "verbose",
    // while ACTION_DELAY is stored as "selenium.action-delay". The null default means an absent
    // flag yields null rather than false, so a reader can tell "not given" from an explicit value.
    retVal.addArgument("--verbose").dest(Keys.VERBOSE.getLabel())
        .help("Print more data to stdout.")
        .type(Boolean.class)
        .action(storeTrue())
        .setDefault((Object) null);

    retVal.addArgument("--batch-mode").dest(Keys.BATCH_MODE.getLabel())
        .help("Skip user interactions, for example do not open generated pdfs automatically.")
        .type(Boolean.class)
        .action(storeTrue())
        .setDefault((Object)null);

    retVal.addArgument("--no-color").dest(Keys.NO_COLOR.getLabel())
        .help("Force usage of plain-text console output.")
        .type(Boolean.class)
        .action(storeTrue())
        .setDefault((Object) null);

    retVal.addArgument("--config").dest(Keys.CONFIG.getLabel())
        .help("Configuration yaml path, relative to the project")
        .type(String.class);

    retVal.addArgument("-p", "--profile").dest(Keys.PROFILE.getLabel())
        .help("Profile name, defined in the configuration file")
        .type(String.class);

    // append collects every -c occurrence into a list under the "custom" key, in command-line
    // order.
    retVal.addArgument("-c", "--custom").dest(Keys.CUSTOM.getLabel())
        .action(append())
        .nargs("?")
        .help("custom values")
        .type(String.class);

    retVal.addArgument("-v", "--version").action(new VersionArgumentAction());
    // Options defined on a subparser must follow the subcommand name on the command line, while
    // the root options above must come before it.
    Subparsers subs = retVal.addSubparsers().description("action to perform");

    // A subparser's setDefault applies only when that subcommand is chosen, so "command" holds the
    // RunModeOption of the branch that was parsed.
    Subparser runParser = subs.addParser("run").setDefault("command", RunModeOption.Execute);
    addDest(runParser, "Run result location");
    // addSource gives several subcommands the same -s/--run-source flag with a different
    // destination key; for run the value lands under "run.source".
    addSource(runParser, Keys.RUN_SOURCE, "Name of source of runs. A file, :random, or :log.");
    addRandomSeed(runParser);
    runParser.addArgument("--dry").dest(Keys.DRY_RUN.getLabel())
        .help("Do not actuate external systems")
        .type(Boolean.class)
        .action(storeTrue())
        .setDefault((Object)null);

    // With the Integer type, argparse4j rejects a non-numeric id during parsing, before any run
    // lookup happens.
    runParser.addArgument("--run-id").dest(Keys.RUN_ID.getLabel())
        .help("An ID of a specific run to execute from the run source. For :log it's the run id, for files it "
            + "the 1-based index of the run.")
        .type(Integer.class);

    runParser.addArgument("--action-delay").dest(Keys.ACTION_DELAY.getLabel())
        .help("Default delay between Selenium actions, in milliseconds.")
        .type(Integer.class);

    // No type is set, so the URL is kept as the raw string.
    runParser.addArgument("--selenium-server").dest(Keys.SELENIUM_SERVER.getLabel())
        .help("URL of a selenium server for driving web UIs.");

    // Unlike the other run options, this one has a non-null default, so a parsed run command holds
    // chrome when the flag is absent; case-insensitive parsing also accepts forms such as CHROME.
    runParser.addArgument("--selenium-browser").dest(Keys.SELENIUM_BROWSER.getLabel())
        .help("Browser type for selenium server.")
        .choices(SeleniumBrowserTypes.values())
        .type(caseInsensitiveEnumType(SeleniumBrowserTypes.class))
        .setDefault(SeleniumBrowserTypes.chrome);

    runParser.addArgument("--tn5250").dest(Keys.TN5250.getLabel())
        .help("URL of a tn5250 Provengo's terminal for driving AS400/IBM System I.");


    runParser.addArgument("--setup").dest(Keys.SETUP.getLabel())
        .help("A command to run before the tests start. "
            + "Typically, used for bringing the test system up.")
        .type(String.class);

    runParser.addArgument("--before-test").dest(Keys.BEFORE_TEST.getLabel())
        .help("A command to run before each test.")
        .type(String.class);

    runParser.addArgument("--after-success").dest(Keys.AFTER_SUCCESS.getLabel())
        .help("A command to run after a successful test.")
        .type(String.class);

    runParser.addArgument("--after-failure").dest(Keys.AFTER_FAILURE.getLabel())
        .help("A command to run after a test failed test. "
            + "Typically, cleans up and resets the test system.")
        .type(String.class);

    runParser.addArgument("--teardown").dest(Keys.TEARDOWN.getLabel())
        .help("A command to run after all tests are executed. "
            + "Typically, cleans up and frees resources.")
        .type(String.class);

    runParser.addArgument("--show-sessions").dest(Keys.SHOW_SESSIONS.getLabel())
        .help("Show Selenium sessions. If this flag is not set we run in 'headless' mode.")
        .type(Boolean.class)
        .action(storeTrue())
        .setDefault((Object)null);

    runParser.addArgument("--max-windows").dest(Keys.MAX_WINDOWS.getLabel())
        .help("Maximize browser windows when opened.")
        .type(Boolean.class)
        .action(storeTrue())
        .setDefault((Object)null);

    // The project path is a required positional, so run cannot parse without a project directory.
    addFileParam(runParser);

    Subparser analyzeParser = subs.addParser("analyze").setDefault("command",
        RunModeOption.Analyze);
    // FORMAT is shared by analyze, combi and gen-book, each with its own allowed values, all
    // stored under the single "output.format" key.
    analyzeParser.addArgument("-f", "--format").dest(Keys.FORMAT.getLabel())
        .help(
            "Format of generated test space map. Note: the 'pdf' option requires "
            + "Graphviz")
        .choices("json", "gv", "pdf");
    analyzeParser.addArgument("--highlight").dest(Keys.HIGHLIGHT_FILE.getLabel())
        .help("Name of file containing test to be highlighted.")
        .type(String.class);
    analyzeParser.addArgument("--use-shallow-equals").dest(Keys.USE_SHALLOW_EQUALS.getLabel())
        .type(Boolean.class)
        .action(storeTrue())
        .setDefault((Object)null);
    // The allowed values match those listed on Config.Keys.STYLE.
    analyzeParser.addArgument("--style").dest(Keys.STYLE.getLabel())
        .type(String.class)
        .choices("raw", "styled", "full");

    addDest(analyzeParser, "Location for the generated analysis file");
    addRandomSeed(analyzeParser);
    addMaxDepth(analyzeParser);
    addFileParam(analyzeParser);




    Subparser genScriptsParser = subs.addParser("gen-scripts").setDefault("command",
        RunModeOption.GenScripts);
    addDest(genScriptsParser, "Location for the generated scripts");
    genScriptsParser.addArgument("-x", "--suffix").dest(Keys.GEN_SCRIPTS_SUFFIX.getLabel())
        .help("Suffix for generated script files.")
        .type(String.class);
    // gen-scripts stores its source under "gen-scripts.source" rather than "run.source", so the
    // two subcommands read separate entries.
    addSource(genScriptsParser, Keys.GEN_SCRIPTS_SOURCE, "Name of file to read the test runs from.");
    addFileParam(genScriptsParser);



    Subparser genJsParser = subs.addParser("gen-js").setDefault("command", RunModeOption.GenJs);
    addDest(genJsParser, "Location for the generated JS file.");
    addFileParam(genJsParser);


    Subparser reports = subs.addParser("report").setDefault("command", RunModeOption.Report);
    addDest(reports, "Location for the generated reports.");
    // Case-insensitive enum parsing maps input such as "gonogo" or "GONOGO" to
    // ReportTypeOption.GoNoGo.
    reports.addArgument("-t", "--type").dest(Keys.REPORT_TYPE.getLabel()).help("type of report")
        .type(caseInsensitiveEnumType(ReportTypeOption.class)).choices(ReportTypeOption.values());
    reports.addArgument("--charset").dest(Keys.CHARSET.getLabel())
        .help("The report's charset, see https://www.ietf.org/rfc/rfc2278.txt for the complete list")
        .type(String.class);
    reports.addArgument("--GoNoGo-config").dest(Keys.REPORT_CONF.getLabel())
        .help("Path to report's configuration file. Path is relative to project_path.")
        .type(String.class);
    reports.addArgument("--offline").dest(Keys.LOGS_OFFLINE.getLabel())
        .help("Prevent logs from using on-line content (increases log size).")
        .type(Boolean.class)
        .action(storeTrue())
        .setDefault((Object)null);

    addFileParam(reports);

    Subparser combiParser = subs.addParser("combi").setDefault("command", RunModeOption.Combi);
    addDest(combiParser, "Location for the generated combinations.");
    addNumTests(combiParser);
    combiParser.addArgument("-f", "--format").dest(Keys.FORMAT.getLabel())
        .help("Format of generated combinations file. Use "
            + "'gv' to draw the combination paths.")
        .choices("json", "gv", "tsv", "csv", "excel", "xlsx", "ods", "pdf");
    addFileParam(combiParser);


    Subparser sampleParser = subs.addParser("sample").setDefault("command", RunModeOption.Sample);
    sampleParser.addArgument("--size").dest(Keys.SAMPLE_SIZE.getLabel())
        .help("Number of random path to sample from the model, total sample file " +
            "amount")
        .type(Integer.class);
    sampleParser.addArgument("--p-wish").dest(Keys.WISH_PROB.getLabel())
        .help("Probability of choosing a wised-for event.")
        .type(Double.class);
    sampleParser.addArgument("--p-object").dest(Keys.OBJECT_PROB.getLabel())
        .help("Probability of respecting events that b-threads object for.")
        .type(Double.class);
    sampleParser.addArgument("--delete-previous").dest(Keys.DELETE_PREVIOUS.getLabel())
        .help("Delete the content of the file and starts over.")
        .type(Boolean.class)
        .action(storeTrue())
        .setDefault((Object) null);
    sampleParser.addArgument("--not-growing-threshold").dest(Keys.NOT_GROWING_THRESHOLD.getLabel())
        .help("Number of non growing steps to allow before stopping the sampling process.")
        .type(Integer.class);
    // Either name may be used; both store to "sample.max-length".
    sampleParser.addArgument("--max-length", "-l").dest(Keys.MAX_LENGTH.getLabel())
        .help("Maximum length of each sample")
        .type(Integer.class);
    addDest(sampleParser, "Name of the file to store the sampled scenarios in.");
    addFileParam(sampleParser);

    Subparser ensemblerParser = subs.addParser("ensemble").setDefault("command",
        RunModeOption.Ensembler);
    ensemblerParser.addArgument("-a", "--algorithm").dest(Keys.OPTIMIZER.getLabel())
        .help("optimizers type")
        .choices("brute-force", "genetic");
    ensemblerParser.addArgument("--size").dest(Keys.SUITE_SIZE.getLabel())
        .help("Number of required tests in the generated test suite")
        .type(Integer.class);
    ensemblerParser.addArgument("--iterations").dest(Keys.ITERATIONS.getLabel())
        .help("Number of iterations")
        .type(Integer.class);
    ensemblerParser.addArgument("--ranking-function").dest(Keys.RANKING_FUNCTION.getLabel())
        .help("Ranking function name")
        .type(String.class);
    ensemblerParser.addArgument("--p-crossover").dest(Keys.CROSSOVER_PROB.getLabel())
        .help("Probability of executing a crossover combinator (genetic optimizer).")
        .type(Double.class);
    ensemblerParser.addArgument("--p-mutation").dest(Keys.MUTATION_PROB.getLabel())
        .help("Probability of executing a mutation mutator (genetic optimizer).")
        .type(Double.class);
    ensemblerParser.addArgument("--num-of-generations").dest(Keys.NUM_OF_GENERATIONS.getLabel())
        .help("Number of generations to execute (genetic optimizer).")
        .type(Integer.class);
    ensemblerParser.addArgument("--max-phenotype-age").dest(Keys.MAX_PHENOTYPE_AGE.getLabel())
        .help("Maximal phenotype age (genetic optimizer).")
        .type(Integer.class);
    addSource(ensemblerParser, Keys.ENSEMBLE_SOURCE, "Name of file to read sampled runs from.");
    addDest(ensemblerParser, "Name of file to store the generated ensemble in.");
    addFileParam(ensemblerParser);

    Subparser testBookParser = subs.addParser("gen-book").setDefault("command",
        RunModeOption.GenTestBook);
    testBookParser.addArgument("-f", "--format").dest(Keys.FORMAT.getLabel())
        .help("Format of generated test book.")
        .choices("html", "qc-xls");
    addSource(testBookParser, Keys.GEN_BOOK_SOURCE, "Name of file read the test runs from.");
    addDest(testBookParser, "Location for the generated test book.");
    addFileParam(testBookParser);

    Subparser createParser = subs.addParser("create").setDefault("command", RunModeOption.Create);
    // Unlike addFileParam, create's project path is optional, so create given no path still
    // receives a File rather than failing with a usage error.
    createParser.addArgument("project-path").dest(Keys.PROJECT_PATH.getLabel()).nargs("?")
        .setDefault(new File(
            "")) // set empty path to represent the working directory
        .help("optional parameter, if missing create project in the working directory.")
        .type(Arguments.fileType()).required(false);
    return retVal;
  }

  /**
   * Only analyze receives --max-depth, stored under "run.max-depth".
   */
  private Subparser addMaxDepth(Subparser sp) {
    sp.addArgument("--max-depth").dest(Keys.MAX_DEPTH.getLabel())
        .help("Maximal number of steps for a script")
        .type(Integer.class);
    return sp;
  }

  /**
   * run and analyze share --random-seed, both storing to "random_seed" because RANDOM_SEED has no
   * explicit label.
   */
  private Subparser addRandomSeed(Subparser sp) {
    sp.addArgument("--random-seed").dest(Keys.RANDOM_SEED.getLabel())
        .help("Seed number for random number generation")
        .type(Integer.class);
    return sp;
  }

  /**
   * Only combi uses this option; the value lands under "num_tests".
   */
  private Subparser addNumTests(Subparser sp) {
    sp.addArgument("-n", "--num-tests").dest(Keys.NUM_TESTS.getLabel())
        .help("Maximum number of test scripts to generate")
        .type(Integer.class);
    return sp;
  }

  /**
   * Every subcommand calling this writes its output location to the one "output.file" key, parsed
   * as a File; only the help text differs.
   */
  private Subparser addDest(Subparser sp, String help) {
    sp.addArgument("-o", "--output-file").dest(Keys.OUTPUT_FILE.getLabel())
        .help(help)
        .type(Arguments.fileType());
    return sp;
  }

  /**
   * The key parameter decides where -s is stored, letting one flag name feed different
   * configuration entries per subcommand.
   */
  private Subparser addSource(Subparser sp, Keys key, String help) {
    sp.addArgument("-s", "--run-source").dest(key.getLabel())
        .help(help)
        .type(String.class);
    return sp;
  }

  /**
   * A required positional, so any subcommand using it fails with a usage error when no project
   * directory is given; it shares the "project_path" key with create's optional version.
   */
  private Subparser addFileParam(Subparser sp) {
    sp.addArgument("project-path").dest(Keys.PROJECT_PATH.getLabel())
        .help("Path to project directory")
        .type(Arguments.fileType())
        .required(true);

    return sp;
  }
}
