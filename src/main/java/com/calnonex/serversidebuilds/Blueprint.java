/*
 * Holds a captured structure: its dimensions plus a map from each block's offset to its block-data
 * string. The count of blocks needed per material is worked out once, in the constructor. Offsets
 * turn into "x,y,z" text and back, so they can serve as YAML keys.
 */
package com.calnonex.serversidebuilds;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public class Blueprint {
    private final String name;
    private final int width;
    private final int height;
    private final int length;
    private final Map<BlockOffset, String> blockMap;
    private final Map<Material, Integer> requirements;

    public record BlockOffset(int x, int y, int z) {
        @Override
        public String toString() {
            return x + "," + y + "," + z;
        }

        /**
         * "1,2,3" parses to (1,2,3). Because nothing is trimmed, "1, 2,3" throws
         * NumberFormatException, and text with fewer than three parts throws
         * ArrayIndexOutOfBoundsException.
         */
        public static BlockOffset fromString(String str) {
            String[] parts = str.split(",");
            return new BlockOffset(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        }
    }

    public Blueprint(String name, int width, int height, int length, Map<BlockOffset, String> blockMap) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.length = length;
        this.blockMap = blockMap;
        // Computed from blockMap once, here, so the counts reflect the map's contents at
        // construction time.
        this.requirements = calculateRequirements();
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getLength() {
        return length;
    }

    public Map<BlockOffset, String> getBlockMap() {
        return blockMap;
    }

    public Map<Material, Integer> getRequirements() {
        return requirements;
    }

    private Map<Material, Integer> calculateRequirements() {
        Map<Material, Integer> reqs = new HashMap<>();
        for (String blockDataStr : blockMap.values()) {
            // For example, "minecraft:oak_stairs[facing=north]" becomes "minecraft:oak_stairs",
            // then "oak_stairs" after the namespace split, then matches OAK_STAIRS.
            String materialName = blockDataStr.split("\\[")[0]; // strip block states
            if (materialName.contains(":")) {
                materialName = materialName.split(":")[1];
            }
            Material mat = Material.matchMaterial(materialName.toUpperCase());
            // Names matchMaterial cannot resolve return null and are not counted, and neither is
            // any air variant.
            if (mat != null && !mat.isAir()) {
                reqs.put(mat, reqs.getOrDefault(mat, 0) + 1);
            }
        }
        return reqs;
    }
    
    public int getTotalBlocks() {
        int count = 0;
        for (Map.Entry<BlockOffset, String> entry : blockMap.entrySet()) {
            String val = entry.getValue();
            // air, cave_air and void_air; block states stripped so "stairs" is not mistaken for air
            String blockName = val.split("\\[")[0];
            // The second test compares the full value, block states included.
            if (!blockName.endsWith("air") && !val.equals("minecraft:air")) {
                count++;
            }
        }
        return count;
    }
}
