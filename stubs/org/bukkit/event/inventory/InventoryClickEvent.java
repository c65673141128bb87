// Stand-in for the Paper server API: a click in an open inventory view. Raw slots below the top inventory's size are its slots; after them come
// the player's storage slots 9-35, then the hotbar 0-8. With no inventory open, the view is the player's own slots.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final Player player;
    private final Inventory top;
    private final int rawSlot;
    private final ClickType click;
    private final int hotbarButton;
    private final ItemStack cursor;

    public InventoryClickEvent(Player player, Inventory top, int rawSlot, ClickType click, int hotbarButton, ItemStack cursor) {
        this.player = player;
        this.top = top;
        this.rawSlot = rawSlot;
        this.click = click;
        this.hotbarButton = hotbarButton;
        this.cursor = cursor;
    }

    public Inventory getInventory() {
        return top;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public HumanEntity getWhoClicked() {
        return player;
    }

    public ItemStack getCurrentItem() {
        if (rawSlot < top.getSize()) {
            return top.getItem(rawSlot);
        }
        int i = rawSlot - top.getSize();
        return player.getInventory().getItem(i < 27 ? i + 9 : i - 27);
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
    }

    public int getHotbarButton() {
        return hotbarButton;
    }
}
