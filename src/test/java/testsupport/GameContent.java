/*
 * Each builder returns a ScriptWriter with one Main_0 function ending in ret; main turns each into
 * bytes with toBytes and writes the three .cs files, and tests can use the builders directly.
 */
package testsupport;

import java.io.File;
import java.nio.file.Files;

/**
 * Writes the shipped scripts edition.cs, config.cs and start.cs (plainest working form) into
 * src/main/resources, or the directory given as the first argument.
 * edition.cs sets the globals the start reads: the 960x540 design size, 30 frames per second, the
 * image memory budget (KB), Debug off, and the key map: KeyArray lists Android key codes (up, down,
 * left, right, centre/enter, back, menu), each the engine key 1.. in that order, and ActArray gives
 * the action key each of them also sets (the digit keys 2, 8, 4, 6, 5, engine keys 10 + digit; 0
 * none). config.cs sets Configured; start.cs counts its runs in StartCount and sets Scene.
 */
public final class GameContent {
    /**
     * KEYS[i] and ACTIONS[i] fill the same slot i of KeyArray and ActArray, so both arrays must
     * keep the same length and order.
     */
    static final int[] KEYS = {19, 20, 21, 22, 23, 4, 82};
    /**
     * For example, up (19) also sets action 12, which is digit 2 as 10 + 2, while back and menu
     * get 0.
     */
    static final int[] ACTIONS = {12, 18, 14, 16, 15, 0, 0};

    public static ScriptWriter edition() {
        ScriptWriter w = new ScriptWriter().function("Main_0")
                .setGlobal("ScreenW", 960).setGlobal("ScreenH", 540)
                .setGlobal("FramesPerSecond", 30).setGlobal("ImageMemory", 32768)
                .setGlobal("Debug", false);
        for (int i = 0; i < KEYS.length; i++) {
            // setGlobal with a third argument writes one array element, at index i.
            w.setGlobal("KeyArray", KEYS[i], i).setGlobal("ActArray", ACTIONS[i], i);
        }
        return w.ret();
    }

    public static ScriptWriter config() {
        return new ScriptWriter().function("Main_0").setGlobal("Configured", true).ret();
    }

    public static ScriptWriter start() {
        return new ScriptWriter().function("Main_0")
                .setGlobal("StartCount", w -> w.getGlobal("StartCount").pushInt(1).binary(ScriptWriter.ADD))
                .setGlobal("Scene", "Start").ret();
    }

    public static void main(String[] args) throws Exception {
        // The default path is relative, so main without an argument must run from the project
        // root.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        Files.write(new File(dir, "edition.cs").toPath(), edition().toBytes());
        Files.write(new File(dir, "config.cs").toPath(), config().toBytes());
        Files.write(new File(dir, "start.cs").toPath(), start().toBytes());
    }
}
