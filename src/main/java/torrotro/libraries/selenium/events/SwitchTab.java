/*
 * Switches a session to one of its open windows or tabs, picked by a number passed in the xpath
 * field.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;

public class SwitchTab extends SeleniumEvent {
    private static final long serialVersionUID = 4813387230063549554L;

    private SwitchTab() {
        super("");
    }

    public SwitchTab(String session, String xpath) {
        super("SwitchTab [session=" + session + " xpath=" + xpath + "]");
        this.session = session;
        this.xpath = xpath;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // The string is a zero-based index into the order in which getWindowHandles iterates, so
        // "1" selects the second handle. A non-number throws NumberFormatException, and an index
        // past the end throws ArrayIndexOutOfBoundsException.
        driver.switchTo().window((String) driver.getWindowHandles().toArray()[Integer.parseInt(xpath)]);
        return ActuationRecord.ok();
    }
}
