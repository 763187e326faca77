package pdgf.generator.template;

import java.util.Map;

/**
 * Read access to the project's properties for compiled templates: ${name} in template code
 * becomes property.get("name").
 */
public class PropertiesWrapper {

    private final Map<String, Double> properties;

    public PropertiesWrapper(Map<String, Double> properties) {
        this.properties = properties;
    }

    public double get(String name) {
        Double d = properties.get(name);
        // An unknown name fails when the template runs, instead of reading as 0; the message lists
        // the known names.
        if (d == null) {
            throw new IllegalArgumentException("Unknown property: " + name + " Known properties: " + properties.keySet());
        }
        return d;
    }
}
