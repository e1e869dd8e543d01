/*
 * Injects a script resource into the session's page and waits until the script reports it is no
 * longer busy. execute loads libs/selenium-RapBot.js, runs it and pauses briefly. It then polls
 * isRequestPending for up to two seconds.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.util.ResourceUtils;

public class PatchForRap extends SeleniumEvent {
	
	private static final String JS_RAP_PATCH_PATH = "libs/selenium-RapBot.js";
	
	private PatchForRap() {
		super("");
	}
	

    public PatchForRap(String aSession) {
        super("PatchRap [session="+ aSession + "]");
        this.session = aSession;
    }
	@Override
    public ActuationRecord execute(RunOptions runOptions) {
        String patchScript = ResourceUtils.readString(JS_RAP_PATCH_PATH);
		RemoteWebDriver driver = SessionManager.getDriver(session);
		driver.executeScript(patchScript);
		// TODO: Find better (potentielly "custom" event?) to wait for script to finnsh loading
		try {
			// An interruption during this pause yields an error record instead of waiting for the
			// script.
			Thread.sleep(120);
		} catch (InterruptedException e) {
			return ActuationRecord.error(e);
		}
		// WebDriverWait polls until RapBot.busy reads false; after two seconds it throws
		// TimeoutException, which the actuator records as an error.
		new WebDriverWait(driver, Duration.ofSeconds(2))
			.until((WebDriver drvr) -> !isRequestPending(drvr));
		return ActuationRecord.ok();
	}
	public boolean isRequestPending(WebDriver driver) {
		if (driver instanceof JavascriptExecutor) {
			// The (Object) null argument passes one null element to the script rather than a null
			// array, and the script's result is cast to Boolean.
			String script = "return RapBot.busy;"; // The JavaScript snippet to execute
			// Cast the driver to JavascriptExecutor
			JavascriptExecutor executer = (JavascriptExecutor) driver;

			// Execute the JavaScript and cast the result to a Boolean
			return (Boolean) executer.executeScript(script, (Object) null);
		} else {
			// RemoteWebDriver implements JavascriptExecutor, so this branch is reached only with
			// other driver types.
			throw new IllegalStateException("This driver does not support JavaScript execution.");
		}
	}
}
