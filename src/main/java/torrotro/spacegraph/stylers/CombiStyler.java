/*
 * Styles a graph for COMBI events, which are events whose data has "lib" equal to "COMBI". The
 * edge visitor labels each COMBI edge according to its action. The node visitor marks a state by
 * the start and done COMBI events on the edges entering it, which it reads from the state space's
 * in-edges. No graph-level styling is applied.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

public class CombiStyler implements Styler {
	public final BProgramStateSpace stateSpace;

	public CombiStyler(BProgramStateSpace stateSpace) {
		this.stateSpace = stateSpace;
	}

	@Override public void style(GvGraph stateSpaceAttributes) {
	}

	@Override public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
		return new StateSpaceNode.Visitor() {
			@Override public void visit(BpssNode node) {
				// Collects the COMBI events from every edge entering the node. A node with none
				// keeps its attributes unchanged.
				List<BEvent> combiEventList = stateSpace.getInEdges(node).stream()
						.flatMap(e -> e.filterEvents(CombiStyler::isCombiEvent).stream())
						.collect(Collectors.toList());

				if (combiEventList.isEmpty()) {
					return;
				}

				// AtomicBoolean serves as a mutable flag that the lambda below can set, since the
				// lambda cannot reassign local variables.
				AtomicBoolean hasStartCombi = new AtomicBoolean(false);
				AtomicBoolean hasDoneCombi = new AtomicBoolean(false);

				// The TreeSet drops duplicate labels, so a field reached by several in-edges is
				// listed once.
				Set<String> labels = new TreeSet<>();
				combiEventList.forEach(inEdgeEvent -> {
					NodeMode mode = NodeMode.forEvent(inEdgeEvent);

					boolean labelNeeded = false;
					if (mode == NodeMode.Start) {
						hasStartCombi.set(true);
						labelNeeded = true;
					} else if (mode == NodeMode.Done) {
						hasDoneCombi.set(true);
						labelNeeded = true;
					}

					if (labelNeeded) {
						nodeAttributes.fillColor("yellow").style(GvNode.Style.filled);
						Map<String, Object> bpAction = BpHelper.getEventData(inEdgeEvent).get();
						// Uses "field" when it is present, otherwise "combi". Calling get()
						// succeeds because every event here passed isCombiEvent, which requires
						// the event data to exist.
						String labelKey = bpAction.containsKey("field") ? "field" : "combi";
						String labelValue = bpAction.get(labelKey).toString();
						labels.add(eventDataToHtml(labelValue, 20));

					}
				});

				// The shape records which kinds of event arrived: start and done give Mdiamond,
				// start only gives invhouse, done only gives house. For example, a start for field
				// "x" and a done for field "y" give Mdiamond, labelled x and y.
				if(hasStartCombi.get() && hasDoneCombi.get()){
					nodeAttributes.shape(GvNode.Shape.Mdiamond);
				}else if(hasStartCombi.get()) {
					nodeAttributes.shape(GvNode.Shape.invhouse);
				}else if(hasDoneCombi.get()) {
					nodeAttributes.shape(GvNode.Shape.house);
				}


				if (!labels.isEmpty()) {
					// Labels are joined with <br/> inside angle brackets to make one HTML label
					// with one line per field.
					nodeAttributes.label(labels.stream().sorted().collect(Collectors.joining("<br/>", "<", ">")));
				}
			}

			@Override public void visit(BpssListNode node) {
				throw new UnsupportedOperationException("missing implementation exception");
			}
		};
	}

	@Override
	public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
		return bEventEdge -> {
			BEvent edgeBEvent = bEventEdge.getBEvent();

			if (isCombiEvent(edgeBEvent)) {
				String eventLabel = getEventLabel(edgeBEvent);
				attributes.label(eventLabel);
				// Only "set" actions get the yellow fill. All COMBI edges get a label.
				if (isSetEvent(edgeBEvent)) {
					attributes.fillColor("yellow");
				}
			}
		};
	}

	static boolean isCombiEvent(BEvent bEvent) {
		return BpHelper.getEventData(bEvent)
				.map(data -> data.get("lib"))
				.filter("COMBI"::equals)
				.isPresent();
	}

	boolean isSetEvent(BEvent bEvent) {
		return BpHelper.getEventData(bEvent)
				.map(data -> data.get("action"))
				.filter("set"::equals)
				.isPresent();
	}

	private static final Set<String> EMPTY_EVENT_LABELS = Set.of("start", "done");

	private String getEventLabel(BEvent evt) {
		Map<String, Object> data = BpHelper.getEventData(evt).get();

		Object action = data.get("action");
		if (action == null) {
			// A COMBI event with no action is labelled with its event name.
			return eventDataToHtml(evt.getName(), Styler.EDGE_TEXT_MAX_WIDTH);
		}

		if ("set".equals(action)) {
			Object value = data.get("value");
			if (value instanceof Double) {
				Double dVal = (Double) value;
				// A whole-number double is shown without decimals and any other double with three
				// decimals; for example, 3.0 becomes "3" and 2.5 becomes "2.500".
				value = String.format(dVal.intValue() == dVal.doubleValue() ? "%.0f" : "%.3f", dVal);
			}

			StringBuilder sb = new StringBuilder();

			// The "field" entry must be present. It is shown in small grey text above the value.
			sb.append("<<font point-size='9' color='#888899'>")
					.append(eventDataToHtml(data.get("field").toString(), Styler.EDGE_TEXT_MAX_WIDTH))
					.append("</font>");

			if (value != null) {
				String valueHtml = eventDataToHtml(value, Styler.EDGE_TEXT_MAX_WIDTH);

				if (StringUtils.nonBlank(valueHtml)) {
					sb.append("<br/><font color='#000088'>")
							.append(valueHtml)
							.append("</font>");

				}
			}

			return sb.append(">").toString();

		} else if (EMPTY_EVENT_LABELS.contains((String) action)) {
			return "";
		}

		return eventDataToHtml(evt.getName(), Styler.EDGE_TEXT_MAX_WIDTH);
	}

	private enum NodeMode {
		Start, Done, Default;

		static NodeMode forEvent(BEvent e) {
			// Returns Default for a null event, a non-COMBI event, a missing action, or any action
			// other than "start" or "done".
			if (e == null) {
				return Default;
			}

			if (!isCombiEvent(e)) {
				return Default;
			}

			Map<String, Object> data = BpHelper.getEventData(e).get();
			Object action = data.get("action");

			if (action == null) {
				return Default;
			}

			if ("start".equals(action)) {
				return Start;
			} else if ("done".equals(action)) {
				return Done;
			} else {
				return Default;
			}
		}
	}
}
