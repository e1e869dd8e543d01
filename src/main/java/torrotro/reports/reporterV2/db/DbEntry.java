/*
 * Common shape of stored report rows: an integer id and a JSON form.
 */
package torrotro.reports.reporterV2.db;

import org.json.JSONObject;

public interface DbEntry {

    int getId();

    JSONObject toJson();
}
