// Stand-in for the Paper server API: a view over nested YAML maps, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map;
    private ConfigurationSection defaults;

    public ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    @SuppressWarnings("unchecked")
    private Object find(String path) {
        Object here = map;
        for (String key : path.split("\\.")) {
            if (!(here instanceof Map<?, ?> m)) {
                return null;
            }
            here = ((Map<String, Object>) m).get(key);
        }
        return here;
    }

    /** The value at the path, else the defaults' value. */
    public Object get(String path) {
        Object value = find(path);
        // A nested section comes back as a raw Map here, whereas Bukkit returns a
        // ConfigurationSection.
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> here = map;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = here.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                here.put(keys[i], next);
            }
            here = (Map<String, Object>) next;
        }
        if (value == null) {
            here.remove(keys[keys.length - 1]);
        } else {
            here.put(keys[keys.length - 1], value instanceof ConfigurationSection s ? s.map : value);
        }
    }

    public ConfigurationSection createSection(String path) {
        Map<String, Object> section = new LinkedHashMap<>();
        set(path, section);
        return new ConfigurationSection(section);
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new ConfigurationSection((Map<String, Object>) m) : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && getConfigurationSection(e.getKey()) != null) {
                for (String sub : getConfigurationSection(e.getKey()).getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public String getString(String path, String def) {
        Object value = find(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return find(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return find(path) instanceof Boolean b ? b : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            for (Object v : values) {
                // Every element becomes text here, including null as "null" and maps, whereas
                // Bukkit keeps only strings and primitive wrappers.
                list.add(String.valueOf(v));
            }
        }
        return list;
    }
}
