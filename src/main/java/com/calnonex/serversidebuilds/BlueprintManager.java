/*
 * Keeps blueprints in memory, keyed by lower-cased name, and stores each one as a YAML file in the
 * plugin's "blueprints" folder. loadAll rebuilds the in-memory state from disk, saveBlueprint
 * writes a file and updates memory, and deleteBlueprint removes the blueprint from both.
 * loadedFiles records which file each loaded blueprint came from, because the name stored inside a
 * file can differ from the file's own name.
 */
package com.calnonex.serversidebuilds;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class BlueprintManager {
    private final ServerSideBuilds plugin;
    private final File directory;
    private final Map<String, Blueprint> blueprints = new HashMap<>();
    private final Map<String, File> loadedFiles = new HashMap<>();

    public BlueprintManager(ServerSideBuilds plugin) {
        this.plugin = plugin;
        this.directory = new File(plugin.getDataFolder(), "blueprints");
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public void loadAll() {
        // A reload starts empty, so blueprints whose files are gone disappear from memory.
        blueprints.clear();
        loadedFiles.clear();
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml") || name.endsWith(".yaml"));
        // listFiles returns null when the folder is missing or cannot be read.
        if (files == null) return;

        for (File file : files) {
            try {
                Blueprint bp = loadFromFile(file);
                // Names are matched without regard to case, so two files holding the same name
                // collide, and the one listed later replaces the other.
                blueprints.put(bp.getName().toLowerCase(), bp);
                loadedFiles.put(bp.getName().toLowerCase(), file);
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load blueprint file: " + file.getName(), e);
            }
        }
        plugin.getLogger().info("Loaded " + blueprints.size() + " blueprints.");
    }

    public Blueprint getBlueprint(String name) {
        return blueprints.get(name.toLowerCase());
    }

    public Collection<Blueprint> getAllBlueprints() {
        return blueprints.values();
    }

    public void saveBlueprint(String name, int width, int height, int length, Map<Blueprint.BlockOffset, String> blockMap) throws IOException {
        File file = resolveFile(name);
        YamlConfiguration config = new YamlConfiguration();
        config.set("name", name);
        config.set("width", width);
        config.set("height", height);
        config.set("length", length);

        ConfigurationSection blocksSection = config.createSection("blocks");
        for (Map.Entry<Blueprint.BlockOffset, String> entry : blockMap.entrySet()) {
            blocksSection.set(entry.getKey().toString(), entry.getValue());
        }

        config.save(file);
        
        // The new blueprint is not added to loadedFiles. A later delete therefore falls back to
        // resolveFile, which returns the same path that was written here.
        Blueprint bp = new Blueprint(name, width, height, length, blockMap);
        blueprints.put(name.toLowerCase(), bp);
    }

    private Blueprint loadFromFile(File file) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // If no name is stored, the file name without its extension is used instead.
        String name = config.getString("name", file.getName().replace(".yml", "").replace(".yaml", ""));
        int width = config.getInt("width", 0);
        int height = config.getInt("height", 0);
        int length = config.getInt("length", 0);

        Map<Blueprint.BlockOffset, String> blockMap = new HashMap<>();
        ConfigurationSection blocksSection = config.getConfigurationSection("blocks");
        if (blocksSection != null) {
            for (String key : blocksSection.getKeys(false)) {
                // A malformed key throws; loadAll catches it and skips the whole file.
                blockMap.put(Blueprint.BlockOffset.fromString(key), blocksSection.getString(key));
            }
        }

        return new Blueprint(name, width, height, length, blockMap);
    }

    public void deleteBlueprint(String name) {
        blueprints.remove(name.toLowerCase());
        File file = loadedFiles.remove(name.toLowerCase());
        try {
            // If resolveFile rejects the name, the method returns quietly, after the in-memory
            // entry has already been removed.
            if (file == null) file = resolveFile(name);
        } catch (IOException e) {
            return;
        }
        if (file.exists()) {
            file.delete();
        }
    }

    private File resolveFile(String name) throws IOException {
        File file = new File(directory, name.toLowerCase() + ".yml");
        String base = directory.getCanonicalPath() + File.separator;
        // A name such as "../config" resolves outside the folder and is rejected. Appending the
        // separator to the base stops a sibling folder like "blueprints2" from passing the prefix
        // test.
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid blueprint name: " + name);
        }
        return file;
    }
}
