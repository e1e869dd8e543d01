/*
 * Abstract base for browser actions modelled as BPjs events. It holds the session key that selects
 * a driver in SessionManager, an XPath or other string argument, and a flag saying whether a
 * screenshot should follow the action. Subclasses implement execute, and takePicture can then
 * capture the session's screen. Public constructors chain to the four-argument one, and those
 * without a flag enable screenshots.
 */
package torrotro.libraries.selenium.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Objects;
import java.util.Optional;

import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SeleniumActuator;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;

public abstract class SeleniumEvent extends BEvent {
    private static final long serialVersionUID = 52907260617123652L;

    /**
     * This flag is read by takePicture(), which gives an empty result when it is false.
     */
    private boolean takePicture;

    /**
     * Holds a picture as a string. Nothing in these classes sets it except setPicture.
     */
    public String picture = null;

    protected String session;

    /**
     * Despite its name, subclasses also store a URL, a frame keyword or a tab index here.
     */
    protected String xpath;

    public SeleniumEvent(String aName, String session, String xpath, boolean takePicture) {
        super(aName);
        this.takePicture = takePicture;
        this.session = session;
        this.xpath = xpath;
    }

    public SeleniumEvent(String aName, boolean takePicture) {
        this(aName, null, null, takePicture);
    }

    public SeleniumEvent(String aName, String session, String xpath) {
        this(aName, session, xpath, true);
    }

    public SeleniumEvent(String aName, String session, boolean takePicture) {
        this(aName, session, null, takePicture);
    }

    public SeleniumEvent(String aName, String session) {
        this(aName, session, null, true);
    }

    public SeleniumEvent(String aName) {
        this(aName, true);
    }

    /**
     * Does not chain to another constructor, so takePicture stays false and session and xpath stay
     * null.
     */
    private SeleniumEvent() {
    }

    public boolean getTakePicture() {
        return takePicture;
    }

    public void setTakePicture(boolean takePicture) {
        this.takePicture = takePicture;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getXpath() {
        return xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    public abstract ActuationRecord execute(RunOptions runOptions);

    /**
     * findElement returns the first match, or throws NoSuchElementException if none appears within
     * the driver's implicit wait.
     */
    protected static WebElement getElement(RemoteWebDriver driver, String xpath) {
        return driver.findElement(By.xpath(xpath));
    }

    /**
     * Only the session is mixed into BEvent's hash. Objects that are equal also share a session,
     * so equal objects still hash alike even though equals checks more fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((session == null) ? 0 : session.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // BEvent's own equality must hold before the class, session, XPath and name are compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SeleniumEvent other = (SeleniumEvent) obj;
        if (!Objects.equals(this.session, other.session)) {
            return false;
        }
        if (!Objects.equals(this.xpath, other.xpath)) {
            return false;
        }
        return Objects.equals(this.name, other.name);
    }

    /**
     * A screenshot is taken only when the flag is set and a session key is present. It is also
     * skipped when SeleniumActuator.switchToDialogIfPresent returns true, and an empty Optional is
     * returned instead.
     */
    public Optional<byte[]> takePicture() {
        if (takePicture && session != null) {
            RemoteWebDriver driver = SessionManager.getDriver(session);
            if (!SeleniumActuator.switchToDialogIfPresent(driver)) {
                return Optional.of(driver.getScreenshotAs(OutputType.BYTES));
            }

            return Optional.empty();
        }
        return Optional.empty();
    }

    public JSONObject toJSON() {
        // The org.json bean constructor reads public getter methods. For example, getTakePicture
        // becomes a "takePicture" key and getXpath an "xpath" key, along with subclass getters.
        return new JSONObject(this);
    }
}
