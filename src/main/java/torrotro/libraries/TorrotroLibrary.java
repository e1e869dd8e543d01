package torrotro.libraries;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import torrotro.bprogram.Actuator;
import torrotro.bprogram.TorrotroBProgram;
import torrotro.bprogram.TorrotroBProgramBuilder;
import torrotro.configs.RunOptions;

/**
 * A pluggable unit that adds script resources, b-program setup and an optional actuator to a run.
 */
public interface TorrotroLibrary {
	String getName();

	/**
	 * Code resources that are loaded and added to the b-program using this library.
	 * 
	 * @return List of resources to load for this library.
	 */
	List<String> getCodeResources();

	/**
	 * This method is a projection of the TorrotroLibrary's actual functionality into the
	 * BPJS-verse executing it. As such, the method should be used by the library user to
	 * add functionality into the bprogram before any threads start running.
	 */
	void preProcess(TorrotroBProgram aBProg);

	Optional<Actuator> getActuator(RunOptions aRunOptions);

	/**
	 * The default finds nothing to load and adds no build stages.
	 */
	default List<TorrotroBProgramBuilder.BuildStage> detectAndLoad(RunOptions runOptions) throws IOException {
		return Collections.emptyList();
	}

	/**
	 * The default keeps no per-run state; libraries that hold state override this, as
	 * CombiesLibrary does.
	 */
	default void reset() {
	}
}
