/*
 * Registers the Selenium library under its name, lists the script resources it loads into the
 * behavioral program, and builds a SeleniumActuator from the run options.
 */
package torrotro.libraries.selenium;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;
import torrotro.libraries.LibraryManager;
import torrotro.libraries.TorrotroLibrary;
import torrotro.util.CollectionHelper;

public class SeleniumLibrary implements TorrotroLibrary {
    @Override
    public String getName() {
        return "Selenium";
    }

    @Override
    public List<String> getCodeResources() {
    	// Depends on a library registered under textAssertion; its code resources are combined
    	// with libs/selenium.js so both are loaded.
    	TorrotroLibrary textAssertions = LibraryManager.instance().get("textAssertion");
        return CollectionHelper.concat(textAssertions.getCodeResources(), "libs/selenium.js");
    }

	@Override
	public void preProcess(TorrotroBProgram aBProg) {
		// nothing to preprocess.
	}

    @Override
    public Optional<Actuator> getActuator(RunOptions runOptions) {
        return Optional.of(new SeleniumActuator(runOptions));
    }

}
