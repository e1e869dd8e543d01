package torrotro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the built jar as a user does ({@code java -jar target/provengo.jar ...}), and writes small projects for it.
 */
public class Provengo {

    public static final Path JAR = Path.of("target", "provengo.jar").toAbsolutePath();

    public record Result(int exitCode, String output) {}

    public static Result run(Path workDir, String... args) throws IOException, InterruptedException {
        return run(Map.of(), workDir, args);
    }

    /** Runs with these environment variables set (the {@code java} command is still found on this JVM's PATH). */
    public static Result run(Map<String, String> env, Path workDir, String... args) throws IOException, InterruptedException {
        // Runs whatever "java" the PATH gives, with the jar from the build folder.
        List<String> cmd = new ArrayList<>(List.of("java", "-jar", JAR.toString()));
        cmd.addAll(List.of(args));
        Path out = Files.createTempFile("provengo", ".out");
        // Output goes to a file, not a pipe, so a long output cannot block the process; error
        // output is merged into it.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(out.toFile()).redirectInput(ProcessBuilder.Redirect.from(new java.io.File("/dev/null")));
        // Adds to the inherited environment rather than replacing it.
        pb.environment().putAll(env);
        Process p = pb.start();
        // After five minutes the process is killed and the test fails.
        if (!p.waitFor(5, TimeUnit.MINUTES)) {
            p.destroyForcibly();
            throw new IllegalStateException("provengo did not end: " + cmd);
        }
        String output = Files.readString(out, StandardCharsets.UTF_8);
        Files.delete(out);
        // Echoed so the output shows in the test log.
        System.out.println(output);
        return new Result(p.exitValue(), output);
    }

    /** Writes a project at {@code dir}: {@code config/provengo.yml}, then each (relative path, content) pair. */
    public static Path project(Path dir, String... pathsAndContents) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.createDirectories(dir.resolve("spec/js"));
        // Written before the pairs, so a pair for config/provengo.yml replaces it.
        Files.writeString(dir.resolve("config/provengo.yml"), "version: 1\n");
        // Arguments go in pairs; an odd count fails on the last path with an index error.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = dir.resolve(pathsAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndContents[i + 1]);
        }
        return dir;
    }
}
