// Stand-in for the Paper server API: a player swaps the items of the two hands; the getters give each hand's item after the swap.
package org.bukkit.event.player;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends Event {
    private final ItemStack mainHandItem;
    private final ItemStack offHandItem;

    public PlayerSwapHandItemsEvent(ItemStack mainHandItem, ItemStack offHandItem) {
        this.mainHandItem = mainHandItem;
        this.offHandItem = offHandItem;
    }

    public ItemStack getMainHandItem() {
        return mainHandItem;
    }

    public ItemStack getOffHandItem() {
        return offHandItem;
    }
}
