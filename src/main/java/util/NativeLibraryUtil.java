package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a native library for this platform out of the class path into a folder. The file name is
 * prefix + base name + suffix + extension, with the prefix and the 32 or 64 bit suffix of the
 * running system, e.g. "lib" + "jinput" + "-linux64" + ".so".
 */
public class NativeLibraryUtil{
	private final String[]prefixes,suffixes32,suffixes64;

	public NativeLibraryUtil(final String linuxPrefix,final String linuxSuffix32,final String linuxSuffix64,
			final String windowsPrefix,final String windowsSuffix32,final String windowsSuffix64,
			final String macPrefix,final String macSuffix32,final String macSuffix64){
		prefixes=new String[]{linuxPrefix,windowsPrefix,macPrefix};
		suffixes32=new String[]{linuxSuffix32,windowsSuffix32,macSuffix32};
		suffixes64=new String[]{linuxSuffix64,windowsSuffix64,macSuffix64};
	}
	public static boolean isWindows(){
		return System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
	}
	private static boolean isMac(){
		final String os=System.getProperty("os.name").toLowerCase(Locale.ROOT);
		return os.startsWith("mac")||os.startsWith("darwin");
	}
	/** The library file name for the running system. */
	private String getLibraryName(final String baseName){
		final int os=isWindows()?1:isMac()?2:0;
		final boolean is64=System.getProperty("os.arch").contains("64");
		final String extension=os==1?".dll":os==2?".jnilib":".so";
		return prefixes[os]+baseName+(is64?suffixes64[os]:suffixes32[os])+extension;
	}
	/**
	 * Copies the library for this system from the class path (the jars that anchor's class loader
	 * sees) into targetDir, unless a file of the same size is there already. Failures are
	 * reported on standard error.
	 * @param jarDirectory The folder inside the jar that holds the libraries; null for the root.
	 * @return Whether the library is in targetDir.
	 */
	public boolean extractLibraryFromJar(final Class<?> anchor,final String baseName,final File targetDir,final String jarDirectory){
		final String name=getLibraryName(baseName);
		final String resource="/"+(jarDirectory==null?"":jarDirectory+"/")+name;
		final File target=new File(targetDir,name);
		try(InputStream in=anchor.getResourceAsStream(resource)){
			if(in==null){
				System.err.println("Native library "+resource+" is not on the class path");
				return target.isFile();
			}
			final byte[]data=in.readAllBytes();
			if(target.isFile()&&target.length()==data.length)
				return true;
			try(OutputStream out=new FileOutputStream(target)){
				out.write(data);
			}
			System.out.println("Extracted native library "+target);
			return true;
		}catch(final IOException e){
			System.err.println("Could not extract native library "+name+" to "+targetDir+": "+e);
			return false;
		}
	}
}
