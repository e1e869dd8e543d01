/*
 * Writes sets of BPjs event runs as an XES log in XML using OpenXES. Each run becomes a trace
 * named "Trace number n", and each event becomes an XES event named after the BEvent. The event's
 * data turns into attributes through the recursive dataToXAttribute. All log elements come from
 * one shared factory. createLog separately builds a fixed sample log.
 */
package torrotro.runsourceio;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.extension.std.XOrganizationalExtension;
import org.deckfour.xes.extension.std.XTimeExtension;
import org.deckfour.xes.factory.XFactory;
import org.deckfour.xes.factory.XFactoryRegistry;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeContainer;
import org.deckfour.xes.model.XAttributeDiscrete;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeLiteral;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.deckfour.xes.out.XesXmlSerializer;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.ScriptableObject;

public class XesEncoder {

    /**
     * The registry's current default factory is shared by every method here, and all log, trace,
     * event and attribute objects are created through it.
     */
    public static XFactory factory = XFactoryRegistry.instance().currentDefault();

    /**
     * Opens the file through newOutputStream, which replaces any existing file, and closes the
     * stream once the log is written.
     */
    public static void writeEnsemble(Path destination, Set<List<BEvent>> ensemble) throws IOException {
        try (OutputStream bw = newOutputStream(destination)) {
            writeEnsemble(bw, ensemble);
        }
    }

    /**
     * Builds the whole log in memory and serializes it in one step at the end. The given stream is
     * not closed here. Traces are added in the ensemble's iteration order.
     */
    public static void writeEnsemble(OutputStream oStream, Set<List<BEvent>> ensemble) throws IOException {
        XLog log = factory.createLog();
        log.getExtensions().add(XTimeExtension.instance());
        log.getExtensions().add(XConceptExtension.instance());
        log.getExtensions().add(XOrganizationalExtension.instance());

        int count = 0;
        for (List<BEvent> run : ensemble) {
            XTrace trace = factory.createTrace();
            // The post-increment numbers traces from zero, so the first trace is named "Trace
            // number 0".
            XConceptExtension.instance().assignName(trace, "Trace number " + count++);

            for (BEvent bEvent : run) {
                XEvent xEvent = factory.createEvent();
                XAttributeMap attributes = xEvent.getAttributes();
                Object data = bEvent.getData();

                // Each entry of Map data becomes its own top-level event attribute, so data
                // {a:"x"} gives a literal attribute a="x". Any other non-null data goes under the
                // single key "data", and null data adds no attribute.
                if (data instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                        attributes.put(entry.getKey().toString(), dataToXAttribute(entry.getKey().toString(), entry.getValue()));
                    }
                } else if (data != null) {
                    attributes.put("data", dataToXAttribute("data", data));
                }

                // The name is assigned after the data attributes, so a data key equal to the
                // concept-name key is overwritten by the event name.
                XConceptExtension.instance().assignName(xEvent, bEvent.getName());
                trace.add(xEvent);
            }

            log.add(trace);
        }

