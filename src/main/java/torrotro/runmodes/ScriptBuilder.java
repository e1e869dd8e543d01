/*
 * Builds the lines of a script in two parts: header lines from prepend and body lines from append.
 * lines returns all header lines before the body. include reads a file, resolving a relative path
 * against the project path, and appends each of its lines to the body. A missing or unreadable
 * file logs an error and halts.
 */
package torrotro.runmodes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import torrotro.ExitCode;
import torrotro.Main;

public class ScriptBuilder {
    private final List<String> headerLines = new ArrayList<>();
    private final List<String> body = new ArrayList<>();
    private String name;
    private final int scriptNumber;
    private final Path projectPath;

    public ScriptBuilder(String name, int scriptNumber, Path projectPath) {
        this.name = name;
        this.scriptNumber = scriptNumber;
        this.projectPath = projectPath;
    }

    public ScriptBuilder append(String aLine) {
        body.add(aLine);
        return this;
    }

    /**
     * Adds to the end of the header, so prepend("a") then prepend("b") yields a, b before the
     * body.
     */
    public ScriptBuilder prepend(String aLine) {
        headerLines.add(aLine);
        return this;
    }

    public List<String> lines() {
        ArrayList<String> retVal = new ArrayList<>(headerLines.size()+body.size());
        retVal.addAll(headerLines);
        retVal.addAll(body);
        return retVal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScriptNumber() {
        return scriptNumber;
    }

    public void include(String path) {
        Path p = Paths.get(path);
        // Relative paths are resolved against projectPath; absolute paths are used as given.
        if ( !p.isAbsolute() ) {
            p = projectPath.resolve(p);
        }
        if  (! Files.exists(p)) {
            Main.log.error("Included file not found: "+p);
            Main.halt(ExitCode.ModelIntegrity);
        }
        try {
            Files.readAllLines(p, StandardCharsets.UTF_8).forEach(this::append);
        } catch (IOException ex) {
            Main.log.error("Error readling lines from "+p).logError(ex);
            Main.halt(ExitCode.IOError);
        }
    }
}
