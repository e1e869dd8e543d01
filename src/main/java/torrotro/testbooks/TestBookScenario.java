/*
 * Holds one scenario of a test book: a title, trimmed metadata lines, separate header and body
 * element lists, and a set of tags that is also indexed by key. Every addTag overload ends in the
 * one that updates both the set and the index, so key lookups and iteration see the same tags.
 * generateHeaderTablesFromTags turns the non-top-level tags into Field/Value tables appended to
 * the header. It should run after the tags are added, and each call appends new tables without
 * removing earlier ones.
 */
package torrotro.testbooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import torrotro.util.CollectionHelper;

public class TestBookScenario {
	private String title;

	private final List<String> metadataLines = new ArrayList<>();

	private final List<TestBookScenarioElement> header = new ArrayList<>();

	private final List<TestBookScenarioElement> body = new ArrayList<>();

	private final Set<TestScenarioTag> tags = new HashSet<>();

	/**
	 * Maps a key path to every tag added under it. Because the tag set treats same key and value
	 * as one tag, adding such a tag twice leaves one set entry but two index entries.
	 */
	private final Map<List<String>, List<TestScenarioTag>> tagIndex = new HashMap<>();

	public void generateHeaderTablesFromTags() {
		// Top-level tags have an empty key or a key that joins to an empty string. If only those
		// exist, no table is added.
		Set<TestScenarioTag> nonTl = tags.stream().filter(t -> !t.isTopLevel()).collect(Collectors.toSet());
		if (nonTl.isEmpty())
			return;
		// Single-segment keys share one untitled table, sorted by that segment; keys [Owner] and
		// [Area] give rows Area then Owner.
		List<TestScenarioTag> singleTitle = nonTl.stream().filter(t -> t.getKey().size() == 1)
				.sorted((a, b) -> a.getKey().get(0).compareTo(b.getKey().get(0))).collect(Collectors.toList());
		if (!singleTitle.isEmpty()) {
			TableElement stTable = new TableElement();
			stTable.addHeader("Field");
			stTable.addHeader("Value");
			singleTitle.forEach(st -> stTable.addRow(List.of(st.getKey().get(0), st.getValue())));
			this.addHeaderElement(stTable);
		}
		// Multi-segment keys are grouped by their first segment. The merge function joins the
		// lists when two tags share that segment.
		Map<String, List<TestScenarioTag>> compoundTitles = nonTl.stream().filter(t -> t.getKey().size() > 1)
				.collect(Collectors.toMap(t -> t.getKey().get(0), t -> List.of(t), (l1, l2) -> {
					return CollectionHelper.concat(l1, l2);
				}));
		// One titled table is added per first segment, in sorted title order.
		compoundTitles.keySet().stream().sorted().forEach(title -> {
			List<TestScenarioTag> tagList = compoundTitles.get(title);
			Map<String, String> kvs = new HashMap<>();
			// The row name is the remaining segments joined with "/". Values for the same row are
			// joined with ", ", so [Env, OS, Name]=Linux and [Env, OS, Name]=Mac form the row
			// "OS/Name" in table "Env".
			tagList.forEach(t -> kvs.merge(CollectionHelper.makeString(CollectionHelper.tail(t.getKey()), "/"), t.getValue(), (v1, v2) -> v1 + ", " + v2));
			TableElement stTable = new TableElement();
			stTable.setTitle(title);
			stTable.addHeader("Field");
			stTable.addHeader("Value");
			kvs.keySet().stream().sorted().forEach(rowTitle -> stTable.addRow(List.of(rowTitle, kvs.get(rowTitle))));
			this.addHeaderElement(stTable);
		});
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Null and blank lines are dropped, and stored lines are trimmed.
	 */
	public void addMetadataLine(String aLine) {
		if (aLine == null)
			return;
		aLine = aLine.trim();
		if (aLine.isBlank())
			return;
		metadataLines.add(aLine);
	}

	public void addHeaderElement(TestBookScenarioElement tbe) {
		header.add(tbe);
	}

	/**
	 * Add an element to the body list.
	 * 
	 * @param tbe
	 */
	public void addElement(TestBookScenarioElement tbe) {
		body.add(tbe);
	}

	public void addTag(TestScenarioTag aTag) {
		this.tags.add(aTag);
		this.tagIndex.computeIfAbsent(aTag.getKey(), l -> new ArrayList<>(3)).add(aTag);
	}

	public void addTag(String aValue) {
		// An empty key makes a top-level tag.
		addTag(new TestScenarioTag(List.of(), aValue));
	}

	public void addTag(String aKey, String aValue) {
		addTag(new TestScenarioTag(aKey, aValue));
	}

	public void addTag(List<String> aKey, String aValue) {
		addTag(new TestScenarioTag(aKey, aValue));
	}

	public boolean hasTag(List<String> key) {
		return this.tagIndex.containsKey(key);
	}

	/**
	 * Values come back sorted. An unknown key gives an empty immutable list.
	 */
	public List<String> getTagValues(List<String> key) {
		if (hasTag(key)) {
			return tagIndex.get(key).stream().map(k -> k.getValue()).sorted().collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * Returns the live set. Tags added through it bypass tagIndex, so hasTag and getTagValues will
	 * not see them.
	 */
	public Set<TestScenarioTag> getTags() {
		return tags;
	}

	public List<String> getTopLevelTagValues() {
		return getTags().stream().filter(t -> t.isTopLevel()).map(t -> t.getValue()).sorted()
				.collect(Collectors.toList());
	}

	public List<String> getMetadataLines() {
		return metadataLines;
	}

	public List<TestBookScenarioElement> getHeader() {
		return header;
	}

	public List<TestBookScenarioElement> getBody() {
		return body;
	}

	public boolean hasMetadataLines() {
		return !metadataLines.isEmpty();
	}
	
	public boolean hasTags() {
		return !tags.isEmpty();
	}

}
