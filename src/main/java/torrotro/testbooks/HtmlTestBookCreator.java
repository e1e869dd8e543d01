/*
 * Renders a browsable HTML test book with FreeMarker templates: one page per scenario plus an
 * index page that groups the scenarios by their tags. startBook must run first, because it creates
 * the html folder under the base output path and fixes the timestamp every page shows. Each
 * processSingleScenario call writes the next numbered page. endBook derives tag groupings from all
 * scenarios and writes index.html with them and a JSON row per scenario. It then opens the index
 * unless the run is in batch mode.
 */
package torrotro.testbooks;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import torrotro.Main;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.CollectionHelper;
import torrotro.util.DateTimeUtils;
import torrotro.util.EnvironmentUtils;
import torrotro.util.PairMapAdapter;
import torrotro.util.ResourceUtils;

public class HtmlTestBookCreator implements TestBookCreator {

    private Path out;
    /**
     * Number of the next scenario page. Pages are named test-1.html, test-2.html and so on, in
     * call order.
     */
    private int nextId = 1;
    private final Configuration ftlCfg;
    /**
     * A single timestamp for the whole book, so every page and the index show the same time.
     */
    private String timestamp;

    public HtmlTestBookCreator() {
        // Templates are later loaded by relative names such as testBooks/scenarioPage.ftl.
        ftlCfg = ResourceUtils.createFreeMarkerConfiguration("");
    }

    @Override
    public void startBook(List<List<BEvent>> ensemble, Path baseOut, RunOptions options) {
        // A failure to create the folder is logged, not rethrown. The timestamp is assigned only
        // after the folder exists.
        try {
            this.out = baseOut.resolve("html");
            Files.createDirectories(out);

            timestamp = LocalDateTime.now().format(DateTimeUtils.DATE_TIME_FORMATTER);
        } catch (IOException ex) {
            Main.log.error("Error creating html test book folder.").logError(ex);
        }
    }
    @Override
    public void processSingleScenario(TestBookScenario mdl, List<BEvent> trace, RunOptions options) {
        // Reads and advances nextId, so page numbers follow the order in which scenarios are
        // processed.
        Path traceOut = out.resolve("test-" + (nextId++) + ".html");
        try (Writer outWrt = Files.newBufferedWriter(traceOut, StandardCharsets.UTF_8)) {
            Template tpt = ftlCfg.getTemplate("testBooks/scenarioPage.ftl");
            // Template errors and I/O errors are logged separately and do not stop later
            // scenarios.
            tpt.process(Map.of("scenario", mdl, "timestamp", timestamp), outWrt);
        } catch ( IOException iox) {
            Main.log.error("Error writing file").logError(iox);
        } catch ( TemplateException ex) {
            Main.log.error("Error processing single scenario template").logError(ex);
        }
    }

