/*
 * Checks build mode end to end by feeding console lines through PluginTestBase.run and reading
 * back what the player was shown. Entering build mode with an active projection stashes the
 * inventory, armour and off-hand, then fills the hotbar with nine named control items whose clicks
 * run the projection commands. Exiting, dying or quitting hands the stash back. Further tests pin
 * down which events may touch the control items, the name-prefix rule for recognising them, and
 * the offset and block-state arithmetic of BuildMode on its own, without a server.
 */
package com.calnonex.serversidebuilds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class BuildModeTest extends PluginTestBase {

    /**
     * Selects the hotbar slot, then clicks with the given button, and returns the combined output
     * of both lines.
     */
    private String use(int slot, String click) throws Exception {
        return run("hold " + slot, click);
    }

    @Test
    void buildModeHotbarRunsTheControlsAndGivesTheStashBack() throws Exception {
        saveHouse();
        // Build mode is refused until a projection exists, so this first attempt is made before
        // projecting.
        assertTrue(run("/ssb bm").contains("✘ You must have an active projection first!"));
        PlayerInventory inv = player().getInventory();
        // The blocks, the chestplate in the chest armour slot and the shield in the off-hand form
        // the stash whose return is checked after exiting.
        run("give stone 5", "give oak_planks 2");
        inv.setArmorContents(new ItemStack[] {null, null, new ItemStack(Material.IRON_CHESTPLATE), null});
        inv.setItemInOffHand(new ItemStack(Material.SHIELD));
        assertTrue(run("/ssb project house", "/ssb buildmode").contains("sound: BLOCK_BEACON_ACTIVATE"));
        // This hotbar order fixes which control each slot number in the clicks below reaches.
        assertEquals("[COMPASS, ENDER_EYE, ENDER_PEARL, ARROW, FEATHER, BRICK, NETHER_STAR, HOPPER, BARRIER]",
                IntStream.range(0, 9).mapToObj(i -> inv.getItem(i).getType()).toList().toString());
        assertTrue(inv.getItem(0).toString().startsWith("COMPASS x1 '§6★ SSB: Rotate 90°' | Right-click to rotate 90°"));
        // Armour and off-hand are emptied while in build mode, as well as the main slots.
        assertNull(inv.getArmorContents()[2]);
        assertTrue(inv.getItemInOffHand().getType().isAir());

        assertTrue(use(0, "right").contains("★ Rotated projection by 90° (total: 90°)"));
        // Slots with two actions give right-click and left-click different commands: slot 1
        // toggles mirror X on right-click and mirror Y on left-click.
        assertTrue(use(1, "right").contains("★ Mirror X enabled"));
        assertTrue(use(1, "left").contains("★ Mirror Y (Vertical) enabled"));
        assertTrue(use(2, "right").contains("★ Mirror Z enabled"));
        // Left-click on slot 2 resets all mirroring rather than toggling a single axis.
        assertTrue(use(2, "left").contains("★ Mirrored transformations reset to defaults."));
        assertTrue(use(3, "right").contains("★ Nudged projection north by 1 block(s)"));
        assertTrue(use(3, "left").contains("★ Nudged projection up by 1 block(s)"));
        // The layer controls start layer mode at 0 and step it: up from 0 gives 1, down from 1
        // gives 0, and left-click on slot 5 turns layer mode off.
        assertTrue(use(4, "right").contains("★ Layer: 1"));
        assertTrue(use(5, "right").contains("★ Layer: 0"));
        assertTrue(use(5, "left").contains("★ Layer mode disabled — showing all layers"));
        // With op removed and the rotate feature permission denied, the hotbar control is held to
        // the same permission as the command.
        run("deop");
        player().setPermission("serversidebuilds.feature.rotate", false);
        assertTrue(use(0, "right").contains("✘ You do not have permission to use this feature."));
        run("op");
        // Fill draws from the stashed items, not the hotbar: it uses 2 of the 5 stone and 1 of the
        // 2 planks, so 3 blocks are placed and only the stairs remain for the paste below.
        assertTrue(use(7, "right").contains("★ Placed 3 blocks from your inventory!"));
        assertTrue(use(6, "right").contains("★ Pasted 1 blocks into the world!"));
        assertTrue(use(8, "right").contains("★ Exited Build Mode — inventory restored!"));

        // The returned stash lacks what fill consumed: 5 - 2 = 3 stone and 2 - 1 = 1 planks, with
        // armour and off-hand back in place.
        assertEquals("STONE x3", inv.getItem(0).toString());
        assertEquals("OAK_PLANKS x1", inv.getItem(1).toString());
        assertEquals(Material.IRON_CHESTPLATE, inv.getArmorContents()[2].getType());
        assertEquals(Material.SHIELD, inv.getItemInOffHand().getType());
    }

    @Test
    void controlItemsCannotBeDroppedMovedSwappedDraggedOrPlaced() throws Exception {
        saveHouse();
        run("/ssb project house", "/ssb bm", "hold 0");
        // Each of these actions taken while holding the compass must come back cancelled.
        assertTrue(run("drop").startsWith("(cancelled)"));
        assertTrue(run("swap").startsWith("(cancelled)"));
        assertTrue(run("click 0").startsWith("(cancelled)"));
        // A number-key click on slot 20 would swap that slot with hotbar slot 3, which holds a
        // control item.
        assertTrue(run("click 20 NUMBER_KEY 3").startsWith("(cancelled)"));
        assertTrue(run("place 5 64 5 stone").startsWith("(cancelled)"));
        // The cancelled place leaves no block at 5 64 5.
        assertFalse(run("blocks 5 64 5 5 64 5").contains("5 64 5 minecraft"));
        ItemStack compass = player().getInventory().getItem(0);
        // Drags are cancelled both when the compass is on the cursor and when it is among the
        // dragged-in items.
        assertTrue(console.getServer().getPluginManager()
                .callEvent(new InventoryDragEvent(player().getInventory(), compass, Map.of())).isCancelled());
        assertTrue(console.getServer().getPluginManager()
                .callEvent(new InventoryDragEvent(player().getInventory(), null, Map.of(20, compass))).isCancelled());
    }

    @Test
    void onlyItemsNamedWithTheSsbPrefixAreControlItems() throws Exception {
        // An empty run starts the server so that the plugin and its wand exist.
        run();
        assertFalse(BuildMode.isBuildModeItem(null));
        assertFalse(BuildMode.isBuildModeItem(new ItemStack(Material.COMPASS)));
        // The selection wand has its own name and must not count as a control item.
        assertFalse(BuildMode.isBuildModeItem(plugin().getWandItem()));
        ItemStack named = new ItemStack(Material.STONE);
        ItemMeta meta = named.getItemMeta();
        // A coloured name without BuildMode.ITEM_PREFIX is not enough; only the prefix makes a
        // control item.
        meta.setDisplayName("§6Rotate 90°");
        named.setItemMeta(meta);
        assertFalse(BuildMode.isBuildModeItem(named));
        meta.setDisplayName(BuildMode.ITEM_PREFIX + "Anything");
        named.setItemMeta(meta);
        assertTrue(BuildMode.isBuildModeItem(named));
    }

    @Test
    void deathInBuildModeKeepsOrDropsTheStash() throws Exception {
        saveHouse();
        // With inventory kept on death, the stash goes back in place and the control items are
        // gone from the hotbar.
        run("give stone 5", "/ssb project house", "/ssb bm", "die keep");
        assertEquals("STONE x5", player().getInventory().getItem(0).toString());
        assertFalse(BuildMode.isBuildModeItem(player().getInventory().getItem(1)));
        // Without keep-inventory, the drops are exactly the stash, so no control item ends up in
        // the world.
        assertTrue(run("/ssb bm", "die").contains("died; drops: [STONE x5]\n"));
    }

    @Test
    void quittingGivesBackTheStashAndEndsProjectionAndSelection() throws Exception {
        saveHouse();
        Player steve = player();
        // Quitting while in build mode returns the stash, removes every ghost entity from the
        // world and clears the selection.
        run("give stone 5", "/ssb project house", "/ssb bm", "quit");
        assertEquals("STONE x5", steve.getInventory().getItem(0).toString());
        assertTrue(steve.getLocation().getWorld().getEntities().isEmpty());
        assertNull(plugin().getPos1(steve.getUniqueId()));
    }

    @Test
    void aJoiningPlayerDoesNotSeeOthersGhosts() throws Exception {
        saveHouse();
        run("/ssb project house");
        // The house projection shows four ghosts to its owner.
        assertEquals(4, console.ghosts().size());
        run("join Alex");
        // The joined player is now the one whose view is reported, and sees none of the owner's
        // ghosts.
        assertEquals(0, console.ghosts().size());
    }

    @Test
    void transformOffsetRotatesThenMirrorsThenNudges() {
        // The three size arguments below are 3, 2, 2, and the expected values match a footprint 3
        // blocks along x and 2 along z; with no transform the offset comes back unchanged.
        BuildMode bm = new BuildMode();
        Blueprint.BlockOffset offset = new Blueprint.BlockOffset(2, 1, 0);
        assertEquals(offset, bm.transformOffset(offset, 3, 2, 2));
        bm.setRotation(90);
        // At 90° the expected (x, z) is (2 - 1 - z, x), so (2, 0) becomes (1, 2).
        assertEquals(new Blueprint.BlockOffset(1, 1, 2), bm.transformOffset(offset, 3, 2, 2));
        bm.setRotation(180);
        // At 180° both axes flip: (3 - 1 - 2, 2 - 1 - 0) = (0, 1).
        assertEquals(new Blueprint.BlockOffset(0, 1, 1), bm.transformOffset(offset, 3, 2, 2));
        bm.setRotation(270);
        // At 270° the expected (x, z) is (z, 3 - 1 - x) = (0, 0).
        assertEquals(new Blueprint.BlockOffset(0, 1, 0), bm.transformOffset(offset, 3, 2, 2));
        bm.setRotation(90);
        bm.toggleMirrorX();
        bm.toggleMirrorY();
        bm.toggleMirrorZ();
        bm.nudge(5, -1, 2);
        // Order matters here: the 90° turn gives (1, 1, 2) in a footprint 2 along x and 3 along z,
        // the three mirrors flip that to (0, 0, 0), and only then does the nudge add (5, -1, 2).
        assertEquals(new Blueprint.BlockOffset(5, -1, 2), bm.transformOffset(offset, 3, 2, 2));
    }

    @Test
    void transformBlockDataTurnsFacingAxisConnectionsAndVerticalStates() {
        BuildMode bm = new BuildMode();
        String fence = "minecraft:oak_fence[east=true,north=false,south=false,west=true]";
        // With no transform the state string is returned as is, property order included.
        assertEquals(fence, bm.transformBlockData(fence));
        bm.setRotation(90);
        assertEquals("minecraft:oak_stairs[facing=east,half=bottom]", bm.transformBlockData("minecraft:oak_stairs[facing=north,half=bottom]"));
        assertEquals("minecraft:oak_log[axis=z]", bm.transformBlockData("minecraft:oak_log[axis=x]"));
        // A 90° turn renames each side clockwise (east to south, north to east, south to west,
        // west to north), keeping the values and the original key order.
        assertEquals("minecraft:oak_fence[south=true,east=false,west=false,north=true]", bm.transformBlockData(fence));
        bm.setRotation(0);
        bm.toggleMirrorX();
        // Mirror X swaps only the east and west keys.
        assertEquals("minecraft:oak_fence[west=true,north=false,south=false,east=true]", bm.transformBlockData(fence));
        bm.toggleMirrorX();
        bm.toggleMirrorZ();
        // Mirror Z turns north-facing into south-facing and leaves the half alone.
        assertEquals("minecraft:oak_stairs[facing=south,half=top]", bm.transformBlockData("minecraft:oak_stairs[facing=north,half=top]"));
        bm.toggleMirrorZ();
        bm.toggleMirrorY();
        // Mirror Y flips the vertical states: stair half, slab type, lever face and lantern
        // hanging all swap to their opposites.
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom]", bm.transformBlockData("minecraft:oak_stairs[facing=north,half=top]"));
        assertEquals("minecraft:oak_slab[type=top]", bm.transformBlockData("minecraft:oak_slab[type=bottom]"));
        assertEquals("minecraft:lever[face=ceiling]", bm.transformBlockData("minecraft:lever[face=floor]"));
        assertEquals("minecraft:lantern[hanging=true]", bm.transformBlockData("minecraft:lantern[hanging=false]"));
    }
}
