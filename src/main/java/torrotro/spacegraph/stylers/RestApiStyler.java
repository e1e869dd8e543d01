/*
 * Labels edges carrying REST events, as recognised by RESTLibrary.isRestEvent. The label shows
 * "HTTP" and the method, then, in a darker colour, the escaped URL and the expected return codes.
 * The event data must hold "url", "method" and "expectedReturnCodes".
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeObject;

import torrotro.libraries.rest.RESTLibrary;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.StringUtils;

public class RestApiStyler implements Styler {
	@Override public StateSpaceEdge.Visitor visitorWith(GvEdge dotEdge) {

		return bEventEdge -> {
			BEvent bEvent = bEventEdge.getBEvent();
			if (RESTLibrary.isRestEvent(bEvent)) {
				NativeObject data = (NativeObject) bEvent.getData();

				String url = data.get("url").toString();
				String method = data.get("method").toString();
				// Return codes arrive as doubles and are shown as integers joined by commas; for
				// example, [200.0, 404.0] becomes "200,404".
				List<Double> expectedReturnCodes = (List<Double>) data.get("expectedReturnCodes");
				dotEdge.label("<HTTP " + StringUtils.htmlSanitize(method, true) + "<br/><font color=\"#444455\">" +
						StringUtils.htmlSanitize(url, true) + "<br/>" +
						expectedReturnCodes.stream().mapToInt(Double::intValue).mapToObj(Integer::toString).collect(Collectors.joining(",")) +
						"</font>>");
			}
		};
	}
}
