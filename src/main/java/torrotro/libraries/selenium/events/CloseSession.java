/*
 * Quits the browser of a session and removes the session from SessionManager.
 */
package torrotro.libraries.selenium.events;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;

public class CloseSession extends SeleniumEvent {
    private static final long serialVersionUID = 237637231263549554L;

    private CloseSession() {
        super("");
    }

    public CloseSession(String session) {
        super("CloseSession [id=" + session + "]", session, false);
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        // Close session, Kill browser
        SessionManager.closeSession(session);
        return ActuationRecord.ok();
    }

    @Override
    public String getSession() {
        return this.session;
    }
}
