/*
 * Rebuilds a BPjs event from JSON holding a "name" text and an optional "data" value, turning the
 * data into Rhino values. Arrays become NativeArray and objects become NativeObject, both
 * recursively. An object whose "class" names a NativeFunction subclass is instead restored from
 * its base64 "object" field in the stored scope. Numbers are read as Double, and other scalars use
 * Jackson's default mapping.
 */
package torrotro.runsourceio;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.deser.std.StdDeserializer;
import org.codehaus.jackson.node.ArrayNode;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

class BEventDeserializer extends StdDeserializer {

    /**
     * Scope passed to JsonTraceCodecUtils.deserializeBase64 when a function is restored.
     */
    Scriptable scope;

	public BEventDeserializer(Scriptable scope) {
		super(BEvent.class);
        this.scope = scope;
	}

	@Override
	public Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
			throws IOException {
		JsonNode jsonNode = jsonParser.getCodec().readTree(jsonParser);
		// The name is required: without a "name" field get returns null and asText throws a
		// NullPointerException.
		String name = jsonNode.get("name").asText();
        JsonNode data = jsonNode.get("data");
		// Empty strings are read as null objects and unknown properties are ignored; this mapper
		// reads the scalar leaves at every depth.
		final ObjectMapper mapper = new ObjectMapper()
                .enable(DeserializationConfig.Feature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
                .disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
        Object dataValue = null;
        // Both an absent "data" field and a JSON null give an event with null data.
        if (data != null && !data.isNull()){
            dataValue = deserializeData(data, mapper);
        }

        return new BEvent(name, dataValue);
	}

    private Object deserializeData(JsonNode data, final ObjectMapper mapper) throws IOException {
        Object dataValue;
        if( data.isContainerNode()){
            if ( data.isArray()){
                dataValue = arrayToNativeArray( (ArrayNode) data, mapper);
            } else if (isNativeFunction(data)) {
                dataValue = getNativeFunction(data.get("object"));
            } else {
                dataValue = mapToNativeObject(data, mapper);
            }
        } else if (data.isNumber()) {
            // Numbers are read as Double, so an integer 3 becomes 3.0.
            dataValue = mapper.readValue(data, Double.class);
        } else {
            // Remaining scalars such as text and booleans become String and Boolean through
            // Jackson's default Object mapping.
            dataValue = mapper.readValue(data,Object.class);
        }
        return dataValue;
    }

    /**
     * Returns null when the "object" field is missing.
     */
    private ScriptableObject getNativeFunction(JsonNode data) {
        if (data != null) {
            return JsonTraceCodecUtils.deserializeBase64(data.asText(),scope);
        }
        return null;
    }

    /**
     * Loads the class named in "class"; a name that cannot be found returns false, so the object
     * falls back to a plain NativeObject.
     */
    private boolean isNativeFunction(JsonNode data) {
        JsonNode aClass = data.get("class");
        try {
            return aClass != null && NativeFunction.class.isAssignableFrom(Class.forName(aClass.asText()));
        } catch (ClassNotFoundException c) {
            return false;
        }
    }

    private NativeObject mapToNativeObject(JsonNode map, ObjectMapper mapper) throws IOException {
        NativeObject nativeObject = new NativeObject();
        Iterator<Map.Entry<String, JsonNode>> it = map.getFields();
        while (it.hasNext()){
            Map.Entry<String, JsonNode> ent = it.next();
            Object deserializedData = deserializeData(ent.getValue(), mapper);
            // Each value goes back through deserializeData, so nested objects and arrays keep
            // their structure; the object itself is the start scriptable for put.
            nativeObject.put(ent.getKey(),nativeObject, deserializedData);
        }
        return nativeObject;
    }

    private NativeArray arrayToNativeArray(ArrayNode array, final ObjectMapper mapper) throws IOException {
        // Sized to the JSON array length so each element keeps its index and order.
        Object[] l = new Object[array.size()];
        for (int i = 0; i < array.size() ; i++) {
            JsonNode item = array.get(i);
            l[i] = deserializeData(item, mapper);
        }
        return new NativeArray(l);
    }

}
