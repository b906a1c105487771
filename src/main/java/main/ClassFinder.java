package main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

import util.Calc;

/**
 * Finds classes by name rather than by classpath scanning, using a list built from the src tree or
 * read back from res/classes.txt.
 */
public class ClassFinder{
	
	/**
	 * Filled on the first getSubclassesIn call and reused for the rest of the process, so classes
	 * added later are not seen until restart.
	 */
	private static String[] classNames;
	
	/**
	 * Scans for source files located in the {@code src/main/java} folder, or searches
	 * for a {@code res/classes.txt} data file if that folder does not exist.
	 */
	private static String[] scanSource(){
		File sourceFileFolder = new File("res/generated");
		sourceFileFolder.mkdirs();
		File sourceFolder = new File("src/main/java");
		File sourceFile = new File("res/classes.txt");
		// With a src folder the list is rebuilt and written to res/classes.txt, so a later run
		// without src can read the same names back.
		if (sourceFolder.isDirectory()){
			System.out.print("Searching "+sourceFolder+" for java class files... ");
			PrintWriter pw = null;
			try{
				pw = new PrintWriter(sourceFile);
				// File layout: line 1 is this header and is skipped on read, line 2 is the count,
				// then one fully qualified name per line.
				pw.println("Class name list. Do not touch.");
				ArrayList<String> fileList = new ArrayList<String>();
				searchSourceDir(sourceFolder, fileList, "");
				String[] result = new String[fileList.size()];
				fileList.toArray(result);
				pw.println(result.length);
				for (int i=0; i<result.length; i++){
					pw.println(result[i]);
				}
				System.out.println("Success: Found "+(result.length)+" class names: "+Arrays.toString(result));
				return result;
			} catch (IOException e){
				throw new RuntimeException(e);
			} finally{
				try{
					pw.close();
				} catch (Exception e){}
			}
			
		} else{
			System.out.print("Reading class names from "+sourceFile+"... ");
			if (sourceFile.exists()){
				BufferedReader br = null;
				int numClasses = -1;
				try{
					br = new BufferedReader(new FileReader(sourceFile));
					br.readLine();
					numClasses = Integer.parseInt(br.readLine());
					String[] result = new String[numClasses];
					// The count on line 2 alone decides how many lines are read; extra lines are
					// ignored.
					for (int i=0; i<numClasses; i++){
						result[i]=br.readLine();
					}
					System.out.println("Success: Found "+(result.length)+" class names: "+Arrays.toString(result));
					return result;
				} catch (IOException e){
					// numClasses stays -1 until line 2 parses, so the message shows whether the
					// failure came before or after the count.
					if (numClasses == -1){
						throw new RuntimeException("Error: Could not read "+sourceFile+"!", e);
					} else{
						throw new RuntimeException("Error: Could not read "+sourceFile+"! Expected "+numClasses+" class names.", e);
					}
				} catch (NumberFormatException e){
					throw new RuntimeException("Error: Expected integer at line 2 of "+sourceFile+"!", e);
				} finally{
					try{
						br.close();
					} catch (Exception e){}
				}
			} else{
				throw new RuntimeException("Error: The game cannot find res/classes.txt and there is no source folder!");
			}
		}
	}
	
	/**
	 * Scans the source code at the given dir, and gets the list of class names.
	 * @param classNameList
	 * @param sourceFolder
	 */
	private static void searchSourceDir(File sourceFolder, ArrayList<String> classNameList, String prefix){
		for (File f : sourceFolder.listFiles()){
			if (f.isDirectory()){
				// The prefix becomes the package name, e.g. src/main/java/game/Entity.java gives
				// "game.Entity".
				searchSourceDir(f, classNameList, prefix+f.getName()+".");
			} else{
				if (f.getName().endsWith(".java") && !f.getName().equals("Dummy.java")){
					String fileName = f.getName();
					// Strips the 5 characters of ".java".
					classNameList.add(prefix+fileName.substring(0, fileName.length()-5));
				}
			}
		}
	}
	
	/**
	 * Searches the given package for classes, and returns a list of subclasses of the given class.
	 * @param packageName should be empty "" if it is the default package
	 * @param recursive if true, subpackages will be recursively searched.
	 * @param includeAbstract whether to include abstract classes
	 * @param parentClass Only get subclasses of this, or {@code java.lang.Object} to get all.
	 * @return the list of class objects
	 */
	public static <T> ArrayList<Class<? extends T>> getSubclassesIn(String packageName, boolean recursive, boolean includeAbstract, Class<T> parentClass){
		if (classNames == null){
			classNames = scanSource();
		}
		// A direct member has one more dot than the package name, e.g. "game" holds "game.Entity"
		// but only a recursive search reaches "game.sub.X".
		int packageDepth = packageName.isEmpty() ? 0 : Calc.countOccurrences(packageName, '.')+1;
		ArrayList<Class<? extends T>> list = new ArrayList<Class<? extends T>>();
		for (int i=0; i<classNames.length; i++){
			String className = classNames[i];
			// Prefix up to a package boundary, so sibling packages sharing a name prefix are excluded.
			if (packageName.isEmpty() || className.startsWith(packageName+".")){
				if (recursive || (Calc.countOccurrences(className, '.') == packageDepth)){
					Class<?> clazz = null;
					try{
						// Loading runs static initialisers, and one unknown name aborts the whole
						// search.
						clazz = Class.forName(className);
					} catch (ClassNotFoundException e){
						throw new RuntimeException("Faulty class name: "+className, e);
					}
					if (parentClass.isAssignableFrom(clazz)){
						if (includeAbstract || (!Modifier.isAbstract(clazz.getModifiers()) && !Modifier.isInterface(clazz.getModifiers()))){
							// Cannot fail here, since isAssignableFrom already passed, and it
							// avoids an unchecked cast.
							list.add(clazz.asSubclass(parentClass));
						}
					}
				}
			}
		}
		return list;
	}
	
}
