/*
 * Labels and colours edges for control events, as recognised by ControlActuator.isControlEvent. It
 * handles three verbs from the NativeObject data: "sleep", "pause" and "marker". Any other verb
 * leaves the edge unchanged. The graph and node hooks do nothing, so node and graph looks come
 * from other stylers.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import org.mozilla.javascript.NativeObject;

import torrotro.libraries.control.ControlActuator;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;

public class ControlStyler implements Styler {
	public final BProgramStateSpace stateSpace;

	public static final String SLEEP_COLOR = "#f7f1d0";
	public static final String PAUSE_COLOR = "#bcd4d4";
	public static final String MARKER_COLOR = "#ffb252";

	public ControlStyler(BProgramStateSpace stateSpace) {
		this.stateSpace = stateSpace;
	}

	@Override
	public void style(GvGraph stateSpaceAttributes) {
	}

	@Override
	public StateSpaceNode.Visitor visitorWith(GvNode attributes) {
		return new StateSpaceNode.Visitor() {
			@Override
			public void visit(BpssNode node) {}

			@Override
			public void visit(BpssListNode node) {}
		};
	}

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return bEventEdge -> {
			BEvent edgeEvent = bEventEdge.getBEvent();

			if (ControlActuator.isControlEvent(edgeEvent)) {
				NativeObject data = (NativeObject) edgeEvent.getData();
				Object verb = data.get("verb");
				Object value = data.get("value", null);

				if ("sleep".equals(verb)) {
					// For "sleep" and "marker", value must be non-null. For "sleep", the value's
					// text is cut at the first dot; for example, 500.0 becomes "500" and the label
					// reads "Sleep 500 mSec".
					String time = value.toString().split("\\.")[0];
					attributes.label(getStyledLabel(SLEEP_COLOR, "Sleep " + time + " mSec"))
							.fillColor(SLEEP_COLOR);
				} else if ("pause".equals(verb)) {
					// A pause edge is drawn dashed as well as coloured.
					attributes.label(getStyledLabel(PAUSE_COLOR, "pause"))
							.style(GvEdge.Style.Dashed)
							.fillColor(PAUSE_COLOR);
				} else if ("marker".equals(verb)) {
					// A marker edge shows its value both as the label and as the label tooltip.
					attributes.label(getStyledLabel(MARKER_COLOR, value.toString()))
							.labelToolTip(value.toString())
							.fillColor(MARKER_COLOR);
				}
			}
		};
	}

	private String getStyledLabel(String color, String label) {
		// Builds a borderless one-cell table with rounded corners whose cell background is the
		// given colour. The text is converted by eventDataToHtml and limited to
		// EDGE_TEXT_MAX_WIDTH.
		return String.format("<<table border=\"0\" cellborder=\"%d\" cellspacing=\"0\" style='%s'>" +
						"<tr><td style='%s' bgcolor=\"%s\">%s</td></tr>" +
						"</table>>",
				0, "rounded", "rounded", color, eventDataToHtml(label, Styler.EDGE_TEXT_MAX_WIDTH));
	}
}
