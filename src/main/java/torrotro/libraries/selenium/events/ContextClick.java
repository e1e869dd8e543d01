/*
 * Right-clicks an element found by its resolved XPath in the named session's browser.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class ContextClick extends SeleniumEvent {
    private static final long serialVersionUID = 3387293428721300635L;

    private ContextClick() {
        super("");
    }

    public ContextClick(String session, String xpath) {
        super("ContextClick [session="+ session + " xpath="+ xpath + "]");
        this.session = session;
        this.xpath = xpath;
    }

	@Override
	public ActuationRecord execute(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		WebElement ele  = getElement(driver,RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath));
      	// The element first receives a click dispatched by script, with no pointer movement, and
      	// only then the context click sent through Actions.
      	driver.executeScript("arguments[0].click();", ele);
		Actions actions = new Actions(driver);
		 actions.contextClick(ele).perform();
		 return ActuationRecord.ok();
	}

}
