// Stand-in for the Paper server API: a player's 36 slots (0-8 the hotbar), armour, off hand and held slot.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private final ItemStack[] armor = new ItemStack[4];
    private ItemStack offHand;
    private int heldSlot;

    public PlayerInventory(InventoryHolder player) {
        super(player, 36, null);
    }

    public ItemStack[] getArmorContents() {
        return armor.clone();
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < armor.length; i++) {
            armor[i] = i < items.length ? items[i] : null;
        }
    }

    public ItemStack getItemInOffHand() {
        return offHand != null ? offHand : new ItemStack(Material.AIR);
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item;
    }

    public ItemStack getItemInMainHand() {
        return getItem(heldSlot);
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }

    /** Empties every slot, armour and off hand included. */
    @Override
    public void clear() {
        super.clear();
        setArmorContents(new ItemStack[0]);
        offHand = null;
    }

    /** Stacks the item onto a like stack (up to 64), else into the first empty slot. */
    public void addItem(ItemStack item) {
        int left = item.getAmount();
        for (int i = 0; i < getSize() && left > 0; i++) {
            ItemStack here = getItem(i);
            if (here != null && here.getType() == item.getType() && !here.hasItemMeta() && !item.hasItemMeta()) {
                int moved = Math.max(0, Math.min(left, 64 - here.getAmount()));
                here.setAmount(here.getAmount() + moved);
                left -= moved;
            }
        }
        for (int i = 0; i < getSize() && left > 0; i++) {
            if (getItem(i) == null) {
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(left, 64));
                setItem(i, placed);
                left -= placed.getAmount();
            }
        }
    }
}
