// Stand-in for the Paper server API: the hand an interaction comes from.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
