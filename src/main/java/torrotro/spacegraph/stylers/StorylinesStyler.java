/*
 * Styles edges whose event data marks them as coming from the "story-lines" library, giving each
 * session a color and a boxed label with its name. The edge visitor reads the event data and sets
 * the font size from its highLevel flag. It then takes the session color from getNodeColor and
 * builds the label through getEdgeLabel, getSessionName and getStyledLabel. Colors live in a map
 * shared by all visits of one instance, so which color a session gets depends on the order edges
 * are visited. getHSV and getRGBColor turn a session index into a repeatable color sequence.
 */
package torrotro.spacegraph.stylers;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mozilla.javascript.NativeObject;

import torrotro.bprogram.BpHelper;
import torrotro.spacegraph.BEventEdge;
import torrotro.spacegraph.BProgramStateSpace;
import torrotro.spacegraph.StateSpaceEdge;
import torrotro.spacegraph.StateSpaceNode;
import torrotro.spacegraph.graphviz.GvEdge;
import torrotro.spacegraph.graphviz.GvGraph;
import torrotro.spacegraph.graphviz.GvNode;
import torrotro.util.StringUtils;

public class StorylinesStyler implements Styler {
    
    /**
     * Maps session name to color; entries are only added, never removed, so a session keeps its
     * first color for the life of this styler.
     */
    private final HashMap<String, Color> sessionsColors = new HashMap<>();
    
    
    /**
     * The state space argument is not read.
     */
    public StorylinesStyler(BProgramStateSpace stateSpace) {
    }
    
    @Override
    public void style(GvGraph attributes) {
        // do nothing
    }
    
    @Override
    public StateSpaceNode.Visitor visitorWith(GvNode attributes) {
        return Styler.NULL_NODE_VISITOR;
    }
    
    private String getNodeColor(BEvent event) {
        // each session gets its own color, assigned on first sight
        String session = getSessionName(event);
        
        // The candidate uses the current map size as index, so the first new session gets index 0,
        // the next index 1; for a known session putIfAbsent keeps its earlier color.
        Color hsv = StorylinesStyler.getHSV(sessionsColors.size());
        sessionsColors.putIfAbsent(session, hsv);
        
        return getHexColor(sessionsColors.get(session));
    }
    
    private String getEdgeLabel(BEvent event, String color) {
        // Without event data the label is empty; start and end events get an extra line naming the
        // action phase after the wrapped session name.
        Optional<Map<String, Object>> maybeData = BpHelper.getEventData(event);
        if (maybeData.isPresent()) {
            String sessionName = StringUtils.hyphenate(getSessionName(event), Styler.EDGE_TEXT_MAX_WIDTH, "\n");
            String label;
            if (isStartSessionEvent(event)) {
                label = sessionName + "\naction start";
            } else if (isEndSessionEvent(event)) {
                label = sessionName + "\naction end";
            } else {
                label = sessionName;
            }
            return getStyledLabel(color, label);
        } else {
            return "";
        }
    }
    
    private String getSessionName(BEvent evt) {
        Optional<Map<String, Object>> maybeData = BpHelper.getEventData(evt);
        if (maybeData.isPresent()) {
            Map<String, Object> data = maybeData.get();
            // A top-level "name" wins over a nested session's "name"; data with neither yields
            // "??", and an event without data yields an empty name, which then shares one color.
            if (data.containsKey("name")) {
                return data.get("name").toString();
            } else if (data.containsKey("session")) {
                // Assumes the "session" value is a Map; a nested session without a name maps to
                // "no-name".
                Object nameValue = ((Map<?, ?>) data.get("session")).get("name");
                return nameValue != null ? nameValue.toString() : "no-name";
            } else {
                return "??";
            }
        } else {
            return "";
        }
    }
    
    private static String getStyledLabel(String color, String label) {
        // The same color is used for the table border and the cell background, and the whole table
        // is wrapped in angle brackets as a Graphviz HTML-like label.
        return String.format("<<table " +
                                     "border='1' " +
                                     "cellborder='1' cellspacing='2' " +
                                     "style='rounded' " +
                                     "color='%s'" +
                                     "><tr><td " +
                                     "style='rounded' " +
                                     "bgcolor='%s'" +
                                     ">%s</td></tr></table>>", color, color,
                             StringUtils.htmlSanitize(label, true));
    }
    
