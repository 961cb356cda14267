/*
 * A dynamically typed script value whose integer type tag decides how the number and value fields
 * are read. Booleans and numbers live in number; strings, objects and arrays live in value; a
 * reference keeps its target Variant in value. applyUnary and applyBinary change the left operand
 * in place, and comparisons turn it into a boolean. Arrays keep a struct binding index in number,
 * -1 when unbound, which resolve uses with a list of MemberTable objects to turn member names into
 * element positions.
 */
package engine.detail;

import common.LinkedDeque;
import common.ObjectList;
import common.ObjectRegistry;
import engine.EngineException;

public final class Variant {
    // 0 null, 1 boolean, 2 number, 3 string, 4 object, 5 arrays, 6 refers
    private int type;
    /**
     * Holds 1 or 0 for booleans, the value for numbers, the struct binding index for arrays, and 0
     * for strings and objects.
     */
    private int number;
    private Object value;

    /**
     * Builds the operator text for error messages; codes 12 and 15 both print as a minus sign.
     */
    private static String operatorSymbol(int op) {
        switch (op) {
            case 16:
                return "%";

            case 18:
                return "&";

            case 17:
                return "|";

            case 13:
                return "*";

            case 14:
                return "/";

            case 11:
                return "+";

            case 12:

            case 15:
                return "-";

            case 2:
                return ">";

            case 3:
                return "<";

            case 4:
                return "==";

            case 6:
                return ">=";

            case 5:
                return "<=";

            case 7:
                return "!=";

            case 9:
                return "&&";

            case 8:
                return "||";

            case 19:
                return "<<";

            case 20:
                return ">>";

            case 10:
                return "!";

            default:
                return "unknow";
        }
    }

    public Variant() {
    }

    public Variant(int number) {
        setNumber(number);
    }

    public Variant(ObjectList array) {
        setArray(array);
    }

    public Variant(Variant var) {
        copyFrom(var);
    }

    public Variant(String string) {
        setString(string);
    }

    /**
     * Each element is printed by its own toString, so nested arrays print recursively, e.g.
     * [1,[2,3],abc], with strings unquoted.
     */
    private String arrayToString() {
        StringBuffer sb = new StringBuffer();
        sb.append('[');

        ObjectList array = (ObjectList) this.value;
        int count = array.size();
        for (int i = 0; i < count; ++i) {
            sb.append(array.get(i).toString());
            if (i < count - 1) {
                sb.append(',');
            }
        }

        sb.append(']');
        return sb.toString();
    }

    /**
     * toString calls this when the value is a LinkedDeque; the elements are printed comma
     * separated inside parentheses.
     */
    private String tupleToString() {
        StringBuffer sb = new StringBuffer();
        sb.append('(');

        LinkedDeque tuple = (LinkedDeque) this.value;
        int count = tuple.size();
        for (int i = 0; i < count; ++i) {
            sb.append(tuple.get(i).toString());
            if (i < count - 1) {
                sb.append(',');
            }
        }

        sb.append(')');
        return sb.toString();
    }

    /**
     * Returns null when this is not an array or the index is past the end. A string key needs a
     * bound struct: the MemberTable at the binding index maps the name to a position. Any other
     * key uses its number directly.
     */
    public Variant resolve(Variant var, ObjectList structMembers) {
        if (this.type != 5) {
            return null;
        }

        ObjectList array = (ObjectList) this.value;
        int index;

        if (var.type == 3) {
            int bindIndex = this.number;
            if (bindIndex < 0) {
                throw new EngineException(4,
                        "No yet bind struct :" + var.getString());
            }

            MemberTable table = (MemberTable) structMembers.get(bindIndex);
            index = table.indexOf((String) var.value);
        } else {
            index = var.number;
        }

        if (index >= array.size()) {
            return null;
        } else {
            return (Variant) array.get(index);
        }
    }

    /**
     * Works in place. Code 10 flips a boolean and turns null into true, and code 15 negates a
     * number. Every other pairing raises EngineException code 3.
     */
    public void applyUnary(int op) {
        if (op == 10 && this.type == 1) {
            this.number = this.number != 0 ? 0 : 1;
        } else if (op == 10 && this.type == 0) {
            this.type = 1;
            this.number = 1;
        } else if (op == 15 && this.type == 2) {
            this.number = 0 - this.number;
        } else {
            throw new EngineException(3,
                    "Invalid operation " + operatorSymbol(op));
        }
    }

    /**
     * An existing array keeps its struct binding, while a value that becomes an array starts
     * unbound at -1.
     */
    public void setArray(ObjectList array) {
        if (array == null) {
            setNull();
        } else {
            if (this.type != 5) {
                this.type = 5;
                this.number = -1;
            }
            this.value = array;
        }
    }

    /**
     * Shares the value object instead of duplicating it, so copies of an array Variant refer to
     * the same ObjectList.
     */
    public void copyFrom(Variant var) {
        if (var != null) {
            this.type = var.type;
            this.number = var.number;
            this.value = var.value;
        } else {
            setNull();
        }
    }

