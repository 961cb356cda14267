/*
 * Reads a compiled script into parallel per-function arrays and estimates its memory, reserving
 * that with CommandPool so ResourceCache can account for it and trim it. isExpired asks
 * ScriptContext whether the script is still loaded. release gives the reservation back and leaves
 * the arrays in place. equals compares the script name with the other object, which lets the cache
 * find a definition by a name string.
 */
package engine.detail;

import adapter.AdaResource;
import engine.CommandPool;
import engine.EngineException;
import engine.ScriptContext;

import java.io.DataInputStream;

/**
 * A compiled script (*.cs): one entry per function in names, constants, intConstants and code.
 * The file is a plain DataInputStream layout:
 * <pre>
 * int   functionCount
 * per function:
 *   UTF   name                      (e.g. "Main_0": the digit after '_' is the argument count)
 *   short stringCount, then stringCount UTF string constants
 *   short intCount,    then intCount int constants
 *   int   codeLength,  then codeLength short instructions
 *         (low 5 bits opcode, high 11 bits opValue, see ScriptContext.execute)
 * </pre>
 * Definitions are cached by script name; one expires once no scheduled context has its functions.
 */
public final class ScriptDefinition implements Cacheable {
    public String[] names;
    public String[][] constants;
    public int[][] intConstants;
    public short[][] code;
    private String scriptName;
    private int memorySize;

    /**
     * Reads the named script through AdaResource; any read or format failure is
     * EngineException(1, ...).
     */
    public static ScriptDefinition load(String name) {
        ScriptDefinition definition = new ScriptDefinition();
        try {
            // A null resource makes the first read fail with a NullPointerException, which the
            // catch turns into EngineException 1.
            DataInputStream in = new DataInputStream(AdaResource.getResourceContent(name));
            int count = in.readInt();
            definition.names = new String[count];
            definition.constants = new String[count][];
            definition.intConstants = new int[count][];
            definition.code = new short[count][];
            for (int i = 0; i < count; i++) {
                definition.names[i] = in.readUTF();
                String[] strings = new String[in.readShort()];
                for (int j = 0; j < strings.length; j++) {
                    strings[j] = in.readUTF();
                    // Estimate of 16 bytes plus 2 per char, so a 10-char string adds 36.
                    definition.memorySize += 16 + strings[j].length() * 2;
                }
                int[] ints = new int[in.readShort()];
                for (int j = 0; j < ints.length; j++) {
                    ints[j] = in.readInt();
                }
                short[] code = new short[in.readInt()];
                for (int j = 0; j < code.length; j++) {
                    code[j] = in.readShort();
                }
                definition.constants[i] = strings;
                definition.intConstants[i] = ints;
                definition.code[i] = code;
                // Per function, 48 bytes plus 4 per int and 2 per instruction, so 3 ints and 100
                // instructions add 260.
                definition.memorySize += 48 + ints.length * 4 + code.length * 2;
            }
            in.close();
        } catch (Exception e) {
            throw new EngineException(1, "Don't load script " + name);
        }
        definition.scriptName = name;
        // Reserved only after a full read, so a failed load reserves nothing and never sets
        // scriptName.
        CommandPool.reserve(definition.memorySize);
        return definition;
    }

    @Override
    public int getMemorySize() {
        return memorySize;
    }

    @Override
    public boolean isExpired() {
        return !ScriptContext.isLoaded(scriptName);
    }

    /**
     * Returns the reserved bytes once; the arrays stay, as loaded functions still run them.
     */
    @Override
    public void release() {
        CommandPool.release(memorySize);
        // Zeroing makes a second release return nothing, and the cache then sees a size of 0.
        memorySize = 0;
    }

    @Override
    public boolean equals(Object other) {
        // String.equals compares against the argument as given, so this matches a name String but
        // never another ScriptDefinition.
        return scriptName.equals(other);
    }
}
