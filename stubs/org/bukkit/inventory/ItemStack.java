// Stand-in for the Paper server API: a stack of one material with an amount and optional meta.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the item's meta (an empty one if none was set); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : new ItemMeta();
    }

    public void setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /** As the stand-in console shows it: MATERIAL xN 'name' | lore lines. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.name()).append(" x").append(amount);
        if (meta != null) {
            String name = meta.getDisplayName() != null ? meta.getDisplayName()
                    : meta.displayName() != null ? PlainTextComponentSerializer.plainText().serialize(meta.displayName()) : null;
            if (name != null) {
                sb.append(" '").append(name).append('\'');
            }
            if (meta.lore() != null) {
                for (Component line : meta.lore()) {
                    sb.append(" | ").append(PlainTextComponentSerializer.plainText().serialize(line));
                }
            }
        }
        return sb.toString();
    }
}
