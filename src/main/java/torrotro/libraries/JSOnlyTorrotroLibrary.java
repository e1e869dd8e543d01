/*
 * Describes a library that contributes only script resources: it keeps the name and resource paths
 * given at construction, does nothing during pre-processing and offers no actuator.
 */
package torrotro.libraries;

import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.configs.RunOptions;

public class JSOnlyTorrotroLibrary implements TorrotroLibrary {
	private final String name;
	private final List<String> resources;

	public JSOnlyTorrotroLibrary(String name, List<String> resources) {
		this.name = name;
		this.resources = resources;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getCodeResources() {
		return resources;
	}

	@Override
	public void preProcess(TorrotroBProgram aBProg) {
	}

	@Override
	public Optional<Actuator> getActuator(RunOptions aRunOptions) {
		return Optional.empty();
	}
}
