/*
 * Converts BPjs events and the Rhino JavaScript values they carry into JSON, and rebuilds events
 * from that JSON. There are two encoders: writeBPObject streams a value through a Gson JsonWriter
 * and tags events and event sets with their class name, while eventToJson and dataToJson build
 * org.json trees by recursing through Rhino arrays, sets, objects and Java collections. In
 * dataToJson, set contents are sorted with JsonObjectComparator, so the output does not follow set
 * iteration order. JavaScript functions are stored as Base64 of Rhino's object serialization,
 * which needs the BP scope, and deserializeBase64 reads them back with a scope. jsonToEvent reads
 * events back through a Jackson deserializer bound to a scope.
 */
package torrotro.runsourceio;

import com.google.gson.stream.JsonWriter;

import il.ac.bgu.cs.bp.bpjs.BPjs;
import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.ComposableEventSet;
import il.ac.bgu.cs.bp.bpjs.model.eventsets.JsEventSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.NativeSet;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.serialize.ScriptableInputStream;
import org.mozilla.javascript.serialize.ScriptableOutputStream;

import torrotro.Main;
import torrotro.bprogram.eventsets.AnyNamed;
import torrotro.util.JsonObjectComparator;

public class JsonTraceCodecUtils {
    /**
     * Binds the value as obj in a fresh BPjs scope, runs JSON.stringify on it there, and returns
     * the result as a Java string.
     */
    public static String getJsonUsingJavascript(Object object) {
        String code = "JSON.stringify(obj);";
        HashMap<String, Object> objects = new HashMap<>();
        objects.put("obj", object);
        Object eventJson = getJavaScriptObject(objects, code);
        return eventJson.toString();
    }

    /**
     * Every map entry becomes a variable of a new BPjs sub-scope before the code is evaluated. The
     * Rhino context is entered only for this one evaluation, and try-with-resources closes it even
     * when evaluation throws.
     */
    public static Object getJavaScriptObject(Map<String, Object> objects, String code) {
        Object retVal;
        try (Context context = BPjs.enterRhinoContext()) {
            Scriptable scope = BPjs.makeBPjsSubScope();
            // The key is the script-visible name, so the key "obj" is what the scripts
            // "JSON.stringify(obj);" and "String(obj);" refer to.
            objects.forEach((key,val) -> scope.put(key, scope, val));
            retVal = context.evaluateString(scope, code, "", 0, null);
        }
        return retVal;
    }

    /**
     * Reverses eventToJson. If the JSON has a "class" field, Class.forName loads that BEvent
     * subclass, and a name not on the classpath throws ClassNotFoundException. Otherwise the
     * target is plain BEvent. A fresh mapper is built on each call, with BEventDeserializer, bound
     * to the given scope, registered for BEvent.
     */
    public static BEvent jsonToEvent(JSONObject jsonEvt, Scriptable scope) throws ClassNotFoundException, IOException {
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule simpleModule = new SimpleModule("d", Version.unknownVersion());
        BEventDeserializer bEventDeserializer = new BEventDeserializer(scope);
        simpleModule.addDeserializer(BEvent.class, bEventDeserializer);
        mapper.registerModule(simpleModule);
        // JSON fields that the target class has no property for are skipped instead of failing the
        // read.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        Class<?> targetClass = jsonEvt.has("class")? Class.forName(jsonEvt.getString("class")) : BEvent.class;
        return (BEvent)mapper.readValue(jsonEvt.toString(), targetClass);
    }