        new XesXmlSerializer().serialize(log, oStream);
    }

    /**
     * Removes any existing file and creates an empty one. The buffered stream it returns belongs
     * to the caller, who must close it.
     */
    public static BufferedOutputStream newOutputStream(Path path) throws IOException {
        createLog();

        File file = path.toFile();
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * Maps a value to an XES attribute, with null becoming the literal "null". Arrays, lists and
     * scriptable objects become attribute lists keyed by index ("0", "1", ...) or by property id,
     * and Maps become containers. Numbers fall through to toString, so 3.5 is stored as the
     * literal "3.5".
     */
    private static XAttribute dataToXAttribute(String key, Object data) {
        if (data == null) {
            data = "null";
        }
        if (data instanceof String) {
            return factory.createAttributeLiteral(key, (String) data, null);
        } else if (data instanceof Boolean) {
            return factory.createAttributeBoolean(key, (Boolean) data, null);
        } else if (data instanceof NativeArray) {
            XAttributeList attribute = factory.createAttributeList(key,null);
            int count = 0;
            // NativeArray is iterated directly, and the keys count from zero in iteration order.
            for (Object element : (NativeArray) data) {
                String elementKey = String.valueOf(count++);
                attribute.getAttributes().put(elementKey,dataToXAttribute(elementKey, element));
            }
            return attribute;
        } else if (data instanceof NativeSet) {
            NativeSet ns = (NativeSet)data;
            NativeArray nativeArray = JsonTraceCodecUtils.nativeSetToArray(ns);
            Object[] nativeSetList = Arrays.stream(nativeArray.toArray()).toArray();
            // The set is turned into an Object[] in its iteration order, unsorted, and passed back
            // in, so its elements get index keys.
            return dataToXAttribute(key, nativeSetList);
        } else if (data instanceof ScriptableObject) {
            XAttributeList attribute = factory.createAttributeList(key,null);
            ScriptableObject sob = (ScriptableObject)data;
            for(Object id : sob.getIds()) {
                attribute.getAttributes().put(id.toString(),dataToXAttribute(id.toString(), sob.get(id)));
            }
            return attribute;
        } else if (data instanceof Object[]) {
            XAttributeList attribute = factory.createAttributeList(key,null);
            Object[] array = (Object[]) data;
            for (int i = 0; i < array.length; i++) {
                String elementKey = String.valueOf(i);
                attribute.getAttributes().put(elementKey,dataToXAttribute(elementKey, array[i]));
            }
            return attribute;
        } else if (data instanceof Map) {
            Map<?, ?> mp = (Map<?, ?>) data;
            XAttributeContainer attribute = factory.createAttributeContainer(key,null);
            mp.forEach((k,v) -> attribute.getAttributes().put(k.toString(), dataToXAttribute(k.toString(), v)));
            return attribute;
        } else if (data instanceof List) {
            XAttributeList attribute = factory.createAttributeList(key,null);
            int count = 0;
            for (Object element : (List<?>) data) {
                String elementKey = String.valueOf(count++);
                attribute.getAttributes().put(elementKey,dataToXAttribute(elementKey, element));
            }
            return attribute;
        } else if (data instanceof Set) {
            // Java sets are handled the same way as NativeSet: converted to an array in iteration
            // order, with no sorting.
            Object[] nativeSetList = Arrays.stream(((Set<?>)data).toArray()).toArray();
            return dataToXAttribute(key, nativeSetList);
        }

        // Recursing with the string form always lands in the String branch, so this adds exactly
        // one more call.
        return dataToXAttribute(key, data.toString());
    }

    /**
     * Builds and returns a sample log without writing it anywhere. It has three traces of ten
     * events each. Every event carries literal x="abcdefg" with a nested literal test="subsub",
     * discrete y=3, a timestamp, the name "myName" and the resource "myResource".
     */
    public static XLog createLog() {
        XLog log = factory.createLog();
        log.getExtensions().add(XTimeExtension.instance());
        log.getExtensions().add(XConceptExtension.instance());
        log.getExtensions().add(XOrganizationalExtension.instance());

        for (int i = 0; i < 3; i++) {
            XTrace trace = factory.createTrace();
            XConceptExtension.instance().assignName(trace, "Trace number " + i);

            for (int j = 0; j < 10; j++) {
                XEvent event = factory.createEvent();
                XAttributeMap attributes = event.getAttributes();

                // Adding a literal attribute with a nested attribute
                XAttributeLiteral x = factory.createAttributeLiteral("x", "abcdefg", null);
                attributes.put(x.getKey(), x);
                x.getAttributes().put("test", factory.createAttributeLiteral("test", "subsub", null));

                // Adding a long attribute
                XAttributeDiscrete y = factory.createAttributeDiscrete("y", 3L, null);
                attributes.put(y.getKey(), y);

                // Timestamps step by ten seconds from the epoch: j=0 gives 0 ms and j=9 gives
                // 90000 ms.
                XTimeExtension.instance().assignTimestamp(event, new Date(j * 10000));
                XConceptExtension.instance().assignName(event, "myName");
                XOrganizationalExtension.instance().assignResource(event, "myResource");

                trace.add(event);
            }

            log.add(trace);
        }
        return log;
    }
}
