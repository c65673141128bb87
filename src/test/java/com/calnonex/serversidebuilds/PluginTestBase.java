package com.calnonex.serversidebuilds;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.entity.Player;
import org.bukkit.standin.StandInConsole;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in the stand-in server, driven by console lines as a player would. */
abstract class PluginTestBase {
    @TempDir
    Path dir;
    StandInConsole console;

    /** Runs the lines (starting the server on first use) and returns all that the player was shown. */
    String run(String... lines) throws Exception {
        // The server starts on first use, so each test gets a fresh one inside its own temporary
        // folder.
        if (console == null) {
            console = new StandInConsole(dir.toFile());
        }
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Output from each line is appended in order, so later checks can match across lines.
            out.append(console.run(line));
        }
        return out.toString();
    }

    File data(String path) {
        // Plugin data lives under the temporary folder, so tests can read and edit config and
        // blueprint files.
        return dir.resolve("plugins/ServerSideBuilds/" + path).toFile();
    }

    void write(String path, String text) throws IOException {
        // The blueprints and imports folders may not exist before the server has started.
        data(path).getParentFile().mkdirs();
        Files.writeString(data(path).toPath(), text);
    }

    Player player() {
        return console.getPlayer();
    }

    ServerSideBuilds plugin() {
        return (ServerSideBuilds) console.getServer().getPluginManager().getPlugin("ServerSideBuilds");
    }

    /**
     * Builds "house" (stone and east-facing stairs on y 64, planks and stone on y 65), saves it, clears the area and
     * stands the player at 0.5 64 3.5 looking north: "/ssb project house" then anchors it at 0 64 3.
     */
    void saveHouse() throws Exception {
        // pos1 is at the feet at 0 64 0 and pos2 is 1 65 0, giving a 2x2x1 selection. "tick 2"
        // lets the save finish before the blocks are broken. Yaw 180 faces north.
        run("place 0 64 0 stone", "place 1 64 0 oak_stairs[facing=east,half=bottom]", "place 0 65 0 oak_planks",
                "place 1 65 0 stone", "/ssb pos1", "tp 1.5 65 0.5", "/ssb pos2", "/ssb save house", "tick 2",
                "break 0 64 0", "break 1 64 0", "break 0 65 0", "break 1 65 0", "tp 0.5 64 3.5 180 0");
    }
}
