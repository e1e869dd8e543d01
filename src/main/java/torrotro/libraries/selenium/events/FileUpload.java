/*
 * Sends one or more local file paths to a file input element so the browser attaches them for
 * upload.
 */
package torrotro.libraries.selenium.events;

import java.nio.file.Paths;
import java.util.Arrays;

import org.openqa.selenium.By;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class FileUpload extends SeleniumEvent {
	private static final long serialVersionUID = -7893195648904779779L;
	/**
	 * Non-empty for every public construction; the no-argument constructor leaves it empty, and
	 * then execute sends nothing.
	 */
	private final String[] files;
	
	private FileUpload() {
		super("");
		this.files = new String[0];
	}
	
	public FileUpload(String session, String xpath, String... files) {
		super("FileUpload [session="+ session + "xpath=" + xpath + " filePath="+ Arrays.toString(files) + "]");
		this.session = session;
		this.xpath = xpath;
		// The check runs after the name is built, so an empty array still fails construction with
		// IllegalArgumentException.
		if (files.length == 0) throw new IllegalArgumentException("No files to upload");
		this.files = files;
	}
	
	@Override
	public ActuationRecord execute(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		String _xpath = RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath);
		// Each path is resolved, adjusted to the project and made absolute, then joined with
		// newlines. Two files A and B become one sendKeys of A, a newline, then B, the separator
		// Selenium uses for multi-file inputs.
		Arrays.stream(files)
			.map(str -> RunTimeVarsAndRandomStringsManager.setRuntimeParts(str))
			.map(ps -> runOptions.adjustPathToProject(Paths.get(ps)).toAbsolutePath().toString())
			.reduce((a,b) -> a + "\n" + b)
			.ifPresent(
				fileString -> 	driver.findElement(By.xpath(_xpath)).sendKeys(fileString)	
			);
		
		return ActuationRecord.ok();
	}
}
