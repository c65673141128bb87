// Stand-in for the Paper server API (1.20 particle names).
package org.bukkit;

public enum Particle {
    REDSTONE, VILLAGER_HAPPY, SMOKE_NORMAL;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
