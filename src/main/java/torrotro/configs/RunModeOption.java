package torrotro.configs;

/**
 * Each subcommand stores one of these under "command" in the parsed arguments.
 */
public enum RunModeOption {
  /**
   * Runs the tests of the project.
   */
  Execute,

  /**
   * Generates a map of the test space (i.e., explore the test space, but don't run the tests).
   */
  Analyze,

  /**
   * Generates test scripts from test runs. Code is generated but not executed.
   */
  GenScripts,

  /**
   * Outputs a JS representation of the parsed project.
   */
  GenJs,

  /**
   * Outputs a set of combinations of the tests.
   */
  Combi,

  /**
   * Generate a subset of runs from a source (normally a sampled scenarios file).
   */
  Ensembler,

  /**
   * No subcommand in ArgsParser sets this value.
   */
  ExecuteEnsemble,

  /**
   * Samples random scenarios from the model.
   */
  Sample,

  /**
   * Produce a report about the  test runs.
   */
  Report,

  /**
   * Produce a test book in a specified format.
   */
  GenTestBook,

  /**
   * Creates a new project.
   */
  Create
}
