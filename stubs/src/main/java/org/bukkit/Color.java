// Stand-in for the Paper API: only the members ShadowBasics calls, written from its callers.
package org.bukkit;

public final class Color {

    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color BLACK = fromRGB(0x000000);
    public static final Color RED = fromRGB(0xFF0000);

    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(255, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public static Color fromARGB(int argb) {
        return new Color(argb >>> 24, argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF);
    }

    public int asRGB() { return red << 16 | green << 8 | blue; }

    /**
     * Bukkit exposes this packing as the public asARGB(); here it is private, so callers can read
     * only asRGB().
     */
    private int argb() { return alpha << 24 | asRGB(); }

    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.argb() == argb(); }

    @Override
    public int hashCode() { return argb(); }

    @Override
    public String toString() { return "Color:[argb0x" + Integer.toHexString(argb()).toUpperCase() + "]"; }
}
