package com.calnonex.serversidebuilds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages a player's Build Mode state including inventory stashing.
 * When build mode is active, the player's normal inventory is hidden
 * and replaced with the Build Mode hotbar controls.
 */
public class BuildMode {

    // Rotation in degrees, normalized to 0-359
    private int rotation = 0;

    // Mirror state
    private boolean mirrorX = false;
    private boolean mirrorY = false;
    private boolean mirrorZ = false;

    // Nudge offsets in blocks
    private int nudgeX = 0;
    private int nudgeY = 0;
    private int nudgeZ = 0;

    // Layer mode state
    private boolean layerMode = false;
    private int currentLayer = 0;

    // Build mode active flag
    private boolean inBuildMode = false;

    // Saved inventory stash (restored on exit)
    private ItemStack[] savedInventory = null;
    private ItemStack[] savedArmor = null;
    private ItemStack savedOffhand = null;

    // Undo: stored block states
    private Map<Location, BlockData> undoSnapshot = null;

    // Build mode item identifier keys
    public static final String ITEM_PREFIX = "§6★ SSB: ";
    /**
     * Every control name starts with ITEM_PREFIX. isBuildModeItem recognises controls by that
     * prefix alone, and getBuildModeAction returns the full name, so compare against these
     * constants rather than the bare labels.
     */
    public static final String ITEM_ROTATE = ITEM_PREFIX + "Rotate 90°";
    public static final String ITEM_MIRROR_X = ITEM_PREFIX + "Mirror X";
    public static final String ITEM_MIRROR_Z = ITEM_PREFIX + "Mirror Z";
    public static final String ITEM_NUDGE = ITEM_PREFIX + "Nudge";
    public static final String ITEM_LAYER_UP = ITEM_PREFIX + "Layer ▲";
    public static final String ITEM_LAYER_DOWN = ITEM_PREFIX + "Layer ▼";
    public static final String ITEM_PASTE = ITEM_PREFIX + "Paste All";
    public static final String ITEM_FILL = ITEM_PREFIX + "Fill";
    public static final String ITEM_EXIT = ITEM_PREFIX + "Exit Build Mode";

    public boolean isInBuildMode() {
        return inBuildMode;
    }

