// Stand-in for the Paper server API: an entity that shows a block (the plug-in's ghost blocks).
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Entity {
    private BlockData block = Material.AIR.createBlockData();
    private boolean glowing;
    private Color glowColorOverride;
    private boolean persistent = true;

    public BlockDisplay(Location location) {
        super(location);
    }

    public BlockData getBlock() {
        return block;
    }

    public void setBlock(BlockData block) {
        this.block = block;
    }

    public boolean isGlowing() {
        return glowing;
    }

    /**
     * These setters only store values; unlike Paper, nothing here changes what players see.
     */
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    public Color getGlowColorOverride() {
        return glowColorOverride;
    }

    public void setGlowColorOverride(Color color) {
        this.glowColorOverride = color;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }
}
