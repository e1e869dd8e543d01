/*
 * Selenium event that types text into an element of a browser session; the xpath and the text get
 * their runtime values at each execution, not at construction.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class WriteText extends SeleniumEvent {
    private static final long serialVersionUID = 1736490520147784861L;

    private String text;

    private WriteText() {
        super("");
    }

    public WriteText(String session, String xpath, String text) {
        // The name holds the raw texts, so any placeholders in it stay unresolved.
        super("WriteText [session=" + session + " xpath=" + xpath + " text=" + text + "]");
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
        // sendKeys does not clear the field first, so the text is added to whatever the element
        // already holds.
        getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath))
                .sendKeys(RunTimeVarsAndRandomStringsManager.setRuntimeParts(text));
        return ActuationRecord.ok();
    }

}
