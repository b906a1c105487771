/*
 * Kryo serializer that keeps enum data readable after constants are added, removed or reordered.
 * Each value is written as its name followed by its ordinal plus one, with 0 reserved for null. On
 * read, the ordinal is used only when it is in range and its constant has the stored name.
 * Otherwise a warning is logged and the constant is looked up by name. If the name is unknown, it
 * falls back to the stored ordinal, or to constant 0 when the ordinal was out of range.
 */
package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.HashMap;
import java.util.Map;

public class CompatibleEnumSerializer extends Serializer<Enum<?>> {

    private Enum<?>[] enumConstants;
    private Map<String, Enum<?>> enumMap;

    public CompatibleEnumSerializer(Class<? extends Enum> type) {
        // Immutable lets Kryo reuse the value on copy; accepting null means write and read handle
        // null themselves.
        setImmutable(true);
        setAcceptsNull(true);
        // getEnumConstants returns null for a non-enum class, which is rejected next.
        enumConstants = (Enum[])type.getEnumConstants();
        if (enumConstants == null) throw new IllegalArgumentException("The type must be an enum: " + type);
        enumMap = null; // populate with map() on demand
    }

    /**
     * Built lazily, because the name map is needed only when a stored ordinal fails.
     */
    private Map<String, Enum<?>> map() {
        if (enumMap == null) {
            enumMap = new HashMap<String, Enum<?>>();
            for (Enum<?> e : enumConstants) {
                enumMap.put(e.name(), e);
            }
        }
        return enumMap;
    }

    @Override
    public void write(Kryo kryo, Output output, Enum<?> object) {
        if (object == null) {
            // Null is written as an empty name with ordinal 0, which is the marker read checks
            // for.
            output.writeString("");
            output.writeInt(0, true);
            return;
        }
        output.writeString(object.name());
        // The first constant is stored as 1, keeping 0 free for null, using variable-length
        // positive encoding.
        output.writeInt(object.ordinal()+1, true);
    }

    @Override
    public Enum<?> read(Kryo kryo, Input input, Class<Enum<?>> type) {
        if (!type.isEnum()) throw new KryoException("The type \"" + type.getName() + "\" is not an " + Enum.class.getSimpleName() + "!");
        String name = input.readString();
        int ordinal = input.readInt(true);
        if (ordinal == 0) {
            return null;
        } else ordinal -= 1;
        try {
            if (ordinal < 0 || ordinal > enumConstants.length-1) {
                int origOrdinal = ordinal;
                // Resetting to 0 makes constant 0 the last-resort fallback in the catch block; the
                // message keeps the original value.
                ordinal = 0;
                throw new IllegalArgumentException("Invalid ordinal for " + Enum.class.getSimpleName() + " \"" + type.getName()+"\": "+origOrdinal+", "
                    + "name \""+name+"\" takes presedence if possible");
            }
            Enum<?> val = enumConstants[ordinal];
            // Example: B was stored with ordinal 1, but the class now declares A, C, B. Constant 1
            // is C, so the mismatch path returns B by name.
            if (!val.name().equals(name)) {
                throw new IllegalArgumentException("Name mismatch for " + Enum.class.getSimpleName() + " \"" + type.getName()+"\": "+ordinal+"... "
                    + "Expected \""+name+"\", got \""+val.name()+"\", name takes precedence if possible");
            }
            return val;
        } catch (IllegalArgumentException e) {
            System.err.println("Warning: "+e.getMessage());
            Enum<?> val = map().get(name);
            if (val == null) {
                System.err.println("Warning: " + Enum.class.getSimpleName() + " \"" + type.getName()+"\" with name \""+name+"\" does not exist, using ordinal "+ordinal);
                // Reached with an in-range stored ordinal, or with 0 after an out-of-range one.
                return enumConstants[ordinal];
            }
            return val;
        }
    }

}
