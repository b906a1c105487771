package util;

import java.util.HashMap;

import com.esotericsoftware.kryo.util.DefaultClassResolver;

/**
 * A Kryo class resolver that reads classes stored under old names as their replacements, so that
 * files written before a class was renamed or replaced can still be read.
 */
public class TranslatingClassResolver extends DefaultClassResolver{
	private final HashMap<String,Class<?>>translations=new HashMap<String,Class<?>>();

	/** A class stored under the name oldClassName is read as replacement. */
	public void addTranslation(final String oldClassName,final Class<?> replacement){
		translations.put(oldClassName,replacement);
	}
	@Override
	protected Class<?> getTypeByName(final String className){
		final Class<?> c=translations.get(className);
		return c!=null?c:super.getTypeByName(className);
	}
}
