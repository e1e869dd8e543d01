/*
 * Labels only the edges whose event data is a Map with "lib" equal to "bp-base" and leaves all
 * other edges unchanged. The label shows the event type in small grey text, with the event's value
 * on a second line when there is one.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Map;
import java.util.Objects;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.StringUtils;

public class BpBaseStyler implements Styler {
	@Override public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return bEventEdge -> {
			if (isBpBaseEvent(bEventEdge.getBEvent())) {
				attributes.label(buildLabel(bEventEdge.getBEvent()));
			}
		};
	}

	private String buildLabel(BEvent bEvent) {
		Map<String, String> bEventData = (Map) bEvent.getData();
		String type = bEventData.get("type");

		// The "type" entry must be present, since equals is called on it. Selection events show
		// their "name" instead of the type, and "inParallel-end" is shown on two lines as
		// "inParallel" and "done".
		if (type.equals("selection")) {
			type = bEventData.get("name");
		} else if (type.equals("inParallel-end")) {
			type = "inParallel\ndone";
		}

		Object value = bEventData.get("value");
		// A null value gives an empty string, which fails the nonBlank check below, so the label
		// has only the type line.
		String valueStr = value == null ? "" : eventDataToHtml(value, Styler.EDGE_TEXT_MAX_WIDTH);

		StringBuilder sb = new StringBuilder();

		sb.append("<<font point-size='9' color='#888899'>")
			.append(type)
			.append("</font>");

		if (StringUtils.nonBlank(valueStr)) {
			sb.append("<br/><font color='#006688'>");
			sb.append(valueStr);
			sb.append("</font>");
		}

		sb.append(">");

		return sb.toString();
	}

	private boolean isBpBaseEvent(BEvent bEvent) {
		Object data = bEvent.getData();
		if (data instanceof Map) {
			Map<String, Object> mapData = (Map<String, Object>) data;
			return Objects.equals("bp-base", mapData.get("lib"));
		}
		return false;
	}
}
