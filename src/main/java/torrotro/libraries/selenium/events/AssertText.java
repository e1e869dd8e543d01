/*
 * Asserts that an element's text satisfies a text assertion with optional modifiers. At execute
 * time both the XPath and the expected-value template are resolved through the runtime-values
 * manager. The result is compared against the element's value attribute or, when that is absent,
 * its visible text. Equality covers the template, the modifiers and the parent's fields.
 */
package torrotro.libraries.selenium.events;

import java.util.Objects;
import java.util.Set;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.assertions.TextAssertion;
import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationRecord;
import torrotro.runtimevalues.RunTimeVarsAndRandomStringsManager;
import torrotro.util.CollectionHelper;

/**
 * NOTE: Will pick the "value" attribute if it's present. */
public class AssertText extends SeleniumEvent {
    private static final long serialVersionUID = -58649815723413825L;
    /**
     * Held as a set, so repeating a modifier in the constructor adds nothing.
     */
    Set<TextAssertion.Modifier> modifiers;
    /**
     * Kept unresolved; runtime parts are substituted on every execute, not at construction.
     */
    String expectedValueTemplate;

    private AssertText() {
    	super("");
    }
    public AssertText(String session, String xpath, String expectedValue, TextAssertion.Modifier... someModifiers) {
    	super("AssertText [session="+ session + " xpath="+ xpath + ", value="+ expectedValue + " modifiers="+ CollectionHelper.toSet(TextAssertion.Modifier.class, someModifiers) + "]");
    	this.session = session;
    	this.xpath = xpath;
    	this.expectedValueTemplate = expectedValue;
        this.modifiers = CollectionHelper.toSet(TextAssertion.Modifier.class, someModifiers);
    }
    
    public String getExpectedValueTemplate() {
		return expectedValueTemplate;
	}
    
    
	public void setExpectedValueTemplate(String expectedValueTemplate) {
		this.expectedValueTemplate = expectedValueTemplate;
	}

	public Set<TextAssertion.Modifier> getModifiers() {
		return modifiers;
	}
	
	public void setModifiers(Set<TextAssertion.Modifier> modifiers) {
		this.modifiers = modifiers;
	}

	@Override
    public ActuationRecord execute(RunOptions runOptions) {
    	RemoteWebDriver driver = SessionManager.getDriver(session);
        WebElement element = getElement(driver, RunTimeVarsAndRandomStringsManager.setRuntimeParts(xpath));
        String expectedValue = RunTimeVarsAndRandomStringsManager.setRuntimeParts(expectedValueTemplate);
        TextAssertion te = new TextAssertion(expectedValue, modifiers);
        String valueAttr = element.getAttribute("value");
        // For an input whose value attribute is abc, abc is compared even if its visible text is
        // empty; elements without that attribute use getText.
        String actualValue = valueAttr == null ? element.getText() : valueAttr;
        if (!te.check(actualValue)) {
            // The failure record carries both the resolved expected value and the actual one.
            return ActuationRecord.fail(expectedValue, actualValue);
        }
        return ActuationRecord.success();
    }

    @Override
    public int hashCode() {
        // A template hashing to 5 gives 11*3+5 = 38, then multiplied by the parent hash; modifiers
        // are left out, which still keeps equal objects hashing equally.
        int hash = 3;
        hash = 11 * hash + Objects.hashCode(this.expectedValueTemplate);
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
        final AssertText other = (AssertText) obj;
        if (!Objects.equals(this.expectedValueTemplate, other.expectedValueTemplate)) {
            return false;
        }
        return    Objects.equals(this.modifiers, other.modifiers)
                                && super.equals(obj);
    }
}
