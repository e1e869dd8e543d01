/*
 * Holds a table element of a test-book scenario: headers, raw string rows, a title, remarks and a
 * free-form metadata map. Rows are built either whole through addRow or cell by cell with newRow
 * followed by addCell. getRowObject reads the first cell of a row as its title and the remaining
 * cells as its data, which is the form the workbook creator reads.
 */
package torrotro.testbooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TableElement extends TestBookScenarioElement {

    /**
     * A view of one row: its index in the table's rows, its leading cell as the title, and its
     * remaining cells.
     */
    public static class Row {
        public final int index;
        public final List<String> cells;
        public final String title;

        public Row(int index, String title, List<String> cells) {
            this.index = index;
            this.cells = cells;
            this.title = title;
        }

        public int getIndex() { return index; }
        public List<String> getCells() { return cells; }

        public String getTitle() { return title; }
    }

    private String title;
    private String remarks;
    private final List<String> headers = new ArrayList<>();
    private final List<List<String>> rows = new ArrayList<>();
    private List<String> curRow;

    private Map<String,Object> metadata = new HashMap<>();

    public TableElement addHeader(String aHeader) {
        headers.add(aHeader);
        return this;
    }

    public TableElement addRow(List<String> row) {
        rows.add(row);
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Starts a row sized for the header count and makes it the target of later addCell calls.
     * addCell needs newRow to have run at least once.
     */
    public TableElement newRow() {
        curRow = new ArrayList<>(headers.size());
        addRow(curRow);
        return this;
    }
    public TableElement addCell(String aValue) {
        curRow.add(aValue);
        return this;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    /**
     * Returns the live lists, so changes made by callers alter the table itself.
     */
    public List<String> getHeaders() {
        return headers;
    }

    public List<List<String>> getRows() {
        return rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * Each row needs at least one cell, since its first cell becomes the title. cells is a subList
     * view over the stored row, so [alice, admin, on] gives the title alice and the cells [admin,
     * on].
     */
    public Row getRowObject(int idx) {
        List<String> data = rows.get(idx);
        return new Row(idx, data.get(0), data.subList(1,data.size()));
    }
    public List<Row> getRowObjects() {
        return IntStream.range(0, rows.size()).
                mapToObj(this::getRowObject).
                collect(Collectors.toList());
    }

    @Override
    public void accept(Visitor v) {
        v.visit(this);
    }

    @Override
    public String typeName() {
        return "TABLE";
    }

    public void putMetadata(String key, Object value) {
        metadata.put(key,value);
    }

    public Object getMetadata(String key) {
        return this.metadata.get(key);
    }
    public Set<String> getMetadataKeys() {
        return this.metadata.keySet();
    }

    public String debugString() {
        return "tableElement: " + getTitle() +
                headers.stream().collect(Collectors.joining("\t")) + "\n" +
                rows.stream().
                        map( r -> r.stream().collect(Collectors.joining("\t"))).
                        collect(Collectors.joining("\n"));
    }
}
