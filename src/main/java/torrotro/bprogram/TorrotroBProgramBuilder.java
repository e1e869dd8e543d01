package torrotro.bprogram;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.utils.Lists;

import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.RunModeOption;
import torrotro.configs.RunOptions;
import torrotro.libraries.LibraryManager;
import torrotro.libraries.TorrotroLibrary;

/**
 * Builds {@link TorrotroBProgram}s.
 */
public class TorrotroBProgramBuilder {

  public static final String TORROTRO_ANNOTATION = "@torrotro";
  public static final String PROVENGO_ANNOTATION = "@provengo";

  /**
   * Shared by every builder in the process and only advanced when a program is built without a
   * name, so unnamed programs get distinct numbers across builders.
   */
  private static int BPROG_COUNT = 0;
  private final List<BuildStage> buildStages = new ArrayList<>();
  private final List<BuildStage> userSource = new ArrayList<>();
  private final Set<DSL> dslsInUse = EnumSet.noneOf(DSL.class);
  private final Set<TorrotroLibrary> librariesInUse = new HashSet<>();
  private String bprogramName;
  private int addedCnt = 0;
  private RunModeOption runMode;
  private final RunOptions runOptions;

  public TorrotroBProgramBuilder(RunOptions someOptions) {
    runOptions = someOptions;
  }

  public TorrotroBProgramBuilder() {
    this.runOptions = Main.getRunOptions();
  }

  /**
   * Add a single JS file to be processed. Automatically detect DSL used.
   */
  public TorrotroBProgramBuilder addFile(Path aPath) throws TorrotroException {
    if (!Files.exists(aPath)) {
      throw new TorrotroException("File " + aPath.toAbsolutePath() + " does not exist");
    }
    if (!Files.isReadable(aPath)) {
      throw new TorrotroException("File " + aPath.toAbsolutePath() + " is not readable (might be a permission issue)");
    }
    // The file is queued as user source even when its name matches no DSL suffix.
    userSource.add(new PathStage(aPath));
    String name = aPath.getFileName().toString().toLowerCase();
    // The name is lowercased, so suffix matching ignores case. The first matching DSL wins and
    // stops the scan, so one file enables at most one DSL. For example, "Main.Story.js" enables
    // Storylines.
    for (DSL dsl : DSL.values()) {
      for (String suffix : dsl.suffixes) {
        if (name.endsWith(suffix)) {
          dslsInUse.add(dsl);
          return this;
        }
      }
    }
    return this;
  }

  /**
   * Adds the given directory to be processed.<br/>
   * After initialization is done, using the builder will provide the built BProgram.<br/>
   * Expected Directory structure:<br/>
   * 1- A Directory<br/>
   * 2- Has a source files folder containing the js files of the simulation<br/>
   * 3- Has a config folder which must have a file called "provengo.yml".<br/>
   * 4- Optionally, also has a lib folder which has js helper files<br/>
   * 5- Optionally, also has a data folder which has data files used to parametrize the simulation (E.g. Constraints)<br/>
   * 6- Optionally, also has a metaspec folder, which is loaded unless running in execute or sample mode.<br/>
   * @param aPath An existing and accessible directory path containing all the files to be added.
   * @throws TorrotroException If the given directory contains errors that prevented it from being loaded.
   */
  public TorrotroBProgramBuilder setProjectDirectory(Path aPath) throws TorrotroException, IOException {
    verifyDirStructure(aPath);
    // Library-detected sources are queued before lib, data, source and metaspec files, in that
    // order. That queue order becomes the load order of user code.
    for(TorrotroLibrary library : LibraryManager.instance().getAll()){
      this.userSource.addAll(library.detectAndLoad(this.runOptions));
    }
    Path lib = this.runOptions.getLocation(RunOptions.ProjectLocation.Lib);
    List<String> messages = loadAllFilesInPath(lib,false); // Load files in lib directly
    Path data = this.runOptions.getLocation(RunOptions.ProjectLocation.Data);
    messages.addAll(loadAllFilesInPath(data,false)); // Load files in data directly
    Path source = this.runOptions.getLocation(RunOptions.ProjectLocation.SourceFiles);
    messages.addAll(loadAllFilesInPath(source,true)); // Load files in source directly
    if(loadMetaSpec()){ // try load files in MetaSpec Directory (only when needed)
      Path metaSpec = this.runOptions.getLocation(RunOptions.ProjectLocation.MetaSpec);
      messages.addAll(loadAllFilesInPath(metaSpec,false)); // Load files in metaspec directly
    }
    // All per-file errors are reported together in one exception, so one bad file does not hide
    // the others.
    if(!messages.isEmpty()){
      throw new TorrotroException("Errors loading " + aPath + ":\n"+String.join(",",messages));
    }
    return this;
  }

