/*
 * Tracks one player's progress in placing a blueprint at a world location, and shows the
 * unfinished blocks as block display entities that only that player can see. Blueprint offsets are
 * stored raw. Each lookup runs the offset through the owner's build mode transform and adds the
 * result to the target location, so completion state, displays and bounds all use the raw offset
 * as their key. Completion is read from the world at construction, then kept current by the block
 * place and break handlers and by the bulk paste and inventory fill paths. Each of these redraws
 * through sendProjection and refreshes the action-bar progress, and reaching full completion
 * announces it and calls clear.
 */
package com.calnonex.serversidebuilds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Projection {

    private final UUID playerUUID;
    private final Blueprint blueprint;
    private Location targetLocation;
    /**
     * Holds raw, untransformed offsets that count as done. Air entries are added up front, so once
     * the set's size reaches the block map's size, every entry is done.
     */
    private final Set<Blueprint.BlockOffset> completedOffsets = new HashSet<>();
    private final ServerSideBuilds plugin;
    /**
     * Set to false by clear. spawnGhostGlow and the delayed redraw after a wrong placement both
     * check it before drawing.
     */
    private boolean active = true;

    /**
     * Maps each pending raw offset to the display currently drawn for the owner. clear removes
     * every entity before emptying the map.
     */
    private final Map<Blueprint.BlockOffset, BlockDisplay> spawnedDisplays = new HashMap<>();

    /**
     * The location is cloned because Location is mutable, so later edits by the caller do not
     * shift the projection. The plugin is looked up by name and cast, and completion is computed
     * from the world straight away.
     */
    public Projection(Player player, Blueprint blueprint, Location targetLocation) {
        this.playerUUID = player.getUniqueId();
        this.blueprint = blueprint;
        this.targetLocation = targetLocation.clone();
        this.plugin = (ServerSideBuilds) Bukkit.getPluginManager().getPlugin("ServerSideBuilds");
        initializeCompletion();
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public Blueprint getBlueprint() {
        return blueprint;
    }

    public Location getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(Location loc) {
        this.targetLocation = loc.clone();
    }

    public boolean isActive() {
        return active;
    }

    public Set<Blueprint.BlockOffset> getCompletedOffsets() {
        return completedOffsets;
    }

    /**
     * Fetched on every use rather than stored, so changes to the owner's build mode, such as layer
     * mode or its transform, apply on the next call.
     */
    private BuildMode getBuildMode() {
        return plugin.getOrCreateBuildMode(playerUUID);
    }

    /**
     * Example: if the transform leaves offset (2,0,1) as it is and the target is at (100,64,-20),
     * the result is (102,64,-19). Cloning keeps the stored target unchanged.
     */
    public Location getWorldLocation(Blueprint.BlockOffset offset) {
        BuildMode bm = getBuildMode();
        Blueprint.BlockOffset transformed = bm.transformOffset(offset, blueprint.getWidth(), blueprint.getHeight(), blueprint.getLength());
        return targetLocation.clone().add(transformed.x(), transformed.y(), transformed.z());
    }

    public Blueprint.BlockOffset getTransformedOffset(Blueprint.BlockOffset offset) {
        BuildMode bm = getBuildMode();
        return bm.transformOffset(offset, blueprint.getWidth(), blueprint.getHeight(), blueprint.getLength());
    }

    /**
     * An entry counts as done if it is air or if the world already holds a block of the same
     * material, with states ignored (see isMatching). Offsets whose location has no world stay
     * pending.
     */
    private void initializeCompletion() {
        for (Map.Entry<Blueprint.BlockOffset, String> entry : blueprint.getBlockMap().entrySet()) {
            Blueprint.BlockOffset offset = entry.getKey();
            String blockDataStr = entry.getValue();
            
            // Any id whose part before the state bracket ends in "air", such as cave_air, is
            // treated as empty space that needs no placing. The same test recurs throughout the
            // class.
            if (blockDataStr.split("\\[")[0].endsWith("air") || blockDataStr.equals("minecraft:air")) {
                completedOffsets.add(offset);
                continue;
            }
            
            Location loc = getWorldLocation(offset);
            if (loc.getWorld() == null) continue;
            BlockData worldBlockData = loc.getBlock().getBlockData();
            if (isMatching(worldBlockData, blockDataStr)) {
                completedOffsets.add(offset);
            }
        }
    }

    /**
     * Clearing first matters because initializeCompletion only adds. Without it, offsets that no
     * longer match after a move or transform change would stay complete.
     */
    public void reinitializeCompletion() {
        completedOffsets.clear();
        initializeCompletion();
    }

    public void start() {
        active = true;
        sendProjection();
        updateProgressBar();
    }

    /**
     * Reconciles displays with what should be visible, in three passes. If the owner is offline it
     * returns at once and leaves existing displays in place.
     */
    public void sendProjection() {
        Player player = Bukkit.getPlayer(playerUUID);
        if (player == null || !player.isOnline()) return;

        BuildMode bm = getBuildMode();
        Location playerLoc = player.getLocation();
        // The radius is squared so it compares directly with distanceSquared without a square
        // root. This gives a 20-block radius: a block 12 across and 16 up, exactly 20 away, is
        // still included.
        double maxDistSq = 20.0 * 20.0;

        // 1. Calculate which pending blocks should be visible to this player
        Set<Blueprint.BlockOffset> targetOffsets = new HashSet<>();
        for (Map.Entry<Blueprint.BlockOffset, String> entry : blueprint.getBlockMap().entrySet()) {
            Blueprint.BlockOffset rawOffset = entry.getKey();
            if (completedOffsets.contains(rawOffset)) continue;

            String blockDataStr = entry.getValue();
            if (blockDataStr.split("\\[")[0].endsWith("air") || blockDataStr.equals("minecraft:air")) continue;

            Blueprint.BlockOffset transformed = getTransformedOffset(rawOffset);

            // In layer mode only offsets whose transformed y equals the current layer are drawn.
            // For example, layer 2 shows only blocks landing 2 above the target.
            if (bm.isLayerMode() && transformed.y() != bm.getCurrentLayer()) continue;

            Location loc = targetLocation.clone().add(transformed.x(), transformed.y(), transformed.z());
            if (loc.getWorld() == null) continue;

            if (loc.distanceSquared(playerLoc) <= maxDistSq) {
                targetOffsets.add(rawOffset);
            }
        }

        // 2. Remove displays for blocks no longer visible or completed
        Set<Blueprint.BlockOffset> toRemove = new HashSet<>();
        // Offsets are collected first and removed in a second loop, because removing from
        // spawnedDisplays while iterating its key set would throw ConcurrentModificationException.
        for (Blueprint.BlockOffset offset : spawnedDisplays.keySet()) {
            if (!targetOffsets.contains(offset)) {
                toRemove.add(offset);
            }
        }
        for (Blueprint.BlockOffset offset : toRemove) {
            BlockDisplay display = spawnedDisplays.remove(offset);
            if (display != null && display.isValid()) {
                display.remove();
            }
        }

        // 3. Spawn or update displays
        for (Blueprint.BlockOffset rawOffset : targetOffsets) {
            Location loc = getWorldLocation(rawOffset);
            String blockDataStr = blueprint.getBlockMap().get(rawOffset);

            BlockData fakeData;
            // Tinted-glass mode draws every pending block as the same cyan glass instead of its
            // real block state.
            if (plugin.isUseTintedGlass()) {
                fakeData = Material.CYAN_STAINED_GLASS.createBlockData();
            } else {
                try {
                    String transformedData = bm.transformBlockData(blockDataStr);
                    // If the transformed string cannot be parsed, the bare material with its
                    // default state is used instead. Unknown or air materials get no display.
                    fakeData = Bukkit.createBlockData(transformedData);
                } catch (Exception e) {
                    String matName = blockDataStr.split("\\[")[0].replace("minecraft:", "").toUpperCase();
                    Material mat = Material.matchMaterial(matName);
                    if (mat != null && !mat.isAir()) {
                        fakeData = mat.createBlockData();
                    } else {
                        continue;
                    }
                }
            }

            if (fakeData == null) continue;

            if (spawnedDisplays.containsKey(rawOffset)) {
                // Update existing display
                BlockDisplay display = spawnedDisplays.get(rawOffset);
                // An entity removed from outside this class is dropped from the map here. With no
                // continue on this branch, it falls through and a fresh display is spawned below.
                if (!display.isValid()) {
                    spawnedDisplays.remove(rawOffset);
                } else {
                    // Each property is written only when it differs, so repeated redraws leave
                    // unchanged displays untouched.
                    if (!display.getBlock().equals(fakeData)) {
                        display.setBlock(fakeData);
                    }
                    if (display.isGlowing() != plugin.isGlowEnabled()) {
                        display.setGlowing(plugin.isGlowEnabled());
                    }
                    if (plugin.isGlowEnabled()) {
                        if (!plugin.getGlowColor().equals(display.getGlowColorOverride())) {
                            display.setGlowColorOverride(plugin.getGlowColor());
                        }
                    }
                    // Positions are compared by block, not by exact coordinates, so a display is
                    // teleported only when the target or transform moves it into another block.
                    if (!display.getLocation().getBlock().getLocation().equals(loc.getBlock().getLocation())) {
                        display.teleport(loc);
                    }
                    continue;
                }
            }

            // Spawn new BlockDisplay showing only to this player
            final BlockData finalFakeData = fakeData;
            try {
                // The consumer runs before the entity is added to the world, so its block, glow
                // and hiding are set on its first appearance. The hiding covers the players online
                // at this moment.
                BlockDisplay display = loc.getWorld().spawn(loc, BlockDisplay.class, entity -> {
                    entity.setBlock(finalFakeData);
                    entity.setPersistent(false); // non-persistent, never saved with the world
                    entity.setGlowing(plugin.isGlowEnabled());
                    if (plugin.isGlowEnabled()) {
                        entity.setGlowColorOverride(plugin.getGlowColor());
                    }
                    // Hide from all except the assigned player
                    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                        if (!onlinePlayer.getUniqueId().equals(playerUUID)) {
                            onlinePlayer.hideEntity(plugin, entity);
                        }
                    }
                });
                // Spawn failures are swallowed, which leaves the offset without a display until a
                // later redraw tries again.
                spawnedDisplays.put(rawOffset, display);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public Map<Blueprint.BlockOffset, BlockDisplay> getSpawnedDisplays() {
        return spawnedDisplays;
    }

    /**
     * Marks up to 120 pending blocks within 16 blocks of the player, one dust particle each, sent
     * only to that player. When more blocks qualify, the map's iteration order decides which ones
     * get particles.
     */
    public void spawnGhostGlow(Player player) {
        if (!active) return;
        if (!plugin.isEnableParticles()) return;

        BuildMode bm = getBuildMode();
        Location playerLoc = player.getLocation();
        double maxDistSq = 16.0 * 16.0;
        Particle.DustOptions glowDust = new Particle.DustOptions(Color.fromRGB(0, 255, 180), 0.6f);
        int count = 0;
        int maxParticleBlocks = 120;

        for (Map.Entry<Blueprint.BlockOffset, String> entry : blueprint.getBlockMap().entrySet()) {
            if (count >= maxParticleBlocks) break;
            Blueprint.BlockOffset rawOffset = entry.getKey();
            if (completedOffsets.contains(rawOffset)) continue;

            String blockDataStr = entry.getValue();
            if (blockDataStr.split("\\[")[0].endsWith("air") || blockDataStr.equals("minecraft:air")) continue;

            Blueprint.BlockOffset transformed = getTransformedOffset(rawOffset);

            if (bm.isLayerMode() && transformed.y() != bm.getCurrentLayer()) continue;

            // The 0.5 shifts put the particle at the block's centre, and the 0.35 spread keeps it
            // roughly inside the block.
            Location loc = targetLocation.clone().add(transformed.x() + 0.5, transformed.y() + 0.5, transformed.z() + 0.5);
            if (loc.distanceSquared(playerLoc) > maxDistSq) continue;

            player.spawnParticle(Particle.REDSTONE, loc, 1, 0.35, 0.35, 0.35, 0, glowDust);
            count++;
        }
    }

    /**
     * Completion state is kept, so a cleared projection still reports its progress. Only the
     * entities and the active flag change.
     */
    public void clear() {
        active = false;
        for (BlockDisplay display : spawnedDisplays.values()) {
            if (display.isValid()) {
                display.remove();
            }
        }
        spawnedDisplays.clear();
    }

    /**
     * Returns true only for a first correct placement at a blueprint position. Positions outside
     * the blueprint, positions already complete (air slots included) and wrong materials all
     * return false.
     */
    public boolean handleBlockPlace(Player player, Location placedLoc, BlockData placedData) {
        Blueprint.BlockOffset matchedRawOffset = findRawOffsetForWorldLocation(placedLoc);
        if (matchedRawOffset == null) return false;

        String requiredBlockDataStr = blueprint.getBlockMap().get(matchedRawOffset);

        // Air slots were marked complete at initialization, so placing a block where the blueprint
        // wants air ends here and is ignored.
        if (completedOffsets.contains(matchedRawOffset)) return false;

        if (isMatching(placedData, requiredBlockDataStr)) {
            completedOffsets.add(matchedRawOffset);
            playConfigSound(placedLoc, plugin.getSoundCorrect(), 0.6f, 1.3f);

            if (plugin.isEnableParticles()) {
                placedLoc.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, placedLoc.clone().add(0.5, 0.5, 0.5),
                        plugin.getCorrectParticleCount(), 0.2, 0.2, 0.2, 0);
            }

            // Remove this specific display
            BlockDisplay display = spawnedDisplays.remove(matchedRawOffset);
            if (display != null && display.isValid()) {
                display.remove();
            }

            updateProgressBar();

            // Air offsets are in the set from the start, so the comparison is against the whole
            // map and not only the solid blocks.
            if (completedOffsets.size() >= blueprint.getBlockMap().size()) {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (isPlayerInside(p) || p.getUniqueId().equals(playerUUID)) {
                        p.sendMessage(Component.text("★ Build Completed! Spectacular job!", NamedTextColor.GOLD));
                    }
                }
                playConfigSound(placedLoc, plugin.getSoundCompletion(), 1.0f, 1.0f);
                // clear runs after the message and the sound, which marks the projection inactive
                // and removes any remaining displays.
                clear();
            }

            return true;
        } else {
            playConfigSound(placedLoc, plugin.getSoundIncorrect(), 0.8f, 0.5f);
            if (plugin.isEnableParticles()) {
                placedLoc.getWorld().spawnParticle(Particle.SMOKE_NORMAL, placedLoc.clone().add(0.5, 0.5, 0.5),
                        plugin.getIncorrectParticleCount(), 0.1, 0.1, 0.1, 0.05);
            }

            // The display redraw is delayed by 5 ticks, a quarter second at the normal 20 ticks
            // per second. The active check skips it if the projection was cleared in the meantime.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (active) sendProjection();
            }, 5L);

            return false;
        }
    }

    /**
     * Only undoes completion. Breaking a block at a completed solid position makes it pending
     * again and redraws its display. Breaking at an air position or a still-pending one changes
     * nothing.
     */
    public void handleBlockBreak(Location brokenLoc) {
        Blueprint.BlockOffset matchedRawOffset = findRawOffsetForWorldLocation(brokenLoc);
        if (matchedRawOffset == null) return;

        String requiredBlockDataStr = blueprint.getBlockMap().get(matchedRawOffset);
        if (requiredBlockDataStr.split("\\[")[0].endsWith("air") || requiredBlockDataStr.equals("minecraft:air")) return;

        if (completedOffsets.contains(matchedRawOffset)) {
            completedOffsets.remove(matchedRawOffset);
            sendProjection(); // will respawn the display
            updateProgressBar();
        }
    }

    /**
     * A linear scan that compares block coordinates, so any point inside a block cell matches. It
     * returns the first raw offset mapping there, or null, and costs time in proportion to the
     * blueprint's size on every place or break event.
     */
    private Blueprint.BlockOffset findRawOffsetForWorldLocation(Location worldLoc) {
        for (Blueprint.BlockOffset rawOffset : blueprint.getBlockMap().keySet()) {
            Location loc = getWorldLocation(rawOffset);
            if (loc.getBlockX() == worldLoc.getBlockX() &&
                    loc.getBlockY() == worldLoc.getBlockY() &&
                    loc.getBlockZ() == worldLoc.getBlockZ()) {
                return rawOffset;
            }
        }
        return null;
    }

    /**
     * Tests against an inclusive block-coordinate box spanning all transformed offsets, air
     * included. With an empty blueprint, min stays above max, so every location is outside.
     */
    public boolean isInside(Location loc) {
        if (loc.getWorld() == null || !loc.getWorld().equals(targetLocation.getWorld())) return false;

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (Blueprint.BlockOffset rawOffset : blueprint.getBlockMap().keySet()) {
            Blueprint.BlockOffset t = getTransformedOffset(rawOffset);
            int wx = targetLocation.getBlockX() + t.x();
            int wy = targetLocation.getBlockY() + t.y();
            int wz = targetLocation.getBlockZ() + t.z();

            minX = Math.min(minX, wx);
            maxX = Math.max(maxX, wx);
            minY = Math.min(minY, wy);
            maxY = Math.max(maxY, wy);
            minZ = Math.min(minZ, wz);
            maxZ = Math.max(maxZ, wz);
        }

        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();

        return bx >= minX && bx <= maxX &&
                by >= minY && by <= maxY &&
                bz >= minZ && bz <= maxZ;
    }

    /**
     * Works like isInside but on the player's exact coordinates. Adding 1 to max x and z covers
     * the far block's full width, and adding 3 on y allows head room. Example: with the top layer
     * at y=70, feet up to y=73 still count as inside.
     */
    public boolean isPlayerInside(Player player) {
        Location pLoc = player.getLocation();
        if (pLoc.getWorld() == null || !pLoc.getWorld().equals(targetLocation.getWorld())) return false;

        double px = pLoc.getX();
        double py = pLoc.getY();
        double pz = pLoc.getZ();

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (Blueprint.BlockOffset rawOffset : blueprint.getBlockMap().keySet()) {
            Blueprint.BlockOffset t = getTransformedOffset(rawOffset);
            int wx = targetLocation.getBlockX() + t.x();
            int wy = targetLocation.getBlockY() + t.y();
            int wz = targetLocation.getBlockZ() + t.z();

            minX = Math.min(minX, wx);
            maxX = Math.max(maxX, wx);
            minY = Math.min(minY, wy);
            maxY = Math.max(maxY, wy);
            minZ = Math.min(minZ, wz);
            maxZ = Math.max(maxZ, wz);
        }

        return px >= minX && px <= maxX + 1 &&
                py >= minY && py <= maxY + 3 &&
                pz >= minZ && pz <= maxZ + 1;
    }

    /**
     * The max bounds use the far face (+1), so the particles sit on the outer corners of the block
     * grid. For example, blocks at x 10 through 12 give corners at x=10 and x=13. Each of the
     * eight corners gets three particles, sent only to this player.
     */
    public void spawnBoundaryParticles(Player player) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (Blueprint.BlockOffset rawOffset : blueprint.getBlockMap().keySet()) {
            Blueprint.BlockOffset t = getTransformedOffset(rawOffset);
            int wx = targetLocation.getBlockX() + t.x();
            int wy = targetLocation.getBlockY() + t.y();
            int wz = targetLocation.getBlockZ() + t.z();

            minX = Math.min(minX, wx);
            maxX = Math.max(maxX, wx + 1);
            minY = Math.min(minY, wy);
            maxY = Math.max(maxY, wy + 1);
            minZ = Math.min(minZ, wz);
            maxZ = Math.max(maxZ, wz + 1);
        }

        Particle.DustOptions dustOptions = new Particle.DustOptions(Color.fromRGB(0, 240, 255), 1.5f);

        double[][] corners = {
                { minX, minY, minZ }, { maxX, minY, minZ }, { minX, minY, maxZ }, { maxX, minY, maxZ },
                { minX, maxY, minZ }, { maxX, maxY, minZ }, { minX, maxY, maxZ }, { maxX, maxY, maxZ }
        };
        for (double[] corner : corners) {
            Location loc = new Location(targetLocation.getWorld(), corner[0], corner[1], corner[2]);
            player.spawnParticle(Particle.REDSTONE, loc, 3, 0.1, 0.1, 0.1, 0, dustOptions);
        }
    }

    /**
     * Places every pending non-air block directly, with no item cost, and returns how many it
     * placed. It returns 0 if the owner is offline.
     */
    public int pasteAll() {
        Player player = Bukkit.getPlayer(playerUUID);
        if (player == null) return 0;
        BuildMode bm = getBuildMode();

        Map<Location, BlockData> snapshot = new HashMap<>();
        int count = 0;

        for (Map.Entry<Blueprint.BlockOffset, String> entry : blueprint.getBlockMap().entrySet()) {
            Blueprint.BlockOffset rawOffset = entry.getKey();
            if (completedOffsets.contains(rawOffset)) continue;

            String blockDataStr = entry.getValue();
            if (blockDataStr.split("\\[")[0].endsWith("air") || blockDataStr.equals("minecraft:air")) continue;

            Location loc = getWorldLocation(rawOffset);
            if (loc.getWorld() == null) continue;

            // The previous block is recorded before it is overwritten, and all positions go into
            // one map. saveUndoSnapshot therefore receives the pre-paste state of every changed
            // position as a single snapshot.
            snapshot.put(loc.getBlock().getLocation(), loc.getBlock().getBlockData());

            try {
                String transformedData = bm.transformBlockData(blockDataStr);
                BlockData data = Bukkit.createBlockData(transformedData);
                loc.getBlock().setBlockData(data);
            } catch (Exception e) {
                String matName = blockDataStr.split("\\[")[0].replace("minecraft:", "").toUpperCase();
                Material mat = Material.matchMaterial(matName);
                if (mat != null) {
                    loc.getBlock().setType(mat);
                }
            }

            // Reached after either branch, even when no material matched, so each pending non-air
            // offset is marked and counted once.
            completedOffsets.add(rawOffset);
            BlockDisplay display = spawnedDisplays.remove(rawOffset);
            if (display != null && display.isValid()) {
                display.remove();
            }
            count++;
        }

        bm.saveUndoSnapshot(snapshot);
        sendProjection();
        updateProgressBar();

        if (completedOffsets.size() >= blueprint.getBlockMap().size()) {
            player.sendMessage(Component.text("★ Build Completed! Spectacular job!", NamedTextColor.GOLD));
            playConfigSound(player.getLocation(), plugin.getSoundCompletion(), 1.0f, 1.0f);
            clear();
        }

        return count;
    }

    /**
     * Works like pasteAll, but each placed block uses up one item of the required material. Items
     * come from the saved build-mode inventory when there is one, otherwise from the live
     * inventory. Offsets with no matching item stay pending.
     */
    public int fillFromInventory(Player player) {
        BuildMode bm = getBuildMode();
        boolean usingSavedInv = bm.isInBuildMode() && bm.getSavedInventory() != null;
        ItemStack[] sourceInventory;

        if (usingSavedInv) {
            // Cloning copies the slot array, not the stacks, so setAmount below changes the very
            // ItemStack objects in the source. The array, with any emptied slots, is written back
            // after the loop.
            sourceInventory = bm.getSavedInventory().clone();
        } else {
            sourceInventory = player.getInventory().getContents().clone();
        }

        Map<Location, BlockData> snapshot = new HashMap<>();
        int count = 0;

        for (Map.Entry<Blueprint.BlockOffset, String> entry : blueprint.getBlockMap().entrySet()) {
            Blueprint.BlockOffset rawOffset = entry.getKey();
            if (completedOffsets.contains(rawOffset)) continue;

            String blockDataStr = entry.getValue();
            if (blockDataStr.split("\\[")[0].endsWith("air") || blockDataStr.equals("minecraft:air")) continue;

            String matName = blockDataStr.split("\\[")[0].replace("minecraft:", "").toUpperCase();
            Material reqMaterial = Material.matchMaterial(matName);
            if (reqMaterial == null || reqMaterial.isAir()) continue;

            int foundSlot = -1;
            // Uses the first slot whose item has the required material. Item metadata and block
            // states are not compared.
            for (int i = 0; i < sourceInventory.length; i++) {
                ItemStack invItem = sourceInventory[i];
                if (invItem != null && invItem.getType() == reqMaterial) {
                    foundSlot = i;
                    break;
                }
            }

            if (foundSlot != -1) {
                Location loc = getWorldLocation(rawOffset);
                if (loc.getWorld() == null) continue;

                snapshot.put(loc.getBlock().getLocation(), loc.getBlock().getBlockData());

                ItemStack invItem = sourceInventory[foundSlot];
                // Example: a slot holds 2 oak planks and three offsets need planks. The first
                // drops it to 1, the second sets the slot to null, and the third stays pending
                // unless another slot holds planks.
                if (invItem.getAmount() > 1) {
                    invItem.setAmount(invItem.getAmount() - 1);
                } else {
                    sourceInventory[foundSlot] = null;
                }

                try {
                    String transformedData = bm.transformBlockData(blockDataStr);
                    BlockData data = Bukkit.createBlockData(transformedData);
                    loc.getBlock().setBlockData(data);
                } catch (Exception e) {
                    loc.getBlock().setType(reqMaterial);
                }

                completedOffsets.add(rawOffset);
                BlockDisplay display = spawnedDisplays.remove(rawOffset);
                if (display != null && display.isValid()) {
                    display.remove();
                }
                count++;
            }
        }

        // The write-back is required, since all consumption so far happened only in the local
        // array.
        if (usingSavedInv) {
            bm.setSavedInventory(sourceInventory);
        } else {
            player.getInventory().setContents(sourceInventory);
            player.updateInventory();
        }

        bm.saveUndoSnapshot(snapshot);
        sendProjection();
        updateProgressBar();

        if (completedOffsets.size() >= blueprint.getBlockMap().size()) {
            player.sendMessage(Component.text("★ Build Completed! Spectacular job!", NamedTextColor.GOLD));
            playConfigSound(player.getLocation(), plugin.getSoundCompletion(), 1.0f, 1.0f);
            clear();
        }

        return count;
    }

    /**
     * Compares materials only. "minecraft:oak_stairs[facing=east]" becomes OAK_STAIRS and matches
     * any oak stairs whatever their facing. The namespace is stripped and case is ignored.
     */
    private boolean isMatching(BlockData worldData, String requiredStr) {
        String reqMat = requiredStr.split("\\[")[0].replace("minecraft:", "").toUpperCase();
        String worldMat = worldData.getMaterial().name();
        return worldMat.equalsIgnoreCase(reqMat);
    }

    /**
     * Sound names come from the plugin's settings. Null or NONE turns the sound off, and a name
     * missing from the Sound enum is logged as a warning instead of being thrown.
     */
    private void playConfigSound(Location loc, String soundKey, float volume, float pitch) {
        if (soundKey == null || soundKey.equalsIgnoreCase("NONE")) return;
        try {
            Sound sound = Sound.valueOf(soundKey.toUpperCase());
            loc.getWorld().playSound(loc, sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid sound name in config: " + soundKey);
        }
    }

    /**
     * Counts completed non-air offsets against getTotalBlocks and shows a ten-cell bar to the
     * owner and to players inside the build area.
     */
    public void updateProgressBar() {
        if (!plugin.isEnableProgressBar()) return;

        int total = blueprint.getTotalBlocks();
        int completed = 0;

        for (Blueprint.BlockOffset offset : blueprint.getBlockMap().keySet()) {
            String val = blueprint.getBlockMap().get(offset);
            if (!val.split("\\[")[0].endsWith("air") && !val.equals("minecraft:air") && completedOffsets.contains(offset)) {
                completed++;
            }
        }

        // Returning here keeps the divisions below from dividing by zero.
        if (total == 0) return;

        double percent = ((double) completed / total) * 100.0;
        int barLength = 10;
        // Example: 7 of 20 done gives 35.0% and Math.round(3.5) = 4 filled cells, shown as
        // "■■■■□□□□□□".
        int filledCount = (int) Math.round(((double) completed / total) * barLength);

        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < barLength; i++) {
            if (i < filledCount) {
                bar.append("■");
            } else {
                bar.append("□");
            }
        }

        Component progressMsg = Component.text("ServerSideBuilds: ", NamedTextColor.AQUA)
                .append(Component.text("[" + bar.toString() + "] ", NamedTextColor.GRAY))
                .append(Component.text(String.format("%.1f%% ", percent), NamedTextColor.GREEN))
                .append(Component.text("(" + completed + "/" + total + ")", NamedTextColor.YELLOW));

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isPlayerInside(p) || p.getUniqueId().equals(playerUUID)) {
                p.sendActionBar(progressMsg);
            }
        }
    }
}
