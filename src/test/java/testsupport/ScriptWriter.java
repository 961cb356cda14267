package testsupport;

import adapter.AdaResource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds compiled scripts (*.cs) from the VM's opcodes and writes them in ScriptDefinition's
 * format. Every emitting method returns the writer, so calls chain.
 * <pre>
 * function("Step_2")            new function; its n arguments are moved into locals 0..n-1
 * pushInt/pushString/pushBool/pushNull, push(Object)   (Integer, String, Boolean, null or Code)
 * getLocal(i) / setLocal(i)     push local i / pop the top into local i
 * getLocal(i, keys..)           push local i[k1][k2].. (Integer index or String struct member)
 * setLocal(i, value, keys..)    local i[k1].. = value (value as for push)
 * getGlobal(name, keys..)       push global name[k1]..
 * setGlobal(name, value, keys..) global name[k1].. = value
 * appendLocal(i)                pop the top and append it to the array in local i
 * binary(op) / unary(op)        operators, e.g. ADD, LT, EQ, NOT, NEG (Variant's numbers)
 * call("Sum_2", locals)         call with its arguments already pushed; locals = slots the caller
 *                               uses (the callee's locals start above them); leaves one value
 * label(l), jump(l), jumpIfFalse(l)   jumps by label (jumpIfFalse pops the condition)
 * pop(), ret() / ret(value)     drop the top / end the function (returning the top or value)
 * op(opcode, operand)           any raw instruction; jumpOp(opcode, label) a raw jump
 * toBytes(), install(name)      the .cs bytes; install writes them to update/name via AdaResource
 *                               and calls AdaResource.useUpdate(true)
 * </pre>
 */
public final class ScriptWriter {
    public static final int GT = 2, LT = 3, EQ = 4, LE = 5, GE = 6, NE = 7, OR = 8, AND = 9, NOT = 10,
            ADD = 11, SUB = 12, MUL = 13, DIV = 14, NEG = 15, MOD = 16, BOR = 17, BAND = 18, SHL = 19,
            SHR = 20;

    /** Code that a value argument emits itself, e.g. {@code w -> w.getLocal(0)}. */
    public interface Code {
        void emit(ScriptWriter w);
    }

    private static final class Function {
        String name;
        List<String> strings = new ArrayList<>();
        List<Integer> ints = new ArrayList<>();
        List<Integer> code = new ArrayList<>();
        Map<String, Integer> labels = new HashMap<>();
        Map<Integer, String> fixups = new HashMap<>();
    }

    private final List<Function> functions = new ArrayList<>();
    private Function current;

    public ScriptWriter function(String name) {
        current = new Function();
        current.name = name;
        functions.add(current);
        for (int i = name.charAt(name.length() - 1) - '0' - 1; i >= 0; i--) {
            op(22, i);
        }
        return this;
    }

    public ScriptWriter op(int opcode, int operand) {
        current.code.add(((operand + 1024) << 5) | opcode);
        return this;
    }

    public ScriptWriter jumpOp(int opcode, String label) {
        current.fixups.put(current.code.size(), label);
        current.code.add(opcode);
        return this;
    }

    private int constant(String s) {
        int i = current.strings.indexOf(s);
        if (i < 0) {
            current.strings.add(s);
            i = current.strings.size() - 1;
        }
        return i;
    }

    public ScriptWriter pushInt(int value) {
        if (value >= -1024 && value <= 1023) {
            return op(2, value);
        }
        current.ints.add(value);
        return op(3, current.ints.size() - 1);
    }

    public ScriptWriter pushString(String value) {
        return op(4, constant(value));
    }

    public ScriptWriter pushBool(boolean value) {
        return op(1, value ? 1 : 0);
    }

    public ScriptWriter pushNull() {
        return op(10, 0);
    }

    public ScriptWriter push(Object value) {
        if (value instanceof Integer) return pushInt((Integer) value);
        if (value instanceof String) return pushString((String) value);
        if (value instanceof Boolean) return pushBool((Boolean) value);
        if (value instanceof Code) {
            ((Code) value).emit(this);
            return this;
        }
        return pushNull();
    }

    private ScriptWriter keys(String name, Object[] keys) {
        if (name != null) pushString(name);
        for (Object key : keys) push(key);
        return pushInt(keys.length + (name != null ? 1 : 0));
    }

    public ScriptWriter getLocal(int index) {
        return op(5, index);
    }

    public ScriptWriter setLocal(int index) {
        return op(7, index);
    }

    public ScriptWriter getLocal(int index, Object... keys) {
        return keys(null, keys).op(6, index);
    }

    public ScriptWriter setLocal(int index, Object value, Object... keys) {
        return keys(null, keys).push(value).op(8, index);
    }

    public ScriptWriter setLocal(int index, Code value, Object... keys) {
        return setLocal(index, (Object) value, keys);
    }

    public ScriptWriter getGlobal(String name, Object... keys) {
        return keys(name, keys).op(6, -2);
    }

    public ScriptWriter setGlobal(String name, Object value, Object... keys) {
        return keys(name, keys).push(value).op(8, -2);
    }

    public ScriptWriter setGlobal(String name, Code value, Object... keys) {
        return setGlobal(name, (Object) value, keys);
    }

    public ScriptWriter appendLocal(int index) {
        return op(23, index);
    }

    public ScriptWriter binary(int operator) {
        return op(19, operator);
    }

    public ScriptWriter unary(int operator) {
        return op(18, operator);
    }

    public ScriptWriter call(String name, int locals) {
        return pushInt(locals).op(13, constant(name));
    }

    public ScriptWriter label(String label) {
        current.labels.put(label, current.code.size());
        return this;
    }

    public ScriptWriter jump(String label) {
        return jumpOp(16, label);
    }

    public ScriptWriter jumpIfFalse(String label) {
        return jumpOp(15, label);
    }

    public ScriptWriter pop() {
        return op(9, 0);
    }

    public ScriptWriter ret() {
        return op(14, 0);
    }

    public ScriptWriter ret(Object value) {
        return push(value).ret();
    }

    public ScriptWriter ret(Code value) {
        return push(value).ret();
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(functions.size());
            for (Function f : functions) {
                out.writeUTF(f.name);
                out.writeShort(f.strings.size());
                for (String s : f.strings) out.writeUTF(s);
                out.writeShort(f.ints.size());
                for (int i : f.ints) out.writeInt(i);
                out.writeInt(f.code.size());
                for (int pc = 0; pc < f.code.size(); pc++) {
                    int instruction = f.code.get(pc);
                    if (f.fixups.containsKey(pc)) {
                        Integer target = f.labels.get(f.fixups.get(pc));
                        if (target == null) throw new IllegalStateException("No label " + f.fixups.get(pc));
                        instruction |= target << 5;
                    }
                    out.writeShort(instruction);
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes the script to the update directory and turns on reading game resources from it. */
    public ScriptWriter install(String name) {
        AdaResource.setFileContent("update/" + name, toBytes(), false);
        AdaResource.useUpdate(true);
        return this;
    }
}
