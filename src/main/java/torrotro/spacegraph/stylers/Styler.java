/*
 * Defines the hooks a graph styler supplies: a graph-level style call and visitors that set
 * Graphviz node and edge attributes, each defaulting to doing nothing. It also offers eventLabel,
 * which builds an HTML-like label from an event's name and data. eventDataToHtml recursively
 * renders strings, Rhino arrays and objects, Java arrays, maps, lists and sets.
 * EDGE_TEXT_MAX_WIDTH bounds wrapped edge text.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BpssListNode;
import torrotro.spacegraph.BpssNode;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

public interface Styler {
    int EDGE_TEXT_MAX_WIDTH = 20;
    int NODE_TEXT_MAX_WIDTH = 15;
    
    /**
     * Shared no-op visitors that the defaults return, so callers always get a visitor to run.
     */
    StateSpaceEdge.Visitor NULL_EDGE_VISITOR = bEventEdge -> {
    };
    
    StateSpaceNode.Visitor NULL_NODE_VISITOR = new StateSpaceNode.Visitor() {
        @Override
        public void visit(BpssNode bpssNode) {
            
        }
        
        @Override
        public void visit(BpssListNode bpssListNode) {
        
        }
    };
    
    default void style(GvGraph attributes) {
        // do nothing by default
    }
    
    default StateSpaceNode.Visitor visitorWith(GvNode attributes) {
        return NULL_NODE_VISITOR;
    }
    
    default StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return NULL_EDGE_VISITOR;
    }
    
    default String eventLabel(BEvent evt) {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(StringUtils.htmlSanitize(evt.getName(), true));
        // Data goes on a second, grey line only when it renders to non-blank text; null data adds
        // nothing.
        if (evt.getData() != null) {
            String dataString = eventDataToHtml(evt.getData(), Styler.EDGE_TEXT_MAX_WIDTH);
            if (StringUtils.nonBlank(dataString)) {
                sb.append("<br/>")
                        .append("<font color=\"#444455\">")
                        .append(dataString)
                        .append("</font>");
            }
        }
        sb.append(">");
        
        return sb.toString();
    }
    
    default String eventDataToHtml(Object o, int width) {
        if (o == null) {
            // Null items render as «null» so they stay visible inside arrays, maps and lists.
            return "«null»";
        }
        if (o instanceof String) {
            return StringUtils.htmlSanitize(StringUtils.hyphenate((String) o, width, "\n"), true);
        }
        // A Rhino ConsString is a lazily joined string; converting it lets the String branch wrap
        // and escape it.
        if (o instanceof ConsString) {
            return eventDataToHtml(o.toString(),width);
        }
        // This check must stay before the ScriptableObject branch because NativeArray is a
        // ScriptableObject; entries show as index:value inside square brackets.
        if (o instanceof NativeArray) {
            NativeArray arr = (NativeArray) o;
            return arr.getIndexIds().stream()
                    .map(id -> id + ":" + eventDataToHtml(arr.get(id),width))
                    .collect(Collectors.joining("<br/>", "[", "]"));
        }
        if (o instanceof ScriptableObject) {
            ScriptableObject sob = (ScriptableObject) o;
            // An id named "type" is dropped only when its value is null; every other id is listed
            // as "id: value", one per line.
            return Arrays.stream(sob.getIds()).filter(id -> !id.toString().equals("type") || sob.get(id) != null)
                    .map(id -> StringUtils.htmlSanitize(id.toString(), true) + ": " + scriptableObjectSubStringify(sob.get(id),width))
                    .collect(Collectors.joining("<br/>"));
        }
        if (o instanceof Object[]) {
            Object[] objArr = (Object[]) o;
            return Arrays.stream(objArr).map(so -> eventDataToHtml(so,width))
                    .collect(Collectors.joining(" <br/> ", "[", "]"));
        }
        // Rhino's NativeObject is a ScriptableObject and is handled above, so this branch is
        // reached by plain Java maps, rendered as key->value inside braces.
        if (o instanceof Map<?, ?>) {
            Map<?, ?> mp = (Map<?, ?>) o;
            return mp.entrySet().stream()
                    .map(e -> StringUtils.htmlSanitize(e.getKey().toString(), true) + "->" + eventDataToHtml(e.getValue(),width))
                    .collect(Collectors.joining("<br/>", "{", "}"));
        }
        if (o instanceof List<?>) {
            List<?> ls = (List<?>) o;
            // List items are joined with commas and enclosed in escaped angle brackets so they
            // cannot close the HTML-like label.
            return ls.stream().map(so -> eventDataToHtml(so,width)).collect(Collectors.joining(", ", "&lt;", "&gt;"));
        }
        if (o instanceof Set<?>) {
            Set<?> ls = (Set<?>) o;
            return ls.stream().map(so -> eventDataToHtml(so,width)).collect(Collectors.joining(", ", "{", "}"));
        }
        
        // Any other type falls back to toString, without wrapping or escaping.
        return o.toString();
    }
    
    /**
     * Nested scriptable values are wrapped in braces to show their nesting level; other values,
     * including null, render as usual.
     */
    private String scriptableObjectSubStringify(Object so, int maxWidth) {
        if (so == null){
            return eventDataToHtml(so,maxWidth);
        }
        
        return so instanceof ScriptableObject ? "{"+eventDataToHtml(so,maxWidth) +"}" : eventDataToHtml(so,maxWidth);
    }
}
