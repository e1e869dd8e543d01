/*
 * Labels every visited edge with its event's name, wrapped at EDGE_TEXT_MAX_WIDTH characters per
 * line and escaped, as a Graphviz HTML-like label. No event type is checked, and graph and node
 * styling keep the Styler defaults.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.util.StringUtils;

public class StyledEdgeLabeler implements Styler {
    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return bEventEdge -> {
            final BEvent bEvent = bEventEdge.getBEvent();
            attributes.label("<" +
                                     StringUtils.htmlSanitize(
                                             StringUtils.hyphenate(
                                                     bEvent.getName(), Styler.EDGE_TEXT_MAX_WIDTH, "\n"), true) +
                                     ">");
        };
    }
}
