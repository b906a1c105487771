package util;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import owg.shallowserializer.ShallowSerializer;

/**
 * An enum that can be extended at run time. The constants of a subclass are its instances: the
 * ones in its static final fields, in the order they are created, and then the ones read from
 * files by {@link #readDir}. Each gets the next ordinal of its class when it is constructed. A
 * constant's name is the name of its static field, or the name of the file it was read from.
 */
public abstract class OwgEnum<E extends OwgEnum<E>>{
	/** The constants of each class that extends OwgEnum directly, in ordinal order. */
	private static final HashMap<Class<?>,ArrayList<OwgEnum<?>>>constants=new HashMap<Class<?>,ArrayList<OwgEnum<?>>>();

	/** The position of this constant among those of its class. */
	public final int ordinal;
	/** Set for constants read from files; found from the static fields for the others. */
	private String name;

	protected OwgEnum(){
		final ArrayList<OwgEnum<?>>list=list(getClass());
		ordinal=list.size();
		list.add(this);
	}
	/**
	 * The name of this constant, or null if it is a built-in one whose static field is not
	 * assigned yet.
	 */
	public String getName(){
		if(name==null){
			for(final Field f:enumClass(getClass()).getDeclaredFields()){
				if(!Modifier.isStatic(f.getModifiers())||!OwgEnum.class.isAssignableFrom(f.getType()))
					continue;
				try{
					f.setAccessible(true);
					if(f.get(null)==this){
						name=f.getName();
						break;
					}
				}catch(final ReflectiveOperationException|RuntimeException e){
					// not readable: cannot be this constant's field
				}
			}
		}
		return name;
	}
	@Override
	public String toString(){
		return getName();
	}

	/** Whether type is an OwgEnum class. */
	public static boolean isOwgEnum(final Class<?> type){
		return type!=null&&OwgEnum.class.isAssignableFrom(type);
	}
	/** The number of constants of type. */
	public static int getNumValues(final Class<?> type){
		return constants(type).size();
	}
	/** The constant of type with the given ordinal. */
	public static OwgEnum<?> getValue(final Class<?> type,final int ordinal){
		return constants(type).get(ordinal);
	}
	/** All constants of type, in ordinal order. */
	@SuppressWarnings("unchecked")
	public static <T> T[]values(final Class<T> type){
		final ArrayList<OwgEnum<?>>list=constants(type);
		return list.toArray((T[])Array.newInstance(type,list.size()));
	}
	/**
	 * The constant of type with the given name. Like Enum.valueOf, this throws an
	 * IllegalArgumentException if there is none (null included).
	 */
	public static <T extends OwgEnum<T>> T valueOf(final Class<T> type,final String name){
		final OwgEnum<?> v=find(type,name);
		if(v==null)
			throw new IllegalArgumentException("No "+type.getSimpleName()+" constant named "+name);
		return type.cast(v);
	}
	/**
	 * The constant of type with the given name, or null if there is none. This is the lookup for
	 * callers that hold the type only as a Class of some OwgEnum (such as Kryo serializers), and
	 * fall back on something else for an unknown name; with a Class&lt;T&gt; of a concrete OwgEnum
	 * the throwing {@link #valueOf(Class, String)} is chosen.
	 */
	public static OwgEnum<?> valueOf(final Class<?> type,final CharSequence name){
		return find(type,name);
	}
	private static OwgEnum<?> find(final Class<?> type,final CharSequence name){
		if(name==null)
			return null;
		final String n=name.toString();
		for(final OwgEnum<?> v:constants(type))
			if(n.equals(v.getName()))
				return v;
		return null;
	}
	/**
	 * Adds a constant of type for each file in dir whose name ends with ext, read with
	 * {@link ShallowSerializer}; its name is the file name without ext. Files are read in name
	 * order. A file whose name is already a constant of type is skipped with a warning.
	 * @param recursive Whether to read the folders inside dir too.
	 */
	protected static <T extends OwgEnum<T>> void readDir(final File dir,final String ext,final Class<T> type,final boolean recursive){
		final File[]files=dir.listFiles();
		if(files==null)
			return;
		Arrays.sort(files);
		ShallowSerializer<T> serializer=null;
		for(final File f:files){
			if(f.isDirectory()){
				if(recursive)
					readDir(f,ext,type,true);
				continue;
			}
			final String fileName=f.getName();
			if(!fileName.endsWith(ext))
				continue;
			final String n=fileName.substring(0,fileName.length()-ext.length());
			if(find(type,n)!=null){
				System.err.println("Warning: "+type.getSimpleName()+" "+n+" already exists, skipping "+f);
				continue;
			}
			if(serializer==null)
				serializer=new ShallowSerializer<T>(type);
			// Constructing the object gives it the next ordinal.
			((OwgEnum<?>)serializer.read(f)).name=n;
		}
	}

	/** The class that extends OwgEnum directly, under which the constants of c are kept. */
	private static Class<?> enumClass(Class<?> c){
		while(c.getSuperclass()!=OwgEnum.class)
			c=c.getSuperclass();
		return c;
	}
	private static ArrayList<OwgEnum<?>>list(final Class<?> c){
		final Class<?> e=enumClass(c);
		ArrayList<OwgEnum<?>>list=constants.get(e);
		if(list==null){
			list=new ArrayList<OwgEnum<?>>();
			constants.put(e,list);
		}
		return list;
	}
	/** The constants of type, after making sure its class is initialized (which creates the built-in ones). */
	private static ArrayList<OwgEnum<?>>constants(final Class<?> type){
		final Class<?> e=enumClass(type);
		try{
			Class.forName(e.getName(),true,e.getClassLoader());
		}catch(final ClassNotFoundException ex){
			throw new IllegalStateException(ex);
		}
		return list(e);
	}
}
