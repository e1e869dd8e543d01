/*
 * Represents a tag as a key path of string segments plus a value. The key joined with "/" is
 * cached as its string form until setKey replaces the key. Equality uses both key and value, while
 * hashCode uses only the key and compareTo only the joined key string. Two tags with the same key
 * but different values therefore compare as 0 even though they are not equal.
 */
package torrotro.testbooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import torrotro.util.CollectionHelper;

public class TestScenarioTag implements Comparable<TestScenarioTag> {

	private List<String> key;
	private String value;
	private transient String keyAsStringCache;

	public TestScenarioTag() {
		super();
	}

	public TestScenarioTag(List<String> aKey, String aValue) {
		// The key is copied into a new list, so later changes to the caller's list do not reach
		// the tag.
		ArrayList<String> jList = new ArrayList<>(aKey.size());
		jList.addAll(aKey);
		this.key = jList;
		this.value = aValue;
	}
	
	public TestScenarioTag(String aKey, String aValue) {
		this(List.of(aKey), aValue);
	}

	public List<String> getKey() {
		return key;
	}
	
	public String getKeyAsString()
	{
		// The cache is cleared only by setKey; setValue leaves it alone.
		if ( keyAsStringCache == null )
		{
			keyAsStringCache = getKey().stream().collect(Collectors.joining("/"));
		}
		return keyAsStringCache;
	}

	public boolean isTopLevel()
	{
		// A key such as [""] joins to an empty string and so also counts as top-level.
		return key.isEmpty() || getKeyAsString().isEmpty();
	}

	public int getLevel()
	{
		// Returns 0 for top-level tags and the segment count otherwise, so ["a", ""] has level 2.
		return isTopLevel()? 0 : key.size();
	}

	public String getKeyTailAsString()
	{
		if ( isTopLevel() )
			return "";
		if ( getLevel() == 1 )
			return "";
		// The first segment is dropped, so ["Env", "OS", "Name"] gives "OS/Name".
		return CollectionHelper.makeString(CollectionHelper.tail(key), "/");
	}

	public void setKey(List<String> key) {
		// Unlike the constructor, this stores the given list itself.
		this.key = key;
		this.keyAsStringCache = null;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(key);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;		
		TestScenarioTag other = (TestScenarioTag) obj;
		if ( !Objects.equals(value, other.value) )
			return false;
		return Objects.equals(key, other.key);
	}

	@Override
	public String toString() {
		return "[Tag " + getKey().stream().collect(Collectors.joining("/")) + " => " + getValue() + "]";
	}

	@Override
	public int compareTo(TestScenarioTag o) {
		return getKeyAsString().compareTo(o.getKeyAsString());
	}
	
	

}
