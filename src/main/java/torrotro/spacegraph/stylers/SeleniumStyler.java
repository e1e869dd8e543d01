/*
 * Labels state-space graph edges whose event is a Selenium event with a Graphviz HTML-like label,
 * and leaves graph and node styling empty. The edge visitor checks the event type and hands the
 * event to getSeleniumLabel. That method stacks the session, the short event name, an optional
 * XPath and at most one type-specific detail as colored font lines.
 */
package torrotro.spacegraph.stylers;

import java.util.HashMap;
import java.util.Map;

import torrotro.libraries.selenium.events.AssertText;
import torrotro.libraries.selenium.events.PutPropertyInDom;
import torrotro.libraries.selenium.events.SelectByValue;
import torrotro.libraries.selenium.events.SelectByVisibleText;
import torrotro.libraries.selenium.events.SeleniumEvent;
import torrotro.libraries.selenium.events.Sleep;
import torrotro.libraries.selenium.events.WriteText;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.CollectionHelper;
import torrotro.util.StringUtils;

public class SeleniumStyler implements Styler {
    
    
    /**
     * Lighter blue for the secondary lines (session, XPath and details); PRIMARY colors the event
     * name.
     */
    static final String SECONDARY = "#49AAFF";
    static final String PRIMARY = "#0087E5";
    
    @Override
    public void style(GvGraph attributes) {
    }
    
    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode nodeAttributes) {
        return Styler.NULL_NODE_VISITOR;
    }
    
    
    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        // Edges whose event is not a SeleniumEvent are left untouched, so any label set elsewhere
        // stays.
        return bEventEdge -> {
            if (bEventEdge.getBEvent() instanceof SeleniumEvent) {
                attributes.label(getSeleniumLabel((SeleniumEvent) bEventEdge.getBEvent()));
            }
        };
    }
    
    private String getSeleniumLabel(SeleniumEvent event) {
        StringBuilder sb = new StringBuilder();
        // Only the part before the first '[' is shown, so a name like "WriteText[...]" is labeled
        // "WriteText".
        String name = event.getName().split("\\[")[0];
        // The outer angle brackets, opened here and closed just before return, mark the whole
        // string as an HTML-like label for Graphviz.
        sb.append("<");
        sb.append("<font point-size='9' color='").append(SECONDARY).append("'>")
            .append(event.getSession())
        .append("</font>");
        sb.append("<br/>");
        sb.append("<font point-size='10' color='").append(PRIMARY).append("'>").append(name).append("</font>");
        
        if(!CollectionHelper.isBlank(event.getXpath())) {
            sb.append("<br/>").append("<font point-size='9' color='").append(SECONDARY).append("'>")
                    .append(StringUtils.htmlSanitize(event.getXpath(), true))
            .append("</font>");
        }
        
        // The else-if chain puts at most one entry in the map; for any event type not listed, the
        // map stays empty and the details block is skipped.
        Map<String, String> extraData = new HashMap<>();
        if ( event instanceof AssertText ) {
            extraData.put("expected", ((AssertText)event).getExpectedValueTemplate());
        } else if ( event instanceof PutPropertyInDom ) {
            extraData.put("property", ((PutPropertyInDom)event).getProperty());
        } else if ( event instanceof SelectByValue ) {
            extraData.put("value", ((SelectByValue)event).getValue());
        } else if ( event instanceof SelectByVisibleText ) {
            extraData.put("text", ((SelectByVisibleText)event).getText());
        } else if ( event instanceof Sleep ) {
            // A Sleep of 500 milliseconds shows as "duration: 500 msec".
            extraData.put("duration", ((Sleep)event).getMilliseconds() + " msec");
        } else if ( event instanceof WriteText ) {
            extraData.put("text", ((WriteText)event).getText());
        }
        if(!extraData.isEmpty()) {
            sb.append("<br/>");
    
            sb.append("<font point-size='9' color='").append(SECONDARY).append("'>");
            int cnt = extraData.size();
            for (Map.Entry<String, String> ent : extraData.entrySet()) {
                // Values are wrapped at EDGE_TEXT_MAX_WIDTH before escaping, so long text spreads
                // over several lines.
                sb.append(ent.getKey()).append(": ").append(
                        StringUtils.htmlSanitize(StringUtils.hyphenate(ent.getValue(), Styler.EDGE_TEXT_MAX_WIDTH, "\n"), true));
                // Counting down puts a line break between entries but none after the last one.
                if(--cnt > 0) {
                    sb.append("<br/>");
                }
            }
            sb.append("</font>");
        }
        sb.append(">");
        return sb.toString();
    }
    
}