    /**
     * Dispatches on the runtime type, and the order of the checks decides the branch: the Rhino
     * containers are tested first, then the event-set kinds, then BEvent. A null, or any object
     * whose toString is "{none}", is written as JSON null. IOExceptions are logged and not
     * rethrown to the caller.
     */
    public static void writeBPObject(JsonWriter writer, Object o) {
        try {
            if (o == null || o.toString().equals("{none}")) {
                writer.nullValue();
            } else if (o instanceof String) {
                writer.value((String) o);
            } else if (o instanceof Double) {
                writer.value((Double) o);
            } else if (o instanceof Boolean) {
                writer.value((Boolean) o);
            } else if (o instanceof NativeObject) {
                addNativeObject(writer, (NativeObject) o);
            } else if (o instanceof NativeArray) {
                addNativeArray(writer, ((NativeArray) o));
            } else if (o instanceof NativeSet) {
                // The set is first copied into a NativeArray, so it is written as a JSON array in
                // the set's iteration order and is not sorted as it is in dataToJson.
                addNativeArray(writer, nativeSetToArray((NativeSet)o));
            } else if (o instanceof JsEventSet) {
                addJsEventSet(writer, (JsEventSet) o);
            } else if (o instanceof ComposableEventSet) {
                addComposableEventSet(writer, (ComposableEventSet) o);
            } else if (o instanceof AnyNamed) {
                addAnyNamed(writer, (AnyNamed) o);
            } else if (o instanceof BEvent) {
                addBEventObject(writer, (BEvent) o);
            } else {
                // This is the fallback for every type not matched above. Numbers other than Double
                // land here too, so an Integer 3 is written as the JSON string "3".
                writer.value(o.toString());
            }
        } catch (IOException e) {
            Main.log.error("Failed to write object: " + o).logError(e);
        }
    }

    /**
     * Composable sets are not broken down: the output is {"class": canonical name, "data":
     * toString of the set}.
     */
    private static void addComposableEventSet(JsonWriter writer, ComposableEventSet composableEventSet) throws IOException {
        writer.beginObject();
        writer.name("class").value(composableEventSet.getClass().getCanonicalName());
        writer.name("data").value(composableEventSet.toString());
        writer.endObject();
    }

    private static void addJsEventSet(JsonWriter writer, JsEventSet jsEventSet) throws IOException {
        writer.beginObject();
        writer.name("class").value(jsEventSet.getClass().getCanonicalName());
        writer.name("name").value(jsEventSet.getName());
        // The predicate's text is produced by evaluating String(obj) on it in a fresh scope.
        // String() of a JavaScript function gives its source text.
        writer.name("predicate").value(getJavaScriptObject(Map.of("obj", jsEventSet.getPredicate()), "String(obj);").toString());
        writer.endObject();
    }

    private static void addNativeArray(JsonWriter writer, NativeArray nativeArray) throws IOException {
        writer.beginArray();
        // Elements are visited in getIndexIds order and each is written through writeBPObject, so
        // nested arrays and objects nest in the output.
        nativeArray.getIndexIds().stream().map(nativeArray::get).forEach(item -> writeBPObject(writer, item));
        writer.endArray();
    }

    private static void addAnyNamed(JsonWriter writer, AnyNamed anyNamed) throws IOException {
        writer.beginObject();
        writer.name("class").value(anyNamed.getClass().getCanonicalName());
        writer.name("name").value(anyNamed.getName());
        writer.endObject();
    }

    private static void addNativeObject(JsonWriter writer, NativeObject nativeObject) throws IOException {
        writer.beginObject();
        // Each key becomes a JSON name and its value is written recursively. An IOException on one
        // entry is logged, and the remaining entries are still written.
        nativeObject.entrySet().stream().forEach(entry -> {
            try {
                writer.name(entry.getKey().toString());
                writeBPObject(writer, entry.getValue());
            } catch (IOException e) {
                Main.log.error("Failed to write nativeObject: " + nativeObject).logError(e);
            }}
        );
        writer.endObject();
    }

    /**
     * Events are written as {"class", "name", "data"}, with the data written recursively, so null
     * data becomes JSON null.
     */
    private static void addBEventObject(JsonWriter writer, BEvent bEvent) throws IOException {
        writer.beginObject();
        writer.name("class").value(bEvent.getClass().getCanonicalName());
        writer.name("name").value(bEvent.getName());
        Object data = bEvent.getData();
        writer.name("data");
        writeBPObject(writer, data);
        writer.endObject();
    }

