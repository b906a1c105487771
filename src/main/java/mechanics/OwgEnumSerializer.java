package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import util.OwgEnum;

/**
 * Writes an OwgEnum value as its ordinal+1 only (0 for null), like Kryo's enum serializer. An
 * ordinal that is out of range is read as the first value, as AltEnumSerializer does for enums.
 */
public class OwgEnumSerializer extends Serializer<OwgEnum<?>> {

    public OwgEnumSerializer() {
        setImmutable(true);
        setAcceptsNull(true);
    }

    @Override
    public void write(Kryo kryo, Output output, OwgEnum<?> object) {
        if (object == null) {
            output.writeInt(0, true);
            return;
        }
        output.writeInt(object.ordinal+1, true);
    }

    @Override
    public OwgEnum<?> read(Kryo kryo, Input input, Class<OwgEnum<?>> type) {
        if (!OwgEnum.isOwgEnum(type)) throw new KryoException("The type \"" + type.getName() + "\" is not an " + OwgEnum.class.getSimpleName() + "!");
        int ordinal = input.readInt(true);
        if (ordinal == 0) {
            return null;
        }
        ordinal -= 1;
        if (ordinal > OwgEnum.getNumValues(type)-1) {
            System.err.println("Warning: Invalid ordinal for " + OwgEnum.class.getSimpleName() + " \"" + type.getName()+"\": "+ordinal+", returning the first value");
            ordinal = 0;
        }
        return OwgEnum.getValue(type, ordinal);
    }

}
