package torrotro.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonObjectComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		// Nulls (JSON null values) come first
		if (o1 == null || o2 == null) {
			// Null sorts before non-null, and two nulls are equal. For example, (null, "x") gives
			// 0 - 1 = -1.
			return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
		}

		// Objects of different types are ordered by their class simple names
		if (!o1.getClass().equals(o2.getClass())) {
			// Values of different classes are ordered by simple name, so Integer 1 sorts before
			// Long 1.
			return o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
		}

		// Compare Maps if the Objects are JSONObjects
		if (o1 instanceof JSONObject) {
			// toMap turns nested values into Maps and Lists, which the branches below handle.
			Map<String, Object> o1Map = ((JSONObject) o1).toMap();
			Map<String, Object> o2Map = ((JSONObject) o2).toMap();
			return compareMaps(o1Map, o2Map);
		}

		if (o1 instanceof Map) {
			Map<String, Object> o1Map = (Map) o1;
			Map<String, Object> o2Map = (Map) o2;
			return compareMaps(o1Map, o2Map);
		}

		// Compare Iterators if the Objects are JSONArrays
		if (o1 instanceof JSONArray) {
			JSONArray array1 = (JSONArray) o1;
			JSONArray array2 = (JSONArray) o2;
			// A shorter array sorts first. Arrays of equal length are compared element by element.
			if (array1.length() != array2.length()) {
				return array1.length() - array2.length();
			}
			Iterator array1Iterator = array1.iterator();
			Iterator array2Iterator = array2.iterator();
			return compareIterable(array1Iterator, array2Iterator);
		}

		if (o1 instanceof List) {
			List list1 = (List) o1;
			List list2 = (List) o2;
			if (list1.size() != list2.size()) {
				return list1.size() - list2.size();
			}
			Iterator list1Iterator = list1.iterator();
			Iterator list2Iterator = list2.iterator();
			return compareIterable(list1Iterator, list2Iterator);
		}

		// Anything else is compared as strings
		return o1.toString().compareTo(o2.toString());
	}

	/**
	 * Callers pass sequences of equal length. The first pair that is not Objects.equals decides
	 * the result.
	 */
	private Integer compareIterable(Iterator o1Iterator, Iterator o2Iterator) {
		while (o1Iterator.hasNext()) {
			Object array1Object = o1Iterator.next();
			Object array2Object = o2Iterator.next();
			if (!Objects.equals(array1Object, array2Object)) {
				return compare(array1Object, array2Object);
			}
		}
		return 0;
	}

	private int compareMaps(Map<String, Object> o1Map, Map<String, Object> o2Map) {
		// Compare sizes
		if (o1Map.size() != o2Map.size()) {
			return o1Map.size() - o2Map.size();
		}

		// If the key sets differ, compare the sorted keys
		if (!o1Map.keySet().equals(o2Map.keySet())) {

			Iterator<String> o1Keys = o1Map.keySet().stream().sorted().iterator();
			Iterator<String> o2Keys = o2Map.keySet().stream().sorted().iterator();

			return compareIterable(o1Keys, o2Keys);
		}

		// Otherwise, sort the keys and compare their values
		List<String> sortedKeys = o1Map.keySet().stream().sorted().collect(Collectors.toList());
		for (String key : sortedKeys) {
			int valuesComparison = compare(o1Map.get(key), o2Map.get(key));
			if (valuesComparison != 0) {
				return valuesComparison;
			}
		}
		return 0;
	}
}