    /**
     * The result replaces this operand. The checks below run in order, and the first one that
     * applies returns.
     */
    public void applyBinary(Variant right, int op) {
        // Codes 8 and 9 on two booleans combine their 0/1 numbers. Other codes on booleans fall
        // through to the equality and string rules.
        if (this.type == 1 && right.type == 1) {
            if (op == 8) {
                this.number = this.number != 0 || right.number != 0 ? 1 : 0;
                return;
            } else if (op == 9) {
                this.number = this.number != 0 && right.number != 0 ? 1 : 0;
                return;
            }
        }

        // Two numbers use Java int arithmetic, so results wrap on overflow, and a zero divisor for
        // code 14 or 16 raises ArithmeticException. Codes 2, 3, 5 and 6 also change the type to
        // boolean. Codes 4 and 7 reach the default and are handled by the equality block below.
        if (this.type == 2 && right.type == 2) {
            switch (op) {
                case 11:
                    this.number += right.number;
                    return;

                case 12:
                    this.number -= right.number;
                    return;

                case 13:
                    this.number *= right.number;
                    return;

                case 14:
                    this.number /= right.number;
                    return;

                case 2:
                    this.type = 1;
                    this.number = this.number > right.number ? 1 : 0;
                    return;

                case 3:
                    this.type = 1;
                    this.number = this.number < right.number ? 1 : 0;
                    return;

                case 6:
                    this.type = 1;
                    this.number = this.number >= right.number ? 1 : 0;
                    return;

                case 5:
                    this.type = 1;
                    this.number = this.number <= right.number ? 1 : 0;
                    return;

                case 19:
                    this.number <<= right.number;
                    return;

                case 20:
                    this.number >>= right.number;
                    return;

                case 16:
                    this.number %= right.number;
                    return;

                case 18:
                    this.number &= right.number;
                    return;

                case 17:
                    this.number |= right.number;
                    return;

                default:
                    break;
            }
        }

        // Equality works across all types: different tags are unequal, two nulls are equal,
        // numbers and booleans compare number, and the rest use value.equals. Code 7 inverts the
        // result, e.g. 3 compared with "3" gives true.
        if (op == 4 || op == 7) {
            boolean eq = false;

            if (this.type == right.type) {
                switch (this.type) {
                    case 1:
                    case 2:
                        eq = this.number == right.number;
                        break;

                    case 0:
                        eq = true;
                        break;

                    default:
                        eq = this.value.equals(right.value) ? true : false;
                        break;
                }
            }

            if (op == 7) {
                eq = !eq;
            }

            this.type = 1;
            this.number = eq ? 1 : 0;
            return;
        }

        // A null left operand takes on the right operand for the arithmetic codes, e.g. null + 5
        // gives 5. Code 9 and the ordering comparisons give false.
        if (this.type == 0) {
            switch (op) {
                case 8:
                case 11:
                case 12:
                case 13:
                case 14:
                case 16:
                    copyFrom(right);
                    return;

                case 9:
                case 2:
                case 3:
                case 6:
                case 5:
                    setBoolean(false);
                    return;

                default:
                    break;
            }
        }

        // With a null right operand, the comparisons and code 9 give false. Every other code
        // returns and leaves this operand unchanged.
        if (right.type == 0) {
            switch (op) {
                case 2:
                case 3:
                case 6:
                case 5:
                case 9:
                    setBoolean(false);
                    return;

                default:
                    return;
            }
        }

        // Code 11 on any other mix of types joins the two toString forms, e.g. "a" + 3 gives "a3"
        // and 3 + "a" gives "3a".
        if (op == 11) {
            setString(this.toString() + right.toString());
            return;
        }

        // Anything else is rejected with code 3, and the message names both types and the operator
        // symbol.
        String message = "Invalid operation: " + typeName() + " " +
                operatorSymbol(op) + " " + right.typeName();
        throw new EngineException(3, message);
    }

    /**
     * Turns this into an empty unbound array if needed, then pads with null Variants until
     * index.number is a valid slot, then copies var into the existing slot object. Example: with
     * size 2 and index 4, the loop runs for i = 2, 1 and 0, adding three elements to reach size 5.
     */
    public void setElement(Variant index, Variant var) {
        if (this.type != 5) {
            this.type = 5;
            this.number = -1;
            this.value = new ObjectList();
        }

        ObjectList array = (ObjectList) this.value;
        for (int i = index.number - array.size(); i >= 0; --i) {
            array.add(new Variant());
        }

        Variant target = (Variant) array.get(index.number);
        target.copyFrom(var);
    }

    public void setObject(Object object) {
        if (object == null) {
            setNull();
        } else {
            if (this.type != 4) {
                this.type = 4;
                this.number = 0;
            }
            this.value = object;
        }
    }

    public void setString(String string) {
        if (string == null) {
            setNull();
        } else {
            if (this.type != 3) {
                this.type = 3;
                this.number = 0;
            }
            this.value = string;
        }
    }

    public void setBoolean(boolean value) {
        if (this.type != 1) {
            this.type = 1;
            this.value = null;
        }
        this.number = value ? 1 : 0;
    }

