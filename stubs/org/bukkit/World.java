// Stand-in for the Paper server API: a world holding blocks by coordinates (air where none was set) and entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World {
    private final String name;
    private final Map<List<Integer>, BlockData> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(List.of(x, y, z));
        return data != null ? data : Material.AIR.createBlockData();
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), data);
        }
    }

    /** Living entities in this world. */
    public List<Entity> getEntities() {
        entities.removeIf(e -> !e.isValid());
        // The world's own list is returned, so changing it changes the world's entities, whereas
        // Bukkit returns a new list.
        return entities;
    }

    public <T> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        if (type != BlockDisplay.class) {
            throw new IllegalArgumentException("The stand-in server spawns only block displays");
        }
        T entity = type.cast(new BlockDisplay(location.clone()));
        function.accept(entity);
        entities.add((Entity) entity);
        return entity;
    }

    private List<Player> players() {
        List<Player> here = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getLocation().getWorld() == this) {
                here.add(p);
            }
        }
        return here;
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Every player in the world gets the particles, however far away, whereas the server sends
        // them only to nearby players.
        for (Player p : players()) {
            p.spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
        }
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Every player in the world hears the sound, however far away, whereas the server limits
        // it by distance.
        for (Player p : players()) {
            p.playSound(location, sound, volume, pitch);
        }
    }
}
