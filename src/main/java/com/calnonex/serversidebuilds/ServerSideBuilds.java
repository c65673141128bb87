/*
 * Bukkit plugin entry point that wires the blueprint system together and keeps per-player state in
 * maps keyed by UUID: projections, build modes and the two wand selection corners. onEnable writes
 * and caches config values, creates the data and imports folders, builds AdminSettings and
 * BlueprintManager, registers the command executor and listener, and starts two repeating tasks
 * over the active projections. onDisable restores every player still in build mode before clearing
 * all projections. Config values are cached in fields by loadConfigValues and read through
 * getters, and reloadPlugin refreshes them along with the managers without touching live
 * projections or build modes.
 */
package com.calnonex.serversidebuilds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class ServerSideBuilds extends JavaPlugin {

    private BlueprintManager blueprintManager;
    private AdminSettings adminSettings;
    /**
     * Projections and build modes use concurrent maps, and getActiveProjections hands out this
     * same map, so entries callers add or remove are what the timers iterate.
     */
    private final Map<UUID, Projection> activeProjections = new ConcurrentHashMap<>();
    private final Map<UUID, BuildMode> activeBuildModes = new ConcurrentHashMap<>();
    /**
     * The selection maps are plain HashMaps whose entries stay until clearSelections removes both
     * corners.
     */
    private final Map<UUID, Location> pos1Selections = new HashMap<>();
    private final Map<UUID, Location> pos2Selections = new HashMap<>();

    // General Config Fields
    private Material wandMaterial;
    private int maxBlueprintBlocks;
    private boolean enableProgressBar;
    private String soundCorrect;
    private String soundIncorrect;
    private String soundCompletion;
    private boolean enableParticles;
    private int correctParticleCount;
    private int incorrectParticleCount;
    private boolean enableBuildAura;
    /**
     * The list is final and is cleared and refilled on every config load, so the aura task always
     * reads the current effects.
     */
    private final List<PotionEffect> auraEffects = new ArrayList<>();
    private boolean boundaryParticles;
    private boolean enableMaterialSwitcher;
    private boolean useTintedGlass;
    private boolean glowEnabled;
    private Color glowColor;

    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();
        // saveDefaultConfig runs first so config.yml exists on disk before any value is read on a
        // first start.
        loadConfigValues();

        // Create plugin data folder if it doesn't exist
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // Create imports folder for schematic importing
        File importsFolder = new File(getDataFolder(), "imports");
        if (!importsFolder.exists()) {
            importsFolder.mkdirs();
        }

        // Initialize managers
        adminSettings = new AdminSettings(this);
        blueprintManager = new BlueprintManager(this);
        // loadAll runs once here and again on every reloadPlugin.
        blueprintManager.loadAll();

        // Register commands
        ServerSideBuildsCommand cmdExecutor = new ServerSideBuildsCommand(this);
        // getCommand returns null unless serversidebuilds is declared in plugin.yml, so that
        // declaration is a precondition for enabling.
        getCommand("serversidebuilds").setExecutor(cmdExecutor);
        getCommand("serversidebuilds").setTabCompleter(cmdExecutor);

        // Register listeners
        getServer().getPluginManager().registerEvents(new ServerSideBuildsListener(this), this);

        // Periodic projection and build aura task (runs every 100 ticks / 5 seconds)
        getServer().getScheduler().runTaskTimer(this, () -> {
            for (Projection proj : activeProjections.values()) {
                if (!proj.isActive()) {
                    continue;
                }

                proj.sendProjection();

                if (enableBuildAura) {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        // Every online player is checked against each active projection, so a
                        // player inside two projections gets the effects re-added twice per run.
                        if (proj.isPlayerInside(player)) {
                            for (PotionEffect effect : auraEffects) {
                                player.addPotionEffect(effect);
                            }
                            if (boundaryParticles) {
                                // Boundary particles are nested under the aura check, so they
                                // appear only while the build aura is enabled.
                                proj.spawnBoundaryParticles(player);
                            }
                        }
                    }
                }
            }
        }, 100L, 100L);

        // Ghost glow task for projection owners (runs every 10 ticks / 0.5 second)
        getServer().getScheduler().runTaskTimer(this, () -> {
            // Only the projection's owner, looked up by UUID, sees the glow; projections whose
            // owner is offline are skipped on that run.
            for (Projection proj : activeProjections.values()) {
                if (!proj.isActive()) {
                    continue;
                }
                Player owner = Bukkit.getPlayer(proj.getPlayerUUID());
                if (owner != null && owner.isOnline()) {
                    proj.spawnGhostGlow(owner);
                }
            }
        }, 10L, 10L);

        getLogger().info("ServerSideBuilds has been enabled! Ready to print vibe designs!");
    }

    @Override
    public void onDisable() {
        getLogger().info("Clearing active holographic projections and restoring build mode inventories...");
        
        // Inventories are restored while players are still online and before the maps are cleared;
        // an exception for one player is logged and the loop moves on to the rest.
        for (UUID uuid : activeBuildModes.keySet()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                BuildMode bm = activeBuildModes.get(uuid);
                if (bm != null && bm.isInBuildMode()) {
                    try {
                        bm.exitBuildMode(player);
                    } catch (Exception e) {
                        getLogger().severe("Failed to restore build mode inventory for player " + player.getName() + ": " + e.getMessage());
                    }
                }
            }
        }

        for (Projection proj : activeProjections.values()) {
            // Each projection is cleared before the map is emptied.
            proj.clear();
        }
        activeProjections.clear();
        activeBuildModes.clear();

        getLogger().info("ServerSideBuilds has been disabled!");
    }

    public void loadConfigValues() {
        // General
        String materialName = getConfig().getString("wand-item-material", "GOLDEN_HOE");
        // The name is upper-cased before matching, and an unknown name falls back to GOLDEN_HOE
        // with a warning.
        wandMaterial = Material.matchMaterial(materialName.toUpperCase());
        if (wandMaterial == null) {
            wandMaterial = Material.GOLDEN_HOE;
            getLogger().warning("Invalid wand material '" + materialName + "' in config. Defaulting to GOLDEN_HOE.");
        }

        maxBlueprintBlocks = getConfig().getInt("max-blueprint-blocks", 50000);
        enableProgressBar = getConfig().getBoolean("enable-action-bar-progress", true);

        soundCorrect = getConfig().getString("sounds.correct-placement", "ENTITY_EXPERIENCE_ORB_PICKUP");
        soundIncorrect = getConfig().getString("sounds.incorrect-placement", "BLOCK_NOTE_BLOCK_BASS");
        soundCompletion = getConfig().getString("sounds.completion", "UI_TOAST_CHALLENGE_COMPLETE");

        enableParticles = getConfig().getBoolean("particles.enable", true);
        correctParticleCount = getConfig().getInt("particles.correct-count", 8);
        incorrectParticleCount = getConfig().getInt("particles.incorrect-count", 5);

        enableBuildAura = getConfig().getBoolean("build-aura.enable", true);
        boundaryParticles = getConfig().getBoolean("build-aura.boundary-particles", true);

        enableMaterialSwitcher = getConfig().getBoolean("auto-material-switcher.enable", true);

        useTintedGlass = getConfig().getBoolean("ghost-blocks.use-tinted-glass", false);
        glowEnabled = getConfig().getBoolean("ghost-blocks.glow-enabled", true);
        String colorStr = getConfig().getString("ghost-blocks.glow-color", "0,240,255");
        try {
            // Any failure falls back to cyan. Fewer than three parts throws an index error, a
            // non-number fails parsing, and a channel outside 0–255 makes Color.fromRGB throw:
            // "255, 0, 0" gives red, while "255,0" falls back.
            String[] parts = colorStr.split(",");
            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());
            glowColor = Color.fromRGB(r, g, b);
        } catch (Exception e) {
            glowColor = Color.fromRGB(0, 240, 255);
            getLogger().warning("Invalid glow-color in config: " + colorStr + ". Defaulting to cyan.");
        }

        // Load Aura Effects
        auraEffects.clear();
        List<String> effectStrings = getConfig().getStringList("build-aura.effects");
        for (String effectStr : effectStrings) {
            // Entries take the form TYPE:level. The level becomes an amplifier of level minus one,
            // floored at 0, so "SPEED:2" gives amplifier 1, while "HASTE" or "SPEED:abc" give 0;
            // unknown types are skipped with a warning.
            String[] parts = effectStr.split(":");
            if (parts.length > 0) {
                String typeName = parts[0].trim().toUpperCase();
                PotionEffectType type = PotionEffectType.getByName(typeName);
                if (type != null) {
                    int amp = 0;
                    if (parts.length > 1) {
                        try {
                            amp = Math.max(0, Integer.parseInt(parts[1].trim()) - 1);
                        } catch (NumberFormatException ignored) {}
                    }
                    // Set duration to 160 ticks (8 seconds) -> self-cleaning after walking out
                    auraEffects.add(new PotionEffect(type, 160, amp, true, false, true));
                } else {
                    getLogger().warning("Invalid potion effect type in config: " + typeName);
                }
            }
        }
    }

    public void reloadPlugin() {
        // The order matters: the file is re-read before values are cached from it, then a fresh
        // AdminSettings replaces the old one and blueprints are loaded again. Projections and
        // build modes already running are kept.
        reloadConfig();
        loadConfigValues();
        adminSettings = new AdminSettings(this);
        blueprintManager.loadAll();
    }

    public BlueprintManager getBlueprintManager() {
        return blueprintManager;
    }

    public AdminSettings getAdminSettings() {
        return adminSettings;
    }

    public Map<UUID, Projection> getActiveProjections() {
        return activeProjections;
    }

    public BuildMode getBuildMode(UUID uuid) {
        return activeBuildModes.get(uuid);
    }

    public BuildMode getOrCreateBuildMode(UUID uuid) {
        // A BuildMode is created lazily on first request, and computeIfAbsent on the concurrent
        // map yields one instance per player.
        return activeBuildModes.computeIfAbsent(uuid, k -> new BuildMode());
    }

    public void removeBuildMode(UUID uuid) {
        activeBuildModes.remove(uuid);
    }

    public Location getPos1(UUID uuid) {
        return pos1Selections.get(uuid);
    }

    public void setPos1(UUID uuid, Location loc) {
        pos1Selections.put(uuid, loc);
    }

    public Location getPos2(UUID uuid) {
        return pos2Selections.get(uuid);
    }

    public void setPos2(UUID uuid, Location loc) {
        pos2Selections.put(uuid, loc);
    }

    public void clearSelections(UUID uuid) {
        pos1Selections.remove(uuid);
        pos2Selections.remove(uuid);
    }

    // Getters for config values
    public Material getWandMaterial() {
        return wandMaterial;
    }

    public int getMaxBlueprintBlocks() {
        return maxBlueprintBlocks;
    }

    public boolean isEnableProgressBar() {
        return enableProgressBar;
    }

    public String getSoundCorrect() {
        return soundCorrect;
    }

    public String getSoundIncorrect() {
        return soundIncorrect;
    }

    public String getSoundCompletion() {
        return soundCompletion;
    }

    public boolean isEnableParticles() {
        return enableParticles;
    }

    public int getCorrectParticleCount() {
        return correctParticleCount;
    }

    public int getIncorrectParticleCount() {
        return incorrectParticleCount;
    }

    public boolean isEnableBuildAura() {
        return enableBuildAura;
    }

    public boolean isBoundaryParticles() {
        return boundaryParticles;
    }

    public boolean isEnableMaterialSwitcher() {
        return enableMaterialSwitcher;
    }

    public boolean isUseTintedGlass() {
        return useTintedGlass;
    }

    public boolean isGlowEnabled() {
        return glowEnabled;
    }

    public Color getGlowColor() {
        return glowColor;
    }

    public ItemStack getWandItem() {
        // A fresh stack is built on each call, and the meta is set only when the material provides
        // one, so a material without meta yields a plain item with no name or lore.
        ItemStack wand = new ItemStack(wandMaterial);
        ItemMeta meta = wand.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("★ ServerSideBuilds Wand", NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Left-click block to set Position 1", NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("Right-click block to set Position 2", NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false));
            lore.add(Component.text("Use /ssb save <name> to save blueprint", NamedTextColor.AQUA).decoration(TextDecoration.ITALIC, false));
            meta.lore(lore);
            wand.setItemMeta(meta);
        }
        return wand;
    }
}