    /**
     * Null counts as false, and any type other than boolean or null raises EngineException code 2.
     */
    public boolean isTrue() {
        if (this.type == 1) {
            return this.number != 0;
        }
        if (this.type != 0) {
            throw new EngineException(2,
                    "Condition not boolean");
        }
        return false;
    }

    /**
     * Stores a copy of var, first turning this into an empty unbound array if needed, and returns
     * the argument rather than the stored copy.
     */
    public Variant append(Variant var) {
        if (this.type != 5) {
            this.type = 5;
            this.number = -1;
            this.value = new ObjectList();
        }

        ((ObjectList) this.value).add(new Variant(var));
        return var;
    }

    /**
     * Works like append, but places the copy at index.number through ObjectList.put.
     */
    public Variant putAt(Variant index, Variant var) {
        if (this.type != 5) {
            this.type = 5;
            this.number = -1;
            this.value = new ObjectList();
        }

        ((ObjectList) this.value).put(index.number, new Variant(var));
        return var;
    }

    public void setNumber(int number) {
        if (this.type != 2) {
            this.type = 2;
            this.value = null;
        }
        this.number = number;
    }

    public boolean isBooleanTrue() {
        return this.type == 1 && this.number != 0;
    }

    public int getNumber() {
        return this.number;
    }

    /**
     * Reads the element through ObjectList.fetch; a non-array gives null.
     */
    public Variant getChild(Variant index) {
        if (this.type == 5) {
            return (Variant) ((ObjectList) this.value).fetch(index.number);
        }
        return null;
    }

    /**
     * Binds this array to the MemberTable at that position in the list later passed to resolve. A
     * non-array first becomes an empty array.
     */
    public void setStructIndex(int index) {
        if (this.type != 5) {
            this.type = 5;
            this.value = new ObjectList();
        }
        this.number = index;
    }

    public String getString() {
        return (String) this.value;
    }

    /**
     * A reference to a reference is collapsed to its target, so the stored target is one level
     * deep. Pointing at this Variant itself raises code 4.
     */
    public void setRef(Variant var) {
        if (this.type != 6) {
            this.type = 6;
            this.number = 0;
        }

        if (var.type == 6) {
            var = (Variant) var.value;
        }

        if (var == this) {
            throw new EngineException(4,
                    "Self refer error");
        }

        this.value = var;
    }

    /**
     * Returns the target of a reference, and this for every other type.
     */
    public Variant deref() {
        if (this.type == 6) {
            return (Variant) this.value;
        }

        return this;
    }

    public Object getObject() {
        return this.value;
    }

    /**
     * Follows the same equality rule as applyBinary and agrees with hashCode: nulls are equal,
     * numbers and booleans compare number, and other types use value.equals.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof Variant)) {
            return false;
        }

        Variant right = (Variant) object;

        if (this.type != right.type) {
            return false;
        }

        boolean eq = false;

        switch (this.type) {
            case 0:
                eq = true;
                break;

            case 1:
            case 2:
                eq = this.number == right.number;
                break;

            default:
                eq = this.value.equals(right.value) ? true : false;
        }

        return eq;
    }

    /**
     * Unlike the other getters, this turns a non-array into an empty unbound array and drops its
     * previous content.
     */
    public ObjectList getArray() {
        if (this.type != 5) {
            this.type = 5;
            this.value = new ObjectList();
            this.number = -1;
        }

        return (ObjectList) this.value;
    }

    /**
     * Numbers go through ObjectRegistry.lengthOf, arrays report their size and strings their
     * character count. Every other type has length 0.
     */
    public int length() {
        int length = 0;

        switch (this.type) {
            case 2:
                length = ObjectRegistry.lengthOf(this.number);
                break;

            case 5:
                length = ((ObjectList) this.value).size();
                break;

            case 3:
                length = ((String) this.value).length();
                break;

            default:
                break;
        }

        return length;
    }

    @Override
    public int hashCode() {
        int hash = 0;

        switch (this.type) {
            case 1:
            case 2:
                hash = this.number;
                break;

            case 0:
                break;

            default:
                hash = this.value.hashCode();
        }

        return hash;
    }

    public int getType() {
        return this.type;
    }

    public String typeName() {
        switch (this.type) {
            case 5:
                return "arrays";

            case 1:
                return "boolean";

            case 2:
                return "number";

            case 6:
                return "refers";

            case 3:
                return "string";

            case 0:
                return "null";

            default:
                return "object";
        }
    }

    public void setNull() {
        this.type = 0;
        this.value = null;
        this.number = 0;
    }

    /**
     * Null prints as jsnull and booleans as true or false. A reference prints its target through
     * the target's own toString.
     */
    @Override
    public String toString() {
        Object obj;

        switch (this.type) {
            case 2:
                return String.valueOf(this.number);

            case 0:
                return "jsnull";

            case 1:
                return this.number == 0 ? "false" : "true";

            case 5:
                return arrayToString();

            default:
                obj = this.value;
        }

        if (obj instanceof LinkedDeque) {
            return tupleToString();
        }

        return obj.toString();
    }
}
