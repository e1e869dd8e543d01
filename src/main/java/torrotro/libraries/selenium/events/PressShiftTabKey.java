/*
 * Sends a Shift+Tab key chord to one element of a named browser session. The XPath's runtime
 * placeholders are resolved when the event runs, not when it is built. The event reports success
 * once the keys are sent. A missing element surfaces as the exception thrown by findElement.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class PressShiftTabKey extends SeleniumEvent {

    private static final long serialVersionUID = -58649815723413825L;

    private PressShiftTabKey() {
        super("");
    }

    /**
     * The one-argument super call leaves screenshots enabled, so a picture can be taken after the
     * keys are sent.
     */
    public PressShiftTabKey(String session, String xpath) {
        super("PressShiftTabKey [session=" + session + " xpath=" + xpath + "]");
        this.session = session;
        this.xpath = xpath;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath));
        element.sendKeys(Keys.LEFT_SHIFT, Keys.TAB);
        return ActuationRecord.ok();
    }

}
