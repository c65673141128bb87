// Stand-in for the Paper server API: one block position in a world; its data lives in the world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * With no equals, two Blocks at one position are unequal here, whereas Paper's blocks compare by
 * world and coordinates.
 */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data);
    }

    public void setType(Material material) {
        setBlockData(material.createBlockData());
    }

    @Override
    public String toString() {
        return x + " " + y + " " + z + " " + getBlockData().getAsString();
    }
}
