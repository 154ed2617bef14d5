// Stand-in for Bukkit's org.bukkit.block.data.BlockData: a material with its whole state.
package org.bukkit.block.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * Checks only the keys of an override, not their values, so a value Bukkit rejects for that block
 * state is accepted here; equality and hashing go by the built state string.
 */
public final class BlockData {

    private final Material material;
    private final String asString;

    /** {@code defaults} and {@code over} are {@code key=value} lists; over may be bracketed. */
    public BlockData(Material material, String defaults, String over) {
        this.material = material;
        Map<String, String> state = new LinkedHashMap<>();
        put(state, defaults);
        if (over != null) {
            String o = over.trim();
            if (o.startsWith("[") && o.endsWith("]")) {
                o = o.substring(1, o.length() - 1);
            }
            for (String kv : o.split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0 && !state.containsKey(kv.substring(0, eq).trim())) {
                    throw new IllegalArgumentException(material.getKey() + " has no state " + kv.trim());
                }
            }
            put(state, o);
        }
        StringBuilder s = new StringBuilder(material.getKey().toString());
        if (!state.isEmpty()) {
            s.append('[');
            state.forEach((k, v) -> s.append(s.charAt(s.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            s.append(']');
        }
        asString = s.toString();
    }

    private static void put(Map<String, String> state, String list) {
        for (String kv : list == null ? new String[0] : list.split(",")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                state.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
    }

    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        return asString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData && ((BlockData) o).asString.equals(asString);
    }

    @Override
    public int hashCode() {
        return asString.hashCode();
    }
}
