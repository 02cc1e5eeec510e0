/* Stand-in for the Paper server API: an RGB colour. */
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    /** From 0xRRGGBB; bits above 24 are refused. */
    public static Color fromRGB(int rgb) {
        if ((rgb >>> 24) != 0) throw new IllegalArgumentException("Not an RGB value: " + Integer.toHexString(rgb));
        return new Color(rgb);
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) >>> 8 != 0) throw new IllegalArgumentException("Component out of 0..255");
        return new Color(red << 16 | green << 8 | blue);
    }

    public int asRGB() { return rgb; }
    public int getRed() { return rgb >> 16 & 0xFF; }
    public int getGreen() { return rgb >> 8 & 0xFF; }
    public int getBlue() { return rgb & 0xFF; }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    /**
     * Bukkit's own Color prints as Color:[...] with a hex value, not as a bare #RRGGBB string.
     */
    @Override public String toString() { return String.format("#%06X", rgb); }
}
