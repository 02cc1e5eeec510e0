/* Stand-in for the Paper server API: the particles the plugin spawns; DUST takes DustOptions as its data. */
package org.bukkit;

public enum Particle {
    CLOUD, DUST, END_ROD, FLAME, GUST, HAPPY_VILLAGER, LAVA, NOTE, SPORE_BLOSSOM_AIR, TOTEM_OF_UNDYING;

    /** Colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
        @Override public String toString() { return "DustOptions{" + color + ", " + size + "}"; }
    }
}