    /**
     * Builds the index data from tag keys, which are lists of name parts; empty keys are skipped.
     * For example, with keys [os], [browser,name] and [browser,version], topLevels is ["",
     * "browser"]. lowLevels maps "" to [os] and browser to [name, version]. tagValues maps those
     * same pairs to the sorted, distinct values that scenarios carry for each key.
     */
    @Override
    public void endBook(List<TestBookScenario> scenarios, List<List<BEvent>> traces, RunOptions options) {
                    // Write index page
                    Path indexPath = getTestBookPath();
            
                    // 1: Find used tag keys
                    Set<List<String>> tagKeys = scenarios.stream().
                            flatMap(s -> s.getTags().stream()).
                            map(t -> t.getKey()).
                            // Skip the empty keys. They are topLevelTagValues
                            filter(l -> !l.isEmpty()).
                            collect(Collectors.toSet());
                    // Single-part keys come first, sorted by their only part. Longer keys are
                    // compared part by part, and when one key is a prefix of the other, the longer
                    // key sorts after it.
                    List<List<String>> orderedKeys = tagKeys.stream().sorted((l1, l2) -> {
                        if (l1.size() == 1) {
                            // l1 should be at the top, depends on l2 size
                            return l2.size() == 1 ? l1.get(0).compareTo(l2.get(0)) : -1;
                        }
                        if (l2.size() == 1) {
                            return 1;
                        }
                        Iterator<String> l1Itr = l1.iterator();
                        Iterator<String> l2Itr = l2.iterator();
                        while (l1Itr.hasNext() && l2Itr.hasNext()) {
                            String s1 = l1Itr.next();
                            String s2 = l2Itr.next();
            
                            int c = s1.compareTo(s2);
                            if ( c != 0 ) return c;
                        }
                        return l1Itr.hasNext() ? 1 : -1;
                    }).collect(Collectors.toList());
                    List<String> topLevels = new ArrayList<>();
                    // The empty string stands for the group of single-part keys and is listed
                    // first, but only when such keys exist.
                    if ( tagKeys.stream().anyMatch(k -> k.size() == 1) ) {
                        topLevels.add("");
                    }
                    // The other groups are the first parts of multi-part keys, kept in orderedKeys
                    // order without repeats.
                    topLevels.addAll(orderedKeys.stream().
                            filter(k -> k.size() > 1).
                            map(l -> l.get(0)).
                            distinct().
                            collect(Collectors.toList()));
                    Map<String, List<String>> lowLevels = new HashMap<>();
                    lowLevels.put("", tagKeys.stream().
                            filter(t -> t.size() == 1).
                            map(t -> t.get(0)).
                            sorted().distinct().
                            collect(Collectors.toList()));
                    // Each named group lists the remaining parts of its keys joined with /, so the
                    // key [a,b,c] appears under a as b/c.
                    topLevels.forEach(tl -> {
                        // Special case for top level tag values
                        if ( !tl.isBlank() ) {
                            // Not "".
                            lowLevels.put(tl, tagKeys.stream().filter(t -> t.size() > 1 && t.get(0).equals(tl)).
                                    map(t -> CollectionHelper.makeString(CollectionHelper.tail(t), "/")).
                                    sorted().distinct().
                                    collect(Collectors.toList()));
                        }
                    });

                    // The sorted, distinct union of all scenarios' top-level tag values, passed to
                    // the template as labels.
                    List<String> labelList = scenarios.stream().
                            flatMap(s -> s.getTopLevelTagValues().stream()).
                            distinct().
                            sorted().
                            collect(Collectors.toList());

                    // Map top level -> value -> sorted list of corresponding values
                    Map<String, Map<String, List<String>>> tagValues = new HashMap<>();
                    // Loop: fill in top levels
                    topLevels.forEach(k -> tagValues.put(k, new HashMap<>()));
                    // Every group looked up here exists in tagValues, because topLevels holds ""
                    // whenever a single-part key exists, and it holds the first part of every
                    // longer key.
                    tagKeys.forEach(key -> {
                        if ( key.size() == 1 ) {
                            Map<String, List<String>> valueMap = tagValues.get( "" );
                            valueMap.put(key.get(0), tagValuesFor(key, scenarios));
                        } else {
                            Map<String, List<String>> valueMap = tagValues.get( key.get(0) );
                            valueMap.put(CollectionHelper.makeString(CollectionHelper.tail(key), "/"), tagValuesFor(key, scenarios));
                        }
                    });
            
                    try (Writer outWrt = Files.newBufferedWriter(indexPath, StandardCharsets.UTF_8)) {
                        Template tpt = ftlCfg.getTemplate("testBooks/bookIndexPage.ftl");
                        HashMap<Object, Object> vars = new HashMap<>();
                        // propertyCount counts distinct non-empty tag keys, not groups.
                        vars.put( "propertyCount", tagKeys.size() );
                        vars.put("rowsJson", createRowJson(scenarios));
                        vars.put("scenarios",  scenarios);
                        vars.put("timestamp",  timestamp);
                        vars.put("modelName", options.getProjectPath().getFileName().toString());
                        vars.put("modelPath", options.getProjectPath().toAbsolutePath().toString());
                        vars.put("topLevels", topLevels);
                        vars.put("lowLevels", lowLevels);
                        vars.put("orderedKeys", orderedKeys);
                        vars.put("labels", labelList);
                        vars.put("tagValues", tagValues);
                        tpt.process(vars, outWrt);
                    } catch ( IOException iox) {
                        Main.log.error("Error writing file").logError(iox);
                    } catch ( TemplateException ex) {
                        Main.log.error("Error processing test suite index scenario template").logError(ex);
                    }
            
                    // Opens the index outside batch mode, with the configured viewer or null.
                    boolean autoOpenBook = ! options.get(Config.Keys.BATCH_MODE,boolean.class);
                    if ( autoOpenBook) {
                        String outputBrowser = options.getOptional(Config.Keys.VIEWER_HTML,String.class).orElse(null);
                        EnvironmentUtils.openFile(indexPath,outputBrowser);
                    }
    }

