/*
 * Captures the session's current screen as PNG bytes and attaches them to the returned record as a
 * logger artifact labelled with the session key.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.reports.LoggerArtifact;

public class TakeScreenshot extends SeleniumEvent {
    private static final long serialVersionUID = -1534454998168602084L;

    private TakeScreenshot() {
        super("", false);
    }

    public TakeScreenshot(String session) {
        // The automatic picture is disabled because execute already produces its own screenshot.
        super("TakeScreenshot [session=" + session + "]", false);
        this.session = session;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        byte[] src = driver.getScreenshotAs(OutputType.BYTES);
        ActuationRecord record = ActuationRecord.ok();
        // The bytes go into the record rather than the picture field.
        record.add(new LoggerArtifact("Session " + session, src, "image/png"));
        return record;
    }
}
