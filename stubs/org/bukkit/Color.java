// Stand-in for the Paper server API: an RGB colour, compared by value.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) >> 8 != 0) {
            throw new IllegalArgumentException("Colour component out of range 0-255");
        }
        return new Color((red << 16) | (green << 8) | blue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        // Gives decimal "r,g,b" text, unlike Paper's Color, whose text shows the value in hex.
        return (rgb >> 16) + "," + ((rgb >> 8) & 0xFF) + "," + (rgb & 0xFF);
    }
}
