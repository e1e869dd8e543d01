/*
 * Models a shell command as a b-program event and runs it as a process pipeline in the project
 * directory. execute substitutes runtime values into the command, and getProcess splits the
 * command at bare | tokens, starts the pipeline and copies the last stage's output into memory
 * under a time limit. execute then checks that output against the expected pattern and the exit
 * value against the accepted codes. Every failure, including a timeout, ends as an error
 * ActuationRecord instead of an exception.
 */
package torrotro.libraries.cli.events;

import il.ac.bgu.cs.bp.bpjs.internal.ScriptableUtils;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import torrotro.Main;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;
import torrotro.util.StreamConnector;

public class CLIEvent extends BEvent{

    /**
     * Rewritten in place by execute, so after the first run it holds the substituted values, and
     * equals and hashCode see those values.
     */
    private String[] command;
    private final String executionPath;
    /**
     * The exit value is widened to double before the lookup, so exit 0 matches an entry of 0.0.
     */
    private List<Double> expectedReturnCodes;
    private String expectedReturnRegexp;
    private int waitForInMillis;

    private CLIEvent() {
        super("");
        // Resolved once, from the run options present when the event is built.
        executionPath = Main.getRunOptions().getProjectPath().normalize().toAbsolutePath().toString();
    }

    public CLIEvent(String[] aCommand, List<Double> aExpectedReturnCodes, String aExpectedReturnRegexp, int aWaitForInMillis) {
        command = aCommand;
        executionPath = Main.getRunOptions().getProjectPath().normalize().toAbsolutePath().toString();
        expectedReturnCodes = aExpectedReturnCodes;
        expectedReturnRegexp = aExpectedReturnRegexp;
        waitForInMillis = aWaitForInMillis;
    }

    @Override
    public String getName() {
        return String.format("CLIEvent(%s)", String.join(" ", command));
    }

    public ActuationRecord execute() {
        try {
            // Substitutes runtime values into the command array in place
            Arrays.stream(command)
                    .map(RunTimeVarsAndRandomStringsManager::setRuntimeParts)
                    .collect(Collectors.toList())
                    .toArray(command);
            // Read only after getProcess returns, and getProcess waits for the copier to finish,
            // so the text is complete.
            ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
            Process process = getProcess(Path.of(executionPath), outputBytes);
            String output = outputBytes.toString(StandardCharsets.UTF_8);
            Main.log.fine("Executing command: " + String.join(" ", command));
            Main.log.fine("Exit value: " + process.exitValue());
            Main.log.fine("Output:\n" + output);
            // The pattern is also substituted and is matched with find, ignoring case, so it only
            // has to occur somewhere: ok matches Status: OK.
            String regex = RunTimeVarsAndRandomStringsManager.setRuntimeParts(expectedReturnRegexp);
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(output);
            boolean matchFound = matcher.find();

            // Output is checked before the exit code, so a run failing both reports only the
            // unexpected output.
            if (!matchFound) {
                return ActuationRecord.error( new RuntimeException(String.format("A CLI call returned the unexpected response '%s' while expecting '%s'.", output, regex)));
            }

            if (!expectedReturnCodes.contains((double) process.exitValue())) {
                return ActuationRecord.error( new RuntimeException(String.format("A CLI call returned the unexpected response code %d.", process.exitValue())));
            }

        } catch (Exception e) {
            // Catches failed starts, the timeout from getProcess, interrupts and bad patterns,
            // turning each into an error record.
            return ActuationRecord.error(e);
        }

        return ActuationRecord.ok();
    }

    private Process getProcess(Path workingDirectory, OutputStream output) throws IOException, InterruptedException {
        // Only the last stage's standard output is captured; each earlier stage feeds the next
        // through the pipes set up by startPipeline.
        List<List<String>> pipelineCommands = getSplittedCommands();

        List<ProcessBuilder> builders = pipelineCommands.stream()
                .map((cmd) -> new ProcessBuilder(cmd.toArray(new String[0])).directory(workingDirectory.toFile()))
                .collect(Collectors.toList());

        List<Process> processes = ProcessBuilder.startPipeline(builders);

        var lastProcess = processes.get(processes.size() - 1);
        var outputReader = new StreamConnector(lastProcess.getInputStream(), output);
        // Started before waiting, so output is drained while the pipeline runs and not only after
        // it exits.
        outputReader.start();
        // The limit covers only the last process; on timeout every stage is killed and the
        // exception becomes an error record in execute.
        if (!lastProcess.waitFor(waitForInMillis, TimeUnit.MILLISECONDS)) {
            processes.forEach(Process::destroyForcibly);
            throw new RuntimeException(String.format("A CLI call did not end within %d ms.", waitForInMillis));
        }
        // waitFor covers only the process, so this waits until the copier has moved the remaining
        // output.
        outputReader.await();

        return lastProcess;

    }

    /**
     * Splits the command at "|" tokens into the commands of a pipeline.
     */
    private List<List<String>> getSplittedCommands() {
        // Example: ls -l | grep x gives [[ls, -l], [grep, x]]; a token like a|b is not split, and
        // two adjacent | tokens yield an empty command, which cannot be started.
        List<List<String>> pipelineCommands = new ArrayList<>();
        List<String> singleCommand = new ArrayList<>();

        for(var cm : command) {
            if(cm.equals("|")) {
                pipelineCommands.add(singleCommand);
                singleCommand = new ArrayList<>();
            } else {
                singleCommand.add(cm);
            }
        }
        pipelineCommands.add(singleCommand);
        return pipelineCommands;
    }

    public String[] getCommand() { return command; }

    public void setCommand(String[] command) { this.command = command; }

    public List<Double> getExpectedReturnCodes() { return expectedReturnCodes; }

    public void setExpectedReturnCodes(List<Double> expectedReturnCodes) { this.expectedReturnCodes = expectedReturnCodes; }

    public String getExpectedReturnRegexp() { return expectedReturnRegexp; }

    public void setExpectedReturnRegexp(String expectedReturnRegexp) {
        this.expectedReturnRegexp = expectedReturnRegexp;
    }

    public int getWaitForInMillis() { return waitForInMillis; }

    public void setWaitForInMillis(int waitForInMillis) { this.waitForInMillis = waitForInMillis; }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, leaving out the exit codes, so
        // events that are equal still hash alike.
        int hash = 3;
        hash = 59 * hash + Arrays.deepHashCode(this.command);
        hash = 59 * hash + Objects.hashCode(this.expectedReturnRegexp);
        hash = 59 * hash + this.waitForInMillis;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CLIEvent other = (CLIEvent) obj;
        if (waitForInMillis != other.waitForInMillis) {
            return false;
        }
        if (!Objects.equals(expectedReturnRegexp, other.expectedReturnRegexp)) {
            return false;
        }
        if (!Arrays.deepEquals(command, other.command)) {
            return false;
        }
        // The exit-code lists are compared with the BPJS script-aware equality, not List.equals.
        return ScriptableUtils.jsEquals(this.expectedReturnCodes, other.expectedReturnCodes);
    }
}
