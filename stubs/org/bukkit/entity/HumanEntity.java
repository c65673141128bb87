// Stand-in for the Paper server API: a human entity with an inventory.
package org.bukkit.entity;

import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity {
    PlayerInventory getInventory();
}
