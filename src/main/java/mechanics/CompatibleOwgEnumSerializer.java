/*
 * Serializes OwgEnum values as the name followed by the ordinal plus one, with 0 meaning null, so
 * saved data survives reordering. On read, the ordinal is used only when it is below getNumValues
 * and the value there has the stored name. Otherwise a warning is logged and the value is resolved
 * by name through valueOf, falling back to the stored ordinal, or to 0 if it was out of range.
 */
package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import util.OwgEnum;

public class CompatibleOwgEnumSerializer extends Serializer<OwgEnum<?>> {

    public CompatibleOwgEnumSerializer() {
        // No per-type state is kept, so one instance can serve any OwgEnum class; the type comes
        // from each read call.
        setImmutable(true);
        setAcceptsNull(true);
    }

    @Override
    public void write(Kryo kryo, Output output, OwgEnum<?> object) {
        if (object == null) {
            output.writeString("");
            output.writeInt(0, true);
            return;
        }
        output.writeString(object.getName());
        // The +1 shift keeps 0 free as the null marker.
        output.writeInt(object.ordinal+1, true);
    }

    @Override
    public OwgEnum<?> read(Kryo kryo, Input input, Class<OwgEnum<?>> type) {
        if (!OwgEnum.isOwgEnum(type)) throw new KryoException("The type \"" + type.getName() + "\" is not an " + OwgEnum.class.getSimpleName() + "!");
        String name = input.readString();
        int ordinal = input.readInt(true);
        if (ordinal == 0) {
            return null;
        } else ordinal -= 1;
        try {
            if (ordinal < 0 || ordinal > OwgEnum.getNumValues(type)-1) {
                int origOrdinal = ordinal;
                // Reset so that the final fallback uses value 0.
                ordinal = 0;
                throw new IllegalArgumentException("Invalid ordinal for " + OwgEnum.class.getSimpleName() + " \"" + type.getName()+"\": "+origOrdinal+", "
                    + "name \""+name+"\" takes presedence if possible");
            }
            OwgEnum<?> val = OwgEnum.getValue(type, ordinal);
            if (!val.getName().equals(name)) {
                throw new IllegalArgumentException("Name mismatch for " + OwgEnum.class.getSimpleName() + " \"" + type.getName()+"\": "+ordinal+"... "
                    + "Expected \""+name+"\", got \""+val.getName()+"\", name takes precedence if possible");
            }
            return val;
        } catch (IllegalArgumentException e) {
            System.err.println("Warning: "+e.getMessage());
            // A null result counts as an unknown name and leads to the ordinal fallback.
            OwgEnum<?> val = OwgEnum.valueOf(type, name);
            if (val == null) {
                System.err.println("Warning: " + OwgEnum.class.getSimpleName() + " \"" + type.getName()+"\" with name \""+name+"\" does not exist, using ordinal "+ordinal);
                return OwgEnum.getValue(type, ordinal);
            }
            return val;
        }
    }

}
