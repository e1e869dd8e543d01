/*
 * Static list and set helpers. The builders return new lists, while tail returns a view of its
 * input.
 */
package torrotro.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CollectionHelper {

	public static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}

	/**
	 * The Class argument lets an empty varargs call still produce a correctly typed EnumSet.
	 */
	public static <E extends Enum<E>> Set<E> toSet(Class<E> aClass, E... someItems) {
		EnumSet<E> retVal = EnumSet.noneOf(aClass);
		retVal.addAll(Arrays.asList(someItems));
		return retVal;
	}

	public static <E> List<E> concat(List<? extends E> l1, List<? extends E> l2) {
		// Sized for both inputs up front, with l1's items placed before l2's.
		ArrayList<E> retVal = new ArrayList<>(l1.size() + l2.size());
		retVal.addAll(l1);
		retVal.addAll(l2);
		return retVal;
	}

	public static <E, EE extends E> List<E> concat(List<? extends E> l1, EE item) {
		ArrayList<E> retVal = new ArrayList<>(l1.size() + 1);
		retVal.addAll(l1);
		retVal.add(item);
		return retVal;
	}

	/**
	 * Copies the set and sorts it by natural order, leaving the input untouched.
	 */
	public static <T extends Comparable<? super T>> List<T> toOrderedList(Set<T> in) {
		List<T> retVal = new ArrayList<T>(in.size());
		retVal.addAll(in);
		Collections.sort(retVal);
		return retVal;
	}

	public static <E> List<E> tail(List<E> list) {
		// A non-empty list gives a subList view backed by the input: [a, b, c] gives [b, c], and
		// changes to the input show through.
		return list.isEmpty() ? Collections.emptyList() : list.subList(1, list.size());
	}

	public static String makeString(List<?> items, String delimiter) {
		// Null items become "null" through Objects.toString.
		return items.stream().map(itm -> Objects.toString(itm))
				.collect(Collectors.joining(delimiter));
	}
}
