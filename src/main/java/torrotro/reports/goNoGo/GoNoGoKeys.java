/*
 * Gathers the JSON key names, timestamp format and error text shared by go/no-go report code, with
 * no behavior of its own.
 */
package torrotro.reports.goNoGo;

import java.time.format.DateTimeFormatter;

public class GoNoGoKeys {
    /**
     * 24-hour timestamp pattern; DateTimeFormatter is immutable, so one shared instance works
     * across threads.
     */
    public static final DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final String REPORT_ID_KEY = "report_id";

    public static final String REPORT_ROWS_KEY = "rows";
    public static final String REPORT_NAME_KEY = "name";
    public static final String REPORT_ROWS_TITLE_KEY = "title";
    public static final String REPORT_ROWS_PROGRAM_KEY = "func";
    public static final String REPORT_ROWS_DESCRIPTION_KEY = "description";

    public static final String REPORT_ROWS_TOTAL_KEY = "total";
    public static final String REPORT_ROWS_TOTAL_SIZE_KEY = "total_size";
    public static final String REPORT_ROWS_FAILED_KEY = "failed";
    public static final String REPORT_ROWS_FAILED_SIZE_KEY = "failed_size";
    public static final String REPORT_ROWS_ERROR_KEY = "error";
    public static final String REPORT_ROWS_ERROR_SIZE_KEY = "error_size";
    public static final String REPORT_ROWS_PASSED_KEY = "passed";
    public static final String REPORT_ROWS_PASSED_SIZE_KEY = "passed_size";
    public static final String REPORT_NUMBER_OF_RUNS_KEY = "total_number_of_runs";
    /**
     * A readable sketch of the expected input: a report_id plus rows with title, description and
     * func keys, written with single quotes and angle-bracket placeholders.
     */
    public static final String SCHEMA_TEMPLATE = "{'report_id': '<unique id>', " +
            "'rows': [{'title': '<row title>'," +
            " 'description': '<a description of the row>'," +
            " 'func':'<a b-program that accepts the input>'}]}";

    /**
     * Built by concatenation when the class loads, so any edit to SCHEMA_TEMPLATE also shows up
     * here.
     */
    public static final String MALFORMED_ERROR = "Schema is malformed and should be in the form of: " + SCHEMA_TEMPLATE;

}
