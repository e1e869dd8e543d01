package torrotro.bprogram;

import torrotro.TorrotroException;

/**
 * The project has no JavaScript source files to build a b-program from.
 */
public class MissingSourceFilesException extends TorrotroException {
    /**
     * The path appears in the user-facing message exactly as it was passed.
     */
    public MissingSourceFilesException(String projectPath) {
        super("No source files found: the spec/js folder of project " + projectPath + " holds no .js file.");
    }
}
