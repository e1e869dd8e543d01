/*
 * Selenium event that picks, in a select element of a browser session, the option whose value
 * attribute matches; the xpath and the value get their runtime values at each execution, not at
 * construction.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.Select;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class SelectByValue extends SeleniumEvent {
    private static final long serialVersionUID = -4290635114732518803L;

    private String value;

    private SelectByValue() {
        super("");
    }

    public SelectByValue(String session, String xpath, String value) {
        // The name holds the raw texts, so any placeholders in it stay unresolved.
        super("SelectByValue [session=" + session + " xpath=" + xpath + " value=" + value + "]");
        this.session = session;
        this.xpath = xpath;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // Select throws when the found element is not a select tag, and selectByValue throws when
        // no option has the value; neither is caught, so no failed record is returned.
        new Select(getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath)))
                .selectByValue(RunTimeVarsAndRandomStringsManager.setRuntimeParts(value));
        return ActuationRecord.ok();
    }

}
