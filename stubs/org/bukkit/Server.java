// Stand-in for the Paper server API: the server itself, in memory. It loads a plug-in from the plugin.yml on
// its classpath, keeps worlds, online players, commands, events and a scheduler driven by ticks.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<LogRecord> log = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = newLogger("Server");
    private final CommandSender console = message -> logger.info(PlainTextComponentSerializer.plainText().serialize(message));

    public Server(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        getWorld("world");
    }

    private Logger newLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                record.setLoggerName(name);
                log.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    /** Loads the plug-in that plugin.yml on the classpath names, as a server does, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin() throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml on the classpath");
            }
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins" + File.separator + name), newLogger(name));

        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Map<String, Object>> entry : cmds.entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            // Only the bare name and aliases are registered, whereas Bukkit also registers each
            // command under the plug-in's prefix, as in "plugin:command".
            commands.put(entry.getKey().toLowerCase(Locale.ROOT), command);
            Object aliases = entry.getValue() == null ? null : entry.getValue().get("aliases");
            List<Object> aliasList = aliases instanceof List<?> l ? (List<Object>) l
                    : aliases == null ? List.of() : List.of(aliases);
            for (Object alias : aliasList) {
                commands.put(alias.toString().toLowerCase(Locale.ROOT), command);
            }
        }
        Map<String, Map<String, Object>> perms = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        perms.forEach((node, props) -> permissionDefaults.put(node, String.valueOf(props == null ? "op" : props.getOrDefault("default", "op"))));

        pluginManager.addPlugin(plugin);
        // onLoad is never called here, whereas a server calls it before onEnable.
        plugin.onEnable();
        return plugin;
    }

    public void disablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        scheduler.cancelTasks();
    }

    public World getWorld(String name) {
        // An unknown world is created on first request, whereas Bukkit's getWorld returns null for
        // a world that is not loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    public Player join(String name) {
        Player player = new Player(name, new Location(getWorld("world"), 0.5, 64, 0.5));
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOnline(false);
    }

    public Collection<Player> getOnlinePlayers() {
        // This is a snapshot taken at the call, whereas Paper returns an unmodifiable view that
        // follows later joins and quits.
        return List.copyOf(players);
    }

    public Player getPlayer(UUID id) {
        for (Player p : players) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** "true", "false", "op" or "not op" as plugin.yml declares it; null when undeclared. */
    public String getPermissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public List<LogRecord> getLog() {
        return log;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(net.kyori.adventure.text.Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        // The executor's result is passed on, whereas Bukkit's dispatchCommand returns true for
        // any command it finds, whatever the executor returns.
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The completions offered for a partly typed command line (its last word may be empty). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.stripLeading().split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || parts.length < 2) {
            return List.of();
        }
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }
}
