package torrotro;

/**
 * The exit codes of the program. The codes up to {@link #TestExecutionErrorsAndFailures}
 * report the results of the tests; the ones above it report that the program itself could not complete.
 */
public enum ExitCode {
    /**
     * Codes 0 to 3 describe test outcomes. Codes 4 and up mean the run itself did not finish.
     */
    AllGood(0),
    TestFailuresFound(1),
    TestExecutionErrors(2),
    TestExecutionErrorsAndFailures(3),
    BadRequest(4),
    ModelIntegrity(5),
    JSError(6),
    ExecutionError(7),
    IOError(8);

    private final int value;

    ExitCode(int value) {
        this.value = value;
    }

    /**
     * This number is what callers of the program see, so changing one changes its meaning for
     * them.
     */
    public int getValue() {
        return value;
    }
}
