// Stand-in for the Paper server API: a block's material and states, as in "minecraft:oak_stairs[facing=east,half=bottom]".
package org.bukkit.block.data;

import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.bukkit.Material;

public class BlockData {
    private final Material material;
    private final SortedMap<String, String> states;

    public BlockData(Material material, SortedMap<String, String> states) {
        this.material = material;
        this.states = states;
    }

    /** Parses a block-data string; an unknown material throws IllegalArgumentException. */
    public static BlockData parse(String data) {
        String text = data.trim();
        int bracket = text.indexOf('[');
        Material material = Material.matchMaterial(bracket >= 0 ? text.substring(0, bracket) : text);
        if (material == null) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        SortedMap<String, String> states = new TreeMap<>();
        if (bracket >= 0) {
            if (!text.endsWith("]")) {
                throw new IllegalArgumentException("Could not parse data: " + data);
            }
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=");
                if (kv.length != 2) {
                    throw new IllegalArgumentException("Could not parse data: " + data);
                }
                // Any state key and value is accepted for any material, whereas Bukkit rejects
                // properties that the block does not have.
                states.put(kv[0].trim(), kv[1].trim());
            }
        }
        return new BlockData(material, states);
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * Only the states given at parse time are written, whereas Bukkit writes every property of the
     * block, defaults included.
     */
    public String getAsString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!states.isEmpty()) {
            sb.append('[');
            for (Map.Entry<String, String> e : states.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append(',');
            }
            sb.setCharAt(sb.length() - 1, ']');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData d && d.material == material && d.states.equals(states);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + states.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
