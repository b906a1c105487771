package util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class loader that defines a class anew, from the class file its parent would load, when
 * {@link #findClass} is called on it. Each instance thus gets its own copy of such a class, with
 * its own static state. Everything else (loadClass, and so the classes a defined class refers to)
 * is loaded by the parent as usual.
 */
public class CustomClassLoader extends ClassLoader{
	public CustomClassLoader(){
		super(CustomClassLoader.class.getClassLoader());
	}
	/** Defines the named class in this loader from the class file the parent loader can see. */
	@Override
	public Class<?> findClass(final String name) throws ClassNotFoundException{
		final Class<?> loaded=findLoadedClass(name);
		if(loaded!=null)
			return loaded;
		try(InputStream in=getParent().getResourceAsStream(name.replace('.','/')+".class")){
			if(in==null)
				throw new ClassNotFoundException(name);
			final byte[]b=in.readAllBytes();
			return defineClass(name,b,0,b.length);
		}catch(final IOException e){
			throw new ClassNotFoundException(name,e);
		}
	}
}
