package torrotro.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import freemarker.template.Configuration;

/**
 * Access to the resources packed with the program.
 */
public class ResourceUtils {

	/**
	 * @param classpathPath path of the resource, relative to the classpath root.
	 * @return the resource's content.
	 * @throws RuntimeException when the resource is missing or cannot be read.
	 */
	public static String readString(String classpathPath) {
		// ClassLoader resource paths take no leading slash, so "/a/b.txt" and "a/b.txt" name the
		// same resource.
		String path = classpathPath.startsWith("/") ? classpathPath.substring(1) : classpathPath;
		try (InputStream in = ResourceUtils.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new RuntimeException("Resource not found: " + classpathPath);
			}
			// Always decoded as UTF-8, whatever the platform encoding.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException iox) {
			throw new RuntimeException("Cannot read resource " + classpathPath + ": " + iox.getMessage(), iox);
		}
	}

	/**
	 * @param sub folder under the {@code freeMarkerTemplates/} resource folder.
	 * @return a FreeMarker configuration loading its templates from that folder.
	 */
	public static Configuration createFreeMarkerConfiguration(String sub) {
		Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);
		// The leading slash makes the path start at the classpath root; an empty sub uses the top
		// folder itself.
		cfg.setClassForTemplateLoading(ResourceUtils.class, sub.isEmpty() ? "/freeMarkerTemplates" : "/freeMarkerTemplates/" + sub);
		cfg.setDefaultEncoding("UTF-8");
		return cfg;
	}
}