    /**
     * Enters build mode for the given player.
     * Stashes their normal inventory and replaces with Build Mode hotbar.
     */
    public void enterBuildMode(Player player) {
        // Entering twice would stash the control hotbar over the real inventory and lose it, so a
        // second call does nothing.
        if (inBuildMode) return;

        inBuildMode = true;

        // Stash current inventory
        savedInventory = player.getInventory().getContents().clone();
        // clone() copies the arrays themselves but not the ItemStacks inside them. The off-hand
        // stack is cloned on its own.
        savedArmor = player.getInventory().getArmorContents().clone();
        savedOffhand = player.getInventory().getItemInOffHand().clone();

        // Clear and set build mode hotbar
        player.getInventory().clear();
        // Four null slots empty every armor slot. The stash above must be taken before this point.
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(null);

        // Slot 0: Rotate 90°
        player.getInventory().setItem(0, createHotbarItem(
                Material.COMPASS, ITEM_ROTATE,
                "Right-click to rotate 90°", NamedTextColor.GREEN));

        // Slot 1: Mirror X
        player.getInventory().setItem(1, createHotbarItem(
                Material.ENDER_EYE, ITEM_MIRROR_X,
                "Right-click: Mirror X | Left-click: Mirror Y (Vertical)", NamedTextColor.AQUA));

        // Slot 2: Mirror Z
        player.getInventory().setItem(2, createHotbarItem(
                Material.ENDER_PEARL, ITEM_MIRROR_Z,
                "Right-click: Mirror Z | Left-click: Reset mirrors", NamedTextColor.AQUA));

        // Slot 3: Nudge
        player.getInventory().setItem(3, createHotbarItem(
                Material.ARROW, ITEM_NUDGE,
                "Right-click: nudge in facing dir | Left-click: nudge up", NamedTextColor.YELLOW));

        // Slot 4: Layer Up
        player.getInventory().setItem(4, createHotbarItem(
                Material.FEATHER, ITEM_LAYER_UP,
                "Right-click to show next layer up", NamedTextColor.WHITE));

        // Slot 5: Layer Down
        player.getInventory().setItem(5, createHotbarItem(
                Material.BRICK, ITEM_LAYER_DOWN,
                "Right-click to show next layer down | Left: toggle off", NamedTextColor.WHITE));

        // Slot 6: Paste All
        player.getInventory().setItem(6, createHotbarItem(
                Material.NETHER_STAR, ITEM_PASTE,
                "Right-click to paste all blocks (Creative/OP)", NamedTextColor.LIGHT_PURPLE));

        // Slot 7: Fill from saved inventory
        player.getInventory().setItem(7, createHotbarItem(
                Material.HOPPER, ITEM_FILL,
                "Right-click to auto-fill from saved inventory", NamedTextColor.GOLD));

        // Slot 8: Exit Build Mode
        player.getInventory().setItem(8, createHotbarItem(
                Material.BARRIER, ITEM_EXIT,
                "Right-click to exit build mode", NamedTextColor.RED));

        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.7f, 1.2f);
    }

    /**
     * Exits build mode and restores the player's original inventory.
     */
    public void exitBuildMode(Player player) {
        // Without an active session there is no stash to restore, so a second call is harmless.
        if (!inBuildMode) return;

        inBuildMode = false;

        // Clear build mode items
        player.getInventory().clear();

        // Restore stashed inventory
        if (savedInventory != null) {
            // Each part is restored only if a stash exists, then cleared so a later exit cannot
            // restore it again.
            player.getInventory().setContents(savedInventory);
            savedInventory = null;
        }
        if (savedArmor != null) {
            player.getInventory().setArmorContents(savedArmor);
            savedArmor = null;
        }
        if (savedOffhand != null) {
            player.getInventory().setItemInOffHand(savedOffhand);
            savedOffhand = null;
        }

        // Pushes the restored contents to the client.
        player.updateInventory();
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.7f, 1.0f);
    }

    public ItemStack[] getSavedInventory() {
        return savedInventory;
    }

    public void setSavedInventory(ItemStack[] inv) {
        // Replaces the stash that exitBuildMode restores. With null, the main contents stay
        // cleared on exit.
        this.savedInventory = inv;
    }

    public ItemStack[] getSavedArmor() {
        return savedArmor;
    }

    public ItemStack getSavedOffhand() {
        return savedOffhand;
    }

    /**
     * Creates a styled hotbar item for build mode controls.
     */
    private ItemStack createHotbarItem(Material material, String name, String loreText, NamedTextColor loreColor) {
        // If the material has no meta, the item comes back unnamed and is not recognised as a
        // control.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // isBuildModeItem and getBuildModeAction read the display name, not the lore, so it
            // must keep ITEM_PREFIX at its start.
            meta.setDisplayName(name);
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text(loreText, loreColor).decoration(TextDecoration.ITALIC, false));
            // The empty line separates the hint from the footer in the tooltip.
            lore.add(Component.text(""));
            lore.add(Component.text("ServerSideBuilds Build Mode", NamedTextColor.DARK_GRAY)
                    .decoration(TextDecoration.ITALIC, true));
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Checks if an ItemStack is a Build Mode control item.
     */
    public static boolean isBuildModeItem(ItemStack item) {
        // Items with no meta or no name are never controls. Any other item whose name starts with
        // ITEM_PREFIX counts as one.
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;
        String name = meta.getDisplayName();
        return name != null && name.startsWith(ITEM_PREFIX);
    }

    /**
     * Gets the action display name from a build mode item.
     */
    public static String getBuildModeAction(ItemStack item) {
        // Returns null for items without meta, otherwise the full name with the prefix included.
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        return meta.getDisplayName();
    }

    // === Transform State Getters/Setters ===

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int degrees) {
        // The double modulo keeps negatives in 0-359, e.g. -90 gives 270 and 450 gives 90. Values
        // that are not multiples of 90 are stored as is. transformOffset rotates offsets only for
        // 0, 90, 180 and 270, while transformBlockData turns block data degrees / 90 times.
        this.rotation = ((degrees % 360) + 360) % 360;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public void toggleMirrorX() {
        this.mirrorX = !mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    public void toggleMirrorY() {
        this.mirrorY = !mirrorY;
    }

    public boolean isMirrorZ() {
        return mirrorZ;
    }

    public void toggleMirrorZ() {
        this.mirrorZ = !mirrorZ;
    }

    public int getNudgeX() {
        return nudgeX;
    }

    public int getNudgeY() {
        return nudgeY;
    }

    public int getNudgeZ() {
        return nudgeZ;
    }

    public void nudge(int dx, int dy, int dz) {
        // Offsets accumulate with no bound. resetNudge or reset returns them to zero.
        this.nudgeX += dx;
        this.nudgeY += dy;
        this.nudgeZ += dz;
    }

    public void resetNudge() {
        this.nudgeX = 0;
        this.nudgeY = 0;
        this.nudgeZ = 0;
    }

    public boolean isLayerMode() {
        return layerMode;
    }

    public void setLayerMode(boolean layerMode) {
        this.layerMode = layerMode;
    }

    public int getCurrentLayer() {
        return currentLayer;
    }

    public void setCurrentLayer(int layer) {
        // Layers are never negative, so a negative request becomes 0.
        this.currentLayer = Math.max(0, layer);
    }

    public void layerUp() {
        // No upper limit is applied here.
        this.currentLayer++;
    }

    public void layerDown() {
        // Stays at 0 when already at the bottom layer.
        this.currentLayer = Math.max(0, this.currentLayer - 1);
    }

    public Map<Location, BlockData> getUndoSnapshot() {
        return undoSnapshot;
    }

    public void saveUndoSnapshot(Map<Location, BlockData> snapshot) {
        // Keeps the caller's map itself, so later changes to it show in the snapshot.
        this.undoSnapshot = snapshot;
    }

    public void clearUndoSnapshot() {
        this.undoSnapshot = null;
    }

    public boolean hasUndo() {
        // An empty snapshot counts as nothing to undo.
        return undoSnapshot != null && !undoSnapshot.isEmpty();
    }

    /**
     * Applies all transformations (rotation, mirror, nudge) to a block offset.
     * Returns the transformed offset to use when placing the block.
     *
     * @param offset The original block offset from the blueprint
     * @param bpWidth Blueprint width (X)
     * @param bpHeight Blueprint height (Y)
     * @param bpLength Blueprint length (Z)
     * @return The transformed offset
     */
    public Blueprint.BlockOffset transformOffset(Blueprint.BlockOffset offset, int bpWidth, int bpHeight, int bpLength) {
        // The order is rotate, then mirror within the rotated footprint, then nudge. Nudges apply
        // in final coordinates and are not rotated.
        int x = offset.x();
        int y = offset.y();
        int z = offset.z();

        // Apply rotation around Y axis
        switch (rotation) {
            // Each rotation keeps the result inside the rotated footprint. With width 3 and length
            // 5, offset (2, y, 0) becomes (4, y, 2) at 90, (0, y, 4) at 180 and (0, y, 0) at 270.
            // Any other rotation leaves x and z unchanged.
            case 90:
                int tmp = x;
                x = (bpLength - 1) - z;
                z = tmp;
                break;
            case 180:
                x = (bpWidth - 1) - x;
                z = (bpLength - 1) - z;
                break;
            case 270:
                tmp = x;
                x = z;
                z = (bpWidth - 1) - tmp;
                break;
        }

        // Compute effective dimensions after rotation
        int effectiveWidth = (rotation == 90 || rotation == 270) ? bpLength : bpWidth;
        // Width and length swap at 90 and 270, so mirrors reflect across the rotated footprint.
        // With width 3 and length 5 at 90, mirror X maps x=4 to 0.
        int effectiveLength = (rotation == 90 || rotation == 270) ? bpWidth : bpLength;

        // Apply mirrors
        if (mirrorX) {
            x = (effectiveWidth - 1) - x;
        }
        if (mirrorY) {
            // Height is unaffected by rotation around Y, so the blueprint height is used directly.
            y = (bpHeight - 1) - y;
        }
        if (mirrorZ) {
            z = (effectiveLength - 1) - z;
        }

        // Apply nudge
        x += nudgeX;
        y += nudgeY;
        z += nudgeZ;

        return new Blueprint.BlockOffset(x, y, z);
    }

    /**
     * Transforms a BlockData string for the current rotation and mirrors.
     * This rotates directional BlockData (stairs, slabs, walls, etc.)
     *
     * @param blockDataStr The original BlockData string
     * @return The transformed BlockData string
     */
    public String transformBlockData(String blockDataStr) {
        // With no rotation or mirror, the string is returned unchanged. Nudge never affects block
        // data.
        if (rotation == 0 && !mirrorX && !mirrorY && !mirrorZ) {
            return blockDataStr;
        }

        String result = blockDataStr;

        // Apply Y-axis rotation
        for (int i = 0; i < (rotation / 90); i++) {
            // Each pass is one clockwise quarter turn. Passes run before the mirrors, matching the
            // order in transformOffset.
            result = rotateFacing90(result);
        }

        // Apply mirror X (reverse east/west in directional states)
        if (mirrorX) {
            result = mirrorFacingX(result);
        }

        // Apply mirror Y (swap top/bottom for slabs)
        if (mirrorY) {
            result = mirrorFacingY(result);
        }

        // Apply mirror Z (reverse north/south in directional states)
        if (mirrorZ) {
            result = mirrorFacingZ(result);
        }

        return result;
    }

    /**
     * Rotates directional properties in a BlockData string 90° clockwise around Y axis.
     * Swaps: north -> east -> south -> west -> north
     */
    private static String rotateFacing90(String data) {
        // Facing: north(z-) -> east(x+) -> south(z+) -> west(x-) -> north
        data = data.replace("facing=north", "facing=$$E$$");
        // Placeholders keep the chained replacements from moving a value twice. Replacing north
        // with east directly would let the next line turn that east into south.
        data = data.replace("facing=east", "facing=$$S$$");
        data = data.replace("facing=south", "facing=$$W$$");
        data = data.replace("facing=west", "facing=$$N$$");
        data = data.replace("$$E$$", "east").replace("$$S$$", "south").replace("$$W$$", "west").replace("$$N$$", "north");

        // Axis: x <-> z
        data = data.replace("axis=x", "axis=$$AZ$$");
        // Only x and z swap, and axis=y is left as is.
        data = data.replace("axis=z", "axis=$$AX$$");
        data = data.replace("$$AZ$$", "z").replace("$$AX$$", "x");

        // Connections: north -> east -> south -> west -> north
        data = data.replace("north=", "TEMP_N=");
        // All four keys are renamed to TEMP_ names before any is mapped back, so each moves
        // exactly one step. Facing values are untouched here because no '=' follows them.
        data = data.replace("east=", "TEMP_E=");
        data = data.replace("south=", "TEMP_S=");
        data = data.replace("west=", "TEMP_W=");
        data = data.replace("TEMP_N=", "east=");
        data = data.replace("TEMP_E=", "south=");
        data = data.replace("TEMP_S=", "west=");
        data = data.replace("TEMP_W=", "north=");

        return data;
    }

    /**
     * Mirrors directional properties along the X axis (east <-> west).
     */
    private static String mirrorFacingX(String data) {
        // Mirroring across X changes east and west only. North, south and axis values stay as they
        // are.
        data = data.replace("facing=east", "facing=$$W$$");
        data = data.replace("facing=west", "facing=$$E$$");
        data = data.replace("$$W$$", "west").replace("$$E$$", "east");

        // Connections: east ↔ west
        data = data.replace("east=", "TEMP_E=");
        data = data.replace("west=", "TEMP_W=");
        data = data.replace("TEMP_E=", "west=");
        data = data.replace("TEMP_W=", "east=");

        return data;
    }

    /**
     * Mirrors directional properties along the Z axis (north <-> south).
     */
    private static String mirrorFacingZ(String data) {
        // Mirroring across Z changes north and south only.
        data = data.replace("facing=north", "facing=$$S$$");
        data = data.replace("facing=south", "facing=$$N$$");
        data = data.replace("$$S$$", "south").replace("$$N$$", "north");

        // Connections: north ↔ south
        data = data.replace("north=", "TEMP_N=");
        data = data.replace("south=", "TEMP_S=");
        data = data.replace("TEMP_N=", "south=");
        data = data.replace("TEMP_S=", "north=");

        return data;
    }

    /**
     * Mirrors Y-axis properties (top <-> bottom) in a BlockData string.
     */
    private static String mirrorFacingY(String data) {
        // Each pair is resolved before the next group starts, so the shared $$TOP$$ and $$BOTTOM$$
        // placeholders cannot leak between properties. Values outside the listed pairs, such as
        // type=double, are unchanged.
        data = data.replace("half=bottom", "half=$$TOP$$");
        data = data.replace("half=top", "half=$$BOTTOM$$");
        data = data.replace("$$TOP$$", "top").replace("$$BOTTOM$$", "bottom");

        data = data.replace("type=bottom", "type=$$TOP$$");
        data = data.replace("type=top", "type=$$BOTTOM$$");
        data = data.replace("$$TOP$$", "top").replace("$$BOTTOM$$", "bottom");

        data = data.replace("face=floor", "face=$$CEILING$$");
        data = data.replace("face=ceiling", "face=$$FLOOR$$");
        data = data.replace("$$CEILING$$", "ceiling").replace("$$FLOOR$$", "floor");

        data = data.replace("vertical_direction=up", "vertical_direction=$$DOWN$$");
        data = data.replace("vertical_direction=down", "vertical_direction=$$UP$$");
        data = data.replace("$$DOWN$$", "down").replace("$$UP$$", "up");

        data = data.replace("hanging=true", "hanging=$$FALSE$$");
        data = data.replace("hanging=false", "hanging=$$TRUE$$");
        data = data.replace("$$FALSE$$", "false").replace("$$TRUE$$", "true");

        return data;
    }

    /**
     * Resets all transform values to defaults.
     */
    public void reset() {
        // Clears transform, layer and undo state only. Build mode and the inventory stash are
        // kept.
        this.rotation = 0;
        this.mirrorX = false;
        this.mirrorY = false;
        this.mirrorZ = false;
        this.nudgeX = 0;
        this.nudgeY = 0;
        this.nudgeZ = 0;
        this.layerMode = false;
        this.currentLayer = 0;
        this.undoSnapshot = null;
    }
}
