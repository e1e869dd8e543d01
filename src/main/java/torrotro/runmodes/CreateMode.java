/*
 * Scaffolds a new project folder at the configured project path by creating subfolders and
 * rendering FreeMarker templates into starter files. Unless batch mode is on, it first asks on
 * standard input for a project name and whether to add a .gitignore. The README, the optional
 * .gitignore, the config folder with its YAML file and hooks folder, the spec and meta-spec script
 * files, the lib folder and the data folder are then created in that order. The creation timestamp
 * is stored in a field in go before the README is rendered, because the README template reads it.
 */
package torrotro.runmodes;

import freemarker.core.Environment;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Stream;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.DateTimeUtils;
import torrotro.util.ResourceUtils;

/**
 * Builds the folder structure for a new project.
 */
public class CreateMode implements RunMode {
    /**
     * Template names passed to generateFtlPage are looked up under "templates/create".
     */
    private final Configuration ftlCfg = ResourceUtils.createFreeMarkerConfiguration("templates/create");
    private final Charset charset = StandardCharsets.UTF_8;
    private String timestamp;
    /**
     * A single reader over standard input serves both prompts.
     */
    private final Scanner scanner = new Scanner(System.in);

    @Override
    public void go(RunOptions options) throws TorrotroException {
        // Stored in a field rather than passed along, because createReadMeFile reads it.
        timestamp = LocalDateTime.now().format(DateTimeUtils.DATE_TIME_FORMATTER);

        Path destination = options.getProjectPath();
        String userName = System.getProperty("user.name");
        boolean batchMode = options.get(Config.Keys.BATCH_MODE, boolean.class);
        // In batch mode the project name is the last path element, so /work/shop gives "shop".
        String projectName = destination.getFileName().toString();
        // In batch mode a .gitignore is always created.
        boolean createGitIgnore = true;

        if (!batchMode) {
            projectName = getProjectName(destination);
            createGitIgnore = promptCreateGitIgnore();
        }
        // createDirectories also creates missing parents and does not fail when the folder already
        // exists.
        createFolder(destination);
        Main.log.info("Project folder: " + destination.toAbsolutePath());

        createReadMeFile(destination, projectName, userName);

        if (createGitIgnore) {
            createGitIgnoreFile(destination);
        }

        createConfigFolder(destination);

        createSpecFolder(destination);

        createMetaSpecFolder(destination);

        createFolder(destination.resolve("lib"));
        createDataFolder(destination);

    }

    /**
     * Repeats the question until the answer is yes, y, no, n or blank, ignoring case and
     * surrounding spaces. A blank answer counts as yes, matching the [Y/n] default.
     */
    private boolean promptCreateGitIgnore() {
        System.out.print("Create .gitignore file? [Y/n] ");
        String createGitIgnore = scanner.nextLine();
        while (!validBoolean(createGitIgnore)) {
            System.out.println("Create .gitignore file? please write y/yes for yes or n/no for no.");
            createGitIgnore = scanner.nextLine();
        }

        createGitIgnore = createGitIgnore.trim();
        return Stream.of("yes", "y", "").anyMatch(createGitIgnore::equalsIgnoreCase);
    }

    /**
     * Re-prompts until the name passes validProjectName. A blank answer falls back to the
     * destination folder's name.
     */
    private String getProjectName(Path destination) {
        System.out.printf("Please type Project Name[%s]:", destination.getFileName());
        String projectName = scanner.nextLine();
        while (!validProjectName(projectName)) {
            System.out.println("Project name can contain a-z, A-Z,0-9 and spaces only, Please insert Project name again");
            projectName = scanner.nextLine();
        }
        if (projectName.equals("")) {
            projectName = destination.getFileName().toString();
            System.out.println("Project name will be: " + projectName);
        }
        return projectName;
    }

    /**
     * Wraps the IOException in a TorrotroException that names the folder.
     */
    private static void createFolder(Path destination) throws TorrotroException {
        try {
            Files.createDirectories(destination);
        } catch (IOException ex) {
            throw new TorrotroException("Error creating directories: " + destination + ", because: " + ex.getMessage(), ex);
        }
    }

