/*
 * Builds a copy of a JSONArray whose equals compares content through similar. Nested objects and
 * arrays are wrapped recursively so that they compare the same way.
 */
package torrotro.util;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquialiableJsonArray extends JSONArray {
	public EquialiableJsonArray(JSONArray array) {
		array.forEach(item -> {
			if (item instanceof JSONObject) {
				this.put(new EquialiableJsonObject((JSONObject) item));
			} else if (item instanceof JSONArray) {
				this.put(new EquialiableJsonArray((JSONArray) item));
			} else {
				this.put(item);
			}
		});
	}

	@Override
	public boolean equals(Object other) {
		return this.similar(other);
	}

	@Override
	public int hashCode() {
		// Sums the element hashes, so arrays with the same elements in any order, like [1,2] and
		// [2,1], share a hash.
		return this.toList().stream().map(Objects::hashCode).mapToInt(Integer::intValue).sum();
	}
}
