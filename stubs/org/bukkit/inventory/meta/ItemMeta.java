// Stand-in for the Paper server API: an item's display name (as a component, or as a legacy §-coded string) and lore.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private String legacyDisplayName;
    private List<Component> lore;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        this.displayName = name;
    }

    public String getDisplayName() {
        return legacyDisplayName;
    }

    public void setDisplayName(String name) {
        this.legacyDisplayName = name;
    }

    public List<Component> lore() {
        return lore;
    }

    public void lore(List<Component> lines) {
        this.lore = lines == null ? null : List.copyOf(lines);
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
