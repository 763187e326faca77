package pdgf.core.dataGenerator.scheduler;

public class PackageLocator {
}
