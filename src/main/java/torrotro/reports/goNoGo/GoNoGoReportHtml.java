/*
 * Writes the go-no-go report JSON as an HTML page through the readiness FreeMarker template. The
 * page goes under the reports location, at report-id/date.html. The CSS and logo files the page
 * uses are copied from the classpath into the reports location's root, one level above the page's
 * own directory. The whole data object goes to the template as a single JSON string.
 */
package torrotro.reports.goNoGo;

import freemarker.core.Environment;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.util.FileUtils;

/**
 * Creates an HTML go-no-go report file in the project's reports location.
 */
public class GoNoGoReportHtml {
    private final FreeMarkerSingleton freeMarkerSingleton = FreeMarkerSingleton.getInstance();

    /**
     * Paths are relative both to the freeMarkerTemplates classpath folder and to the target
     * directory.
     */
    private static final List<String> files = List.of("css/sse.css", "css/viz.css", "css/readiness.css",
            "vnd/fa/css/font-awesome.min.css", "img/logo.png");
    /**
     * Copies each listed resource to the same relative path under t, creating parent directories
     * as needed and overwriting files already there.
     */
    private void copyFiles(Path t) throws TorrotroException {
        try {
            for (String file : files) {
                Path target = t.resolve(file);
                if(!Files.exists(target.getParent()))
                    Files.createDirectories(target.getParent());
                try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("freeMarkerTemplates/" + file)) {
                    Files.copy(in, t.resolve(file), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new TorrotroException("Error copying report file: ", e);
        }
    }

    /**
     * The createHTML function creates an HTML page showing the go-no-go report data
     * @param data - The data from the report.
     * @param options - Used to specify where to save the report and the charset to write it with
     * @throws TorrotroException - Signal that a generic exception has occurred
     */
    public void createHTML(JSONObject data, RunOptions options) throws TorrotroException {
        try {
            Template temp = freeMarkerSingleton.cfg.getTemplate("templates/readiness.ftlh");
            // The report id is cleaned of illegal file-name characters before it is used as a
            // directory name.
            String reportDir = FileUtils.removeIllegalCharacters(data.getString("report_id"), true);
            // Parsing and reformatting with the same formatter checks that report_date has the
            // expected form; a mismatch throws.
            String date = GoNoGoKeys.df.format(GoNoGoKeys.df.parse(data.getString("report_date")));
            Path path = Path.of(options.getLocation(RunOptions.ProjectLocation.Reports).toString(), reportDir,
                    date.replaceAll("[-:]", "").replace(" ", "_") + ".html");
            if(!Files.exists(path.getParent())) {
                Files.createDirectories(path.getParent());
            }
            // Assets go to the parent of the report-id directory, so all reports under the
            // location share one copy.
            copyFiles(path.getParent().getParent());
            String charset = options.get(Config.Keys.CHARSET, String.class);
            try (Writer out = Files.newBufferedWriter(path, Charset.forName(charset))) {
                Environment env = temp.createProcessingEnvironment(
                        Map.of("message", data.toString(), "charset", charset), out);
                // The template gets the charset both as a model value and as the output encoding,
                // matching the writer's charset.
                env.setOutputEncoding(charset);
                env.process();
            }
        } catch (IOException e) {
            throw new TorrotroException("Cannot open go-no-go template file", e);
        } catch (TemplateException e) {
            throw new TorrotroException("Failed to create go-no-go report", e);
        }
    }
}
