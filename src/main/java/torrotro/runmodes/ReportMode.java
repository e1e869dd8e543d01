/*
 * Produces the report kind chosen in the options: a test log, which is the default, or a go/no-go
 * HTML report built from collected JSON data.
 */
package torrotro.runmodes;

import org.json.JSONObject;

import torrotro.ExitCode;
import torrotro.Main;
import torrotro.TorrotroException;
import torrotro.configs.Config;
import torrotro.configs.ReportTypeOption;
import torrotro.configs.RunOptions;
import torrotro.reports.goNoGo.GoNoGoReportData;
import torrotro.reports.goNoGo.GoNoGoReportHtml;
import torrotro.reports.testLog.TestLogCreator;

public class ReportMode implements RunMode {

	@Override
	public void go(RunOptions options) throws TorrotroException {
		Main.log.swapStage("REPORT");
		// A missing report type falls back to TestLog.
		ReportTypeOption reportType = options.getOptional(Config.Keys.REPORT_TYPE, ReportTypeOption.class).orElse(ReportTypeOption.TestLog);
		switch(reportType){
			case TestLog:
				new TestLogCreator().createReport(options);

				break;
			case GoNoGo:
				// The go/no-go report is built in two steps: data is gathered as JSON, then
				// rendered to HTML.
				JSONObject json = new GoNoGoReportData().createReportJSON(options);
				new GoNoGoReportHtml().createHTML(json, options);
				break;
			default:
				Main.log.error("Unknown report type "+reportType+". Options are: GoNoGo, TestLog");
				Main.halt(ExitCode.BadRequest);
		}
		
	}
	
}
