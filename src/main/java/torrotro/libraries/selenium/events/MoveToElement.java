/*
 * Hovers the mouse over the element matched by the resolved XPath in the named session's browser.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class MoveToElement extends SeleniumEvent {
    private static final long serialVersionUID = 48131723006973922L;

    private MoveToElement() {
        super("");
    }
    public MoveToElement(String session, String xpath) {
        super("MoveToElement [session="+ session + " xpath="+ xpath + "]");
        this.session = session;
        this.xpath = xpath;
    }
    
	@Override
	public ActuationRecord execute(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		Actions actions = new Actions(driver);
		WebElement target = getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath));
		// The Actions object is created before the lookup, but nothing reaches the browser until
		// perform, so a failed getElement moves nothing.
		actions.moveToElement(target).perform();
		return ActuationRecord.ok();
	}
}
