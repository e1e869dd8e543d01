/*
 * Streams TestResult records into a series of JSON array files, starting a new file after every
 * resultsPerFile results. addResult opens and closes files itself and separates entries with
 * commas. Calling close once at the end is required, because only close writes the last file's
 * closing bracket. The JSON text is assembled by hand, with org.json used only to quote strings
 * and render the trace.
 */
package torrotro.reports;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes {@link TestResult} objects to JSON files.
 */
public class TraceResultJsonWriter {

	private Path baseDir;
	private String filenameTemplate = "traces";
	private int resultsPerFile = 100;
	private int resultFileCounter = 0;
	private PrintWriter current;
	private long resultCount = 0;

	public TraceResultJsonWriter(Path baseDir) {
		super();
		this.baseDir = baseDir;
	}

	public void addResult(TestResult aResult) throws IOException {
		// The count runs across all files: with 100 per file, results 0 and 100 each open a new
		// file and all others get a comma first; on the first call closeCurrent does nothing.
		if (resultCount % resultsPerFile == 0) {
			closeCurrent();
			openNewCurrent();
		} else {
			current.println(",");
		}

		current.println("{");
		current.println(" \"id\": \"trace-" + aResult.number + "\",");
		current.println(" \"title\": " + JSONObject.quote(aResult.name) + ",");
		// Any status other than "passed" counts as unsuccessful, and only "failed" adds a message.
		current.println(" \"success\": " + (aResult.status.equals("passed") ? "true" : "false") + ",");
		if (aResult.status.equals("failed")) {
			current.println("  \"message\":" + JSONObject.quote(aResult.getMessage()) + ",");
		}
		// Locale.ROOT keeps a dot as the decimal separator, so 0.5 prints as 0.50000.
		current.printf(Locale.ROOT, "\"criticality\": %.5f,\n", aResult.traceCriticality);
		current.println("\"trace\":" + new JSONArray(aResult.trace));
		current.print("}");

		resultCount++;
	}

	public void close() throws IOException {
		closeCurrent();
	}

	private void closeCurrent() {
		if (current != null) {
			current.println("]");
			current.close();
		}
	}

	private void openNewCurrent() throws IOException {
		resultFileCounter++;
		Path newPath = baseDir.resolve(filenameTemplate + "-" + resultFileCounter + ".json");

		// Skips numbers whose file already exists, so earlier output in baseDir is not
		// overwritten.
		while (Files.exists(newPath)) {
			resultFileCounter++;
			newPath = baseDir.resolve(filenameTemplate + "-" + resultFileCounter + ".json");
		}


		current = new PrintWriter(Files.newBufferedWriter(newPath));
		current.println("[");
	}

	public Path getBaseDir() {
		return baseDir;
	}

	public void setBaseDir(Path baseDir) {
		this.baseDir = baseDir;
	}

	public String getFilenameTemplate() {
		return filenameTemplate;
	}

	public void setFilenameTemplate(String filenameTemplate) {
		this.filenameTemplate = filenameTemplate;
	}

	public int getResultsPerFile() {
		return resultsPerFile;
	}

	public void setResultsPerFile(int resultsPerFile) {
		this.resultsPerFile = resultsPerFile;
	}

	public long getResultCount() {
		return resultCount;
	}

}
