/*
 * Reloads the current page of the named browser session and reports success. The event carries no
 * XPath, so no element is looked up.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;

public class Refresh extends SeleniumEvent {
    private static final long serialVersionUID = 4813387213223332234L;
    private Refresh() {
        super("");
    }
    /**
     * The one-argument super call keeps screenshots enabled, and the session is assigned
     * afterwards.
     */
    public Refresh(String session) {
        super("Refresh [session=" + session + "]");
        this.session = session;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        driver.navigate().refresh();
        return ActuationRecord.ok();
    }
}
