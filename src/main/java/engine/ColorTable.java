/*
 * Typed access to ScriptContext's global table with fixed defaults for missing entries, plus two
 * ways to turn numbers into Color objects: cached grey levels shared between callers, and a fresh
 * colour from packed RGB.
 */
package engine;

import engine.detail.Color;
import engine.detail.Variant;

/**
 * The settings that scripts and engine share: named getters and setters over the scripts' global
 * table (ScriptContext.globals), and the colours that colour numbers stand for.
 */
public final class ColorTable {
    /**
     * One cached Color per grey level, filled on first use. Callers share these instances, so
     * changing one changes it for every later get(int) of that level.
     */
    private static Color[] grays = new Color[256];

    public static Variant get(String name) {
        return ScriptContext.getGlobal(name);
    }

    public static void remove(String name) {
        ScriptContext.clearGlobal(name);
    }

    /**
     * A missing global reads as 0.
     */
    public static int getInt(String name) {
        Variant value = get(name);
        // Any value that is present goes through getNumber, whatever its type.
        return value == null ? 0 : value.getNumber();
    }

    public static void setInt(String name, int value) {
        ScriptContext.setGlobal(name, new Variant(value));
    }

    /**
     * Only a true boolean reads as true.
     */
    public static boolean getBoolean(String name) {
        Variant value = get(name);
        return value != null && value.isBooleanTrue();
    }

    public static void setBoolean(String name, boolean value) {
        Variant variant = new Variant();
        variant.setBoolean(value);
        ScriptContext.setGlobal(name, variant);
    }

    /**
     * A missing or non-string global reads as null.
     */
    public static String getString(String name) {
        Variant value = get(name);
        // Type 3 is the string case and is checked before getString is called.
        return value == null || value.getType() != 3 ? null : value.getString();
    }

    public static void setString(String name, String value) {
        ScriptContext.setGlobal(name, new Variant(value));
    }

    /**
     * The colour of a grey level 0 (black) to 255 (white); levels are clamped.
     */
    public static Color get(int gray) {
        // Clamping keeps the index inside the cache: 300 reads as 255 (white) and -4 as 0 (black).
        gray = Math.max(0, Math.min(255, gray));
        if (grays[gray] == null) {
            grays[gray] = new Color();
            // The same value goes in all three channels with full alpha; level 51 gives 0.2 in
            // each.
            grays[gray].set(gray / 255.0F, gray / 255.0F, gray / 255.0F, 1.0F);
        }
        return grays[gray];
    }

    /**
     * The colour of a 0xRRGGBB number.
     */
    public static Color getColor(int rgb) {
        // A new Color on every call, unlike the cached greys, so changing it affects no other
        // caller.
        Color color = new Color();
        // Each byte is divided by 255 and alpha is set to 1: 0x3366FF gives 0.2, 0.4, 1.0. Bits
        // above the low 24 are ignored.
        color.set(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F, 1.0F);
        return color;
    }
}
