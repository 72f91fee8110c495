// Host stand-in for Paper's org.bukkit.configuration.MemorySection: a section of values in memory,
// reached by dotted paths; a getter without its own default falls back on the defaults, if any.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    /** Only the direct children: nested keys are reached through their sections. */
    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    @Override
    public boolean contains(String path) {
        // Defaults are ignored here, unlike Bukkit's contains(path), which also counts a value set
        // only in the defaults.
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        // There is no fall-back on the defaults, unlike Bukkit's get(path).
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection section ? section.get(path.substring(dot + 1)) : null;
    }

    private Object getOrDefault(String path) {
        Object value = get(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            Object child = map.get(path.substring(0, dot));
            // Missing parent sections are made even when the value is null, whereas Bukkit returns
            // without making them.
            if (!(child instanceof MemorySection)) {
                child = new MemorySection();
                map.put(path.substring(0, dot), child);
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            // Bukkit's set stores a Map as it is, but here it becomes a nested section.
            MemorySection section = new MemorySection();
            values.forEach((key, child) -> section.set(String.valueOf(key), child));
            map.put(path, section);
        } else {
            map.put(path, value);
        }
    }

    /** The values as plain maps and lists again, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return out;
    }

    @Override
    public String getString(String path) {
        Object value = getOrDefault(path);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (getOrDefault(path) instanceof List<?> values) {
            // Every element, null included, becomes text, whereas Bukkit keeps only strings and
            // primitive wrappers.
            values.forEach(value -> out.add(String.valueOf(value)));
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
