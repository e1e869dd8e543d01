package torrotro.runtimevalues;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import torrotro.Main;

/**
 * Holds the runtime values of a test (the one store all libraries read and write, also seen through
 * {@link RuntimeValueStorage}), and fills them into texts.
 * <ul>
 * <li><b>{RTV-name}</b> is replaced by the value stored under {@code name}; left as is when there is none.</li>
 * <li><b>{RND-name}</b> is replaced by a random string: one string per name, drawn from {@link Main#rndGen}
 *     when first used, and kept until {@link #resetRuntimeStrings()}.</li>
 * </ul>
 */
public class RunTimeVarsAndRandomStringsManager {

    /**
     * The name is one or more characters up to the first '}': "{RTV-user}" gives "user", while
     * "{RTV-}" is left as text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(RTV|RND)-([^}]+)}");
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int RANDOM_LENGTH = 8;

    /** Runtime values, by name. */
    static final Map<String, Object> VALUES = new HashMap<>();
    /**
     * One string per name, shared across all texts until reset, so repeated placeholders within a
     * test agree.
     */
    private static final Map<String, String> randomStrings = new HashMap<>();

    public static String setRuntimeParts(String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(2);
            // An RTV with no stored value yields null, which leaves the placeholder in place.
            Object value = matcher.group(1).equals("RTV") ? VALUES.get(name)
                    : randomStrings.computeIfAbsent(name, n -> randomString());
            // quoteReplacement keeps '$' and '\' in values literal instead of treating them as
            // group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Stores a runtime value.
     * @param key the value's name, either plain ({@code name}) or as a placeholder ({@code {RTV-name}}).
     */
    public static void setRuntimeValue(String key, Object value) {
        if (key.startsWith("{RTV-") && key.endsWith("}")) {
            // "{RTV-" is 5 characters, so "{RTV-user}" is stored as "user".
            key = key.substring(5, key.length() - 1);
        }
        VALUES.put(key, value);
    }

    /** Forgets the random strings and the stored values, so that the next test starts with none. */
    public static void resetRuntimeStrings() {
        randomStrings.clear();
        VALUES.clear();
    }

    private static String randomString() {
        StringBuilder sb = new StringBuilder(RANDOM_LENGTH);
        for (int i = 0; i < RANDOM_LENGTH; i++) {
            // 8 characters drawn from 36 (a-z, 0-9), using the shared Main.rndGen so a seeded run
            // repeats its strings.
            sb.append(RANDOM_CHARS.charAt(Main.rndGen.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }
}
