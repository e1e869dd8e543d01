package torrotro.reports;

/**
 * A titled piece of content (e.g. a screenshot or an HTTP response) logged during an actuation.
 */
public class LoggerArtifact {

    private final String artifactsTitle;
    private final byte[] content;
    private final String mimeType;

    public LoggerArtifact(String title, byte[] content, String mimeType) {
        this.artifactsTitle = title;
        // The array is kept as given, and getContent returns the same array, so changes to it show
        // through.
        this.content = content;
        this.mimeType = mimeType;
    }

    public String getArtifactsTitle() {
        return artifactsTitle;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * A MIME type such as "text/plain".
     */
    public String getMimeType() {
        return mimeType;
    }
}
