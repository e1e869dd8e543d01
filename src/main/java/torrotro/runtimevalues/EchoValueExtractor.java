package torrotro.runtimevalues;

/**
 * Extracts the text of the URL itself: {@code echo:some text} gives {@code some text}.
 */
public class EchoValueExtractor implements RuntimeValueExtractor {
    @Override
    public Object extract(String url) {
        // Keeps everything after the first ':', including later colons: "echo:a:b" gives "a:b".
        // With no ':' the whole URL is returned.
        return url.substring(url.indexOf(':') + 1);
    }
}
