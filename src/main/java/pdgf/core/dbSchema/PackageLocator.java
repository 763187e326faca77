package pdgf.core.dbSchema;

public class PackageLocator {
}
