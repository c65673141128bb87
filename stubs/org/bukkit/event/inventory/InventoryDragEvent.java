// Stand-in for the Paper server API: items dragged from the cursor over inventory slots.
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends Event {
    private final Inventory top;
    private final ItemStack oldCursor;
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(Inventory top, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        this.top = top;
        this.oldCursor = oldCursor;
        this.newItems = newItems;
    }

    public Inventory getInventory() {
        return top;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    /**
     * The caller's map is returned as is and can be changed, unlike Bukkit's, which is
     * unmodifiable.
     */
    public Map<Integer, ItemStack> getNewItems() {
        return newItems;
    }
}
