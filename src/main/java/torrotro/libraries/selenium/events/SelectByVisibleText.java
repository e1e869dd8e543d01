/*
 * Selenium event that picks, in a select element of a browser session, the option whose displayed
 * text matches; the xpath and the text get their runtime values at each execution, not at
 * construction.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.Select;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class SelectByVisibleText extends SeleniumEvent {
    private static final long serialVersionUID = 6381094415126649372L;

    private String text;

    private SelectByVisibleText() {
        super("");
    }

    public SelectByVisibleText(String session, String xpath, String text) {
        // The name holds the raw texts, so any placeholders in it stay unresolved.
        super("SelectByVisibleText [session=" + session + " xpath=" + xpath + " text=" + text + "]");
        this.session = session;
        this.xpath = xpath;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // Select throws when the element is not a select tag, and selectByVisibleText throws when
        // no option shows the text; neither is caught here.
        new Select(getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath)))
                .selectByVisibleText(RunTimeVarsAndRandomStringsManager.setRuntimeParts(text));
        return ActuationRecord.ok();
    }

}
