/*
 * Labels every edge with its event: the name, then the data in a darker grey on the next line. An
 * event whose data is null gets Styler's default label instead.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;

public class FullStyledEdgeLabeler implements Styler {
	public static final String NULL_STR = "&perp;";

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return bEventEdge -> {
			BEvent bEvent = bEventEdge.getBEvent();
			attributes.label(eventLabel(bEvent));
		};
	}

	@Override
	public String eventLabel(BEvent evt) {
		if (evt.getData() == null) {
			return Styler.super.eventLabel(evt);
		}

		String eventName = eventDataToHtml(evt.getName(), Styler.EDGE_TEXT_MAX_WIDTH);
		String dataStr = eventDataToHtml(evt.getData(), Styler.EDGE_TEXT_MAX_WIDTH);
		return String.format("<%s<br/><font color=\"#444455\">%s</font>>", eventName, dataStr);
	}
}
