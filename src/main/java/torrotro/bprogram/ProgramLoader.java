package torrotro.bprogram;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import torrotro.util.ResourceUtils;

/**
 * This program visitor loads the sources defined in the {@link TorrotroBProgramBuilder}'s
 * stages, and caches their string contents in the stages. Loading errors are added to the error list.
 *
 */
class ProgramLoader implements TorrotroBProgramBuilder.BuildStageVisitor {

	/**
	 * Caller-owned list. Failures are appended rather than thrown, so every stage is visited and
	 * each loading error is reported. String stages need no loading.
	 */
	private final List<String> errorList;

	public ProgramLoader(List<String> errorList) {
		this.errorList = errorList;
	}

	/* (non-Javadoc)
	 * @see torrotro.bprogram.TorrotroBProgramBuilder.BuildStageVisitor#visit(torrotro.bprogram.TorrotroBProgramBuilder.StringStage)
	 */
	@Override
	public void visit(TorrotroBProgramBuilder.StringStage sts) {
	}

	/* (non-Javadoc)
	 * @see torrotro.bprogram.TorrotroBProgramBuilder.BuildStageVisitor#visit(torrotro.bprogram.TorrotroBProgramBuilder.ResourceStage)
	 */
	@Override
	public void visit(TorrotroBProgramBuilder.ResourceStage rss) {
		// Content already cached is not read again, so the visitor can be applied repeatedly.
		if ( rss.getContentCache()==null ) {
			try {
				final String content = ResourceUtils.readString(rss.getName());
				rss.setContentCache(content);
			} catch ( RuntimeException ex ) {
				errorList.add("Error while reading resource " + rss.getName() + ": " + ex.getMessage());
			}
		}
	}


	/* (non-Javadoc)
	 * @see torrotro.bprogram.TorrotroBProgramBuilder.BuildStageVisitor#visit(torrotro.bprogram.TorrotroBProgramBuilder.PathStage)
	 */
	@Override
	public void visit(TorrotroBProgramBuilder.PathStage ps) {
		if ( ps.getContentCache()==null ) {
			try {
				String src = Files.readString(ps.path, StandardCharsets.UTF_8);
				ps.setContentCache(src);
			} catch (IOException ex) {
				errorList.add("Error while reading path " + ps.path.toAbsolutePath() + ": " + ex.getMessage());
			}
		}
	}
}
