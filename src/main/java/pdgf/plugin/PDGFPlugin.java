/*
 * Empty marker type; plugin lookup by name searches its implementations.
 */
package pdgf.plugin;

public interface PDGFPlugin {
}
