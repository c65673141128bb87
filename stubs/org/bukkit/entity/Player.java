// Stand-in for the Paper server API: an online player. All that the player is shown (chat, action bar, sounds,
// effects, opened inventories, particles) is kept in order, for the stand-in console and tests to read.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player implements CommandSender, HumanEntity, InventoryHolder {
    private final String name;
    private final UUID uuid;
    private Location location;
    private boolean online = true;
    private boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private Inventory openInventory;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<Plugin, Set<Entity>> hiddenEntities = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);

    public Player(String name, Location location) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    /** A node granted or revoked for this player, else the default plugin.yml declares, else ops only. */
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) {
            return set;
        }
        String def = Bukkit.getServer().getPermissionDefault(node);
        if (def == null || def.equals("op")) {
            return op;
        }
        // Only the exact words "op" and "not op" count as op rules here, and anything else but
        // "true" gives false, whereas Bukkit also accepts aliases such as "notop", "!op" and
        // "isop", in any case.
        return def.equals("not op") ? !op : Boolean.parseBoolean(def);
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public void sendMessage(Component message) {
        shown.add("chat: " + plain(message));
    }

    public void sendActionBar(Component message) {
        shown.add("action bar: " + plain(message));
    }

    public boolean performCommand(String commandLine) {
        return Bukkit.getServer().dispatchCommand(this, commandLine);
    }

    public Location getLocation() {
        return location.clone();
    }

    /** Moves the player; into another world, a PlayerChangedWorldEvent follows. */
    public boolean teleport(Location target) {
        // No PlayerTeleportEvent is fired here, so nothing can cancel the move and the result is
        // always true, whereas Bukkit fires one first.
        boolean otherWorld = target.getWorld() != location.getWorld();
        location = target.clone();
        if (otherWorld) {
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    /** The horizontal direction of the player's yaw (0 = south, 90 = west). */
    public BlockFace getFacing() {
        return switch (Math.floorMod(Math.round(location.getYaw() / 90f), 4)) {
            case 0 -> BlockFace.SOUTH;
            case 1 -> BlockFace.WEST;
            case 2 -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }

    /** The blocks along the look direction from the eyes, up to the distance or the first non-air block (included). */
    public List<Block> getLineOfSight(Set<Material> transparent, int maxDistance) {
        double yaw = Math.toRadians(location.getYaw());
        double pitch = Math.toRadians(location.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        Location eye = getLocation().add(0, 1.62, 0);
        List<Block> line = new ArrayList<>();
        Location last = null;
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = eye.clone().add(dx * d, dy * d, dz * d).getBlock();
            if (!block.getLocation().equals(last)) {
                last = block.getLocation();
                line.add(block);
                Material type = block.getType();
                if (transparent == null ? !type.isAir() : !transparent.contains(type)) {
                    break;
                }
            }
        }
        return line;
    }

    /** The first non-air block in the look direction within the distance, or null. */
    public Block getTargetBlockExact(int maxDistance) {
        List<Block> line = getLineOfSight(null, maxDistance);
        Block end = line.get(line.size() - 1);
        return end.getType().isAir() ? null : end;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * This does nothing here, whereas on the server it resends the inventory contents to the
     * client.
     */
    public void updateInventory() {
    }

    public void openInventory(Inventory inv) {
        // No InventoryOpenEvent or InventoryCloseEvent is fired here, and any previous inventory
        // is replaced silently, unlike on Bukkit.
        openInventory = inv;
        shown.add("inventory: " + plain(inv.getTitle()));
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) {
                shown.add("  slot " + i + ": " + inv.getItem(i));
            }
        }
    }

    /** The inventory the player has open, or null. */
    public Inventory getOpenInventory() {
        // Bukkit instead returns an InventoryView that is never null, showing the player's own
        // crafting view when nothing else is open.
        return openInventory;
    }

    public void closeInventory() {
        openInventory = null;
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        shown.add("sound: " + sound.name());
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        shown.add("effect: " + effect);
        return true;
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        hiddenEntities.computeIfAbsent(plugin, p -> new HashSet<>()).add(entity);
    }

    public boolean canSee(Entity entity) {
        return hiddenEntities.values().stream().noneMatch(set -> set.contains(entity));
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        particles.merge(particle, count, Integer::sum);
    }

    /** What the player was shown since the last call, in order; particles last, as a count per type. */
    public List<String> drainShown() {
        List<String> out = new ArrayList<>(shown);
        shown.clear();
        if (!particles.isEmpty()) {
            out.add("particles: " + particles);
            particles.clear();
        }
        return out;
    }
}
