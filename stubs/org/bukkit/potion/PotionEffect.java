// Stand-in for the Paper server API: an effect of a type, a duration in ticks and an amplifier.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean particles;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.particles = particles;
    }

    public PotionEffectType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type.getName() + " " + (amplifier + 1) + " for " + duration + " ticks" + (particles ? "" : ", no particles");
    }
}
