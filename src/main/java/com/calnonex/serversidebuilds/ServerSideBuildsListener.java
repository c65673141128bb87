/*
 * Routes a player's clicks and inventory actions to the plugin's shared per-player state.
 * Build-mode hotbar items become permission-checked "ssb" commands. The wand records two selection
 * corners. An empty hand or the wand on right-click switches to the material an active projection
 * still needs at the block being looked at. Block place and break events are forwarded to every
 * active projection whose bounds hold the block. Other handlers keep build-mode items in their
 * slots, run the BlueprintGUI, and clear or rebuild projections and build modes on join, quit,
 * death and world change.
 */
package com.calnonex.serversidebuilds;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ServerSideBuildsListener implements Listener {

    /**
     * Shared source of per-player state, keyed by player UUID: active projections, build modes,
     * selections and admin settings.
     */
    private final ServerSideBuilds plugin;

    public ServerSideBuildsListener(ServerSideBuilds plugin) {
        this.plugin = plugin;
    }

    /**
     * An item is the wand only when its type equals the configured wand material and its custom
     * display name, flattened to plain text, contains the wand label. Items with no meta or no
     * custom name are rejected, so an ordinary item of the wand material does not select anything.
     */
    private boolean isWand(ItemStack item) {
        if (item != null && item.getType() == plugin.getWandMaterial()) {
            ItemMeta meta = item.getItemMeta();
            if (meta == null) return false;
            Component displayNameComp = meta.displayName();
            if (displayNameComp == null) return false;
            String displayName = PlainTextComponentSerializer.plainText().serialize(displayNameComp);
            return displayName.contains("ServerSideBuilds Wand") || displayName.contains("★ ServerSideBuilds Wand");
        }
        return false;
    }

    /**
     * Runs at HIGH priority, so the cancellations below are set before HIGHEST and MONITOR
     * listeners see the event.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        // Computed once here because both the position selection and the material switcher below
        // use it.
        boolean isWand = isWand(item);

        // Filter out offhand events
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            return;
        }

        // Handle Build Mode Item actions
        if (BuildMode.isBuildModeItem(item)) {
            // Cancelled before the action filter, so a build-mode item never places, uses or
            // triggers anything, even on PHYSICAL interactions that then return with no action.
            event.setCancelled(true);

            Action act = event.getAction();
            if (act != Action.RIGHT_CLICK_AIR && act != Action.RIGHT_CLICK_BLOCK &&
                act != Action.LEFT_CLICK_AIR && act != Action.LEFT_CLICK_BLOCK) {
                return;
            }

            String actionName = BuildMode.getBuildModeAction(item);
            if (actionName == null) return;

            // getOrCreateBuildMode guarantees a non-null bm for the mirror reset below. proj is
            // null when the player has no projection.
            BuildMode bm = plugin.getOrCreateBuildMode(player.getUniqueId());
            Projection proj = plugin.getActiveProjections().get(player.getUniqueId());

            // Each tool is checked against an admin-settings key before its matching "ssb"
            // subcommand is run. The command handler does the real transform, and a denial sends
            // the reason from the settings instead.
            if (actionName.equals(BuildMode.ITEM_ROTATE)) {
                if (!plugin.getAdminSettings().canUse(player, "rotate")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "rotate"), NamedTextColor.RED));
                    return;
                }
                player.performCommand("ssb rotate 90");
            } else if (actionName.equals(BuildMode.ITEM_MIRROR_X)) {
                if (!plugin.getAdminSettings().canUse(player, "mirror")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "mirror"), NamedTextColor.RED));
                    return;
                }
                // With the X mirror tool, right-click mirrors on x and left-click mirrors on y.
                if (act == Action.RIGHT_CLICK_AIR || act == Action.RIGHT_CLICK_BLOCK) {
                    player.performCommand("ssb mirror x");
                } else { // LEFT_CLICK
                    player.performCommand("ssb mirror y");
                }
            } else if (actionName.equals(BuildMode.ITEM_MIRROR_Z)) {
                if (!plugin.getAdminSettings().canUse(player, "mirror")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "mirror"), NamedTextColor.RED));
                    return;
                }
                if (act == Action.RIGHT_CLICK_AIR || act == Action.RIGHT_CLICK_BLOCK) {
                    player.performCommand("ssb mirror z");
                } else { // LEFT_CLICK
                    // Left-clicking the Z mirror tool resets the projection. It is cleared, each
                    // mirror flag is toggled only if it is set (so all three end false),
                    // completion is recomputed, and the projection restarts. Without an active
                    // projection the click does nothing and sends no message.
                    if (proj != null && proj.isActive()) {
                        proj.clear();
                        if (bm.isMirrorX()) bm.toggleMirrorX();
                        if (bm.isMirrorY()) bm.toggleMirrorY();
                        if (bm.isMirrorZ()) bm.toggleMirrorZ();
                        proj.reinitializeCompletion();
                        proj.start();
                        player.sendMessage(Component.text("★ Mirrored transformations reset to defaults.", NamedTextColor.GREEN));
                        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
                    }
                }
            } else if (actionName.equals(BuildMode.ITEM_NUDGE)) {
                if (!plugin.getAdminSettings().canUse(player, "nudge")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "nudge"), NamedTextColor.RED));
                    return;
                }
                if (act == Action.RIGHT_CLICK_AIR || act == Action.RIGHT_CLICK_BLOCK) {
                    // Right-click nudges one block toward the player's facing. For example, facing
                    // EAST runs "ssb nudge east 1". Left-click always nudges up.
                    String facing = player.getFacing().name().toLowerCase();
                    player.performCommand("ssb nudge " + facing + " 1");
                } else { // LEFT_CLICK
                    player.performCommand("ssb nudge up 1");
                }
            } else if (actionName.equals(BuildMode.ITEM_LAYER_UP)) {
                if (!plugin.getAdminSettings().canUse(player, "layer")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "layer"), NamedTextColor.RED));
                    return;
                }
                player.performCommand("ssb layer up");
            } else if (actionName.equals(BuildMode.ITEM_LAYER_DOWN)) {
                if (!plugin.getAdminSettings().canUse(player, "layer")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "layer"), NamedTextColor.RED));
                    return;
                }
                // With the layer-down tool, right-click steps the layer down and left-click turns
                // layering off.
                if (act == Action.RIGHT_CLICK_AIR || act == Action.RIGHT_CLICK_BLOCK) {
                    player.performCommand("ssb layer down");
                } else { // LEFT_CLICK
                    player.performCommand("ssb layer off");
                }
            } else if (actionName.equals(BuildMode.ITEM_PASTE)) {
                if (!plugin.getAdminSettings().canUse(player, "paste")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "paste"), NamedTextColor.RED));
                    return;
                }
                player.performCommand("ssb paste");
            } else if (actionName.equals(BuildMode.ITEM_FILL)) {
                if (!plugin.getAdminSettings().canUse(player, "fill")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "fill"), NamedTextColor.RED));
                    return;
                }
                player.performCommand("ssb fill");
            } else if (actionName.equals(BuildMode.ITEM_EXIT)) {
                // The exit tool has no permission check, so a player can always leave build mode
                // even when every other tool is denied.
                player.performCommand("ssb buildmode");
            }
            // Ends handling here, so a build-mode tool click never reaches the wand or
            // material-switcher logic.
            return;
        }

        Block clickedBlock = event.getClickedBlock();

        // Handle SSB Wand position selection
        if (isWand && clickedBlock != null) {
            event.setCancelled(true);

            Location loc = clickedBlock.getLocation();
            // Left-click sets position 1 and right-click sets position 2. Any other action on a
            // block is cancelled but sets nothing.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                plugin.setPos1(player.getUniqueId(), loc);
                player.sendMessage(Component.text("★ Position 1 set to: (" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")", NamedTextColor.GREEN));
            } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                plugin.setPos2(player.getUniqueId(), loc);
                player.sendMessage(Component.text("★ Position 2 set to: (" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")", NamedTextColor.GREEN));
            }
            return;
        }

        // Handle Material Switcher shortcut
        if (plugin.isEnableMaterialSwitcher() && (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR)) {
            boolean isEmptyHand = item == null || item.getType() == Material.AIR;
            if (isEmptyHand || isWand) {
                if (!plugin.getAdminSettings().canUse(player, "material-switcher")) return;

                Projection activeProj = null;
                Location targetLoc = null;
                Blueprint.BlockOffset targetOffset = null;

                // Passing null treats only air as transparent. The list holds the blocks along the
                // player's sight, up to 5 blocks away, ending at the first solid block.
                java.util.List<Block> line = player.getLineOfSight(null, 5);
                // The labelled loop lets the first match leave all three loops. The target is the
                // nearest sighted block that lies in any player's active projection and maps to a
                // blueprint offset not yet completed.
                lineLoop:
                for (Block b : line) {
                    Location loc = b.getLocation();
                    for (Projection p : plugin.getActiveProjections().values()) {
                        if (!p.isActive() || !p.isInside(loc)) continue;
                        // Offsets are matched by comparing the block coordinates of each offset's
                        // world location. This is a linear scan of the blueprint's block map for
                        // every candidate block.
                        for (Blueprint.BlockOffset rawOffset : p.getBlueprint().getBlockMap().keySet()) {
                            Location worldLoc = p.getWorldLocation(rawOffset);
                            if (worldLoc.getBlockX() == loc.getBlockX() &&
                                worldLoc.getBlockY() == loc.getBlockY() &&
                                worldLoc.getBlockZ() == loc.getBlockZ()) {
                                if (!p.getCompletedOffsets().contains(rawOffset)) {
                                    targetLoc = loc;
                                    targetOffset = rawOffset;
                                    activeProj = p;
                                    break lineLoop;
                                }
                            }
                        }
                    }
                }

                // Fallback: if no line of sight block was found, check clickedBlock
                if (activeProj == null && clickedBlock != null) {
                    Location loc = clickedBlock.getLocation();
                    for (Projection p : plugin.getActiveProjections().values()) {
                        if (!p.isActive() || !p.isInside(loc)) continue;
                        for (Blueprint.BlockOffset rawOffset : p.getBlueprint().getBlockMap().keySet()) {
                            Location worldLoc = p.getWorldLocation(rawOffset);
                            if (worldLoc.getBlockX() == loc.getBlockX() &&
                                worldLoc.getBlockY() == loc.getBlockY() &&
                                worldLoc.getBlockZ() == loc.getBlockZ()) {
                                if (!p.getCompletedOffsets().contains(rawOffset)) {
                                    targetLoc = loc;
                                    targetOffset = rawOffset;
                                    activeProj = p;
                                    break;
                                }
                            }
                        }
                        if (activeProj != null) break;
                    }
                }

                if (targetLoc != null && activeProj != null && targetOffset != null) {
                    // The material name is the text before any "[", with "minecraft:" removed,
                    // upper-cased. For example, "minecraft:oak_stairs[facing=north]" gives
                    // "OAK_STAIRS".
                    String requiredBlockDataStr = activeProj.getBlueprint().getBlockMap().get(targetOffset);
                    if (requiredBlockDataStr != null) {
                        org.bukkit.block.data.BlockData worldData = targetLoc.getBlock().getBlockData();
                        // Switching happens only when the world block's material differs from the
                        // required one. Block-state properties are ignored.
                        if (!isMatching(worldData, requiredBlockDataStr)) {
                            String matName = requiredBlockDataStr.split("\\[")[0].replace("minecraft:", "").toUpperCase();
                            Material reqMaterial = Material.matchMaterial(matName);
                            // Names that Material cannot resolve, and required air, leave the
                            // click untouched.
                            if (reqMaterial == null || reqMaterial.isAir()) {
                                return;
                            }

                            int foundSlot = -1;
                            // Slots 0–8 are the hotbar and 9–35 are main storage, so the first
                            // match wins with hotbar slots checked first. Armor and off-hand are
                            // not searched.
                            for (int i = 0; i < 36; i++) {
                                ItemStack invItem = player.getInventory().getItem(i);
                                if (invItem != null && invItem.getType() == reqMaterial) {
                                    foundSlot = i;
                                    break;
                                }
                            }

                            if (foundSlot != -1) {
                                // The click is cancelled only when an item is actually switched
                                // in. Otherwise the right-click goes on normally.
                                event.setCancelled(true);

                                // A hotbar match is selected directly. A storage match is swapped
                                // into the held slot. For example, with slot 2 held and a match in
                                // 20, the item from 20 moves to 2 and the held item moves to 20.
                                if (foundSlot < 9) {
                                    player.getInventory().setHeldItemSlot(foundSlot);
                                } else {
                                    int heldSlot = player.getInventory().getHeldItemSlot();
                                    ItemStack heldItem = player.getInventory().getItem(heldSlot);
                                    ItemStack foundItem = player.getInventory().getItem(foundSlot);

                                    player.getInventory().setItem(heldSlot, foundItem);
                                    player.getInventory().setItem(foundSlot, heldItem);
                                }

                                // Resends the inventory to the client so the swapped slots show at
                                // once.
                                player.updateInventory();

                                player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.6f, 1.5f);
                                // For example, OAK_STAIRS is shown as "oak stairs".
                                String prettyName = reqMaterial.name().replace("_", " ").toLowerCase();
                                player.sendActionBar(Component.text("★ Equipped: " + prettyName, NamedTextColor.GREEN));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares materials only, using the same name parsing as above. For example,
     * "minecraft:stone_bricks[...]" matches a world block of STONE_BRICKS whatever its state.
     */
    private boolean isMatching(org.bukkit.block.data.BlockData worldData, String requiredStr) {
        String reqMat = requiredStr.split("\\[")[0].replace("minecraft:", "").toUpperCase();
        String worldMat = worldData.getMaterial().name();
        return worldMat.equalsIgnoreCase(reqMat);
    }

    /**
     * MONITOR with ignoreCancelled only sees placements that other listeners left standing,
     * including those not cancelled by onBlockPlaceLowest. Every active projection containing the
     * block is told, so overlapping projections each get the placement.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(org.bukkit.event.block.BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Location placedLoc = event.getBlockPlaced().getLocation();

        for (Projection proj : plugin.getActiveProjections().values()) {
            if (proj.isActive() && proj.isInside(placedLoc)) {
                proj.handleBlockPlace(player, placedLoc, event.getBlockPlaced().getBlockData());
            }
        }
    }

    /**
     * Like onBlockPlace: only breaks that were not cancelled reach each active projection
     * containing the block.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(org.bukkit.event.block.BlockBreakEvent event) {
        Location brokenLoc = event.getBlock().getLocation();

        for (Projection proj : plugin.getActiveProjections().values()) {
            if (proj.isActive() && proj.isInside(brokenLoc)) {
                proj.handleBlockBreak(brokenLoc);
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Prevent GUI interactions
        if (event.getInventory().getHolder() instanceof BlueprintGUI) {
            int slot = event.getRawSlot();
            // Raw slots 0–53 are handled as the GUI's own slots. Higher raw slots belong to the
            // player's inventory below it.
            if (slot >= 0 && slot < 54) {
                event.setCancelled(true);
                if (!(event.getWhoClicked() instanceof Player player)) return;

                ItemStack clickedItem = event.getCurrentItem();
                // Empty slots and the gray glass filler panes do nothing.
                if (clickedItem == null || clickedItem.getType() == Material.AIR || clickedItem.getType() == Material.GRAY_STAINED_GLASS_PANE) {
                    return;
                }

                ItemMeta meta = clickedItem.getItemMeta();
                if (meta == null) return;
                Component displayNameComp = meta.displayName();
                if (displayNameComp == null) return;

                // The blueprint is looked up by the item's plain display name, so a GUI item's
                // name must equal its blueprint name exactly.
                String bpName = PlainTextComponentSerializer.plainText().serialize(displayNameComp);
                Blueprint bp = plugin.getBlueprintManager().getBlueprint(bpName);
                if (bp == null) return;

                // Shift-right-click deletes the blueprint and reopens the GUI to show the new
                // list. Any left click, shift-left included, projects the blueprint instead.
                if (event.getClick() == ClickType.SHIFT_RIGHT) {
                    plugin.getBlueprintManager().deleteBlueprint(bp.getName());
                    player.sendMessage(Component.text("❌ Deleted blueprint: " + bp.getName(), NamedTextColor.RED));
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.6f, 1.0f);
                    BlueprintGUI.openGUI(player, plugin); // refresh
                } else if (event.getClick().isLeftClick()) {
                    player.closeInventory();
                    Block targetBlock = player.getTargetBlockExact(5);

                    // The blueprint is anchored one block above the targeted block within 5
                    // blocks. If no block is targeted, it uses the block the player stands in.
                    Location targetLoc = (targetBlock != null)
                        ? targetBlock.getLocation().add(0, 1, 0)
                        : player.getLocation().getBlock().getLocation();

                    // The old projection is removed and cleared, and build mode is exited and
                    // dropped, before the new projection is stored and started. This keeps at most
                    // one projection per player in the map.
                    Projection oldProj = plugin.getActiveProjections().remove(player.getUniqueId());
                    if (oldProj != null) {
                        oldProj.clear();
                    }

                    BuildMode bm = plugin.getBuildMode(player.getUniqueId());
                    if (bm != null && bm.isInBuildMode()) {
                        bm.exitBuildMode(player);
                    }
                    plugin.removeBuildMode(player.getUniqueId());

                    Projection proj = new Projection(player, bp, targetLoc);
                    plugin.getActiveProjections().put(player.getUniqueId(), proj);
                    proj.start();

                    player.sendMessage(Component.text("Projected blueprint '" + bp.getName() + "' relative to: " +
                            "(" + targetLoc.getBlockX() + ", " + targetLoc.getBlockY() + ", " + targetLoc.getBlockZ() + ")", NamedTextColor.GREEN));
                }
            } else {
                // If they shift-click any item while the GUI is open, prevent it from moving to the GUI
                if (event.isShiftClick()) {
                    event.setCancelled(true);
                }
            }
            return;
        }

        // Outside the GUI, any click that would move a build-mode item is cancelled. This covers
        // the item under the pointer, the item on the cursor, and a number-key swap whose hotbar
        // slot (button 0–8) holds one.
        if (BuildMode.isBuildModeItem(event.getCurrentItem()) || BuildMode.isBuildModeItem(event.getCursor())) {
            event.setCancelled(true);
        } else if (event.getClick() == ClickType.NUMBER_KEY) {
            int button = event.getHotbarButton();
            if (button >= 0 && button < 9) {
                ItemStack hotbarItem = event.getWhoClicked().getInventory().getItem(button);
                if (BuildMode.isBuildModeItem(hotbarItem)) {
                    event.setCancelled(true);
                }
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // A joining player is shown no other player's projection displays. Every valid display of
        // each other active projection is hidden from them through the plugin.
        for (Projection proj : plugin.getActiveProjections().values()) {
            if (proj.isActive() && !proj.getPlayerUUID().equals(player.getUniqueId())) {
                for (BlockDisplay display : proj.getSpawnedDisplays().values()) {
                    if (display.isValid()) {
                        player.hideEntity(plugin, display);
                    }
                }
            }
        }

        // If this player has an active projection, resend their projected displays
        Projection proj = plugin.getActiveProjections().get(player.getUniqueId());
        if (proj != null && proj.isActive()) {
            proj.sendProjection();
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Build mode is exited while the player is still online. Then the projection is removed
        // and cleared, and the build mode and selections are dropped.
        BuildMode bm = plugin.getBuildMode(player.getUniqueId());
        if (bm != null && bm.isInBuildMode()) {
            bm.exitBuildMode(player);
        }
        
        Projection proj = plugin.getActiveProjections().remove(player.getUniqueId());
        if (proj != null) {
            proj.clear();
        }
        
        plugin.removeBuildMode(player.getUniqueId());
        plugin.clearSelections(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerDropItem(org.bukkit.event.player.PlayerDropItemEvent event) {
        // Build-mode tools cannot be dropped.
        if (BuildMode.isBuildModeItem(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerSwapHandItems(org.bukkit.event.player.PlayerSwapHandItemsEvent event) {
        // Build-mode tools cannot be moved between main hand and off hand.
        if (BuildMode.isBuildModeItem(event.getMainHandItem()) || BuildMode.isBuildModeItem(event.getOffHandItem())) {
            event.setCancelled(true);
        }
    }

    /**
     * LOWEST runs first, so cancelling here stops a build-mode tool from being placed. The MONITOR
     * handler, with ignoreCancelled, then never passes it to a projection.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlaceLowest(org.bukkit.event.block.BlockPlaceEvent event) {
        if (BuildMode.isBuildModeItem(event.getItemInHand())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerDeath(org.bukkit.event.entity.PlayerDeathEvent event) {
        Player player = event.getEntity();
        BuildMode bm = plugin.getBuildMode(player.getUniqueId());
        if (bm != null && bm.isInBuildMode()) {
            // With keepInventory, the tools in the inventory are replaced by the saved inventory,
            // armor and off-hand item, so the player keeps their own items. Any saved part that is
            // null is skipped, which leaves that part empty.
            if (event.getKeepInventory()) {
                player.getInventory().clear();
                if (bm.getSavedInventory() != null) {
                    player.getInventory().setContents(bm.getSavedInventory());
                }
                if (bm.getSavedArmor() != null) {
                    player.getInventory().setArmorContents(bm.getSavedArmor());
                }
                if (bm.getSavedOffhand() != null) {
                    player.getInventory().setItemInOffHand(bm.getSavedOffhand());
                }
            } else {
                // Without keepInventory, the drops are replaced by the saved non-air items, so the
                // player's own items drop and build-mode tools never do.
                event.getDrops().clear();
                if (bm.getSavedInventory() != null) {
                    for (ItemStack item : bm.getSavedInventory()) {
                        if (item != null && item.getType() != Material.AIR) {
                            event.getDrops().add(item);
                        }
                    }
                }
                if (bm.getSavedArmor() != null) {
                    for (ItemStack item : bm.getSavedArmor()) {
                        if (item != null && item.getType() != Material.AIR) {
                            event.getDrops().add(item);
                        }
                    }
                }
                if (bm.getSavedOffhand() != null && bm.getSavedOffhand().getType() != Material.AIR) {
                    event.getDrops().add(bm.getSavedOffhand());
                }
            }
            // Build mode is reset and removed in both cases, so nothing tries to restore it later.
            bm.reset();
            plugin.removeBuildMode(player.getUniqueId());
        }
    }

    @EventHandler
    public void onInventoryDrag(org.bukkit.event.inventory.InventoryDragEvent event) {
        // Every drag in the GUI is cancelled. Outside it, a drag is cancelled when the cursor or
        // any target slot holds a build-mode tool.
        if (event.getInventory().getHolder() instanceof BlueprintGUI) {
            event.setCancelled(true);
            return;
        }
        if (BuildMode.isBuildModeItem(event.getOldCursor())) {
            event.setCancelled(true);
            return;
        }
        for (ItemStack item : event.getNewItems().values()) {
            if (BuildMode.isBuildModeItem(item)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onPlayerChangedWorld(org.bukkit.event.player.PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        // On entering a new world, every valid display of other players' active projections is
        // hidden from this player, as on join.
        for (Projection proj : plugin.getActiveProjections().values()) {
            if (proj.isActive() && !proj.getPlayerUUID().equals(player.getUniqueId())) {
                for (BlockDisplay display : proj.getSpawnedDisplays().values()) {
                    if (display.isValid()) {
                        player.hideEntity(plugin, display);
                    }
                }
            }
        }
    }
}
