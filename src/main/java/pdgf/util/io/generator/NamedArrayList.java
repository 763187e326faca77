package pdgf.util.io.generator;

import java.util.ArrayList;

/**
 * A list with a name, whose elements may carry names too (e.g. for custom outputs).
 */
public class NamedArrayList<E> extends ArrayList<E> {

    private final String name;
    /**
     * This list is shorter than the element list when the last elements were added without a name.
     */
    private final ArrayList<String> elementNames;

    public NamedArrayList(String name, int capacity) {
        super(capacity);
        this.name = name;
        this.elementNames = new ArrayList<>(capacity);
    }

    public String getName() {
        return name;
    }

    public boolean add(E e, String elementName) {
        // Elements added by plain add have no name. Null padding lines the names up with the list
        // indices before this name is appended.
        while (elementNames.size() < size()) {
            elementNames.add(null);
        }
        elementNames.add(elementName);
        return add(e);
    }

    /** @return the name of element i, or null if it has none */
    public String getElementName(int i) {
        // Only add(E, String) keeps names. An index past the last name gives null instead of an
        // exception.
        return i < elementNames.size() ? elementNames.get(i) : null;
    }
}
