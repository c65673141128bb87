// Stand-in for the Paper server API: potion effect types, by their 1.20 Bukkit names.
package org.bukkit.potion;

import java.util.Locale;
import java.util.Map;

public final class PotionEffectType {
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType FAST_DIGGING = new PotionEffectType("FAST_DIGGING");
    public static final PotionEffectType JUMP = new PotionEffectType("JUMP");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION");
    /**
     * Only these four types exist, so getByName gives null for other names Bukkit knows.
     */
    private static final Map<String, PotionEffectType> BY_NAME = Map.of(
            "SPEED", SPEED, "FAST_DIGGING", FAST_DIGGING, "JUMP", JUMP, "NIGHT_VISION", NIGHT_VISION);

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static PotionEffectType getByName(String name) {
        return BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }
}
