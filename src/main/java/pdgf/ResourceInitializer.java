package pdgf;

import pdgf.common.io.resources.ResourceManager;

/**
 * Sets up the resource system (resource lookup and the plugin class loader) at program start.
 */
public class ResourceInitializer {

    private ResourceInitializer() {
    }

    /** Never null. */
    public static ResourceManager initResouceSystem() {
        // Delegates to ResourceManager.instance(); this class keeps no state of its own.
        return ResourceManager.instance();
    }
}
