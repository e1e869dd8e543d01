/*
 * Copies the value Selenium's getAttribute returns for a named property into an HTML attribute of
 * the same name, on every element the XPath matches. It first waits up to 15 seconds for the first
 * match to become clickable, and only then does it collect all matches. Each element's value is
 * written back through a JavaScript setAttribute call. Equality and hashing add the property name
 * to the session, XPath and name compared by the base class.
 */
package torrotro.libraries.selenium.events;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

import torrotro.Main;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;

/**
 * Put the property value of the element in the html DOM attribute
 * 
 * Useful when additional actions are going to be used, based on DOM, that does not manipulate
 * components properties but alter only html layout
 */
public class PutPropertyInDom extends SeleniumEvent {
    private static final long serialVersionUID = 3976187230031549554L;

    private String property;

    private PutPropertyInDom() {
        super("");
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public PutPropertyInDom(String session, String xpath, String property) {
        super("PutPropertyInDom [session=" + session + " xpath=" + xpath + " property=" + property + "]");
        this.session = session;
        this.property = property;
        this.xpath = xpath;
    }

    @Override
    public ActuationRecord execute(RunOptions runOptions) {
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // The XPath is resolved once and reused for both the wait and the lookup, so both see the
        // same locator.
        String _xpath = RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath);

        // Wait till the element is clickable
        ExpectedCondition<WebElement> cond = ExpectedConditions.elementToBeClickable(By.xpath(_xpath));

        // If the first match is not visible and enabled within 15 seconds, the wait throws a
        // TimeoutException and no attribute is written.
        new WebDriverWait(driver, Duration.ofSeconds(15)).until(cond);

        // This can return more elements than the one waited on, and the later matches are not
        // checked for clickability.
        List<WebElement> elements = driver.findElements(By.xpath(_xpath));

        for (WebElement e : elements) {

            String cmd = "arguments[0].setAttribute(arguments[1], arguments[2])";
            Main.log.info(String.format("Setting property %s.%s in DOM to %s.", e, property, e.getAttribute(property)));
            // The script receives the element, the attribute name and the value as
            // arguments[0..2]. For example, with property "value" and a field holding "abc", the
            // element gets value="abc" in its markup.
            driver.executeScript(cmd, e, property, e.getAttribute(property));
        }

        return ActuationRecord.ok();
    }


    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.property);
        // The property part is mixed with 97 and then multiplied by the base hash. For example, a
        // null property gives 97*7 = 679, so the result is 679 times super.hashCode().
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
        final PutPropertyInDom other = (PutPropertyInDom) obj;
        // super.equals repeats the class check and also compares session, XPath and name.
        return Objects.equals(this.property, other.property) && super.equals(obj);
    }

}
