/*
 * Runs the player-only /ssb command and its tab completion: onCommand lowercases the first
 * argument, checks admin settings or permissions for some subcommands, and hands off to a private
 * handler. No state is kept here; the selection corners, the map of active projections and each
 * player's build mode all live on the plugin object, keyed by the player's UUID. Rotate, mirror
 * and nudge follow one order: find the active projection, change the build mode, then clear,
 * reinitialize completion and start the projection again. Save and import do their file work on an
 * async task and send their results back through runTask.
 */
package com.calnonex.serversidebuilds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as both the executor and the tab completer, so the subcommand names in onCommand and
 * in onTabComplete have to be kept in step by hand.
 */
public class ServerSideBuildsCommand implements CommandExecutor, TabCompleter {

    /**
     * Owner of all per-player state this command reads and writes: positions, projections, build
     * modes, blueprints, the wand item, admin settings and the block limit.
     */
    private final ServerSideBuilds plugin;

    public ServerSideBuildsCommand(ServerSideBuilds plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and command blocks are turned away here, because every handler below needs a
        // Player for its UUID, location, inventory or sounds.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Only players can use this command!", NamedTextColor.RED));
            return true;
        }

        // A bare "/ssb" shows the help page rather than an error.
        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Lowercased so "/ssb SAVE x" matches the same case as "save"; later arguments such as
        // blueprint names keep their case.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "wand":
                // addItem is given the item from the plugin; if the inventory is full, the
                // leftovers it returns are not used, and the success message is sent anyway.
                player.getInventory().addItem(plugin.getWandItem());
                player.sendMessage(Component.text("★ Given ServerSideBuilds Selection Wand!", NamedTextColor.GOLD));
                break;

            case "pos1":
                // Taking the block's location snaps the player's fractional position to whole
                // block coordinates. For example, standing at (10.7, 64.0, -3.2) gives (10, 64,
                // -4).
                Location loc1 = player.getLocation().getBlock().getLocation();
                plugin.setPos1(player.getUniqueId(), loc1);
                player.sendMessage(Component.text("Position 1 set to: (" + loc1.getBlockX() + ", " + loc1.getBlockY() + ", " + loc1.getBlockZ() + ")", NamedTextColor.GREEN));
                break;

            case "pos2":
                Location loc2 = player.getLocation().getBlock().getLocation();
                plugin.setPos2(player.getUniqueId(), loc2);
                player.sendMessage(Component.text("Position 2 set to: (" + loc2.getBlockX() + ", " + loc2.getBlockY() + ", " + loc2.getBlockZ() + ")", NamedTextColor.GREEN));
                break;

