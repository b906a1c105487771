package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

/**
 * Kryo field serializer (the plain, non-compatible format) that names the field whose read fails.
 * That format holds no field lengths, so the fields after it can't be found and the whole read
 * fails.
 */
public class AltFieldSerializer<T> extends FieldSerializer<T> {

    public AltFieldSerializer(Kryo kryo, Class<?> type) {
        super(kryo, type);
    }

    @Override
    public T read(Kryo kryo, Input input, Class<T> type) {
        // Generic scopes and transient fields are handled by FieldSerializer's own read, without
        // the fallback.
        if (config.isOptimizedGenerics() || config.isSerializeTransient()) {
            return super.read(kryo, input, type);
        }
        T object = create(kryo, input, type);
        kryo.reference(object);
        for (CachedField<?> field : getFields()) {
            try {
                field.read(input, object);
            } catch(KryoException e) {
                System.err.println("Error: Could not read field "+field+" of class "+type.getSimpleName()+":"+e.getMessage());
                throw e;
            }
        }
        return object;
    }

}
