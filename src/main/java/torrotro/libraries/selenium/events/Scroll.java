/*
 * Scrolls a session's page in one of five ways chosen by Type. TOP and BOTTOM run window.scrollTo
 * scripts. BY_AMOUNT, FROM_ORIGIN and TO_ELEMENT use the Actions wheel API with the stored deltas
 * and offsets. The xpath is either an element locator, the literal "viewport", or null. An element
 * is looked up before the switch only when xpath is a locator.
 */
package torrotro.libraries.selenium.events;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.WheelInput;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

public class Scroll extends SeleniumEvent {
    private static final long serialVersionUID = -1443433658630305432L;

    public enum Type {
        TOP, BOTTOM,
        TO_ELEMENT,
        BY_AMOUNT,
        FROM_ORIGIN // origin could be element or viewport
    }

    private final Type type;

    // to be used in BY_AMOUNT or FROM_ORIGIN types
    private final int deltaX;
    private final int deltaY;

    // to be used in FROM_ORIGIN type
    private final int offsetX;
    private final int offsetY;

    private Scroll() {
        super("");
        this.type = null;
        this.deltaX = 0;
        this.deltaY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Shorter constructors chain down to the seven-argument one, filling missing values with null
     * or zero. For example, Scroll(s, TOP) has a null xpath and all deltas and offsets at 0.
     */
    public Scroll(String session, Type type) {
        this(session, type, null);
    }

    public Scroll(String session, Type type, String xpath) {
        this(session, type, xpath, 0, 0);
    }

    public Scroll(String session, Type type, String xpath, int deltaX, int deltaY) {
        this(session, type, xpath, deltaX, deltaY, 0, 0);
    }

    public Scroll(String session, Type type, String xpath, int deltaX, int deltaY, int offsetX, int offsetY) {
        super("Scroll [session=" + session + " xpath=" + xpath + " type=" + type + " x=" + deltaX + " y=" + deltaY
                + " offsetX=" + offsetX + " offsetY=" + offsetY + "]");
        this.session = session;
        this.xpath = xpath;
        this.type = type;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // The lookup runs for every type whenever xpath is a locator, so even TOP or BOTTOM fail
        // if the element is not found.
        WebElement element = (this.xpath != null && !"viewport".equals(this.xpath))
                ? getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(this.xpath))
                : null;
        switch (this.type) {
            case TOP:
                driver.executeScript("window.scrollTo(0, 0)");
                break;
            case BOTTOM:
                // Using the body's scrollHeight as the y target reaches the bottom, since the
                // browser clamps the scroll to its maximum.
                driver.executeScript("window.scrollTo(0, document.body.scrollHeight)");
                break;
            case BY_AMOUNT:
                // The deltas are pixel distances from the current position. For example, deltaX 0
                // and deltaY 300 scroll down by 300 pixels, and a negative deltaY scrolls up.
                new Actions(driver).scrollByAmount(this.deltaX, this.deltaY).perform();
                break;
            case FROM_ORIGIN:
                // With "viewport", the offsets are measured from the viewport's top-left corner.
                // With an element origin, WebDriver measures them from the element's center.
                if ("viewport".equals(this.xpath)) {
                    new Actions(driver)
                        .scrollFromOrigin(WheelInput.ScrollOrigin.fromViewport(this.offsetX, this.offsetY), this.deltaX,
                            this.deltaY)
                        .perform();
                } else {
                    new Actions(driver)
                        .scrollFromOrigin(WheelInput.ScrollOrigin.fromElement(element, this.offsetX, this.offsetY),
                            this.deltaX, this.deltaY)
                        .perform();
                }
                break;
            case TO_ELEMENT:
                // Scrolls just far enough to bring the looked-up element into view.
                new Actions(driver).scrollToElement(element).perform();
                break;
            // All five Type constants have a case, so this branch runs only for a value outside
            // them.
            default:
                break;
        }
        return ActuationRecord.ok();
    }
}
