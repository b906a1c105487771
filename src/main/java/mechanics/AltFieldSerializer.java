package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.serializers.FieldSerializer;

/**
 * Kryo field serializer (the plain, non-compatible format) that, when reading one field fails,
 * keeps that field's default value and goes on with the next field instead of aborting the whole
 * read.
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
                System.err.println("Warning: Could not read field "+field+" of class "+type.getSimpleName()+", keeping its default value:"+e.getMessage());
            }
        }
        return object;
    }

}