  private boolean loadMetaSpec() {
    // The run mode must be set before setProjectDirectory is called; if it is unset, getRunMode()
    // is null and equals throws NullPointerException.
    return !this.getRunMode().equals(RunModeOption.Execute) && !this.getRunMode().equals(RunModeOption.Sample);
  }

  /**
   * Adds all the js files from the given directory to userSource list to be later processed.
   * The process of loading is done alphabetically and adds content to the old one.
   * @param aPath the given path that resides the files to be loaded.
   * @param isMandatory is the provided aPath is a mandatory directory in the structure.
   * @return A list of messages upon errors.
   */
  private List<String> loadAllFilesInPath(Path aPath, boolean isMandatory) throws IOException {
    List<String> messages = Lists.newArrayList();
    // A missing mandatory directory is not skipped; Files.list then throws IOException.
    if(!isMandatory && !Files.exists(aPath)){ // Optional directories may be missing
      return messages;
    }
    try(Stream<Path> dirFiles = Files.list(aPath)){
      // Only direct children are listed, with no recursion. They are sorted by the case-sensitive
      // file name, so "B.js" loads before "a.js".
      messages =  dirFiles.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".js"))
              .filter(f -> Files.isRegularFile(f))
              .sorted(Comparator.comparing(file -> file.getFileName().toString())) // Order by name
              .map(p -> {
                try{
                  this.addFile(p);
                  // An empty string marks success and is dropped by the length filter below.
                  return "";
                }catch (TorrotroException te){
                  return te.getMessage();
                }
              })
              .filter(s -> s.length() > 0) // Keep only error messages
              .collect(Collectors.toList());
    }
    return messages;
  }

  /**
   * Verifies the given Directory structure matches Provengo project folder
   * @param aPath A given path that should point out to a Directory of a project called Provengo project.
   * @throws TorrotroException upon errors from the Directory Structure
   */
  private void verifyDirStructure(Path aPath) throws TorrotroException {
    if(!Files.exists(aPath)){
      throw new TorrotroException("Directory " + aPath.toAbsolutePath() + " does not exist");
    }
    if(!Files.isDirectory(aPath)){
      throw new TorrotroException("Path "+ aPath.toAbsolutePath() + " does not point to a directory");
    }
    Path oldYmlPath = aPath.resolve("provengo.yml");
    if(Files.exists(oldYmlPath)){ // Check for older version of provengo
      throw new TorrotroException("A provengo.yml files was detected at the top level of the project folder: " + oldYmlPath.toAbsolutePath() + ".\n" +
              "This probably means the project uses an outdated structure, and needs to be updated.\n" +
              "Please refer to the documentation for further details. http://docs.example/main/site/Cli/0.9.5/project-structure.html");
    }
    // Config and source locations come from runOptions, not from aPath, so runOptions must
    // describe the same project.
    Path ymlPath = this.runOptions.getLocation(RunOptions.ProjectLocation.Config).resolve("provengo.yml");
    if(!Files.exists(ymlPath)){
      throw new TorrotroException("Missing provengo.yml file in path: " + ymlPath.getParent().toAbsolutePath() + ", please chek again if this is Provengo project folder.");
    }
    Path sourcePath = this.runOptions.getLocation(RunOptions.ProjectLocation.SourceFiles);
    // A missing or unlistable source folder counts as having no JS files and also ends in
    // MissingSourceFilesException.
    if(!this.folderContainsJSFiles(sourcePath)) {
      throw new MissingSourceFilesException(aPath.toAbsolutePath().toString());
    }
  }


  public TorrotroBProgramBuilder addString(String name, String source) {
    userSource.add(new StringStage(name, source));
    return this;
  }

  /**
   * Generates a rather informative name to code passed as a string.
   */
  public TorrotroBProgramBuilder addString(String source) {
    // Pre-increment, so the first unnamed string is "Added source #1".
    userSource.add(new StringStage("Added source #" + ++addedCnt, source));
    return this;
  }

  public TorrotroBProgramBuilder addResource(String resourceName) {
    userSource.add(new ResourceStage(resourceName));
    return this;
  }


  /**
   * Build a new {@link TorrotroBProgram} based on the provided
   * sources.
   *
   * @throws TorrotroException if compilation failed.
   */
  public TorrotroBProgram build() throws TorrotroException {
    // Stages are assembled only once per builder. Sources, DSLs or libraries added after the first
    // build are not loaded into later products.
    if (firstBuild()) {
      loadAllStages();
    }
    // Pre-increment, so the first unnamed program is "TorrotroBProgram-1".
    TorrotroBProgram product = new TorrotroBProgram(buildStages, bprogramName == null ? "TorrotroBProgram-" + ++BPROG_COUNT : bprogramName);
    product.setEventSelectionStrategy(TorrotroPrioritizedEss.get());
    // Every library in use is pre-processed and then reset on each build, including builds after
    // the first.
    librariesInUse.forEach(l -> {
      l.preProcess(product);
      l.reset();
    });
    return product;
  }


  public boolean firstBuild() {
    return buildStages.isEmpty();
  }

  private void loadAllStages() throws TorrotroException {
    List<String> errors = new ArrayList<>();
    ProgramLoader programloader = new ProgramLoader(errors);
    // The loader must pass over every user source before the scanner does. The scanner reads each
    // stage's content cache, and libraries it summons join librariesInUse before orderBuildStages
    // reads that set.
    List.of(programloader, new PragmaScanner(errors))
            .forEach(op -> userSource.forEach(s -> s.accept(op)));
    orderBuildStages();
    // This second pass covers the base, library and DSL resources added by orderBuildStages.
    // Errors from both passes share one list.
    buildStages.forEach(bs -> bs.accept(programloader));
    if (!errors.isEmpty()) {
      throw new TorrotroException("Errors during build: " + String.join("\n", errors));
    }
  }


  /**
   * Put build stages in the correct load order
   */
  private void orderBuildStages() {
    // Load order is bp-base, then library resources, then DSL resources, then user code. Library
    // order is unspecified because librariesInUse is a HashSet. The EnumSet yields DSLs in
    // declaration order.
    buildStages.add(new ResourceStage("dsls/bp-base.js"));
    for (TorrotroLibrary library : librariesInUse) {
      buildStages.addAll(library.getCodeResources().stream()
              .map(ResourceStage::new).collect(Collectors.toList()));
    }
    for (DSL dsl : dslsInUse) {
      // The resource name is the lowercased enum name, e.g. Stateory becomes "dsls/stateory.js".
      buildStages.add(new ResourceStage("dsls/" + dsl.name().toLowerCase() + ".js"));
    }
    buildStages.addAll(userSource);
  }

  private boolean folderContainsJSFiles(Path path){
    try(Stream<Path> fileContent = Files.list(path)){
      // Any entry whose name ends in ".js" counts, including directories.
      return fileContent.anyMatch(f -> f.getFileName()
              .toString()
              .toLowerCase(Locale.ROOT)
              .endsWith(".js"));
    } catch (IOException e) {
      // The failure is only logged, and the method reports no JS files.
      Main.log.warn("An error occurred while trying to verify there are js files inside test path because: " + e.getMessage());
    }
    return false;
  }

  public TorrotroBProgramBuilder add(TorrotroLibrary aLibrary) {
    librariesInUse.add(aLibrary);
    return this;
  }

  public TorrotroBProgramBuilder add(DSL aDsl) {
    dslsInUse.add(aDsl);
    return this;
  }

  public String getBProgramName() {
    return bprogramName;
  }

  public TorrotroBProgramBuilder setBProgramName(String bprogramName) {
    this.bprogramName = bprogramName;
    return this;
  }

  /**
   * @return the runMode
   */
  public RunModeOption getRunMode() {
    return runMode;
  }

  public TorrotroBProgramBuilder setRunMode(RunModeOption runMode) {
    this.runMode = runMode;
    return this;
  }

  /**
   * Returns the live set; changes to it affect the next first build.
   */
  public Set<DSL> getDslsInUse() {
    return dslsInUse;
  }

  public Set<TorrotroLibrary> getLibrariesInUse() {
    return librariesInUse;
  }

  public static enum DSL {
    /**
     * Suffixes must be lowercase, because they are compared against lowercased file names.
     */
    Storylines("story.js", "plotlines.js"), Stateory("states.js", "stateory.js");

    final Set<String> suffixes;

    DSL(String... someSuffixes) {
      suffixes = Set.of(someSuffixes);
    }
  }

  interface BuildStageVisitor {
    void visit(StringStage stage);
    void visit(ResourceStage stage);
    void visit(PathStage stage);
  }

  public abstract static class BuildStage {
    private final String name;
    /**
     * Stays null until the program loader fills it. StringStage sets it at construction.
     */
    private String contentCache;

    public BuildStage(String name) {
      this.name = name;
    }

    abstract void accept(BuildStageVisitor p);

    public String getName() {
      return name;
    }

    public String getContentCache() {
      return this.contentCache;
    }

    public void setContentCache(String contentCache) {
      this.contentCache = contentCache;
    }
  }

  public static class StringStage extends BuildStage {
    public StringStage(String name, String source) {
      super(name);
      setContentCache(source);
    }

    @Override
    public void accept(BuildStageVisitor v) {
      v.visit(this);
    }
  }

  static class ResourceStage extends BuildStage {
    public ResourceStage(String name) {
      super(name);
    }

    @Override
    public void accept(BuildStageVisitor v) {
      v.visit(this);
    }
  }

  static class PathStage extends BuildStage {
    public final Path path;

    public PathStage(Path aPath) {
      super(aPath.toString());
      path = aPath;
    }

    @Override
    public void accept(BuildStageVisitor v) {
      v.visit(this);
    }
  }


  /**
   * Scans comment lines for annotation directives (e.g. library summoning).
   */
  class PragmaScanner implements BuildStageVisitor {

    private final List<String> errorList;

    public PragmaScanner(List<String> errorList) {
      this.errorList = errorList;
    }

    @Override
    public void visit(StringStage sts) {
      scanForDirectives(sts.getContentCache());
    }

    @Override
    public void visit(ResourceStage rss) {
      scanForDirectives(rss.getContentCache());
    }

    @Override
    public void visit(PathStage ps) {
      scanForDirectives(ps.getContentCache());
    }

    void scanForDirectives(String input) {
      if (input == null) { // not loaded: the program loader has reported why
        return;
      }
      // The "\n" delimiter leaves any "\r" on each line, and trim removes it.
      try (Scanner lineMaker = new Scanner(input).useDelimiter("\n")) {
        while (lineMaker.hasNext()) {
          String line = lineMaker.next().trim();
          if (line.startsWith("//") || line.startsWith("/*")) {
            if (line.toLowerCase().contains(TORROTRO_ANNOTATION+" ")) {
              Main.log.info("@torrotro is deprecated, please change to @provengo");
              this.directiveFound(line, TORROTRO_ANNOTATION);
            }
            if (line.toLowerCase().contains(PROVENGO_ANNOTATION+" ")) {
              this.directiveFound(line, PROVENGO_ANNOTATION);
            }
          }
        }
      }
    }

    private void directiveFound(String line, String annotation) {
      int loc = line.toLowerCase().indexOf(annotation);
      line = line.substring(loc);

      int endOfCmt = line.indexOf("*/"); // eat up next comment trailer
      if (endOfCmt > -1) {
        line = line.substring(0, endOfCmt);
      }
      Scanner directiveScn = new Scanner(line);
      directiveScn.next(); // skip the annotation
      String directive = directiveScn.next();
      // The rest of the line is trimmed into args. For example, "// @provengo summon someLib"
      // gives directive "summon" and args "someLib".
      String args = directiveScn.hasNextLine() ? directiveScn.nextLine().trim() : "";
      // The directive name is matched case-insensitively; anything other than summon is recorded
      // as an error.
      if ("summon".equalsIgnoreCase(directive)) {
        TorrotroLibrary lib = LibraryManager.instance().get(args);
        if (lib == null) {
          errorList.add("Cannot find library '" + args + "'");
        } else {
          add(lib);
        }
      } else {
        errorList.add("Unknown directive: '" + directive + "'");
      }
    }

  }


}
