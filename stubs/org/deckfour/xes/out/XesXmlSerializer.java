// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.out;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.XAttribute;
import org.deckfour.xes.model.XAttributeList;
import org.deckfour.xes.model.XAttributeMap;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

/** Writes a log as XES XML (IEEE 1849 / XES 2.0, with nested attributes). */
public class XesXmlSerializer {
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    public void serialize(XLog log, OutputStream out) throws IOException {
        Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        w.write("<log xes.version=\"2.0\" xes.features=\"nested-attributes\">\n");
        for (XExtension ext : log.getExtensions()) {
            w.write("\t<extension name=\"" + escape(ext.getName()) + "\" prefix=\"" + escape(ext.getPrefix())
                    + "\" uri=\"" + escape(ext.getUri()) + "\"/>\n");
        }
        // This stub writes no global or classifier elements after the extensions, unlike OpenXES,
        // which writes both ahead of the log's attributes.
        writeAttributes(w, log.getAttributes(), "\t");
        for (XTrace trace : log) {
            w.write("\t<trace>\n");
            writeAttributes(w, trace.getAttributes(), "\t\t");
            for (XEvent event : trace) {
                w.write("\t\t<event>\n");
                writeAttributes(w, event.getAttributes(), "\t\t\t");
                w.write("\t\t</event>\n");
            }
            w.write("\t</trace>\n");
        }
        w.write("</log>\n");
        w.flush();
    }

    private void writeAttributes(Writer w, XAttributeMap attributes, String indent) throws IOException {
        for (XAttribute att : attributes.values()) {
            Object value = att.getValue();
            // A value that is not a String, Date, Long or Boolean falls through to the list or
            // container tag in this stub, unlike OpenXES, which also writes float and id
            // attributes.
            String tag = (value instanceof String) ? "string"
                    : (value instanceof Date) ? "date"
                    : (value instanceof Long) ? "int"
                    : (value instanceof Boolean) ? "boolean"
                    : (att instanceof XAttributeList) ? "list" : "container";
            w.write(indent + "<" + tag + " key=\"" + escape(att.getKey()) + "\"");
            if (value != null) {
                String text = (value instanceof Date) ? DATE_FORMAT.format(((Date) value).toInstant()) : value.toString();
                w.write(" value=\"" + escape(text) + "\"");
            }
            if (att.getAttributes().isEmpty()) {
                w.write("/>\n");
            } else if (att instanceof XAttributeList) {
                // a list's members go in its <values> element
                w.write(">\n" + indent + "\t<values>\n");
                writeAttributes(w, att.getAttributes(), indent + "\t\t");
                w.write(indent + "\t</values>\n" + indent + "</" + tag + ">\n");
            } else {
                w.write(">\n");
                writeAttributes(w, att.getAttributes(), indent + "\t");
                w.write(indent + "</" + tag + ">\n");
            }
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
    }
}