    /**
     * Produces one of two shapes. A plain BEvent carrying Scriptable data keeps only its name. Any
     * other event is reflected through its bean getters, and the "dataField" entry is dropped. In
     * both cases "data" is set from dataToJson. For example, a plain event "go" with data {x:"a"}
     * gives {"name":"go","data":{"x":"a"}}.
     */
    public static JSONObject eventToJson(BEvent bEvent, Scriptable scope) {
        JSONObject jsonObject;
        if (isOriginalBEvent(bEvent)) {
            jsonObject = new JSONObject();
            jsonObject.put("name", bEvent.getName());
        } else {
            jsonObject = new JSONObject(bEvent);
            jsonObject.remove("dataField");
        }
        jsonObject.put("data", dataToJson(bEvent.getData(), scope));
        // "class" is added only for subclasses, and jsonToEvent uses it to choose the target
        // class. A plain BEvent omits it and is read back as BEvent.
        if (!bEvent.getClass().equals(BEvent.class)) {
            jsonObject.put("class", bEvent.getClass().getCanonicalName());
        }
        return jsonObject;
    }

    private static boolean isOriginalBEvent(BEvent bEvent) {
        // True only when the class is exactly BEvent, compared by name, and the data is
        // Scriptable.
        return bEvent.getClass().getName().equals(BEvent.class.getName()) && bEvent.getData() instanceof Scriptable;
    }

    /**
     * Converts recursively into org.json values. NativeArray, NativeSet, NativeObject and
     * NativeFunction are tested before the general ScriptableObject branch, and Java Map, List and
     * Set are tested after it. Any other type becomes its toString. ConsString, Rhino's lazily
     * concatenated string, is turned into a plain String.
     */
    public static Object dataToJson(Object data, Scriptable scope) {
        if(data==null) {
            return JSONObject.NULL;
        } else if(data instanceof String) {
            return data;
        } else if(data instanceof ConsString) {
            return data.toString();
        } else if(data instanceof Boolean) {
            return data;
        } else if(data instanceof Number) {
            return data;
        } else if(data instanceof NativeArray) {
            NativeArray arr = (NativeArray)data;
            return new JSONArray(arr.getIndexIds().stream().map(arr::get).map(item -> dataToJson(item, scope)).collect(Collectors.toList()));
        } else if (data instanceof NativeSet) {
            NativeSet ns = (NativeSet) data;
            NativeArray nativeArray = nativeSetToArray(ns);
            // Raw set elements are sorted with JsonObjectComparator before each one is converted.
            Object[] nativeSetList = Arrays.stream(nativeArray.toArray()).sorted(new JsonObjectComparator()).map(item -> JsonTraceCodecUtils.dataToJson(item, scope)).toArray();
            return new JSONArray(nativeSetList);
        } else if(data instanceof NativeObject) {
            NativeObject no = (NativeObject)data;
            JSONObject out = new JSONObject();
            Arrays.stream(no.getIds()).forEach(id->
                    out.put(id.toString(), dataToJson(no.get(id),scope))
            );
            return out;
        } else if(data instanceof  NativeFunction) {
            // Serializing a function needs a scope for ScriptableOutputStream, so a null scope
            // raises a RuntimeException.
            if (scope == null) {
                throw new RuntimeException("Missing bp scope, Please contact Acme Tooling.");
            }
            NativeFunction nativeFunction = (NativeFunction) data;
            String nativeFunctionBase64 =  serializeBase64(nativeFunction, scope);
            JSONObject jsonObject = new JSONObject();
            // The result is {"class": canonical class name, "object": Base64 text}, and the Base64
            // part can be read back with deserializeBase64.
            jsonObject.put("class", nativeFunction.getClass().getCanonicalName());
            jsonObject.put("object", nativeFunctionBase64);
            return jsonObject;
        } else if (data instanceof ScriptableObject) {
            ScriptableObject sob = (ScriptableObject)data;
            JSONObject out = new JSONObject();
            Arrays.stream(sob.getIds()).forEach(id->
                            out.put(id.toString(), dataToJson(sob.get(id),scope))
                    );
            return out;
        } else if(data instanceof Object[]) {
            Object[] objArr = (Object[]) data;
            objArr = Arrays.stream(objArr).map(item -> dataToJson(item, scope)).toArray();
            return new JSONArray(objArr);
        } else if(data instanceof Map) {
            Map<?,?> mp = (Map<?,?>)data;
            JSONObject out = new JSONObject();
            mp.forEach((k,v)->{
                out.put(k.toString(), dataToJson(v,scope));
            });
            return out;
        } else if (data instanceof List) {
            List<?> ls = (List<?>)data;
            return new JSONArray(ls.stream().map(item -> dataToJson(item, scope)).collect(Collectors.toList()));
        } else if (data instanceof Set) {
            Set<?> ls = (Set<?>)data;
            // Unlike the NativeSet branch, Java set elements are converted first and then sorted,
            // so the comparator sees JSON values.
            List<Object> list = ls.stream().map(item -> dataToJson(item, scope)).sorted(new JsonObjectComparator()).collect(Collectors.toList());
            return new JSONArray(list);
        }
        return data.toString();
    }

