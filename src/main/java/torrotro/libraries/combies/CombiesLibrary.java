/*
 * Finds .combi files in the project's combies location, keeps their texts under generated indexed
 * names, and emits a script stage that registers each name and then clears it. The shared instance
 * carries this state between calls. detectAndLoad fills the map and builds the script, which
 * expects preProcess to have put each name and its file text into the global scope. reset empties
 * the map for a later run.
 */
package torrotro.libraries.combies;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;
import torrotro.libraries.TorrotroLibrary;

public class CombiesLibrary implements TorrotroLibrary {

    private static final String name = "combies";
    private static final List<String> resources = List.of("libs/combiesLib.js");
    /**
     * Null until detectAndLoad finds files, and again after reset; a detectAndLoad that finds none
     * leaves an earlier map in place.
     */
    public Map<String, String> combiFileMap;
    private static final CombiesLibrary INSTANCE = new CombiesLibrary();

    public static CombiesLibrary instance() {
        return INSTANCE;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<String> getCodeResources() {
        return resources;
    }

    @Override
    public void preProcess(TorrotroBProgram aBProg) {
        if (combiFileMap == null) {
            return;
        }
        combiFileMap.forEach((fileName, fileContent) -> aBProg.putInGlobalScope(fileName, fileContent));
    }

    @Override
    public Optional<Actuator> getActuator(RunOptions aRunOptions) {
        return Optional.empty();
    }

    private boolean hasCombiFilesInPath(Path aPath) throws IOException {
        // A missing path counts as having no files; a path that exists but is not a directory
        // makes Files.list throw, and the IOException reaches the caller of detectAndLoad.
        if (!Files.exists(aPath)) {
            return false;
        }

        try (var dirFiles = Files.list(aPath)) {
            return dirFiles
                    .filter(p -> Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".combi"))
                    .findAny()
                    .isPresent();
        }
    }

    private List<Path> getAllCombiFiles(Path aPath) {
        try {
            try (var dirFiles = Files.list(aPath)) {
                return dirFiles
                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".combi"))
                        .filter(file -> Files.isRegularFile(file))
                        .collect(Collectors.toList());
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) throws IOException {

        Path combies = runOptions.getLocation(RunOptions.ProjectLocation.Combies);
        if (hasCombiFilesInPath(combies)) {
            List<Path> filesNames = getAllCombiFiles(combies);
            combiFileMap = new HashMap<>();
            for (int i = 0; i < filesNames.size(); i++) {
                var filePath = filesNames.get(i);
                try {
                    var fileContent = Files.readString(filePath);
                    // Names depend only on list position, so two files give ___combi__0___ and
                    // ___combi__1___; the file names themselves are not kept.
                    var indexedName = "___combi__"+i+"___";
                    combiFileMap.put(indexedName, fileContent);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            var generatedCode = new StringBuilder("// @provengo summon combies \n");
            generatedCode.append("// @provengo summon combi \n");
            // HashMap iteration order, not file order, sets the order of the generated register
            // calls.
            combiFileMap.forEach((fileName, fileContent) ->{
                generatedCode.append("Combies.register(").append(fileName).append(");\n");
                // Each name is cleared once registered, for example
                // Combies.register(___combi__0___); followed by ___combi__0___ = undefined;
                generatedCode.append(fileName).append(" = undefined; \n");
            });

            return List.of(new TorrotroBProgramBuilder.StringStage("generated combi source", generatedCode.toString()));
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void reset() {
        combiFileMap = null;
    }
}
