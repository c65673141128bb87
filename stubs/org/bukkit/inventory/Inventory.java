// Stand-in for the Paper server API: slots of items with a holder and a title.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component getTitle() {
        return title;
    }

    public int getSize() {
        return contents.length;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    public ItemStack[] getContents() {
        return contents.clone();
    }

    /**
     * Longer arrays are cut to the inventory's size here, where Bukkit throws
     * IllegalArgumentException.
     */
    public void setContents(ItemStack[] items) {
        Arrays.fill(contents, null);
        System.arraycopy(items, 0, contents, 0, Math.min(items.length, contents.length));
    }

    public void clear() {
        Arrays.fill(contents, null);
    }
}
