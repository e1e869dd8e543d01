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

		String eventName = eventDataToHtml(evt.getName(), 20);
		String dataStr = eventDataToHtml(evt.getData(), 20);
		return String.format("<%s<br/><font color=\"#444455\">%s</font>>", eventName, dataStr);
	}
}