    @Override
    public Path getTestBookPath() {
        // Resolves against the folder set in startBook, so it is usable only after startBook has
        // run.
        return out.resolve("index.html");
    }

    /**
     * Returns the distinct values of one key across all scenarios, in natural string order.
     */
    private List<String> tagValuesFor(List<String> key, List<TestBookScenario> scenarios) {
        return scenarios.stream().
                flatMap(s -> s.getTagValues(key).stream()).
                distinct().
                sorted().
                collect(Collectors.toList());
    }

    /**
     * Group all field values of each scenarios (<code>in</code> elements) into
     * lists, with their unique field values.
     *
     * @return New PairMapAdapter, where the keys map to Lists rather than String.
     */
    private PairMapAdapter<String, List<String>> groupFieldValues(List<PairMapAdapter<String,String>> in) {
        Map<String, Map<String, Set<String>>> collect = new HashMap<>();
        in.forEach( pma ->
                pma.keySet().forEach( combiName -> {
                    if ( !collect.containsKey(combiName) ) {
                        collect.put( combiName, new HashMap<>() );
                    }

                    pma.get(combiName).forEach((fldName, aValue) -> {
                        Map<String, Set<String>> combiMap = collect.get(combiName);
                        combiMap.computeIfAbsent(fldName, v -> new TreeSet<>())
                                .add(aValue);
                    });
                }));

        Map<String,Map<String,List<String>>> ordered = new HashMap<>();
        collect.forEach( (combi, fieldData) -> {
            Map<String, List<String>> fieldsWithValues = new HashMap<>();
            fieldData.forEach( (fn, fvs) -> fieldsWithValues.put(fn, CollectionHelper.toOrderedList(fvs)) );
            ordered.put(combi, fieldsWithValues);
        });
        return new PairMapAdapter<String, List<String>>(ordered, Collections.emptyList());
    }

    /**
     * Serialises one object per scenario, in list order. labels holds the scenario's top-level tag
     * values, and values maps each non-empty key, joined with ~, to its array of values, so the
     * key [browser,name] becomes browser~name.
     */
    private String createRowJson(List<TestBookScenario> scenarios) {
        JSONArray ret = new JSONArray();

        for ( TestBookScenario tbs : scenarios) {
            JSONObject valuesObj = new JSONObject();

            // Map key (list) to values, join the key as tag names
            Set<List<String>> valueKeys = tbs.getTags().stream().
                    map(t -> t.getKey()).
                    // Skip the empty keys
                    filter(l -> !l.isEmpty()).
                    collect(Collectors.toSet());
            valueKeys.forEach(key -> {
                String keyStr = CollectionHelper.makeString(key, "~");
                JSONArray arr = new JSONArray();
                arr.putAll(tbs.getTagValues(key));
                valuesObj.put(keyStr, arr);
            });

            JSONArray labelsArr = new JSONArray();
            labelsArr.putAll(tbs.getTopLevelTagValues());

            JSONObject rowObj = new JSONObject();
            rowObj.put("labels", labelsArr);
            rowObj.put("values", valuesObj);

            ret.put(rowObj);
        }

        return ret.toString();
    }



}