    private void createReadMeFile(Path destination, String projectName, String userName) throws TorrotroException {
        Path filePath = destination.resolve("README.md");
        Map<String, Object> variables = new HashMap<>();
        variables.put("projectName", projectName);
        variables.put("date", timestamp);
        variables.put("username", userName);
        variables.put("path", destination.toAbsolutePath());
        generateFtlPage("README.ftl", filePath, variables);
        Main.log.fine("README.md generated.");
    }

    private void createGitIgnoreFile(Path destination) throws TorrotroException {
        Path filePath = destination.resolve(".gitignore");
        generateFtlPage("gitignore.ftl", filePath, new HashMap<>());
        Main.log.fine(".gitignore generated.");
    }

    private void createConfigFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("config");
        createFolder(folder);
        createProvengoYmlFile(folder);
        try {
            // Unlike createFolder, createDirectory fails when hooks already exists. So running
            // again on an existing project stops here, after the README, .gitignore and YAML file
            // have already been rewritten.
            Files.createDirectory(folder.resolve("hooks"));
        } catch (FileAlreadyExistsException ex) {
            throw new TorrotroException("File already exists, failed to create hooks folder: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new TorrotroException("Failed to create hooks folder: " + ex.getMessage(), ex);
        }
    }

    /**
     * Renders the template with an empty variable map.
     */
    private void createProvengoYmlFile(Path destination) throws TorrotroException {
        Path filePath = destination.resolve("provengo.yml");
        Map<String, Object> variables = new HashMap<>();
        generateFtlPage("provengoYaml.ftl", filePath, variables);
        Main.log.fine("provengo.yml generated.");
    }

    private void createSpecFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("spec");
        Path jsFolder = folder.resolve("js");
        createFolder(folder);
        createFolder(jsFolder);
        Map<String, Object> variables = new HashMap<>();
        generateFtlPage("hello-world.ftl", jsFolder.resolve("hello-world.js"), variables);
        Main.log.fine("spec folder generated.");
    }

    private void createMetaSpecFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("meta-spec");
        createFolder(folder);
        Map<String, Object> variables = new HashMap<>();
        generateFtlPage("ensemble-code.ftl", folder.resolve("ensemble-code.js"), variables);
        generateFtlPage("script-writer.ftl", folder.resolve("script-writer.js"), variables);
        generateFtlPage("book-writer.ftl", folder.resolve("book-writer.js"), variables);
        Main.log.fine("meta spec folder generated.");
    }

    private void createDataFolder(Path destination) throws TorrotroException {
        Path folder = destination.resolve("data");
        createFolder(folder);
        Map<String, Object> variables = new HashMap<>();
        generateFtlPage("data.ftl", folder.resolve("data.js"), variables);
    }

    private boolean validProjectName(String projectName) {
        // Allows up to 30 word characters (letters, digits and underscore) or spaces, including
        // the empty string. So "My Shop 2" passes and "shop-2" does not.
        String regexProjectName = "[\\w ]{0,30}";
        return projectName.matches(regexProjectName) || projectName.equals("");
    }

    private boolean validBoolean(String input) {
        input = input.trim();
        // Trimmed and case-insensitive, so " YES " is accepted.
        return Stream.of("yes", "y", "no", "n", "").anyMatch(input::equalsIgnoreCase);
    }

    private void generateFtlPage(String ftlPage, Path filePath, Map<String, Object> variables) throws TorrotroException {
        // The file is opened, creating or truncating it, before the template is loaded. A template
        // failure can therefore leave an empty or partial file behind.
        try (Writer outWrt = Files.newBufferedWriter(filePath, charset)) {
            Template tpt = ftlCfg.getTemplate(ftlPage);
            Environment env = tpt.createProcessingEnvironment(variables, outWrt);
            // Sets the template's output encoding to the same UTF-8 charset as the writer.
            env.setOutputEncoding(charset.name());
            env.process();
        } catch (IOException iox) {
            throw new TorrotroException("Error writing file: " + iox.getMessage(), iox);
        } catch (TemplateException ex) {
            throw new TorrotroException("Error processing template " + ftlPage + ": " + ex.getMessage(), ex);
        }
    }
}
