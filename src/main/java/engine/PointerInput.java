/*
 * Keeps the last pointer position and an action code. The host feeds them through pointerEvent and
 * pointerMoved, and beginFrame and endFrame bracket each frame. The seen flag holds back both
 * release and drag until a frame has begun after the press.
 */
package engine;

/**
 * The pointer state that scripts and sprites query: the position and the action, 0 none, 1
 * pressed, 2 dragged. A press is seen for at least one frame as 1, even when it is released or
 * dragged before that frame.
 */
public final class PointerInput {
    private static int x;
    private static int y;
    private static int action;
    private static boolean down;
    // Set once a frame has begun since the last press
    private static boolean seen;

    public static void pointerEvent(int px, int py, boolean pressed) {
        x = px;
        y = py;
        down = pressed;
        if (pressed) {
            action = 1;
            // A new press clears seen, so a release or move before the next beginFrame leaves the
            // action at 1.
            seen = false;
        } else if (seen) {
            action = 0;
        }
    }

    public static void pointerMoved(int px, int py) {
        x = px;
        y = py;
        if (down && seen) {
            action = 2;
        }
    }

    public static int getAction() {
        return action;
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    public static void beginFrame() {
        seen = true;
    }

    public static void endFrame() {
        // A release that came before the frame began left the action at 1, and it is cleared only
        // here, after that frame.
        if (!down) {
            action = 0;
        }
    }

    /**
     * Releases the pointer; the position stays.
     */
    public static void reset() {
        action = 0;
        down = false;
        seen = false;
    }
}
