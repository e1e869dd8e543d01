// A small replacement for OpenXES (org.deckfour.xes), written from the calls torrotro.runsourceio.XesEncoder makes.
package org.deckfour.xes.factory;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import org.deckfour.xes.extension.XExtension;
import org.deckfour.xes.model.*;

/** Creates XES logs, traces, events and attributes (the extension argument is not kept). */
public interface XFactory {
    XLog createLog();
    XTrace createTrace();
    XEvent createEvent();
    XAttributeLiteral createAttributeLiteral(String key, String value, XExtension extension);
    XAttributeDiscrete createAttributeDiscrete(String key, long value, XExtension extension);
    XAttribute createAttributeBoolean(String key, boolean value, XExtension extension);
    XAttribute createAttributeTimestamp(String key, Date value, XExtension extension);
    XAttributeList createAttributeList(String key, XExtension extension);
    XAttributeContainer createAttributeContainer(String key, XExtension extension);

    /** The in-memory implementation. */
    class Naive implements XFactory {
        public XLog createLog() { return new Log(); }
        public XTrace createTrace() { return new Trace(); }
        public XEvent createEvent() { return new Event(); }
        public XAttributeLiteral createAttributeLiteral(String key, String value, XExtension extension) { return new Literal(key, value); }
        public XAttributeDiscrete createAttributeDiscrete(String key, long value, XExtension extension) { return new Discrete(key, value); }
        /**
         * Booleans and timestamps come back as the plain Attribute class, holding the boxed value
         * or the Date, unlike OpenXES, which returns typed boolean and timestamp attributes.
         */
        public XAttribute createAttributeBoolean(String key, boolean value, XExtension extension) { return new Attribute(key, value); }
        public XAttribute createAttributeTimestamp(String key, Date value, XExtension extension) { return new Attribute(key, value); }
        public XAttributeList createAttributeList(String key, XExtension extension) { return new AttributeList(key); }
        public XAttributeContainer createAttributeContainer(String key, XExtension extension) { return new Container(key); }
    }

    class Event implements XEvent {
        private final XAttributeMap attributes = new XAttributeMap.Impl();
        public XAttributeMap getAttributes() { return attributes; }
    }

    class Trace extends ArrayList<XEvent> implements XTrace {
        private final XAttributeMap attributes = new XAttributeMap.Impl();
        public XAttributeMap getAttributes() { return attributes; }
    }

    class Log extends ArrayList<XTrace> implements XLog {
        private final XAttributeMap attributes = new XAttributeMap.Impl();
        private final Set<XExtension> extensions = new LinkedHashSet<>();
        public XAttributeMap getAttributes() { return attributes; }
        public Set<XExtension> getExtensions() { return extensions; }
    }

    class Attribute implements XAttribute {
        private final String key;
        private final Object value;
        private final XAttributeMap attributes = new XAttributeMap.Impl();
        Attribute(String key, Object value) { this.key = key; this.value = value; }
        public String getKey() { return key; }
        public Object getValue() { return value; }
        public XAttributeMap getAttributes() { return attributes; }
    }

    class Literal extends Attribute implements XAttributeLiteral { Literal(String key, String value) { super(key, value); } }
    class Discrete extends Attribute implements XAttributeDiscrete { Discrete(String key, long value) { super(key, value); } }
    /**
     * List and container attributes hold a null value and no member collection in this stub,
     * unlike OpenXES, where list and container attributes keep their child attributes.
     */
    class AttributeList extends Attribute implements XAttributeList { AttributeList(String key) { super(key, null); } }
    class Container extends Attribute implements XAttributeContainer { Container(String key) { super(key, null); } }
}
