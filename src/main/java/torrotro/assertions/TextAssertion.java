package torrotro.assertions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class represents an assertion on textual value, like the content of System.out or the file system.
 *
 */
public class TextAssertion implements Serializable {
	/** Modifiers for these assertions */
	public enum Modifier implements Serializable { 
		Negate, Regex, Trim, IgnoreWhiteSpace, IgnoreCase, Contains
	};

	private final Set<Modifier> modifiers;
	private final String expected;

	/**
	 * Constructs a text assertion
	 * @param expected The expected value
	 * @param modifiers Modifiers to this assertion.
	 */
	public TextAssertion(String expected, Set<Modifier> modifiers) {
		this.modifiers = modifiers;
		this.expected = expected;
	}

	/**
	 * Constructs a text assertion
	 * @param expected The expected value
	 * @param mdfs Modifiers to this assertion.
	 */
	public TextAssertion(String expected, Modifier... mdfs) {
		// EnumSet.noneOf gives a mutable empty set, which is why addAll can fill it after
		// delegating.
		this(expected, EnumSet.noneOf(Modifier.class));
		modifiers.addAll(Arrays.asList(mdfs));
	}

	/**
	 * Check that the assertion holds.
	 * @param actual The actual value
	 * @return True if the assertion is correct, false otherwise.
	 */
	public boolean check(String actual) {
		// Trim and IgnoreWhiteSpace change only the actual text; the expected text is used as
		// given.
		if (modifiers.contains(Modifier.Trim)) {
			actual = actual.trim();
		}
		
		if (modifiers.contains(Modifier.IgnoreWhiteSpace)) {
			// Removes every whitespace character, including inner ones. For example, "a b\n"
			// becomes "ab".
			actual = actual.replaceAll("\\p{Space}","");
		}
		
		// In Regex mode the whole actual text must match and Contains is ignored. IgnoreCase is
		// applied as a pattern flag, not by lowercasing.
		if (modifiers.contains(Modifier.Regex)) {
			int flags = 0;
			if (modifiers.contains(Modifier.IgnoreCase)) {
				flags = Pattern.CASE_INSENSITIVE;
			}
			Pattern pat = Pattern.compile(expected, flags);
			// XOR with Negate inverts the result: a match with Negate set gives false, and a
			// non-match gives true.
			return pat.matcher(actual).matches() ^ modifiers.contains(Modifier.Negate);
		}
		
		String effExpected = expected;
		
		// Both sides are lowercased only here, after the Regex branch has returned.
		if (modifiers.contains(Modifier.IgnoreCase)) {
			actual = actual.toLowerCase();
			effExpected = expected.toLowerCase();
		}
		
		boolean comparisonRes;
		
		if (modifiers.contains(Modifier.Contains)) {
			comparisonRes = actual.contains(effExpected);
		} else {
			comparisonRes = effExpected.equals(actual);
		}
		
		return comparisonRes ^ modifiers.contains(Modifier.Negate);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TextAssertion other = (TextAssertion) obj;
		if (!Objects.equals(expected, other.expected)) {
			return false;
		}
		return Objects.equals(modifiers, other.modifiers);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int hash = 5;
		hash = 83 * hash + Objects.hashCode(this.modifiers);
		hash = 83 * hash + Objects.hashCode(this.expected);
		return hash;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "[TextAssertion modifiers=" + modifiers + ", expected=" + expected + "]";
	}
	
	
}
