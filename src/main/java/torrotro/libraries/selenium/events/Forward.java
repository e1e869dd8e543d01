/*
 * Navigates the session's browser one step forward in its history and reports success.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;

public class Forward extends SeleniumEvent {
    private static final long serialVersionUID = -2597810466696997436L;

    private Forward() {
        super("");
    }

    public Forward(String session) {
        super("Forward [session="+ session + "]");
        this.session = session;
    }

	@Override
	public ActuationRecord execute(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		// A session with no driver makes getDriver throw a RuntimeException before any navigation.
		driver.navigate().forward();
		return ActuationRecord.ok();
	}

}
