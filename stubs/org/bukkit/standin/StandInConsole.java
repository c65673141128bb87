// Stand-in for the Paper server: a console that plays the server's part for one plug-in. It starts the stand-in
// server in a folder, loads and enables the plug-in from its plugin.yml, joins one player (op, survival) and
// delivers each line of standard input as that player's action; after each line one tick passes and what the
// player was shown is printed. At the end of the input the plug-in is disabled and the server stops.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInConsole {
    static final String USAGE = "usage: /<command> | tab <command> | place X Y Z BLOCK | break X Y Z | left|right [X Y Z]"
            + " | click SLOT [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT|NUMBER_KEY [KEY]] | hold N | give MATERIAL [COUNT] | inv"
            + " | tp X Y Z [YAW PITCH] | tick [N] | op | deop | gamemode creative|survival | drop | swap | die [keep]"
            + " | join NAME | quit | blocks X1 Y1 Z1 X2 Y2 Z2 | ghosts";

    private final Server server;
    private Player player;

    public StandInConsole(File folder) throws Exception {
        server = new Server(folder);
        server.loadPlugin();
        player = server.join("Steve");
        player.setOp(true);
    }

    public Server getServer() {
        return server;
    }

    public Player getPlayer() {
        return player;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInConsole console = new StandInConsole(new File(args.length > 0 ? args[0] : "run"));
        System.out.println("Stand-in server started; " + console.player.getName() + " joined. " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.print("> " + line + "\n" + console.run(line));
            }
        }
        console.server.disablePlugins();
        System.out.println("Stand-in server stopped.");
    }

    /** Delivers one line as the current player's action, lets one tick pass and returns what was shown. */
    public String run(String line) {
        String[] a = line.trim().split("\\s+");
        String reply;
        if (player == null && !a[0].equals("join")) {
            reply = "No player is online: join NAME";
        } else {
            try {
                reply = act(line, a);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                reply = USAGE;
            }
        }
        server.tick(1);
        StringBuilder out = new StringBuilder();
        if (reply != null) {
            out.append(reply).append('\n');
        }
        if (player != null) {
            for (String s : player.drainShown()) {
                out.append(s).append('\n');
            }
        }
        return out.toString();
    }

    private <T extends Event> T call(T event) {
        return server.getPluginManager().callEvent(event);
    }

    private Block block(String[] a, int from) {
        return new Location(player.getLocation().getWorld(), Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]),
                Integer.parseInt(a[from + 2])).getBlock();
    }

    private static String cancelled(Event e) {
        return e.isCancelled() ? "(cancelled)" : null;
    }

    private String act(String line, String[] a) {
        PlayerInventory inv = player == null ? null : player.getInventory();
        switch (a[0]) {
            case "tab":
                return "tab: " + String.join(", ", server.tabComplete(player, line.stripLeading().substring(3).stripLeading().replaceFirst("^/", "")));
            case "place": {
                Block block = block(a, 1);
                BlockData before = block.getBlockData();
                block.setBlockData(BlockData.parse(a[4]));
                // Nothing is taken from the hand, even in survival, where the game uses up the
                // placed item.
                BlockPlaceEvent e = call(new BlockPlaceEvent(block, inv.getItemInMainHand(), player));
                if (e.isCancelled()) {
                    block.setBlockData(before);
                }
                return cancelled(e);
            }
            case "break": {
                Block block = block(a, 1);
                BlockBreakEvent e = call(new BlockBreakEvent(block, player));
                // Only the block turns to air: nothing drops and no tool wears, unlike a survival
                // break in the game.
                if (!e.isCancelled()) {
                    block.setType(Material.AIR);
                }
                return cancelled(e);
            }
            case "left":
            case "right": {
                boolean onBlock = a.length >= 4;
                Action action = a[0].equals("left") ? (onBlock ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR)
                        : (onBlock ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
                return cancelled(call(new PlayerInteractEvent(player, action, inv.getItemInMainHand(),
                        onBlock ? block(a, 1) : null, EquipmentSlot.HAND)));
            }
            case "click": {
                Inventory top = player.getOpenInventory() != null ? player.getOpenInventory() : inv;
                ClickType click = a.length > 2 ? ClickType.valueOf(a[2].toUpperCase()) : ClickType.LEFT;
                int key = a.length > 3 ? Integer.parseInt(a[3]) : -1;
                // Only the event is fired: items never move between slots or the cursor, even when
                // the click is not cancelled, and the cursor is always empty.
                return cancelled(call(new InventoryClickEvent(player, top, Integer.parseInt(a[1]), click, key, null)));
            }
            case "hold":
                // The slot changes without any event, whereas in the game a player switching slots
                // fires PlayerItemHeldEvent, which can cancel it.
                inv.setHeldItemSlot(Integer.parseInt(a[1]));
                return "holding " + inv.getItemInMainHand();
            case "give":
                inv.addItem(new ItemStack(Material.valueOf(a[1].toUpperCase()), a.length > 2 ? Integer.parseInt(a[2]) : 1));
                return null;
            case "inv": {
                StringBuilder sb = new StringBuilder("held slot " + inv.getHeldItemSlot());
                for (int i = 0; i < inv.getSize(); i++) {
                    if (inv.getItem(i) != null) {
                        sb.append("\n  slot ").append(i).append(": ").append(inv.getItem(i));
                    }
                }
                for (ItemStack armor : inv.getArmorContents()) {
                    if (armor != null) {
                        sb.append("\n  armour: ").append(armor);
                    }
                }
                if (!inv.getItemInOffHand().getType().isAir()) {
                    sb.append("\n  off hand: ").append(inv.getItemInOffHand());
                }
                return sb.toString();
            }
            case "tp":
                player.teleport(new Location(player.getLocation().getWorld(), Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                        Double.parseDouble(a[3]), a.length > 5 ? Float.parseFloat(a[4]) : 0, a.length > 5 ? Float.parseFloat(a[5]) : 0));
                return null;
            case "tick":
                server.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                return null;
            case "op":
            case "deop":
                player.setOp(a[0].equals("op"));
                return null;
            case "gamemode":
                player.setGameMode(GameMode.valueOf(a[1].toUpperCase()));
                return null;
            case "drop": {
                ItemStack held = inv.getItemInMainHand();
                if (held == null) {
                    return "nothing to drop";
                }
                // The whole held stack goes, whereas the game's drop key drops one item unless
                // Control is held.
                PlayerDropItemEvent e = call(new PlayerDropItemEvent(new Item(player.getLocation(), held)));
                if (!e.isCancelled()) {
                    inv.setItem(inv.getHeldItemSlot(), null);
                }
                return cancelled(e);
            }
            case "swap": {
                ItemStack main = inv.getItemInMainHand();
                ItemStack off = inv.getItemInOffHand();
                PlayerSwapHandItemsEvent e = call(new PlayerSwapHandItemsEvent(off, main));
                if (!e.isCancelled()) {
                    inv.setItem(inv.getHeldItemSlot(), off.getType().isAir() ? null : off);
                    inv.setItemInOffHand(main);
                }
                return cancelled(e);
            }
            case "die": {
                boolean keep = a.length > 1 && a[1].equals("keep");
                List<ItemStack> drops = new ArrayList<>();
                for (ItemStack item : inv.getContents()) {
                    if (item != null) {
                        drops.add(item);
                    }
                }
                for (ItemStack item : inv.getArmorContents()) {
                    if (item != null) {
                        drops.add(item);
                    }
                }
                if (!inv.getItemInOffHand().getType().isAir()) {
                    drops.add(inv.getItemInOffHand());
                }
                PlayerDeathEvent e = call(new PlayerDeathEvent(player, drops, keep));
                if (!keep) {
                    inv.clear();
                }
                return "died; drops: " + (keep ? "none (inventory kept)" : e.getDrops());
            }
            case "join":
                player = server.join(a[1]);
                return a[1] + " joined";
            case "quit": {
                String name = player.getName();
                server.quit(player);
                player = server.getOnlinePlayers().stream().findFirst().orElse(null);
                return name + " left" + (player != null ? "; lines are now " + player.getName() + "'s" : "");
            }
            case "blocks": {
                Block from = block(a, 1);
                Block to = block(a, 4);
                Location f = from.getLocation();
                Location t = to.getLocation();
                StringBuilder sb = new StringBuilder("blocks:");
                World world = f.getWorld();
                for (int x = Math.min(f.getBlockX(), t.getBlockX()); x <= Math.max(f.getBlockX(), t.getBlockX()); x++) {
                    for (int y = Math.min(f.getBlockY(), t.getBlockY()); y <= Math.max(f.getBlockY(), t.getBlockY()); y++) {
                        for (int z = Math.min(f.getBlockZ(), t.getBlockZ()); z <= Math.max(f.getBlockZ(), t.getBlockZ()); z++) {
                            BlockData data = world.getBlockData(x, y, z);
                            if (!data.getMaterial().isAir()) {
                                sb.append("\n  ").append(x).append(' ').append(y).append(' ').append(z).append(' ').append(data.getAsString());
                            }
                        }
                    }
                }
                return sb.toString();
            }
            case "ghosts": {
                StringBuilder sb = new StringBuilder("ghosts:");
                for (BlockDisplay d : ghosts()) {
                    Location l = d.getLocation();
                    sb.append("\n  ").append(l.getBlockX()).append(' ').append(l.getBlockY()).append(' ').append(l.getBlockZ())
                            .append(' ').append(d.getBlock().getAsString())
                            .append(d.isGlowing() ? " glowing " + d.getGlowColorOverride() : "");
                }
                return sb.toString();
            }
            default:
                if (line.trim().startsWith("/")) {
                    player.performCommand(line.trim().substring(1));
                    return null;
                }
                return USAGE;
        }
    }

    /** The block displays in the current player's world that the player can see. */
    public List<BlockDisplay> ghosts() {
        List<BlockDisplay> seen = new ArrayList<>();
        for (Entity e : player.getLocation().getWorld().getEntities()) {
            if (e instanceof BlockDisplay d && player.canSee(d)) {
                seen.add(d);
            }
        }
        return seen;
    }
}
