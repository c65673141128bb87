// Stand-in for the Paper server API: an entity in a world, valid until removed.
package org.bukkit.entity;

import org.bukkit.Location;

public class Entity {
    private Location location;
    private boolean valid = true;

    public Entity(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location.clone();
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Only marks this stub invalid; Paper also removes the entity from its world.
     */
    public void remove() {
        valid = false;
    }

    public boolean teleport(Location target) {
        location = target.clone();
        return true;
    }
}
