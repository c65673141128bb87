/*
 * Builds a 54-slot chest inventory that shows each loaded blueprint as a bookshelf, listing its
 * size, its block count and up to five material lines. The GUI is its own InventoryHolder, which
 * lets click handling recognise this inventory and turn a clicked slot back into a blueprint
 * through getBlueprints. The blueprint list is copied once at construction, in the manager's
 * iteration order, and items are laid out in that same order. openGUI builds a new instance on
 * every call, so the contents match the blueprints loaded at that moment.
 */
package com.calnonex.serversidebuilds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;

public class BlueprintGUI implements InventoryHolder {

    private final Inventory inventory;
    private final List<Blueprint> blueprints;

    public BlueprintGUI(ServerSideBuilds plugin) {
        this.inventory = Bukkit.createInventory(this, 54, Component.text("\u2605 ServerSideBuilds \u2605", NamedTextColor.DARK_AQUA));
        // The copy keeps slot order fixed while the GUI is open, even if the manager's map changes
        // afterwards.
        this.blueprints = new ArrayList<>(plugin.getBlueprintManager().getAllBlueprints());
        populate();
    }

    private void populate() {
        // Fillers
        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.displayName(Component.text(" "));
            filler.setItemMeta(fillerMeta);
        }
        
        for (int i = 0; i < 54; i++) {
            // The border is the top row (0-8), the bottom row (45-53), the left column (i % 9 ==
            // 0) and the right column (i % 9 == 8).
            if (i < 9 || i >= 45 || i % 9 == 0 || i % 9 == 8) {
                inventory.setItem(i, filler);
            }
        }

        // Items fill the 7x4 interior starting at slot 10. After slot 16, for example, the loop
        // steps over 17 and 18 and places the next item at 19. That gives room for 28 blueprints;
        // any later ones get no slot.
        int slot = 10;
        for (Blueprint bp : blueprints) {
            // The bound is checked first, so slot never runs past 44 while border columns are
            // being skipped.
            while (slot < 45 && (slot % 9 == 0 || slot % 9 == 8)) {
                slot++;
            }
            if (slot >= 45) break;

            ItemStack item = new ItemStack(Material.BOOKSHELF);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Italic is turned off explicitly because item names and lore are otherwise drawn
                // in italics.
                meta.displayName(Component.text(bp.getName(), NamedTextColor.GOLD).decoration(TextDecoration.BOLD, true).decoration(TextDecoration.ITALIC, false));
                
                List<Component> lore = new ArrayList<>();
                lore.add(Component.text("Dimensions: ", NamedTextColor.GRAY).append(Component.text(bp.getWidth() + "x" + bp.getHeight() + "x" + bp.getLength(), NamedTextColor.YELLOW)).decoration(TextDecoration.ITALIC, false));
                lore.add(Component.text("Total Blocks: ", NamedTextColor.GRAY).append(Component.text(bp.getTotalBlocks(), NamedTextColor.GREEN)).decoration(TextDecoration.ITALIC, false));
                lore.add(Component.text(""));
                lore.add(Component.text("Material Checklist:", NamedTextColor.AQUA).decoration(TextDecoration.UNDERLINED, true).decoration(TextDecoration.ITALIC, false));
                
                int count = 0;
                // Materials appear in the order the requirements map iterates. With eight
                // materials, five lines are shown and then "... and 3 more materials".
                for (Map.Entry<Material, Integer> entry : bp.getRequirements().entrySet()) {
                    if (count >= 5) {
                        lore.add(Component.text("... and " + (bp.getRequirements().size() - 5) + " more materials", NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
                        break;
                    }
                    // For example, OAK_STAIRS is shown as "oak stairs".
                    String matFriendly = entry.getKey().name().replace("_", " ").toLowerCase();
                    lore.add(Component.text("\u2022 " + matFriendly + ": ", NamedTextColor.GRAY).append(Component.text(entry.getValue(), NamedTextColor.WHITE)).decoration(TextDecoration.ITALIC, false));
                    count++;
                }

                lore.add(Component.text(""));
                lore.add(Component.text("\u25b6 Left-click to PROJECT hologram", NamedTextColor.GREEN).decoration(TextDecoration.ITALIC, false));
                lore.add(Component.text("\u274c Shift+Right-click to DELETE", NamedTextColor.RED).decoration(TextDecoration.ITALIC, false));
                
                meta.lore(lore);
                item.setItemMeta(meta);
            }
            inventory.setItem(slot, item);
            slot++;
        }
    }

    @NotNull
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public List<Blueprint> getBlueprints() {
        return blueprints;
    }

    public static void openGUI(Player player, ServerSideBuilds plugin) {
        BlueprintGUI gui = new BlueprintGUI(plugin);
        player.openInventory(gui.getInventory());
    }
}