            case "save":
                // The permission gate runs before argument checks, so a player without access gets
                // the denial reason rather than the usage line. The same pattern repeats for
                // import, rotate, mirror, nudge, paste, fill, layer and undo.
                if (!plugin.getAdminSettings().canUse(player, "save")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "save"), NamedTextColor.RED));
                    return true;
                }
                // Only args[1] is used as the name; any further words are ignored, so "/ssb save
                // my house" saves as "my".
                if (args.length < 2) {
                    player.sendMessage(Component.text("Usage: /ssb save <name>", NamedTextColor.RED));
                    return true;
                }
                saveBlueprint(player, args[1]);
                break;

            case "project":
                // Project has no admin-settings gate here, unlike save.
                if (args.length < 2) {
                    player.sendMessage(Component.text("Usage: /ssb project <name>", NamedTextColor.RED));
                    return true;
                }
                projectBlueprint(player, args[1]);
                break;

            case "clear":
                // Removing from the map first means the entry is gone even though clear() runs
                // after it. The build-mode reset below only happens when a projection existed.
                Projection proj = plugin.getActiveProjections().remove(player.getUniqueId());
                if (proj != null) {
                    proj.clear();
                    // Also reset build mode if active
                    BuildMode bm = plugin.getBuildMode(player.getUniqueId());
                    // Build mode is exited before its entry is dropped, so exitBuildMode still
                    // runs while the BuildMode object is registered.
                    if (bm != null && bm.isInBuildMode()) {
                        bm.exitBuildMode(player);
                    }
                    plugin.removeBuildMode(player.getUniqueId());
                    player.sendMessage(Component.text("Cleared current holographic projection.", NamedTextColor.GREEN));
                } else {
                    player.sendMessage(Component.text("You do not have an active projection to clear.", NamedTextColor.RED));
                }
                break;

            case "list":
                // The GUI class is handed the plugin so it can reach the blueprint manager itself.
                BlueprintGUI.openGUI(player, plugin);
                break;

            case "reload":
                // Reload uses op status or the serversidebuilds.admin permission instead of the
                // admin-settings gate used by the other protected subcommands.
                if (!player.isOp() && !player.hasPermission("serversidebuilds.admin")) {
                    player.sendMessage(Component.text("✘ You do not have permission to reload.", NamedTextColor.RED));
                    return true;
                }
                plugin.reloadPlugin();
                player.sendMessage(Component.text("★ Configuration and blueprints successfully reloaded!", NamedTextColor.GREEN));
                player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f, 1.2f);
                break;

            case "import":
                if (!plugin.getAdminSettings().canUse(player, "import")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "import"), NamedTextColor.RED));
                    return true;
                }
                // Import needs both a file name and a target blueprint name, so three arguments in
                // total.
                if (args.length < 3) {
                    player.sendMessage(Component.text("Usage: /ssb import <filename> <blueprint_name>", NamedTextColor.RED));
                    return true;
                }
                importSchematic(player, args[1], args[2]);
                break;

            case "rotate":
                if (!plugin.getAdminSettings().canUse(player, "rotate")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "rotate"), NamedTextColor.RED));
                    return true;
                }
                handleRotate(player, args);
                break;

            case "mirror":
                if (!plugin.getAdminSettings().canUse(player, "mirror")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "mirror"), NamedTextColor.RED));
                    return true;
                }
                handleMirror(player, args);
                break;

            case "nudge":
                if (!plugin.getAdminSettings().canUse(player, "nudge")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "nudge"), NamedTextColor.RED));
                    return true;
                }
                handleNudge(player, args);
                break;

            case "paste":
                if (!plugin.getAdminSettings().canUse(player, "paste")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "paste"), NamedTextColor.RED));
                    return true;
                }
                handlePaste(player);
                break;

            case "fill":
                if (!plugin.getAdminSettings().canUse(player, "fill")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "fill"), NamedTextColor.RED));
                    return true;
                }
                handleFill(player);
                break;

            case "layer":
                if (!plugin.getAdminSettings().canUse(player, "layer")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "layer"), NamedTextColor.RED));
                    return true;
                }
                handleLayer(player, args);
                break;

            case "undo":
                if (!plugin.getAdminSettings().canUse(player, "undo")) {
                    player.sendMessage(Component.text("✘ " + plugin.getAdminSettings().getDenialReason(player, "undo"), NamedTextColor.RED));
                    return true;
                }
                handleUndo(player);
                break;

            // "bm" is a short alias that takes the same path as "buildmode"; likewise "info" below
            // shares the materials handler.
            case "buildmode":
            case "bm":
                handleBuildMode(player);
                break;

            case "materials":
            case "info":
                handleMaterials(player);
                break;

            // Any unknown subcommand falls back to the help page instead of an error.
            default:
                sendHelp(player);
                break;
        }
        return true;
    }

    // ── Rotate Command ──
    private void handleRotate(Player player, String[] args) {
        // Rotate, mirror, nudge, paste, fill, layer, materials and entering build mode all begin
        // with this same check for a projection that exists and is active.
        Projection proj = plugin.getActiveProjections().get(player.getUniqueId());
        if (proj == null || !proj.isActive()) {
            player.sendMessage(Component.text("✘ You must have an active projection first!", NamedTextColor.RED));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /ssb rotate <90|180|270>", NamedTextColor.RED));
            return;
        }

        int degrees;
        try {
            // Only a plain integer passes, so "90deg" or "90.0" is rejected with the invalid-angle
            // message.
            degrees = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            player.sendMessage(Component.text("✘ Invalid angle. Use 90, 180, or 270.", NamedTextColor.RED));
            return;
        }

        // Negative or unusual values such as -90 or 45 are refused here, so the stored rotation
        // stays a multiple of 90.
        if (degrees != 90 && degrees != 180 && degrees != 270) {
            player.sendMessage(Component.text("✘ Only 90, 180, or 270 degree rotations are supported.", NamedTextColor.RED));
            return;
        }

        // getOrCreate is used because rotation lives on BuildMode, and a player may rotate a
        // projection without ever having entered build mode.
        BuildMode bm = plugin.getOrCreateBuildMode(player.getUniqueId());
        // The projection is cleared before the rotation changes, then completion is recomputed and
        // the projection restarted, so the shown ghost blocks and the completed set match the new
        // orientation.
        proj.clear();
        // The modulo keeps the total in 0..270. For example, a stored 270 plus 180 gives 450 % 360
        // = 90.
        int newRotation = (bm.getRotation() + degrees) % 360;
        bm.setRotation(newRotation);
        proj.reinitializeCompletion();
        proj.start();

        player.sendMessage(Component.text("★ Rotated projection by " + degrees + "° (total: " + newRotation + "°)", NamedTextColor.GREEN));
        player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
    }

    // ── Mirror Command ──
    private void handleMirror(Player player, String[] args) {
        Projection proj = plugin.getActiveProjections().get(player.getUniqueId());
        if (proj == null || !proj.isActive()) {
            player.sendMessage(Component.text("✘ You must have an active projection first!", NamedTextColor.RED));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /ssb mirror <x|y|z>", NamedTextColor.RED));
            return;
        }

        BuildMode bm = plugin.getOrCreateBuildMode(player.getUniqueId());
        // Each axis is a toggle, so running "/ssb mirror x" twice returns to the unmirrored state.
        String axis = args[1].toLowerCase();

        switch (axis) {
            case "x" -> {
                bm.toggleMirrorX();
                player.sendMessage(Component.text("★ Mirror X " + (bm.isMirrorX() ? "enabled" : "disabled"), NamedTextColor.GREEN));
            }
            // "vertical" is an extra spelling for the Y axis; it is not offered by tab completion.
            case "y", "vertical" -> {
                bm.toggleMirrorY();
                player.sendMessage(Component.text("★ Mirror Y (Vertical) " + (bm.isMirrorY() ? "enabled" : "disabled"), NamedTextColor.GREEN));
            }
            case "z" -> {
                bm.toggleMirrorZ();
                player.sendMessage(Component.text("★ Mirror Z " + (bm.isMirrorZ() ? "enabled" : "disabled"), NamedTextColor.GREEN));
            }
            default -> {
                player.sendMessage(Component.text("✘ Invalid axis. Use x, y, or z.", NamedTextColor.RED));
                // This early return skips the clear and restart below, so a bad axis leaves the
                // projection untouched.
                return;
            }
        }

        // This is the same clear, reinitialize, start order as rotate. It runs after the toggle so
        // the redraw uses the new mirror flags.
        proj.clear();
        proj.reinitializeCompletion();
        proj.start();
        player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.5f, 1.2f);
    }

    // ── Nudge Command ──
    private void handleNudge(Player player, String[] args) {
        Projection proj = plugin.getActiveProjections().get(player.getUniqueId());
        if (proj == null || !proj.isActive()) {
            player.sendMessage(Component.text("✘ You must have an active projection first!", NamedTextColor.RED));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(Component.text("Usage: /ssb nudge <north|south|east|west|up|down> [amount]", NamedTextColor.RED));
            return;
        }

        // With no third argument the shift is one block. Any integer is accepted, so "/ssb nudge
        // up -2" moves the projection down by two.
        int amount = 1;
        if (args.length >= 3) {
            try {
                amount = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                player.sendMessage(Component.text("✘ Invalid amount.", NamedTextColor.RED));
                return;
            }
        }

        BuildMode bm = plugin.getOrCreateBuildMode(player.getUniqueId());
        // These follow Minecraft's axes: north is -Z, south +Z, east +X, west -X, up +Y. For
        // example, "north 3" calls nudge(0, 0, -3).
        switch (args[1].toLowerCase()) {
            case "north" -> bm.nudge(0, 0, -amount);
            case "south" -> bm.nudge(0, 0, amount);
            case "east" -> bm.nudge(amount, 0, 0);
            case "west" -> bm.nudge(-amount, 0, 0);
            case "up" -> bm.nudge(0, amount, 0);
            case "down" -> bm.nudge(0, -amount, 0);
            default -> {
                player.sendMessage(Component.text("✘ Invalid direction. Use north, south, east, west, up, or down.", NamedTextColor.RED));
                return;
            }
        }

        proj.clear();
        proj.reinitializeCompletion();
        proj.start();
        // The direction is echoed as the player typed it, not in lowercase.
        player.sendMessage(Component.text("★ Nudged projection " + args[1] + " by " + amount + " block(s)", NamedTextColor.GREEN));
        player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
    }

    // ── Paste Command ──
    private void handlePaste(Player player) {
        Projection proj = plugin.getActiveProjections().get(player.getUniqueId());
        if (proj == null || !proj.isActive()) {
            player.sendMessage(Component.text("✘ You must have an active projection first!", NamedTextColor.RED));
            return;
        }

        // The count returned by pasteAll drives the reply; zero is reported as an already complete
        // build rather than as a failure.
        int count = proj.pasteAll();
        if (count > 0) {
            player.sendMessage(Component.text("★ Pasted " + count + " blocks into the world!", NamedTextColor.GOLD));
            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.0f);
        } else {
            player.sendMessage(Component.text("No blocks to paste — build is already complete!", NamedTextColor.YELLOW));
        }
    }

    // ── Fill Command ──
    private void handleFill(Player player) {
        Projection proj = plugin.getActiveProjections().get(player.getUniqueId());
        if (proj == null || !proj.isActive()) {
            player.sendMessage(Component.text("✘ You must have an active projection first!", NamedTextColor.RED));
            return;
        }

        // fillFromInventory is given the player so it can draw blocks from their inventory; a zero
        // result covers both "no matching items" and "nothing left to place".
        int count = proj.fillFromInventory(player);
        if (count > 0) {
            player.sendMessage(Component.text("★ Placed " + count + " blocks from your inventory!", NamedTextColor.GOLD));
            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.2f);
        } else {
            player.sendMessage(Component.text("No matching blocks found in your inventory, or build is already complete.", NamedTextColor.YELLOW));
        }
    }

    // ── Layer Command ──
    private void handleLayer(Player player, String[] args) {
        Projection proj = plugin.getActiveProjections().get(player.getUniqueId());
        if (proj == null || !proj.isActive()) {
            player.sendMessage(Component.text("✘ You must have an active projection first!", NamedTextColor.RED));
            return;
        }
        // Layer mode and the current layer are stored on BuildMode, so it is created here if
        // needed.
        BuildMode bm = plugin.getOrCreateBuildMode(player.getUniqueId());

        if (args.length < 2) {
            // Toggle layer mode
            bm.setLayerMode(!bm.isLayerMode());
            // After a toggle that turns layer mode on, the view always restarts at layer 0,
            // whatever layer was shown before.
            if (bm.isLayerMode()) {
                bm.setCurrentLayer(0);
                player.sendMessage(Component.text("★ Layer mode enabled — showing layer 0", NamedTextColor.GREEN));
            } else {
                player.sendMessage(Component.text("★ Layer mode disabled — showing all layers", NamedTextColor.GREEN));
            }
            // Layer changes only resend the projection, without clear or reinitializeCompletion,
            // because they change what is shown rather than where the blueprint sits.
            proj.sendProjection();
            return;
        }

        switch (args[1].toLowerCase()) {
            case "up" -> {
                // "up" and "down" turn layer mode on at layer 0 first if it was off, so the first
                // "layer up" from all-layers view shows layer 1.
                if (!bm.isLayerMode()) { bm.setLayerMode(true); bm.setCurrentLayer(0); }
                bm.layerUp();
                player.sendMessage(Component.text("★ Layer: " + bm.getCurrentLayer(), NamedTextColor.GREEN));
            }
            case "down" -> {
                if (!bm.isLayerMode()) { bm.setLayerMode(true); bm.setCurrentLayer(0); }
                bm.layerDown();
                player.sendMessage(Component.text("★ Layer: " + bm.getCurrentLayer(), NamedTextColor.GREEN));
            }
            case "set" -> {
                if (args.length < 3) {
                    player.sendMessage(Component.text("Usage: /ssb layer set <number>", NamedTextColor.RED));
                    return;
                }
                try {
                    // The number is stored as given; this method does not check it against the
                    // blueprint's height.
                    int layer = Integer.parseInt(args[2]);
                    bm.setLayerMode(true);
                    bm.setCurrentLayer(layer);
                    player.sendMessage(Component.text("★ Layer set to: " + layer, NamedTextColor.GREEN));
                } catch (NumberFormatException e) {
                    player.sendMessage(Component.text("✘ Invalid layer number.", NamedTextColor.RED));
                    return;
                }
            }
            // "off" only turns layer mode off; the current layer number is kept, but a later
            // toggle or "up"/"down" resets it to 0 first.
            case "off" -> {
                bm.setLayerMode(false);
                player.sendMessage(Component.text("★ Layer mode disabled — showing all layers", NamedTextColor.GREEN));
            }
            default -> {
                // This early return skips the resend and the click sound below.
                player.sendMessage(Component.text("Usage: /ssb layer [up|down|set <n>|off]", NamedTextColor.RED));
                return;
            }
        }

        proj.sendProjection();
        player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
    }

    // ── Undo Command ──
    private void handleUndo(Player player) {
        // getBuildMode is used instead of getOrCreate, so a player with no BuildMode object gets
        // the "Nothing to undo" reply without one being created.
        BuildMode bm = plugin.getBuildMode(player.getUniqueId());
        if (bm == null || !bm.hasUndo()) {
            player.sendMessage(Component.text("✘ Nothing to undo.", NamedTextColor.RED));
            return;
        }

        // Each entry in the snapshot pairs a world location with the block data it held before the
        // last paste or fill; writing the data back restores those blocks one by one, and the
        // count is the number of entries.
        Map<Location, BlockData> snapshot = bm.getUndoSnapshot();
        int count = 0;
        for (var entry : snapshot.entrySet()) {
            entry.getKey().getBlock().setBlockData(entry.getValue());
            count++;
        }
        // The snapshot is cleared after restoring, so a second undo right away reports "Nothing to
        // undo".
        bm.clearUndoSnapshot();

        // Recalibrate projection and completion state to match restored world state
        Projection proj = plugin.getActiveProjections().get(player.getUniqueId());
        // The restored blocks can undo progress, so completion is recalculated first; only then
        // are the hologram and progress bar refreshed from it.
        if (proj != null && proj.isActive()) {
            proj.reinitializeCompletion();
            proj.sendProjection();
            proj.updateProgressBar();
        }

        player.sendMessage(Component.text("★ Undone! Restored " + count + " blocks.", NamedTextColor.GREEN));
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ITEM_PICKUP, 0.6f, 0.8f);
    }

    // ── Build Mode Command ──
    private void handleBuildMode(Player player) {
        // Build mode is a toggle. Leaving needs no projection, but entering does, so a player can
        // always get out even after their projection is gone.
        BuildMode bm = plugin.getOrCreateBuildMode(player.getUniqueId());
        if (bm.isInBuildMode()) {
            bm.exitBuildMode(player);
            player.sendMessage(Component.text("★ Exited Build Mode — inventory restored!", NamedTextColor.GREEN));
        } else {
            Projection proj = plugin.getActiveProjections().get(player.getUniqueId());
            if (proj == null || !proj.isActive()) {
                player.sendMessage(Component.text("✘ You must have an active projection first!", NamedTextColor.RED));
                return;
            }
            bm.enterBuildMode(player);
            player.sendMessage(Component.text("★ Entered Build Mode — use hotbar items to transform your projection!", NamedTextColor.GOLD));
            player.sendMessage(Component.text("  Tip: Right-click items to use them. /ssb bm or slot 9 to exit.", NamedTextColor.GRAY));
        }
    }

    // ── Help ──
    private void sendHelp(Player player) {
        // The empty components print blank chat lines that space out the sections.
        player.sendMessage(Component.text(""));
        player.sendMessage(Component.text("═══ ServerSideBuilds v2.0 ═══", NamedTextColor.GOLD).decoration(TextDecoration.BOLD, true));
        player.sendMessage(Component.text(""));
        player.sendMessage(Component.text("  Core Commands:", NamedTextColor.AQUA).decoration(TextDecoration.BOLD, true));
        player.sendMessage(Component.text("  /ssb wand", NamedTextColor.YELLOW).append(Component.text(" — Get selection wand", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb pos1 / pos2", NamedTextColor.YELLOW).append(Component.text(" — Set positions at feet", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb save <name>", NamedTextColor.YELLOW).append(Component.text(" — Save selection as blueprint", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb project <name>", NamedTextColor.YELLOW).append(Component.text(" — Project hologram", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb clear", NamedTextColor.YELLOW).append(Component.text(" — Remove active hologram", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb list", NamedTextColor.YELLOW).append(Component.text(" — Open blueprint library GUI", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb import < file> <name>", NamedTextColor.YELLOW).append(Component.text(" — Import .schem/.litematic", NamedTextColor.GRAY)));
        player.sendMessage(Component.text(""));
        player.sendMessage(Component.text("  Build Mode:", NamedTextColor.AQUA).decoration(TextDecoration.BOLD, true));
        player.sendMessage(Component.text("  /ssb rotate <90|180|270>", NamedTextColor.YELLOW).append(Component.text(" — Rotate projection", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb mirror <x|y|z>", NamedTextColor.YELLOW).append(Component.text(" — Mirror projection", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb nudge <dir> [amt]", NamedTextColor.YELLOW).append(Component.text(" — Shift projection", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb layer [up|down|set|off]", NamedTextColor.YELLOW).append(Component.text(" — Layer-by-layer view", NamedTextColor.GRAY)));
        player.sendMessage(Component.text(""));
        player.sendMessage(Component.text("  Actions:", NamedTextColor.AQUA).decoration(TextDecoration.BOLD, true));
        player.sendMessage(Component.text("  /ssb buildmode", NamedTextColor.YELLOW).append(Component.text(" — Toggle hotbar build mode", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb paste", NamedTextColor.YELLOW).append(Component.text(" — Place all blocks (Creative/OP)", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb fill", NamedTextColor.YELLOW).append(Component.text(" — Place from inventory", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb materials", NamedTextColor.YELLOW).append(Component.text(" — View remaining materials checklist", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb undo", NamedTextColor.YELLOW).append(Component.text(" — Revert last paste/fill", NamedTextColor.GRAY)));
        player.sendMessage(Component.text("  /ssb reload", NamedTextColor.YELLOW).append(Component.text(" — Reload config (Admin)", NamedTextColor.GRAY)));
        player.sendMessage(Component.text(""));
    }

    private void saveBlueprint(Player player, String name) {
        // Both corners come from the plugin's per-player store, filled by the wand or by
        // pos1/pos2.
        Location l1 = plugin.getPos1(player.getUniqueId());
        Location l2 = plugin.getPos2(player.getUniqueId());

        if (l1 == null || l2 == null) {
            player.sendMessage(Component.text("Error: You must set both positions first using the wand or pos1/pos2 commands!", NamedTextColor.RED));
            return;
        }

        // A null world on the first corner is refused as well, so the loop below always has a
        // world to read from.
        if (l1.getWorld() == null || !l1.getWorld().equals(l2.getWorld())) {
            player.sendMessage(Component.text("Error: Both positions must be in the same world!", NamedTextColor.RED));
            return;
        }

        // Min and max are taken per axis, so the corners can be set in either order.
        int minX = Math.min(l1.getBlockX(), l2.getBlockX());
        int minY = Math.min(l1.getBlockY(), l2.getBlockY());
        int minZ = Math.min(l1.getBlockZ(), l2.getBlockZ());
        int maxX = Math.max(l1.getBlockX(), l2.getBlockX());
        int maxY = Math.max(l1.getBlockY(), l2.getBlockY());
        int maxZ = Math.max(l1.getBlockZ(), l2.getBlockZ());

        // The +1 makes both corners inclusive. For example, x from 3 to 5 gives a width of 3.
        int width = (maxX - minX) + 1;
        int height = (maxY - minY) + 1;
        int length = (maxZ - minZ) + 1;

        int limit = plugin.getMaxBlueprintBlocks();
        // Widening to long before multiplying keeps a very large selection from overflowing int.
        // For example, 2000 by 384 by 3000 is 2,304,000,000, which is past int's limit but is
        // compared correctly here.
        long selectedVolume = (long) width * height * length;
        if (selectedVolume > limit) {
            player.sendMessage(Component.text("Error: Selected area is too large (" + selectedVolume + " blocks). Limit is " + limit + " blocks.", NamedTextColor.RED));
            return;
        }

        // Keys are offsets from the minimum corner, so the saved blueprint is independent of where
        // it was captured. Values are the full block data strings, including block states.
        Map<Blueprint.BlockOffset, String> blockMap = new HashMap<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Location loc = new Location(l1.getWorld(), x, y, z);
                    Block block = loc.getBlock();
                    BlockData blockData = block.getBlockData();

                    // Air is skipped, so empty space inside the box is not stored and the reported
                    // block count covers solid blocks only.
                    if (!blockData.getMaterial().isAir()) {
                        // For example, with minimum corner (100, 60, 200), the block at (102, 61,
                        // 200) is stored at offset (2, 1, 0).
                        Blueprint.BlockOffset offset = new Blueprint.BlockOffset(x - minX, y - minY, z - minZ);
                        blockMap.put(offset, blockData.getAsString());
                    }
                }
            }
        }

        // The world is read synchronously above; only the manager's save runs on the async task,
        // using the finished blockMap captured by the lambda.
        player.sendMessage(Component.text("Saving blueprint '" + name + "' asynchronously...", NamedTextColor.YELLOW));
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.getBlueprintManager().saveBlueprint(name, width, height, length, blockMap);
                // The reply is scheduled back with runTask so player messages and sounds run on
                // the server's main thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    player.sendMessage(Component.text("★ Blueprint '" + name + "' saved successfully! (" + blockMap.size() + " blocks)", NamedTextColor.GOLD));
                    player.playSound(player.getLocation(), org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.2f);
                });
            } catch (IOException e) {
                // Only IOException is caught here; the player sees its message, also on the main
                // thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    player.sendMessage(Component.text("Failed to save blueprint config file: " + e.getMessage(), NamedTextColor.RED));
                });
            }
        });
    }

    private void projectBlueprint(Player player, String name) {
        // The lookup goes through the blueprint manager; null means no blueprint by that name is
        // loaded.
        Blueprint bp = plugin.getBlueprintManager().getBlueprint(name);
        if (bp == null) {
            player.sendMessage(Component.text("Error: Blueprint '" + name + "' not found!", NamedTextColor.RED));
            return;
        }

        // The anchor is one block above the block the player looks at within 5 blocks; if nothing
        // is in range, it falls back to the block at the player's feet.
        Block targetBlock = player.getTargetBlockExact(5);
        Location targetLoc;
        if (targetBlock != null) {
            targetLoc = targetBlock.getLocation().add(0, 1, 0);
        } else {
            targetLoc = player.getLocation().getBlock().getLocation();
        }

        // Each player has at most one projection; the old one is removed from the map and cleared
        // before the new one is stored.
        Projection oldProj = plugin.getActiveProjections().remove(player.getUniqueId());
        if (oldProj != null) {
            oldProj.clear();
        }
        // Also clear build mode when starting new projection
        BuildMode bm = plugin.getBuildMode(player.getUniqueId());
        if (bm != null && bm.isInBuildMode()) {
            bm.exitBuildMode(player);
        }
        // Dropping the BuildMode means the new projection starts with that object's rotation,
        // mirror, nudge, layer and undo state gone; getOrCreateBuildMode later makes a fresh one.
        plugin.removeBuildMode(player.getUniqueId());

        Projection proj = new Projection(player, bp, targetLoc);
        // The projection is put in the map before start(), so it is already registered when it
        // begins showing.
        plugin.getActiveProjections().put(player.getUniqueId(), proj);
        proj.start();

        player.sendMessage(Component.text("Projected blueprint '" + bp.getName() + "' relative to: (" + targetLoc.getBlockX() + ", " + targetLoc.getBlockY() + ", " + targetLoc.getBlockZ() + ")", NamedTextColor.GREEN));
    }

    private void importSchematic(Player player, String filename, String blueprintName) {
        // Import files are read only from the "imports" folder inside the plugin's data folder.
        java.io.File importsDir = new java.io.File(plugin.getDataFolder(), "imports");
        java.io.File file = new java.io.File(importsDir, filename);

        // Only files inside the imports folder may be read
        if (!file.exists() || !file.toPath().normalize().startsWith(importsDir.toPath().normalize())) {
            player.sendMessage(Component.text("Error: File '" + filename + "' not found in imports folder!", NamedTextColor.RED));
            return;
        }

        player.sendMessage(Component.text("Importing " + filename + "...", NamedTextColor.YELLOW));
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Parsing and saving both run on the async task; the plugin's block limit is
                // passed to the importer as its third argument.
                SchematicImporter.ImportData data = SchematicImporter.importFile(file, blueprintName, plugin.getMaxBlueprintBlocks());
                plugin.getBlueprintManager().saveBlueprint(data.name, data.width, data.height, data.length, data.blockMap);
                
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // loadAll runs on the main thread after the save, so the new blueprint is
                    // loaded into the manager for project and tab completion; the save path above
                    // does not do this.
                    plugin.getBlueprintManager().loadAll();
                    player.sendMessage(Component.text("★ Successfully imported '" + filename + "' as blueprint '" + blueprintName + "'!", NamedTextColor.GOLD));
                    player.playSound(player.getLocation(), org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.2f);
                });
            } catch (Exception e) {
                // Any exception from parsing or saving is reported to the player and logged, on
                // the main thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    player.sendMessage(Component.text("Failed to import schematic: " + e.getMessage(), NamedTextColor.RED));
                    plugin.getLogger().warning("Failed to import schematic: " + e.getMessage());
                });
            }
        });
    }

    private void handleMaterials(Player player) {
        Projection proj = plugin.getActiveProjections().get(player.getUniqueId());
        if (proj == null || !proj.isActive()) {
            player.sendMessage(Component.text("✘ You must have an active projection first!", NamedTextColor.RED));
            return;
        }

        // Counts per material of the blueprint blocks not yet marked complete; totalRemaining is
        // the sum of those counts.
        Map<Material, Integer> remaining = new HashMap<>();
        Blueprint bp = proj.getBlueprint();
        int totalRemaining = 0;

        for (Map.Entry<Blueprint.BlockOffset, String> entry : bp.getBlockMap().entrySet()) {
            Blueprint.BlockOffset rawOffset = entry.getKey();
            // Completion is checked against the blueprint's own offsets as stored, not against
            // rotated or mirrored positions.
            if (proj.getCompletedOffsets().contains(rawOffset)) continue;

            String blockDataStr = entry.getValue();
            if (blockDataStr.equals("minecraft:air")) continue;

            // The material name is the part before any block-state bracket, without the namespace,
            // in upper case. For example, "minecraft:oak_stairs[facing=north]" gives "OAK_STAIRS".
            String matName = blockDataStr.split("\\[")[0].replace("minecraft:", "").toUpperCase();
            Material mat = Material.matchMaterial(matName);
            // Strings that matchMaterial does not recognize, and air variants, are left out of
            // both the map and the total.
            if (mat != null && !mat.isAir()) {
                remaining.put(mat, remaining.getOrDefault(mat, 0) + 1);
                totalRemaining++;
            }
        }

        // A zero total covers both a finished build and a blueprint whose remaining strings all
        // failed to match a material.
        if (totalRemaining == 0) {
            player.sendMessage(Component.text("★ No materials remaining! The build is fully complete.", NamedTextColor.GREEN));
            return;
        }

        player.sendMessage(Component.text(""));
        player.sendMessage(Component.text("═══ Remaining Materials Checklist ═══", NamedTextColor.AQUA).decoration(TextDecoration.BOLD, true));
        player.sendMessage(Component.text("Total blocks remaining: " + totalRemaining, NamedTextColor.GRAY));
        player.sendMessage(Component.text(""));

        // Materials are listed from the largest count to the smallest; the order among equal
        // counts is not fixed.
        remaining.entrySet().stream()
            .sorted(Map.Entry.<Material, Integer>comparingByValue().reversed())
            .forEach(entry -> {
                // For example, OAK_STAIRS is shown as "oak stairs".
                String matFriendly = entry.getKey().name().replace("_", " ").toLowerCase();
                player.sendMessage(Component.text(" • " + matFriendly + ": ", NamedTextColor.GRAY)
                    .append(Component.text(entry.getValue() + "x", NamedTextColor.YELLOW)));
            });

        player.sendMessage(Component.text("══════════════════════════════════════", NamedTextColor.AQUA));
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // An empty list is returned for anything past the second argument or for subcommands
        // without suggestions, so the client gets no suggestions rather than a default list.
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            List<String> subs = List.of("wand", "pos1", "pos2", "save", "project", "clear", "list", "import", "reload",
                "rotate", "mirror", "nudge", "paste", "fill", "layer", "undo", "buildmode", "materials", "info");
            // copyPartialMatches adds only the candidates that start with what has been typed so
            // far, ignoring case.
            StringUtil.copyPartialMatches(args[0], subs, completions);
        } else if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "project" -> {
                    // Blueprint names come from the manager's loaded set, so imports show up here
                    // only after loadAll has run.
                    List<String> bpNames = plugin.getBlueprintManager().getAllBlueprints().stream()
                            .map(Blueprint::getName).toList();
                    StringUtil.copyPartialMatches(args[1], bpNames, completions);
                }
                case "import" -> {
                    java.io.File importsDir = new java.io.File(plugin.getDataFolder(), "imports");
                    if (importsDir.exists()) {
                        // listFiles can return null, so that case is checked before the loop; only
                        // regular files ending in .schem or .litematic are offered.
                        java.io.File[] files = importsDir.listFiles();
                        if (files != null) {
                            List<String> filenames = new ArrayList<>();
                            for (java.io.File f : files) {
                                if (f.isFile() && (f.getName().endsWith(".schem") || f.getName().endsWith(".litematic"))) {
                                    filenames.add(f.getName());
                                }
                            }
                            StringUtil.copyPartialMatches(args[1], filenames, completions);
                        }
                    }
                }
                case "rotate" -> StringUtil.copyPartialMatches(args[1], List.of("90", "180", "270"), completions);
                case "mirror" -> StringUtil.copyPartialMatches(args[1], List.of("x", "y", "z"), completions);
                case "nudge" -> StringUtil.copyPartialMatches(args[1], List.of("north", "south", "east", "west", "up", "down"), completions);
                case "layer" -> StringUtil.copyPartialMatches(args[1], List.of("up", "down", "set", "off"), completions);
            }
        }
        // This list is built fresh on each call, so callers get a new list every time.
        return completions;
    }
}
