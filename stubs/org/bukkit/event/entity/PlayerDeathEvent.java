// Stand-in for the Paper server API: a player died; the drops fall unless the inventory is kept.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final List<ItemStack> drops;
    private final boolean keepInventory;

    /**
     * Keep-inventory is fixed here; Paper also offers setKeepInventory.
     */
    public PlayerDeathEvent(Player player, List<ItemStack> drops, boolean keepInventory) {
        this.player = player;
        this.drops = drops;
        this.keepInventory = keepInventory;
    }

    public Player getEntity() {
        return player;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }
}
