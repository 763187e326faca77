package pdgf.generator;

/** Empty class used to locate this particular package.
 */
public class PackageLocator {
	
}
