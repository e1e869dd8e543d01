/*
 * Double-clicks, through the Actions API, the element that getElement finds for the resolved XPath
 * in the named session.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class DoubleClick extends SeleniumEvent {
    private static final long serialVersionUID = 48131237633549554L;

    private DoubleClick() {
        super("");
    }

    public DoubleClick(String session, String xpath) {
        super("DoubleClick [session="+ session + " xpath="+ xpath + "]");
        this.session = session;
        this.xpath = xpath;
    }

	@Override
	public ActuationRecord execute(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		WebElement element  = getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath));
		Actions actions = new Actions(driver);
		// perform sends the built action sequence; without it the double click would only be
		// described and never reach the browser.
		actions.doubleClick(element).perform();
		return ActuationRecord.ok();
	}
}