    @Override
    public StateSpaceEdge.Visitor visitorWith(GvEdge attributes) {
        return bEventEdge -> {
            BEvent event = bEventEdge.getBEvent();
            if (isStoryLineEvent(event)) {
                // The cast relies on storyline events carrying a Rhino NativeObject as data.
                NativeObject data = (NativeObject) event.getData();
                Object highLevel = data != null ? data.get("highLevel") : null;
                // Only a value equal to Boolean true counts as high level, giving font size 12;
                // anything else, including a missing flag, gives 6.
                boolean isHighLevel = highLevel != null && highLevel.equals(true);
                attributes.fontSize(isHighLevel ? 12 : 6);
                String color = getNodeColor(event);
                attributes.label(getEdgeLabel(event, color)).fillColor(color);
            }
        };
    }
    
    private static boolean isStoryLineEvent(BEvent bEvent) {
        // True only when the event data has a "lib" entry that is the String "story-lines"; events
        // without data or with a non-string lib give false.
        return BpHelper.getEventData(bEvent)
                .map(data -> data.get("lib"))
                .filter(s -> s instanceof String)
                .map(s -> (String) s)
                .filter(lib -> "story-lines".equals(lib))
                .isPresent();
    }
    
    private static boolean isStartSessionEvent(BEvent bEvent) {
        return bEvent.getName().startsWith("StartSession");
    }
    
    private static boolean isEndSessionEvent(BEvent bEvent) {
        return bEvent.getName().startsWith("EndOfAction");
    }
    
    private String getHexColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }
    
    /**
     * Steps hue by 59 degrees from 200, saturation by 11 and brightness by 7 points, each wrapped.
     * Index 0 gives hue 200, saturation 12, brightness 95; index 3 gives hue 377 mod 360 = 17,
     * saturation 45, brightness 74.
     */
    public static Color getHSV(int index) {
        float hue = (200 + index * 59) % 360;
        float saturation = 12 + ((11*index) % 90f);
        float brightness = 95 - ((7*index) % 30f);
        
        return getRGBColor(hue, saturation / 100, brightness / 100);
    }
    
    /**
     * Returns the first size colors of the getHSV sequence in index order; size 0 or less gives an
     * empty list.
     */
    public static List<Color> showColorsRainbow(int size) {
        List<Color> colors = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            colors.add(getHSV(i));
        }
        
        return colors;
    }
    
    /**
     * Converts an HSV color (hue in degrees, saturation and value as fractions) to RGB.
     * @param H hue in degrees
     * @param S saturation fraction
     * @param V value fraction
     * @return rgb float fraction
     */
    public static Color getRGBColor(float H, float S, float V) {
        
        float M = 255 * V;
        float m = M * (1 - S);
        // z is the rising or falling middle channel within the hue's 60-degree sector; for H 200,
        // S 0.12, V 0.95, M is 242.25, m is 213.18, and H/60 mod 2 is 1.33, so z is 29.07 times
        // 0.67, about 19.4.
        float z = (M - m) * (1 - Math.abs((H / 60) % 2 - 1));
        // These defaults cover hue below 60, and also any hue outside 0 to 360, since no branch
        // matches it.
        float R = M;
        float G = z + m;
        float B = m;
        
        if (60 <= H && H < 120) {
            R = z + m;
            G = M;
            B = m;
        } else if (120 <= H && H < 180) {
            R = m;
            G = M;
            B = z + m;
        } else if (180 <= H && H < 240) {
            // With the example above this sector gives R 213.18, G about 232.6, B 242.25, that is
            // about 0.84, 0.91 and 0.95 after division.
            R = m;
            G = z + m;
            B = M;
        } else if (240 <= H && H < 300) {
            R = z + m;
            G = m;
            B = M;
        } else if (300 <= H && H < 360) {
            R = M;
            G = m;
            B = z + m;
        }
        
        // Division brings each channel into 0 to 1 as the float Color constructor requires.
        R = Math.abs(R / 255);
        G = Math.abs(G / 255);
        B = Math.abs(B / 255);
        return new Color(R, G, B);
    }
}
