/*
 * Navigates the session's browser one step back in its history and reports success.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;

public class Back extends SeleniumEvent {
    private static final long serialVersionUID = 4813387213223121998L;

    private Back() {
        super("");
    }

    public Back(String session) {
        super("Back [session="+ session + "]");
        this.session = session;
    }

	@Override
	public ActuationRecord execute(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		// A session with no driver makes getDriver throw a RuntimeException before any navigation.
		driver.navigate().back();
		return ActuationRecord.ok();
	}

}
