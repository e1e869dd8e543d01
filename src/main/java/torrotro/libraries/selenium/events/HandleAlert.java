/*
 * Waits for a browser alert in a session, then accepts or dismisses it, optionally typing into a
 * prompt before accepting.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;
import java.util.Optional;

import org.openqa.selenium.Alert;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class HandleAlert extends SeleniumEvent {
    private static final long serialVersionUID = -2259804891096956783L;
    /**
     * The alert wait is bounded by this value; with zero the condition is tried once, so the alert
     * must already be open.
     */
    private final int timeoutMillis;
    private final AlertAction action;
    /**
     * Used only when action is ACCEPT; DISMISS ignores it.
     */
    private final Optional<String> promptText;

    private HandleAlert() {
        super("");
        this.timeoutMillis = 0;
        // A null action falls through to the dismiss branch in execute.
        this.action = null;
        this.promptText = Optional.empty();
    }

    public enum AlertAction { ACCEPT, DISMISS }

    public HandleAlert(String session, HandleAlert.AlertAction action, int timeoutMillis) {
        this(session, action, timeoutMillis, Optional.empty());
    }

    public HandleAlert(String session, HandleAlert.AlertAction action, int timeoutMillis, String promptText) {
        this(session, action, timeoutMillis, Optional.of(promptText));
    }

    public HandleAlert(String session, HandleAlert.AlertAction action, int timeoutMillis, Optional<String> promptText) {
        super("HandleAlert [session="+ session + ", action="+ action + ", timeoutMillis="+ timeoutMillis + "promptText=" + promptText.orElse("") + "]");
        this.action = action;
        this.session = session;
        this.timeoutMillis = timeoutMillis;
        this.promptText = promptText;
    }

	@Override
	public ActuationRecord execute(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		// alertIsPresent yields the alert it switched to. If none appears within the timeout,
		// WebDriverWait throws TimeoutException, which the actuator records as an error.
		Alert alert = new WebDriverWait(driver, Duration.ofMillis(timeoutMillis))
				.until(ExpectedConditions.alertIsPresent());
		if (action == AlertAction.ACCEPT) {
			if (promptText.isPresent()) {
				// Runtime parts are substituted just before typing, and typing must precede
				// accept, which closes the alert.
				alert.sendKeys(RunTimeVarsAndRandomStringsManager.setRuntimeParts(promptText.get()));
			}
			alert.accept();
		} else {
			alert.dismiss();
		}
		return ActuationRecord.ok();
	}

}
