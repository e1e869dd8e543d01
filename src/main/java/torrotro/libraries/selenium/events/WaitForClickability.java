/*
 * Blocks until an element located by XPath is visible and enabled, checking every 200 ms. It uses
 * the given timeout, or FluentWait's default when none is given. A timeout propagates as an
 * exception from execute instead of becoming an error record. Equality and hashing include the
 * timeout on top of the base fields.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

/**
 * WaitForClickability: This event waits for the timeout period, waiting for the element to be
 * clickable. If the element is not clickable in the timeout period, the event will throw an
 * exception
 *
 */
public class WaitForClickability extends SeleniumEvent {
    private static final long serialVersionUID = 4813353923549554L;

    private Integer timeoutInMillis;

    private WaitForClickability() {
        super("");
    }

    public WaitForClickability(String session, String xpath, Integer aTimeout) {
        super("WaitForClickability [session=" + session + " xpath=" + xpath + " timeout=" + aTimeout + "]");
        this.session = session;
        this.xpath = xpath;
        this.timeoutInMillis = aTimeout;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);

        // Each poll calls findElement, so the driver's implicit wait, set when the session starts,
        // can stretch a single check beyond 200 ms.
        FluentWait<RemoteWebDriver> wait = new FluentWait<>(driver).pollingEvery(Duration.ofMillis(200));

        // A null timeout keeps FluentWait's built-in default duration.
        if (timeoutInMillis != null) {
            wait = wait.withTimeout(Duration.ofMillis(timeoutInMillis));
        }

        // Runtime placeholders are resolved once, before waiting, so every poll uses the same
        // locator.
        Function<? super RemoteWebDriver, WebElement> webElementExpectedCondition = ExpectedConditions
            .elementToBeClickable(By.xpath(RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath)));

        // For example, with a 1000 ms timeout the condition is checked about every 200 ms for one
        // second, then a TimeoutException is thrown.
        wait.until(webElementExpectedCondition);
        return ActuationRecord.ok();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.timeoutInMillis);
        // For example, a 2000 ms timeout gives 97*7 + 2000 = 2679, which is multiplied by the base
        // hash. A null timeout gives 679.
        return hash * super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WaitForClickability other = (WaitForClickability) obj;
        return Objects.equals(this.timeoutInMillis, other.timeoutInMillis) && super.equals(obj);
    }

    public Integer getTimeoutInMillis() {
        return timeoutInMillis;
    }

    public void setTimeoutInMillis(Integer timeoutInMillis) {
        this.timeoutInMillis = timeoutInMillis;
    }
}
