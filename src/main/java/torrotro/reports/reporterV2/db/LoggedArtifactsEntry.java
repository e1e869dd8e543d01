/*
 * Describes one artifact logged by an actuation: its title, its MIME type, the file path where it
 * is kept, and ids linking it to its actuation record and its run. The constructor takes only the
 * ids, title and MIME type, and the path is supplied later through setPath. Both toJson and
 * toString include the path, which stays null until it is set.
 */
package torrotro.reports.reporterV2.db;

import java.nio.file.Path;

import org.json.JSONObject;

public class LoggedArtifactsEntry implements DbEntry {

    private int id;
    private int actuationRecordId;
    private int singleRunId;
    private String title;
    private String mimeType;
    private Path path;

    /**
     * path is not set here and stays null until setPath is called.
     */
    public LoggedArtifactsEntry(int id, int actuationRecordId, int singleRunId, String title, String mimeType) {
        this.id = id;
        this.actuationRecordId = actuationRecordId;
        this.singleRunId = singleRunId;
        this.title = title;
        this.mimeType = mimeType;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getActuationRecordId() {
        return actuationRecordId;
    }

    public void setActuationRecordId(int actuationRecordId) {
        this.actuationRecordId = actuationRecordId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public int getSingleRunId() {
        return singleRunId;
    }

    public void setSingleRunId(int singleRunId) {
        this.singleRunId = singleRunId;
    }

    @Override
    public JSONObject toJson() {
        // While path is still null, org.json leaves out the "path" key entirely, so readers of
        // this JSON must treat it as optional.
        return new JSONObject().put("id", getId())
                .put("actuationRecordId", getActuationRecordId())
                .put("singleRunId", getSingleRunId())
                .put("title", getTitle())
                .put("path", getPath())
                .put("mimeType", getMimeType())
                ;
    }

    /**
     * Lists every field, path included, so log output shows whether the path was filled in.
     */
    @Override
    public String toString() {
        return "LoggedArtifactsEntry{" +
                "id=" + id +
                ", actuationRecordId=" + actuationRecordId +
                ", singleRunId=" + singleRunId +
                ", title=" + title +
                ", mimeType=" + mimeType +
                ", path=" + path +
                '}';
    }
}
