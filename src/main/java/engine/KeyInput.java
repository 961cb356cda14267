/*
 * Tracks which engine keys are down for scripts. The host reports presses and releases through
 * setKey, and the frame loop brackets each frame with beginFrame and endFrame. setKey marks a key
 * as down and hit, and records the first key of the frame in pendingKey. beginFrame publishes that
 * key as lastKey. endFrame advances the held counters and clears the hit flags. setKeyMap supplies
 * the arrays that mapKeyCode and getActionKey read.
 */
package engine;

/**
 * The key state that scripts query. Engine keys: 0 none, 1.. the keys of the key map (KeyArray's
 * device key code i is engine key i + 1, ActArray's entry i the action key it also sets), 10..19
 * the digits, 20 '*' and 21 '#'. A key pressed and released between two frames still reads as
 * pressed in the next frame.
 */
public final class KeyInput {
    public static final String[] names = {null, "UP", "DOWN", "LEFT", "RIGHT", "FIRE", "BACK", "MENU",
            "SOFT1", "SOFT2", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#"};

    private static int[] keyCodes = new int[0];
    private static int[] actionKeys = new int[0];

    /**
     * down follows the device, while hit latches a press until endFrame so that a press and
     * release inside one frame is not lost. Both are indexed by engine key, and index 0 is unused.
     */
    private static boolean[] down = new boolean[names.length];
    private static boolean[] hit = new boolean[names.length];
    // Frames each key has been held, counted at the end of every frame it was pressed in
    private static int[] held = new int[names.length];
    /**
     * Only the first press since beginFrame is kept here. Later presses don't overwrite it until
     * beginFrame moves it to lastKey and zeroes it.
     */
    private static int pendingKey;
    private static int lastKey;

    /**
     * The arrays are stored as given. codes[i] maps to engine key i + 1, and actions[i] is that
     * key's action key.
     */
    public static void setKeyMap(int[] codes, int[] actions) {
        keyCodes = codes;
        actionKeys = actions;
    }

    /**
     * The engine key of a device key code, or 0 when the key map has none.
     */
    public static int mapKeyCode(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * The action key that the key also sets, or 0.
     */
    public static int getActionKey(int key) {
        return key > 0 && key <= actionKeys.length ? actionKeys[key - 1] : 0;
    }

    /**
     * The engine key of a name in names, or 0.
     */
    public static int find(String name) {
        // Starts at 1 because names[0] is null. An unknown name falls through to 0.
        for (int i = 1; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return 0;
    }

    public static void setKey(int key, boolean pressed) {
        // Keys outside 1..21 are ignored, so a 0 from mapKeyCode changes nothing.
        if (key <= 0 || key >= names.length) {
            return;
        }
        down[key] = pressed;
        if (pressed) {
            hit[key] = true;
            if (pendingKey == 0) {
                pendingKey = key;
            }
        }
    }

    public static boolean isPressed(int key) {
        return down[key] || hit[key];
    }

    /**
     * Key repeat: true in the first frame of a press, then after delay frames held once every
     * interval frames.
     */
    public static boolean isPressed(int key, int delay, int interval) {
        if (!isPressed(key)) {
            return false;
        }
        int n = held[key];
        // With delay 10 and interval 5 this is true at held 0, then at 10, 15, 20 and so on. An
        // interval of 0 gives only the first frame.
        return n == 0 || (n >= delay && interval > 0 && (n - delay) % interval == 0);
    }

    /**
     * The first key pressed between the previous frame's start and this one's (a device key before
     * the action key it sets), or 0.
     */
    public static int lastKey() {
        return lastKey;
    }

    public static void beginFrame() {
        lastKey = pendingKey;
        pendingKey = 0;
    }

    public static void endFrame() {
        for (int i = 0; i < names.length; i++) {
            // The frame is counted before hit is cleared, so a key that was only hit still gets
            // held 1. A released key drops back to 0.
            held[i] = isPressed(i) ? held[i] + 1 : 0;
            hit[i] = false;
        }
    }

    /**
     * Releases every key.
     */
    public static void reset() {
        for (int i = 0; i < names.length; i++) {
            down[i] = false;
            hit[i] = false;
            held[i] = 0;
        }
        pendingKey = 0;
        lastKey = 0;
    }
}
