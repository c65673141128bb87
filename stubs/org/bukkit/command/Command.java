// Stand-in for the Paper server API: a command known to the server.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }
}
