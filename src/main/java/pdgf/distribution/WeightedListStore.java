package pdgf.distribution;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pdgf.common.io.resources.ResourceManager;

/**
 * The weighted lists loaded from list files, by list name. Every file is read once; the lists are
 * read-only afterwards and shared by all worker threads.
 */
public class WeightedListStore {

    private static final WeightedListStore INSTANCE = new WeightedListStore();

    private final Map<String, WeightedList> lists = new ConcurrentHashMap<>();
    private final Map<String, String> sourceFiles = new ConcurrentHashMap<>();
    private final Set<String> files = ConcurrentHashMap.newKeySet();

    public static WeightedListStore instance() {
        return INSTANCE;
    }

    /** @return the list, or null if no loaded file has it */
    public WeightedList getWeightedList(String name) {
        return name == null ? null : lists.get(name);
    }

    /** Loads all lists of file (working directory first, then class path) unless it was loaded. */
    public synchronized void parse(String file) throws Exception {
        // A file is loaded at most once, and the check sits inside the lock, so two threads asking
        // for one file parse it once.
        if (files.contains(file)) {
            return;
        }
        List<WeightedList> parsed;
        try (InputStream in = ResourceManager.instance().getResource(file);
                Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            parsed = WeightedListBuilder.parse(r);
        } catch (WeightedListBuilder.WeightedListParseExection e) {
            throw new WeightedListBuilder.WeightedListParseExection(file + ": " + e.getMessage());
        }
        // Every name is checked before any list is stored, so a clash with an earlier file stores
        // none of this file's lists.
        for (WeightedList wl : parsed) {
            String other = sourceFiles.get(wl.getName());
            if (other != null) {
                throw new Exception("Weighted list '" + wl.getName() + "' of " + file + " was already loaded from " + other);
            }
        }
        for (WeightedList wl : parsed) {
            lists.put(wl.getName(), wl);
            sourceFiles.put(wl.getName(), file);
        }
        // Marked loaded only after success, so a file that failed to parse or clashed is parsed
        // again on the next call.
        files.add(file);
    }

    /** @return the file the named list was loaded from, or null */
    public String getSourceFileForWLKey(String name) {
        return name == null ? null : sourceFiles.get(name);
    }
}
