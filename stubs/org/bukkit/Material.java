// Stand-in for the Paper server API: the materials that the plug-in names and common building blocks.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR,
    STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, GLASS, GLASS_PANE, CYAN_STAINED_GLASS,
    GRAY_STAINED_GLASS_PANE, BRICKS, STONE_BRICKS, BOOKSHELF, HOPPER, BARRIER, TORCH, LANTERN,
    OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG,
    OAK_STAIRS, STONE_STAIRS, COBBLESTONE_STAIRS, STONE_BRICK_STAIRS, OAK_SLAB, STONE_SLAB,
    OAK_FENCE, OAK_DOOR, WHITE_WOOL, RED_WOOL, BLUE_WOOL,
    COMPASS, ENDER_EYE, ENDER_PEARL, ARROW, FEATHER, BRICK, NETHER_STAR, GOLDEN_HOE,
    IRON_CHESTPLATE, SHIELD;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    public BlockData createBlockData() {
        return new BlockData(this, new java.util.TreeMap<>());
    }

    /** A name with or without "minecraft:", in any case; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key.replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
