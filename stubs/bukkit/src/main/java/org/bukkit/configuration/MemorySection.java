// Stand-in for the Bukkit API (no registry serves it): only what CocoVaults calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link ConfigurationSection} held in memory, keeping the order keys were added in.
 */
public class MemorySection implements ConfigurationSection {

    /** Values by key; subtrees are nested sections. */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(keys, "", deep);
        return keys;
    }

    private void collect(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                ((MemorySection) entry.getValue()).collect(keys, prefix + entry.getKey() + ".", true);
            }
        }
    }

    @Override
    public Object get(String path) {
        // An empty path is looked up as a key in this section, where Bukkit returns the section
        // itself, and no default values are consulted.
        MemorySection section = parent(path, false);
        return section == null ? null : section.map.get(lastKey(path));
    }

    @Override
    public boolean contains(String path) {
        // Only a stored non-null value counts; Bukkit's contains also counts a path set only in
        // the defaults.
        return get(path) != null;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = parent(path, value != null);
        if (section == null) {
            return;
        }
        if (value == null) {
            section.map.remove(lastKey(path));
        } else {
            section.map.put(lastKey(path), value);
        }
    }

    /**
     * The section holding the path's last key; null when a step on the way is no section, unless
     * {@code create}, which puts a new section there.
     */
    private MemorySection parent(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int dot = path.indexOf('.'); dot >= 0; dot = path.indexOf('.', start)) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = new MemorySection();
                section.map.put(key, child);
            }
            section = (MemorySection) child;
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        Object value = get(path);
        if (value instanceof List) {
            for (Object entry : (List<?>) value) {
                // Bukkit keeps only strings and primitive wrappers; here any other non-null
                // element that is not a map or collection is added through toString, where Bukkit
                // would drop it.
                if (entry != null && !(entry instanceof Map) && !(entry instanceof Collection)) {
                    result.add(entry.toString());
                }
            }
        }
        return result;
    }
}
