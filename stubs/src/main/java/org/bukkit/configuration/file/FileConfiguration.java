// Stand-in for Bukkit's org.bukkit.configuration.file.FileConfiguration: values by dotted path,
// with defaults behind them.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Read-only, with no set or save; getString gives the default for a list or section where Bukkit's
 * gives the value's text.
 */
public class FileConfiguration {

    private final Map<?, ?> root;
    private FileConfiguration defaults;

    FileConfiguration(Map<?, ?> root) {
        this.root = root == null ? Map.of() : root;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Object get(String path) {
        Object at = root;
        for (String part : path.split("\\.")) {
            at = at instanceof Map ? ((Map<?, ?>) at).get(part) : null;
        }
        return at == null && defaults != null ? defaults.get(path) : at;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map || v instanceof List ? def : v.toString();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null && !(o instanceof Map) && !(o instanceof List)) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }
}
