/*
 * Builds a copy of a JSONObject whose equals compares content through similar. Nested objects and
 * arrays are wrapped recursively in the same way.
 */
package torrotro.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquialiableJsonObject extends JSONObject {
	public EquialiableJsonObject(JSONObject object) {
		object.keySet().forEach(key -> {
			Object value = object.get(key);
			if (value instanceof JSONObject)
				value = new EquialiableJsonObject((JSONObject) value);
			else if (value instanceof JSONArray)
				value = new EquialiableJsonArray((JSONArray) value);
			this.put(key, value);
		});
	}

	@Override
	public boolean equals(Object other) {
		return this.similar(other);
	}

	@Override
	public int hashCode() {
		// Adds key hash plus value hash for each entry, so the result does not depend on key
		// order. Nested values use the wrappers' hashes.
		return this.keySet().stream().map(key -> key.hashCode() + get(key).hashCode()).mapToInt(Integer::intValue)
				.sum();
	}

}
