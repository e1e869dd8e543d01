/*
 * Checks that a field is not editable by requiring that its XPath, once resolved, matches nothing
 * in the session's page.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class AssertNotEditable extends SeleniumEvent {
    private static final long serialVersionUID = -5864923232338155845L;

    private AssertNotEditable() {
        super("");
    }

    public AssertNotEditable(String session, String xpath) {
        super("VerifyNotEditable [session="+ session + " xpath="+ xpath + "]");
        this.session = session;
        this.xpath = xpath;
    }
    
	@Override
	public ActuationRecord execute(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		try {
			// Runtime parts in the XPath are filled in first. If getElement finds an element, the
			// check fails, and NoSuchElementException is the only outcome treated as success.
			getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath));
		} catch(NoSuchElementException ex) {
			//element not found
			return ActuationRecord.success();
		}
		return ActuationRecord.fail("Verification error[ field is editable ]");
	}

}
