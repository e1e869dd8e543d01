/*
 * Moves a session's focus into an iframe located by XPath, or back to the top-level document.
 * Later element lookups in that session then search inside the chosen frame.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class SwitchFrame extends SeleniumEvent {
    private static final long serialVersionUID = 4813387230063549554L;

    private SwitchFrame() {
        super("");
    }

    public SwitchFrame(String session, String xpath) {
        super("SwitchFrame [session=" + session + " xpath=" + xpath + "]");
        this.session = session;
        this.xpath = xpath;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // The literal "Main Frame" is checked before runtime placeholders are resolved and selects
        // the top-level document. A null xpath throws here.
        if (xpath.equals("Main Frame")) {
            driver.switchTo().defaultContent();
        }
        else {
            WebElement element = getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath));
            driver.switchTo().frame(element);
        }
        return ActuationRecord.ok();
    }
}
