/*
 * Clicks the element matched by the resolved XPath in the named session's browser.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.By;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class Click extends SeleniumEvent {
    private static final long serialVersionUID = 4813387230063549554L;

    private Click() {
        super("");
    }

    public Click(String session, String xpath) {
        super("Click [session="+ session + " xpath="+ xpath + "]");
        this.session = session;
        this.xpath = xpath;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        String _xpath = RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath);
        // The element is looked up with findElement, not getElement; no match throws
        // NoSuchElementException, which the actuator turns into an error record.
        driver.findElement(By.xpath(_xpath)).click();
        return ActuationRecord.ok();
    }

}
