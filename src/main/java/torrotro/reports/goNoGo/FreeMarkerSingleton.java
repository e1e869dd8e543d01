package torrotro.reports.goNoGo;

import freemarker.template.Configuration;
import torrotro.util.ResourceUtils;

/**
 * The FreeMarker configuration of the go/no-go report, loading templates from the classpath.
 */
public class FreeMarkerSingleton {

    private static FreeMarkerSingleton instance;

    public final Configuration cfg = ResourceUtils.createFreeMarkerConfiguration("");

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized FreeMarkerSingleton getInstance() {
        if (instance == null) {
            instance = new FreeMarkerSingleton();
        }
        return instance;
    }
}
