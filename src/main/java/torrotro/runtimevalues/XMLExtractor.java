/*
 * Reads a value from an XML file or remote document addressed by a URL of the form
 * xml:location#xpath. The location is opened as a stream and parsed into a DOM. The XPath after
 * the first '#' is then evaluated against it as a string. Any failure on the way is rethrown as a
 * RuntimeValueExtractionException that keeps the cause.
 */
package torrotro.runtimevalues;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

import torrotro.Main;

/**
 * Extracts a value from an XML document, using XPath. URL format: {@code xml:<file path or URL>#<xpath>},
 * e.g. {@code xml:data/order.xml#/order/@id}. The value is the XPath's string value.
 */
public class XMLExtractor implements RuntimeValueExtractor {
    @Override
    public Object extract(String url) throws RuntimeValueExtractionException {
        // Drops everything up to and including the first colon, so xml:data/a.xml#/x gives
        // data/a.xml#/x.
        String spec = url.substring(url.indexOf(':') + 1);
        int hash = spec.indexOf('#');
        if (hash < 0) {
            throw new RuntimeValueExtractionException("Expected 'xml:<file or URL>#<xpath>', got '" + url + "'");
        }
        String location = spec.substring(0, hash);
        // A location containing :// is opened as a URL; any other location is a path resolved
        // against the project directory from the run options.
        try (InputStream in = location.contains("://") ? URI.create(location).toURL().openStream()
                : Files.newInputStream(Main.getRunOptions().getProjectPath().resolve(location))) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return XPathFactory.newInstance().newXPath().evaluate(spec.substring(hash + 1), doc);
        } catch (Exception e) {
            throw new RuntimeValueExtractionException("Cannot extract '" + url + "': " + e.getMessage(), e);
        }
    }
}
