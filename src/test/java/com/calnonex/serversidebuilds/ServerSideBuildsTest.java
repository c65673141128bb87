/*
 * Covers the plugin's life cycle and its general commands through PluginTestBase. Enabling creates
 * the data folders and loads blueprints, and disabling hands back build-mode stashes and removes
 * ghosts. Other tests check the help text and the console refusal, the wand and position commands,
 * and saving with its size and path checks. They also cover the blueprint library GUI, reload, the
 * admin feature switches with their permission and game-mode rules, and tab completion.
 */
package com.calnonex.serversidebuilds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ServerSideBuildsTest extends PluginTestBase {

    @Test
    void enableSetsUpFoldersBlueprintsAndCommandAndDisableRestores() throws Exception {
        // A blueprint written before the first run must be loaded when the plugin enables.
        write("blueprints/old.yml", "name: old\nwidth: 1\nheight: 1\nlength: 1\nblocks:\n  0,0,0: minecraft:stone\n");
        String out = run("/serversidebuilds", "/ssb project old");
        assertTrue(data("config.yml").isFile() && data("blueprints").isDirectory() && data("imports").isDirectory());
        assertTrue(out.contains("═══ ServerSideBuilds v2.0 ═══"));
        assertTrue(out.contains("Projected blueprint 'old' relative to: (0, 64, 0)"));
        // Entering build mode here gives the disable step a stash to return and a ghost to remove.
        run("give stone 2", "/ssb bm");
        assertEquals(1, console.ghosts().size());

        // Disabling the plugins must put the two stone back in slot 0, remove every ghost and log
        // nothing at SEVERE level.
        console.getServer().disablePlugins();
        assertEquals("STONE x2", player().getInventory().getItem(0).toString());
        assertTrue(console.ghosts().isEmpty());
        assertTrue(console.getServer().getLog().stream().noneMatch(r -> r.getLevel() == Level.SEVERE));
    }

    @Test
    void helpForNoOrUnknownSubCommandAndConsoleRefused() throws Exception {
        // With no sub-command, or an unknown one, the help text is shown.
        assertTrue(run("/ssb").contains("/ssb paste — Place all blocks (Creative/OP)"));
        assertTrue(run("/ssb nonsense").contains("/ssb wand — Get selection wand"));
        // The command is refused for the console sender, and the refusal goes to the server log.
        console.getServer().dispatchCommand(console.getServer().getConsoleSender(), "ssb wand");
        assertTrue(console.getServer().getLog().stream().anyMatch(r -> r.getMessage().equals("Only players can use this command!")));
    }

    @Test
    void wandClicksSetPositionsOnlyWithTheWand() throws Exception {
        // Left- and right-clicking a block with the wand sets position 1 and position 2 to that
        // block.
        String out = run("/ssb wand", "place 2 64 2 stone", "left 2 64 2", "right 2 64 2");
        assertTrue(out.contains("★ Given ServerSideBuilds Selection Wand!"));
        assertTrue(player().getInventory().getItem(0).toString().startsWith("GOLDEN_HOE x1 '★ ServerSideBuilds Wand' | Left-click"));
        assertTrue(out.contains("★ Position 1 set to: (2, 64, 2)") && out.contains("★ Position 2 set to: (2, 64, 2)"));
        // A plain golden hoe held from slot 1 sets nothing, so the wand is told apart by more than
        // its material.
        assertFalse(run("give golden_hoe", "hold 1", "left 2 64 2").contains("Position"));
    }

    @Test
    void positionsAtTheFeet() throws Exception {
        // Positions are the block at the player's feet, rounding down: 3.7 gives 3 and -2.2 gives
        // -3.
        String out = run("tp 3.7 70 -2.2", "/ssb pos1", "tp -1 5 6", "/ssb pos2");
        assertTrue(out.contains("Position 1 set to: (3, 70, -3)") && out.contains("Position 2 set to: (-1, 5, 6)"));
    }

    @Test
    void saveWritesNonAirBlocksAndRefusesBadSelections() throws Exception {
        assertTrue(run("/ssb save none").contains("Error: You must set both positions first"));
        saveHouse();
        String yml = Files.readString(data("blueprints/house.yml").toPath());
        // The house selection is 2 wide, 2 high and 1 long, with four blocks saved.
        assertTrue(yml.contains("width: 2\nheight: 2\nlength: 1\n"));
        assertTrue(yml.contains("1,0,0: minecraft:oak_stairs[facing=east,half=bottom]"));
        assertEquals(4, plugin().getBlueprintManager().getBlueprint("house").getBlockMap().size());

        // A name that leads out of the blueprints folder is refused when the file is written.
        assertTrue(run("/ssb save ../evil", "tick").contains("Failed to save blueprint config file: Invalid blueprint name: ../evil"));
        // 0 0 0 to 100 100 100 inclusive is 101^3 = 1030301 blocks, above the default limit of
        // 50000.
        assertTrue(run("tp 0 0 0", "/ssb pos1", "tp 100 100 100", "/ssb pos2", "/ssb save big")
                .contains("Error: Selected area is too large (1030301 blocks). Limit is 50000 blocks."));
        // With pos1 still at 0 0 0, the size 65536 x 2 x 65537 = 8590065664 is past the int range
        // and is still reported in full.
        assertTrue(run("tp 65535 1 65536", "/ssb pos2", "/ssb save huge").contains("too large (8590065664 blocks)"));
        player().teleport(new Location(console.getServer().getWorld("nether"), 0, 64, 0));
        // Positions in different worlds are refused.
        assertTrue(run("/ssb pos2", "/ssb save far").contains("Error: Both positions must be in the same world!"));
    }

    @Test
    void deletingANameOutsideTheBlueprintsFolderDeletesNothing() throws Exception {
        run();
        // A name that leads out of the blueprints folder must not delete the config file.
        plugin().getBlueprintManager().deleteBlueprint("../config");
        assertTrue(data("config.yml").exists());
    }

    @Test
    void libraryGuiListsProjectsAndDeletes() throws Exception {
        // A .yaml file whose name field differs from its file name, with unprefixed block ids, is
        // listed as "many"; its seven materials overflow the checklist.
        write("blueprints/seven.yaml", "name: many\nwidth: 7\nheight: 1\nlength: 1\nblocks:\n  0,0,0: stone\n  1,0,0: dirt\n"
                + "  2,0,0: sand\n  3,0,0: glass\n  4,0,0: bricks\n  5,0,0: torch\n  6,0,0: gravel\n");
        saveHouse();
        String out = run("/ssb list");
        assertTrue(out.contains("inventory: ★ ServerSideBuilds ★\n  slot 0: GRAY_STAINED_GLASS_PANE"));
        // Each blueprint shows as a bookshelf with its size, block count and material checklist.
        assertTrue(out.contains("BOOKSHELF x1 'house' | Dimensions: 2x2x1 | Total Blocks: 4 |  | Material Checklist: | • "));
        // Seven materials leave two beyond the listed ones, summed up as "2 more".
        assertTrue(out.contains("... and 2 more materials"));
        // A click on the library's border slot and a shift-click at slot 60 are cancelled, while a
        // plain click at slot 60 goes through with no output.
        assertEquals("(cancelled)\n", run("click 0"));
        assertEquals("(cancelled)\n", run("click 60 SHIFT_LEFT"));
        assertEquals("", run("click 60"));
        // Drags while the library is open are cancelled too.
        assertTrue(console.getServer().getPluginManager()
                .callEvent(new InventoryDragEvent(player().getOpenInventory(), new ItemStack(Material.STONE), Map.of())).isCancelled());

        // The two blueprints may appear in either order, so the house slot is read from the open
        // inventory.
        int slot = player().getOpenInventory().getItem(10).toString().contains("'house'") ? 10 : 11;
        assertTrue(run("click " + slot).contains("Projected blueprint 'house' relative to: (0, 64, 3)"));
        // Clicking a blueprint projects it and closes the library.
        assertNull(player().getOpenInventory());
        out = run("/ssb list", "click " + slot + " SHIFT_RIGHT");
        // Shift-right-click deletes the blueprint file, and the refreshed library no longer shows
        // it.
        assertTrue(out.contains("❌ Deleted blueprint: house"));
        assertFalse(data("blueprints/house.yml").exists());
        assertFalse(out.substring(out.lastIndexOf("inventory:")).contains("'house'"));
        // The other blueprint then sits at slot 10 and is deleted through its own file, even
        // though its name and file name differ.
        assertTrue(run("click 10 SHIFT_RIGHT").contains("❌ Deleted blueprint: many"));
        assertFalse(data("blueprints/seven.yaml").exists());
    }

    @Test
    void reloadReadsConfigAndBlueprintsForAdminsOnly() throws Exception {
        saveHouse();
        Files.writeString(data("config.yml").toPath(),
                Files.readString(data("config.yml").toPath()).replace("max-blueprint-blocks: 50000", "max-blueprint-blocks: 1"));
        write("blueprints/added.yml", "name: added\nwidth: 1\nheight: 1\nlength: 1\nblocks:\n  0,0,0: minecraft:stone\n");
        run("deop");
        // Without op, reload needs the admin permission.
        assertTrue(run("/ssb reload").contains("✘ You do not have permission to reload."));
        player().setPermission("serversidebuilds.admin", true);
        assertTrue(run("/ssb reload").contains("★ Configuration and blueprints successfully reloaded!"));
        // After the reload, both the new limit and the new blueprint are in effect.
        assertTrue(run("/ssb save again").contains("Limit is 1 blocks."));
        assertTrue(run("/ssb project added").contains("Projected blueprint 'added'"));
    }

    @Test
    void adminPanelDisablesRequiresPermissionAndCreative() throws Exception {
        run();
        Files.writeString(data("config.yml").toPath(), Files.readString(data("config.yml").toPath())
                .replace("rotate:\n    enabled: true", "rotate:\n    enabled: false"));
        run("/ssb reload", "deop");
        assertTrue(run("/ssb rotate 90").contains("✘ This feature has been disabled by an administrator."));
        player().setPermission("serversidebuilds.feature.save", false);
        assertTrue(run("/ssb save x").contains("✘ You do not have permission to use this feature."));
        // Paste needs Creative mode or op; in Creative it goes on to the projection check.
        assertTrue(run("/ssb paste").contains("✘ This feature requires Creative mode or OP status."));
        assertTrue(run("gamemode creative", "/ssb paste").contains("✘ You must have an active projection first!"));
        // As op again, save works in survival even with the save permission denied.
        assertTrue(run("op", "gamemode survival", "/ssb save x").contains("Error: You must set both positions first"));
    }

    @Test
    void tabCompletion() throws Exception {
        saveHouse();
        write("imports/a.schem", "");
        write("imports/b.litematic", "");
        write("imports/notes.txt", "");
        // Completions are filtered by the typed prefix.
        assertEquals("tab: reload, rotate\n", run("tab ssb r"));
        assertEquals("tab: house\n", run("tab ssb project h"));
        // Only .schem and .litematic files from the imports folder are offered; the replace makes
        // the check independent of listing order.
        assertEquals("tab: a.schem, b.litematic\n", run("tab ssb import ").replace("b.litematic, a.schem", "a.schem, b.litematic"));
        assertEquals("tab: 90, 180, 270\n", run("tab ssb rotate "));
        assertEquals("tab: x, y, z\n", run("tab ssb mirror "));
        // The replaces strip the other four directions, so the check sees only south and east, in
        // that order.
        assertEquals("tab: south, east\n", run("tab ssb nudge ").replace("north, ", "").replace(", west, up, down", ""));
        assertEquals("tab: set\n", run("tab ssb layer s"));
    }
}
