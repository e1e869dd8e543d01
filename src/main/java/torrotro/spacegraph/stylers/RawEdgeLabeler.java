/*
 * Labels every edge with the event name and its data, followed by a small grey tag giving the
 * data's kind. An event without data gets Styler's default label. The one-argument eventDataToHtml
 * adds that tag after the width-limited data text.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.graphviz.GvEdge;

public class RawEdgeLabeler implements Styler {
    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge edge) {
        return bEventEdge -> {
            BEvent bEvent = bEventEdge.getBEvent();
            edge.label(eventLabel(bEvent));
        };
    }

    @Override
    public String eventLabel(BEvent evt) {
        if (evt.getData() == null) {
            return Styler.super.eventLabel(evt);
        }

        String nameStr = eventDataToHtml(evt.getName(), Styler.EDGE_TEXT_MAX_WIDTH);
        String dataStr = eventDataToHtml(evt.getData());
        return String.format("<%s<br/><font color=\"#444455\">%s</font>>", nameStr, dataStr);
    }

    public String eventDataToHtml(Object data) {
        StringBuilder sb = new StringBuilder(eventDataToHtml(data, Styler.EDGE_TEXT_MAX_WIDTH));
        sb.append("<br/>");

        // NativeArray is tested before ScriptableObject because a Rhino NativeArray is also a
        // ScriptableObject; in the other order, arrays would be tagged "Object".
        if (data instanceof NativeArray) {
            sb.append(classNameHtml("Array"));
        } else if (data instanceof ScriptableObject) {
            sb.append(classNameHtml("Object"));
        } else if (data instanceof Object[]) {
            sb.append(classNameHtml("Java Array"));
        } else if (data instanceof Map) {
            sb.append(classNameHtml("Java Map"));
        } else if (data instanceof List) {
            sb.append(classNameHtml("Java List"));
        } else if (data instanceof Set) {
            sb.append(classNameHtml("Java Set"));
        } else if (data != null) {
            // Any other non-null value is tagged with its fully qualified class name, for example
            // "java.lang.String". Null data gets no tag after the line break.
            sb.append(classNameHtml(data.getClass().getName()));
        }

        return sb.toString();
    }

    private String classNameHtml(String className) {
        return String.format("<font point-size='9' color='#AAAAAA'>%s</font>", className);
    }
}
