package pdgf.core.dataGenerator.seeding;

public enum SeedingScope {
    PROJECT, TABLE, FIELD;
}
