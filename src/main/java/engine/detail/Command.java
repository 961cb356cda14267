/*
 * A plain mutable record with public fields and no logic. What each field means depends on the
 * opcode set by whoever fills and plays it.
 */
package engine.detail;

import engine.ScriptEngine;

/**
 * One queued draw command: CommandQueue fills it and render plays it by opcode. target holds the
 * object or string it draws; a custom draw (opcode 90) has its name in target, the engine that
 * draws it in engine and its eight script values in arg1..arg8.
 */
public final class Command {
    public int opcode;
    public int arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8;
    public Object target;
    public ScriptEngine engine;
}
