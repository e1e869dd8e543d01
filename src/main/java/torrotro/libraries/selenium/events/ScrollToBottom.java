/*
 * Scrolls a session's page, either to the bottom of the document when no XPath is given, or until
 * a located element is in view. It is marked deprecated, and Scroll offers the same two moves as
 * BOTTOM and TO_ELEMENT.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

@Deprecated
public class ScrollToBottom extends SeleniumEvent {
    private static final long serialVersionUID = -58649815723413825L;

    private ScrollToBottom() {
        super("");
    }

    public ScrollToBottom(String session, String xpath) {
        super("ScrollToBottom [session=" + session + " xpath=" + xpath + "]");
        this.session = session;
        this.xpath = xpath;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // A null xpath selects the whole-window scroll. Any other value is treated as a locator
        // with runtime placeholders.
        if (xpath == null) {
            driver.executeScript("window.scrollTo(0, document.body.scrollHeight)");
        }
        else {
            WebElement ele = getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath));
            // scrollIntoView with no argument aligns the element's top with the top of the visible
            // area where the page allows it.
            driver.executeScript("arguments[0].scrollIntoView();", ele);
        }
        return ActuationRecord.ok();
    }
}
