// Stand-in for the Paper server API: how an inventory slot was clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, NUMBER_KEY;

    public boolean isLeftClick() {
        return this == LEFT || this == SHIFT_LEFT;
    }
}
