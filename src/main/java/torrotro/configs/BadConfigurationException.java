/*
 * Keeps the problem text apart from the file it concerns; the path can be set or replaced after
 * construction, for example when the file becomes known later.
 */
package torrotro.configs;

import torrotro.TorrotroException;

/**
 * A configuration file could not be read, or holds an invalid configuration.
 */
public class BadConfigurationException extends TorrotroException {

    private String filePath;
    private final String problem;

    public BadConfigurationException(String filePath, String problem) {
        super(problem);
        this.filePath = filePath;
        this.problem = problem;
    }

    public String getProblem() {
        return problem;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