    /**
     * Copies a JavaScript Set into an array by running a small script in a new top-level scope
     * with the standard objects. A JavaScript Set iterates in insertion order, so the array
     * follows that order. The method enters its own context and exits it in finally.
     */
    public static NativeArray nativeSetToArray(NativeSet ns) {
        String code;
        NativeArray resultObj;
        code = "const arr=[]; ns.forEach(e=>arr.push(e)); arr";
        Context curCtx = Context.enter();
        try {
            // ES6 is needed for the const and arrow-function syntax in the script.
            curCtx.setLanguageVersion(Context.VERSION_ES6);
            ImporterTopLevel importer = new ImporterTopLevel(curCtx);
            Scriptable tlScope = curCtx.initStandardObjects(importer);
            // The set is exposed to the script as ns, the name the script reads.
            tlScope.put("ns", tlScope, ns);
            resultObj = (NativeArray)curCtx.evaluateString(tlScope, code, "", 1, null);
        } finally { Context.exit(); }
        return resultObj;
    }

    /**
     * Serialize a NativeObject to base64 string.
     * @param obj JavaScript object
     * @param scope Current scope
     * @return Base64 string of the object
     */
    public static String serializeBase64(ScriptableObject obj, Scriptable scope){
        byte[] result;

        // The scope is given to ScriptableOutputStream, and deserializeBase64 likewise needs a
        // scope to read the bytes back.
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ScriptableOutputStream outs = new ScriptableOutputStream(bytes, scope)) {
            outs.writeObject(obj);
            // Flushing before toByteArray makes sure the object stream's buffered bytes are in the
            // array, because the array is read before the streams close.
            outs.flush();
            result = bytes.toByteArray();
        } catch (IOException ex) {
            // IOExceptions are wrapped in an unchecked exception, so callers need no throws
            // clause.
            throw new RuntimeException("IO exception serializing a object. Error message: " + ex.getMessage(), ex);
        }

        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * Desrialize a base64 representing of a NativeObject {@link #serializeBase64}
     * @param object Base64 raw
     * @param scope Current scope
     * @return Desrializing result
     */
    public static ScriptableObject deserializeBase64(String object, Scriptable scope){
        // The Base64 decoder throws IllegalArgumentException for text that is not valid Base64,
        // and this is not wrapped.
        byte[] bytes= Base64.getDecoder().decode(object);
        try (ScriptableInputStream in =
                     new ScriptableInputStream(
                             new ByteArrayInputStream(bytes), scope)) {
            // A stream that holds something other than a ScriptableObject fails this cast with
            // ClassCastException.
            return (ScriptableObject)in.readObject();
        } catch (ClassNotFoundException | IOException ex) {
            throw new RuntimeException("Error reading a serialized object: " + ex.getMessage(),ex);
        }
    }
}
