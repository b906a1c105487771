/*
 * Kryo enum serializer that degrades instead of failing. Reading delegates to Kryo's
 * EnumSerializer; if that throws a KryoException for an enum type, it logs a warning and returns a
 * default constant.
 */
package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.serializers.DefaultSerializers;

@SuppressWarnings("rawtypes")
public class AltEnumSerializer extends DefaultSerializers.EnumSerializer {

    public AltEnumSerializer(Class<? extends Enum<?>> type) {
        super((Class)type);
    }

    @Override
    public Enum<?> read(Kryo kryo, Input input, Class<Enum> type) {
        try {
            return super.read(kryo, input, type);
        } catch(KryoException e) {
            if (type.isEnum()) {
                // The first declared constant is the fallback value.
                final Enum<?> dflt = type.getEnumConstants()[0];
                System.err.println("Warning: Could not read enum of class "+type.getSimpleName()+", returning "+dflt+":"+e.getMessage());
                return dflt;
            } else {
                // For non-enum types the failure is rethrown, wrapped in a new KryoException.
                throw new KryoException(e);
            }
        }
    }
    
}
