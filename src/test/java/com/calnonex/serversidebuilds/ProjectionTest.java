/*
 * Drives projections through chat commands and world actions, then checks the ghost block displays
 * and messages that result. Most tests save the house with saveHouse, which anchors projections at
 * 0 64 3; others write a small YAML blueprint straight into the blueprints folder. The helpers
 * ghosts() and layers() turn the reported displays into sorted text that can be compared. The
 * tests cover who sees ghosts and how they look, the transform and layer commands and their input
 * checks, and progress as blocks are placed or broken. They also cover paste, fill with undo, the
 * materials list, the material switcher, and the periodic refresh and effects.
 */
package com.calnonex.serversidebuilds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ProjectionTest extends PluginTestBase {

    /** The ghosts the player sees, "x y z block" a line, by y, then x, then z. */
    private String ghosts() {
        // Sorting by y, then x, then z makes the text independent of the order in which the
        // displays were spawned; coordinates are reduced to block positions.
        return console.ghosts().stream().sorted(Comparator.comparing((BlockDisplay d) -> d.getLocation().getY())
                        .thenComparing(d -> d.getLocation().getX()).thenComparing(d -> d.getLocation().getZ()))
                .map(d -> d.getLocation().getBlockX() + " " + d.getLocation().getBlockY() + " " + d.getLocation().getBlockZ()
                        + " " + d.getBlock().getAsString())
                .collect(Collectors.joining("\n"));
    }

    @Test
    void stairsAreNotTakenForAir() throws Exception {
        // The air entry at 0,1,0 must not become a ghost or count toward the total, while the
        // stairs must; the player stands at 0 64 0, so that is the anchor.
        write("blueprints/stairs.yml", "name: stairs\nwidth: 2\nheight: 1\nlength: 1\nblocks:\n  0,0,0: minecraft:stone\n"
                + "  1,0,0: minecraft:oak_stairs[facing=east,half=bottom]\n  0,1,0: minecraft:air\n");
        // Placing and then breaking a block where the air entry sits leaves the ghost count at 2,
        // so air is never treated as a block still to build.
        run("/ssb project stairs", "place 0 65 0 dirt", "break 0 65 0");
        assertEquals(2, console.ghosts().size());
        String out = run("/ssb paste", "blocks 0 64 0 1 64 0");
        // Only the two solid blocks make up the total, so paste reaches 2/2 and a full ten-cell
        // bar.
        assertTrue(out.contains("action bar: ServerSideBuilds: [■■■■■■■■■■] 100.0% (2/2)"));
        assertTrue(out.contains("★ Build Completed! Spectacular job!"));
        assertTrue(out.contains("blocks:\n  0 64 0 minecraft:stone\n  1 64 0 minecraft:oak_stairs[facing=east,half=bottom]\n"));
    }

    @Test
    void projectShowsGhostsOfMissingBlocksNearbyToTheOwnerOnly() throws Exception {
        saveHouse();
        // An unknown name is reported rather than projected.
        assertTrue(run("/ssb project nope").contains("Error: Blueprint 'nope' not found!"));
        Player steve = player();
        // After the join, run() acts as Alex, so Steve's projection is made through his Player
        // object and its messages are read with drainShown.
        run("join Alex");
        // The stone already at 1 65 3 matches the blueprint, so the projection starts at 1 of 4
        // done and shows three ghosts.
        run("place 0 63 3 dirt", "place 1 65 3 stone");
        // Standing at 0.5 64 3.5 anchors the house at block 0 64 3.
        steve.teleport(new Location(steve.getLocation().getWorld(), 0.5, 64, 3.5, 0, 90));
        steve.performCommand("ssb project house");
        String out = String.join("\n", steve.drainShown());
        assertTrue(out.contains("Projected blueprint 'house' relative to: (0, 64, 3)"));
        assertTrue(out.contains("(1/4)"));
        // Alex, the player being reported, sees none of Steve's ghosts.
        assertEquals("[]", console.ghosts().toString());
        // With Alex gone, Steve's view is reported, and only the three blocks not yet built have
        // ghosts.
        run("quit");
        assertEquals("0 64 3 minecraft:stone\n1 64 3 minecraft:oak_stairs[facing=east,half=bottom]\n0 65 3 minecraft:oak_planks", ghosts());
        // Every ghost glows in the 0, 240, 255 colour and is not saved with the world.
        assertTrue(console.ghosts().stream().allMatch(d -> d.isGlowing() && !d.isPersistent()
                && Color.fromRGB(0, 240, 255).equals(d.getGlowColorOverride())));

        // Turning use-tinted-glass on, then reloading and projecting again, makes every ghost cyan
        // stained glass instead of the real block.
        Files.writeString(data("config.yml").toPath(), Files.readString(data("config.yml").toPath())
                .replace("use-tinted-glass: false", "use-tinted-glass: true"));
        run("/ssb reload", "/ssb project house");
        assertTrue(console.ghosts().stream().allMatch(d -> d.getBlock().getMaterial() == Material.CYAN_STAINED_GLASS));
    }

    @Test
    void clearRemovesTheGhosts() throws Exception {
        saveHouse();
        assertTrue(run("/ssb clear").contains("You do not have an active projection to clear."));
        // Clearing needs an active projection, and afterwards the ghosts listing is empty.
        assertTrue(run("/ssb project house", "/ssb clear").contains("Cleared current holographic projection."));
        assertEquals("ghosts:\n", run("ghosts"));
    }

    @Test
    void rotateMirrorAndNudgeMoveAndTurnTheGhosts() throws Exception {
        saveHouse();
        assertTrue(run("/ssb rotate 90").contains("✘ You must have an active projection first!"));
        // A 90° turn lays the two-wide house along z: the stairs move from x 1 to z 4 and now face
        // south.
        assertTrue(run("/ssb project house", "/ssb rotate 90").contains("★ Rotated projection by 90° (total: 90°)"));
        assertEquals("0 64 3 minecraft:stone\n"
                + "0 64 4 minecraft:oak_stairs[facing=south,half=bottom]\n"
                + "0 65 3 minecraft:oak_planks\n0 65 4 minecraft:stone", ghosts());
        // Adding 270 brings the total to 360, which acts as no turn, as the later "total: 90°"
        // confirms; the mirrors and the nudge then apply to the unturned house.
        String out = run("/ssb rotate 270", "/ssb mirror x", "/ssb mirror y", "/ssb nudge north 2");
        assertTrue(out.contains("★ Mirror X enabled") && out.contains("★ Mirror Y (Vertical) enabled")
                && out.contains("★ Nudged projection north by 2 block(s)"));
        // Mirror Y swaps the two layers and mirror X swaps the two columns, so the stairs land at
        // 0 65 1, facing west with the top half; north 2 moves z from 3 to 1.
        assertEquals("0 64 1 minecraft:stone\n1 64 1 minecraft:oak_planks\n"
                + "0 65 1 minecraft:oak_stairs[facing=west,half=top]\n"
                + "1 65 1 minecraft:stone", ghosts());

        String before = ghosts();
        // Each invalid argument gets its own message and must leave the ghosts exactly as they
        // were.
        assertTrue(run("/ssb rotate 45").contains("✘ Only 90, 180, or 270 degree rotations are supported."));
        assertTrue(run("/ssb rotate abc").contains("✘ Invalid angle. Use 90, 180, or 270."));
        assertTrue(run("/ssb nudge up x").contains("✘ Invalid amount."));
        assertTrue(run("/ssb nudge sideways 2").contains("✘ Invalid direction. Use north, south, east, west, up, or down."));
        assertTrue(run("/ssb mirror q").contains("✘ Invalid axis. Use x, y, or z."));
        assertEquals(before, ghosts());
        out = run("/ssb rotate 90", "/ssb mirror x");
        // A second mirror x toggles that axis off.
        assertTrue(out.contains("★ Rotated projection by 90° (total: 90°)") && out.contains("★ Mirror X disabled"));
        assertEquals(4, console.ghosts().size());
    }

    @Test
    void layerModeShowsOneLayer() throws Exception {
        saveHouse();
        run("/ssb project house");
        // Layer mode starts at layer 0, the bottom row at y 64, and shows only that layer's two
        // ghosts.
        assertEquals("[64, 64]", layers("/ssb layer"));
        assertEquals("[65, 65]", layers("/ssb layer up"));
        assertEquals("[64, 64]", layers("/ssb layer down"));
        assertEquals("[65, 65]", layers("/ssb layer set 1"));
        // Turning layer mode off shows all four ghosts again.
        assertEquals("[64, 64, 65, 65]", layers("/ssb layer off"));
    }

    /**
     * Runs the command and returns each ghost's y, sorted, so a single layer shows as two equal
     * values.
     */
    private String layers(String command) throws Exception {
        run(command);
        return console.ghosts().stream().map(d -> d.getLocation().getBlockY()).sorted().toList().toString();
    }

    @Test
    void buildingInsideTheProjection() throws Exception {
        saveHouse();
        run("/ssb project house");
        // A wrong block in a ghost's spot gives the bass sound and smoke, and counts for nothing.
        String out = run("place 0 64 3 dirt");
        assertTrue(out.contains("sound: BLOCK_NOTE_BLOCK_BASS") && out.contains("SMOKE_NORMAL=5"));
        // Replacing it with the right block gives the pickup sound, the green particles and 1 of 4
        // progress; at 25% the bar shows three of its ten cells filled.
        out = run("place 0 64 3 stone");
        assertTrue(out.contains("sound: ENTITY_EXPERIENCE_ORB_PICKUP") && out.contains("VILLAGER_HAPPY=8"));
        assertTrue(out.contains("action bar: ServerSideBuilds: [■■■□□□□□□□] 25.0% (1/4)"));
        assertEquals(3, console.ghosts().size());
        // Stairs with a different facing and half still count toward progress.
        assertTrue(run("place 1 64 3 oak_stairs[facing=west,half=top]").contains("50.0% (2/4)"));
        // Breaking a placed block takes the count back down and brings its ghost back.
        assertTrue(run("break 1 64 3").contains("25.0% (1/4)"));
        assertEquals(3, console.ghosts().size());

        out = run("place 1 64 3 oak_stairs", "place 0 65 3 oak_planks", "place 1 65 3 stone");
        // At 4/4 the completion message and toast sound play, all ghosts go and the projection
        // ends, so materials is refused afterwards.
        assertTrue(out.contains("100.0% (4/4)\nchat: ★ Build Completed! Spectacular job!\nsound: UI_TOAST_CHALLENGE_COMPLETE"));
        assertEquals(0, console.ghosts().size());
        assertTrue(run("/ssb materials").contains("✘ You must have an active projection first!"));
    }

    /** A one-layer blueprint "row" (stone, planks, stone along x), anchored at the player's feet, 0 64 0. */
    private void writeRow() throws IOException {
        // One row along x at y 0, anchored at 0 64 0 where the player stands.
        write("blueprints/row.yml", "name: row\nwidth: 3\nheight: 1\nlength: 1\nblocks:\n  0,0,0: minecraft:stone\n"
                + "  1,0,0: minecraft:oak_planks\n  2,0,0: minecraft:stone\n");
    }

    @Test
    void pastePlacesEveryMissingBlock() throws Exception {
        writeRow();
        // Paste places all three blocks of the row at once.
        String out = run("/ssb project row", "/ssb paste", "blocks 0 64 0 2 64 0");
        assertTrue(out.contains("★ Pasted 3 blocks into the world!"));
        assertTrue(out.contains("blocks:\n  0 64 0 minecraft:stone\n  1 64 0 minecraft:oak_planks\n  2 64 0 minecraft:stone\n"));
        // Projecting the finished row again leaves nothing to paste.
        assertTrue(run("/ssb project row", "/ssb paste").contains("No blocks to paste — build is already complete!"));
    }

    @Test
    void fillUsesInventoryItemsAndUndoRevertsIt() throws Exception {
        saveHouse();
        // Fill with no blueprint blocks in the inventory finds nothing to place.
        assertTrue(run("/ssb project house", "/ssb fill").contains("No matching blocks found in your inventory"));
        // With one stone and five planks, fill places one of each (2 blocks), leaving slot 0 empty
        // and four planks in slot 1; the stairs and the other stone remain as ghosts.
        String out = run("give stone", "give oak_planks 5", "/ssb fill", "inv");
        assertTrue(out.contains("★ Placed 2 blocks from your inventory!"));
        assertTrue(out.contains("held slot 0\n  slot 1: OAK_PLANKS x4\n"));
        assertEquals(2, console.ghosts().size());

        // Undo removes both filled blocks, so progress drops to 0/4, the region lists no blocks
        // and all four ghosts return.
        out = run("/ssb undo", "blocks 0 64 3 1 65 3");
        assertTrue(out.contains("chat: ★ Undone! Restored 2 blocks.") && out.contains("(0/4)") && out.contains("blocks:\n"));
        assertFalse(out.contains("blocks:\n  "));
        assertEquals(4, console.ghosts().size());
        // Only the one fill was recorded, so a second undo has nothing left to undo.
        assertTrue(run("/ssb undo").contains("✘ Nothing to undo."));
    }

    @Test
    void materialsListsWhatRemainsMostFirst() throws Exception {
        writeRow();
        String out = run("/ssb project row", "/ssb materials");
        // Remaining blocks are grouped by type, most first, with lower-case names and spaces for
        // underscores: two stone before one planks.
        assertTrue(out.contains("Total blocks remaining: 3\nchat: \nchat:  • stone: 2x\nchat:  • oak planks: 1x\n"));
        // After a paste, projecting again and asking for info reports nothing remaining.
        out = run("/ssb paste", "/ssb project row", "/ssb info");
        assertTrue(out.contains("★ No materials remaining! The build is fully complete."));
    }

    @Test
    void materialSwitcherEquipsTheBlockOfTheGhostInSight() throws Exception {
        saveHouse();
        // The held slot is 2, and the planks sit outside the hotbar in slot 12.
        run("/ssb project house", "hold 2");
        player().getInventory().setItem(12, new ItemStack(Material.OAK_PLANKS, 3));
        // Right-clicking with the planks ghost in sight moves the planks stack into the held slot.
        String out = run("right");
        assertTrue(out.contains("sound: ENTITY_ITEM_PICKUP\naction bar: ★ Equipped: oak planks"));
        assertEquals("OAK_PLANKS x3", player().getInventory().getItem(2).toString());
        assertNull(player().getInventory().getItem(12));
        // With the planks now in slot 2, right-clicking from slot 5 selects slot 2 instead of
        // moving items.
        run("hold 5", "right");
        assertEquals(2, player().getInventory().getHeldItemSlot());
    }

    @Test
    void timersRefreshGhostsGiveTheAuraAndGlow() throws Exception {
        saveHouse();
        run("/ssb project house");
        // After 9 ticks the redstone particle aura has run, but no potion effect has been given
        // yet.
        String out = run("tick 9");
        assertTrue(out.contains("particles: {REDSTONE=") && !out.contains("effect:"));
        // Within 90 more ticks, speed and haste are given for 160 ticks without particles.
        out = run("tick 90");
        assertTrue(out.contains("effect: SPEED 1 for 160 ticks, no particles\neffect: FAST_DIGGING 2 for 160 ticks, no particles"));
        // At z 40.5 the player is far enough away that the next refresh hides all ghosts.
        run("tp 0.5 64 40.5", "tick 100");
        assertEquals(0, console.ghosts().size());
        // Back at z 10.5 the ghosts return, but no effect is given at that distance.
        assertFalse(run("tp 0.5 64 10.5", "tick 100").contains("effect:"));
        assertEquals(4, console.ghosts().size());
    }
}
