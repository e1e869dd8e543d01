/*
 * Ends the named browser session through SessionManager. It is built with screenshots disabled, so
 * no picture is requested for a session that execute has just closed.
 */
package torrotro.libraries.selenium.events;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;

public class QuitSession extends SeleniumEvent {
    private static final long serialVersionUID = 237637231263549554L;

    private QuitSession() {
        super("");
    }

    public QuitSession(String session) {
        // The base constructor takes the session directly and sets takePicture to false. The XPath
        // stays null.
        super("QuitSession [id=" + session + "]", session, false);
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        SessionManager.quitSession(session);
        return ActuationRecord.ok();
    }

    @Override
    public String getSession() {
        return session;
    }
}
