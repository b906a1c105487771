/*
 * Loads every .mtl material library in res/materials once, when the class is first initialized,
 * and keeps them in a map keyed by file name plus a list in load order, which all static lookups
 * read. loadLib parses each file line by line into Material objects and calls strip to clean each
 * value. Custom @ directives in a file affect only the materials declared after them. The static
 * queries resolve a library by file name and hand off to instance methods that find materials by
 * name or position, or check a list of names against a library.
 */
package graphics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import util.Calc;

public class Mtllib {
	
    /**
     * Both collections hold the same libraries: the map for lookup by file name, the list to keep
     * load order for listMTLLibs and getFirstCompatibleMtllib.
     */
    private static HashMap<String, Mtllib> mtllibsSet = new HashMap<String, Mtllib>();
    private static ArrayList<Mtllib> mtllibsList = new ArrayList<Mtllib>();
    
    static {
        // Runs once at class initialization, so the libraries are loaded before any static query
        // can return; a missing directory just leaves both collections empty.
        loadDir("res/materials");
    }
	
	private static void loadDir(String dirName) {
		File dir = new File(dirName);
		System.out.print("Load Material dir: " + dirName + " - ");
		if(dir.isDirectory() == true) {
			for(String file : dir.list()) {
				if(file.endsWith(".mtl")) {
					loadLib(dirName, file);
				}
			}
		}
		System.out.println("... done.");
	}
	
	private static void loadLib(String dirName, String name) {
		BufferedReader br = null;
		FileReader fr = null;
		System.out.print(name + " ");
		File file = new File(dirName + "/" + name);
		
		try{
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String line;
			// The library is registered before parsing, so if an exception stops the loop it stays
			// available with the materials read up to that point.
			Mtllib lib = new Mtllib(name);
			mtllibsSet.put(name, lib);
			mtllibsList.add(lib);
			int materialIndex = 0;
			Material mtl = null;
			// These flags persist across the whole file and are copied into each material at its
			// newmtl line, so a directive affects only materials declared after it.
			boolean textureOverride = true;
			boolean transparentFaces = false;
			boolean doubleSided = false;
			while((line = br.readLine()) != null) {
				if(line.contains("@ENABLECOLORTEXTURE")) {
					// textureOverride is true by default and stays true only when the directive
					// ends in OFF; while it is true, a diffuse map forces the diffuse color to
					// white and drops the ambient color.
					textureOverride = line.endsWith("OFF");
				}
				else if(line.contains("@TRANSPARENTFACES")) {
					transparentFaces = !line.endsWith("OFF");
				}
				else if(line.contains("@DOUBLESIDED")) {
					doubleSided = !line.endsWith("OFF");
				}
				else if(line.startsWith("newmtl")) {
					line = strip(line, 6);
					// Incremented before use, so the first material in a file gets index 1, which
					// is what getMaterialOneIndexed expects.
					materialIndex++;
					mtl = new Material(name, line, materialIndex);
					mtl.transparentFaces = transparentFaces;
					mtl.doubleSided = doubleSided;
					lib.add(mtl);
				}
				else if(line.startsWith("map_Ks")) {
					mtl.specularTexture = true;
				}
				else if(line.startsWith("map_Kd")) {
					// Example: 'map_Kd wood_pony.png # x' strips to 'wood_pony.png', loses its
					// extension to become 'wood_pony', then loses the suffix to become 'wood',
					// which is the name passed to GFX.tex.
					line = strip(line, 6);
					int lastDot = line.lastIndexOf('.');
					if(lastDot != -1) {
						line = line.substring(0, lastDot);
					}
					if(line.endsWith("_pony")) {
						line = line.substring(0, line.length()-5);
					}
					if(textureOverride) {
						mtl.diffuseColor[0] = 1f;
						mtl.diffuseColor[1] = 1f;
						mtl.diffuseColor[2] = 1f;
						mtl.ambientColor = null;
					}
					mtl.diffuseTex = GFX.tex(line);
				}
				else if(line.startsWith("Ka")) {
					line = strip(line, 2);
					mtl.ambientColor = Calc.getFloatArray(line, 4, 1f);
					if(mtl.ambientColor.equals(mtl.diffuseColor)) {
						mtl.ambientColor = null;
					}
				}
				else if(line.startsWith("Kd")) {
					line = strip(line, 2);
					// The alpha is read before diffuseColor is replaced and written back
					// afterwards, so a d or Tr value seen earlier keeps its value.
					float alpha = mtl.getAlpha();
					mtl.diffuseColor = Calc.getFloatArray(line);
					if(mtl.diffuseColor.equals(mtl.ambientColor)) {
						mtl.ambientColor = null;
					}
					mtl.setAlpha(alpha);
				}
				else if(line.startsWith("Ks")) {
					line = strip(line, 2);
					mtl.specularColor = Calc.getFloatArray(line, 4, 1f);
				}
				else if(line.startsWith("Ke")) {
					line = strip(line, 2);
					mtl.emitColor = Calc.getFloatArray(line, 4, 1f);
				}
				else if(line.startsWith("d ") || line.startsWith("d\t")) {
					line = strip(line, 1);
					float alpha = Float.parseFloat(line);
					mtl.setAlpha(alpha);
				}
				else if(line.startsWith("Tr")) {
					line = strip(line, 2);
					float alpha = Float.parseFloat(line);
					mtl.setAlpha(alpha);
				}
				else if(line.startsWith("illum")) {
					line = strip(line, 5);
					mtl.illum = Integer.parseInt(line);
				}
			}
		}
		catch(IOException e) {
			System.err.println("Material loader fail: " + file);
			e.printStackTrace();
		}
		catch(NumberFormatException e) {
			System.err.println("Material loader fail: " + file);
			e.printStackTrace();
		}
		finally {
			try {
				br.close();
				fr.close();
			}
			catch(Exception e) {
			}
		}
	}
	
	/**
	 * Example: strip("Kd 1 0.5 0 # red", 2) removes "Kd", cuts the text at '#' and trims it to "1
	 * 0.5 0".
	 */
	public static String strip(String line, int prefixLength) { // removes the prefix, trims whitespace, and cuts off trailing comments
		line = line.substring(prefixLength);
		int i = line.indexOf("#");
		if(i != -1) {
			line = line.substring(0, i);
		}
		return line.trim();
	}
	
	/**
	 * Index 1 is the first material of the library; unlike getMaterial, this method does not check
	 * for an unknown library name.
	 */
	public static Material getMaterialOneIndexed(String mtllib, int index) {
		return mtllibsSet.get(mtllib).get(index-1);
	}
	
	public static Material getMaterial(String mtllib, String mtlName) {
		Mtllib lib = mtllibsSet.get(mtllib);
		if(lib == null) {
			return null;
		}
		return lib.get(mtlName);
	}
	
	/**
	 * Names come out in load order, which follows the order of the directory listing.
	 */
	public static String[] listMTLLibs() {
		String[] list = new String[mtllibsList.size()];
		for(int i = 0; i < list.length; i++) {
			list[i] = mtllibsList.get(i).name;
		}
		return list;
	}
	
	/**
	 * Returns the library's own list, not a copy, so callers share it; returns null for an unknown
	 * name.
	 */
	public static ArrayList<Material> getMaterials(String mtllib) {
		Mtllib mtl = mtllibsSet.get(mtllib);
		if(mtl == null) {
			return null;
		}
		return mtl.materialList;
	}
	
	public static boolean exists(String mtllib) {
		return mtllibsSet.containsKey(mtllib);
	}
	
	/**
	 * Two nulls match; otherwise both names must be loaded libraries whose materials have the same
	 * names in the same order.
	 */
	public static boolean matches(String mtllib0, String mtllib1) {
		if(mtllib0 == null) {
			return (mtllib1 == null);
		}
		
		Mtllib boy = mtllibsSet.get(mtllib0);
		if(boy == null) {
			return false;
		}
		Mtllib girl = mtllibsSet.get(mtllib1);
		return boy.matches(girl);
	}
	
	public static boolean isCompatible(String mtllib, ArrayList<String> materials) {
		if(mtllib == null) {
			return false;
		}
		return mtllibsSet.get(mtllib).contains(materials);
	}
	
	/**
	 * Scans libraries in load order and returns the first one that holds every name; a null list
	 * counts as contained, so it yields the first library.
	 */
	public static String getFirstCompatibleMtllib(ArrayList<String> materialNames) {
		for(Mtllib lib : mtllibsList) {
			if(lib.contains(materialNames)) {
				return lib.name;
			}
		}
		return null;
	}
	
	
	
	
	
	
	
	
	/**
	 * name is the file name the library is keyed by. The list keeps declaration order and the map
	 * indexes by material name; with a repeated name, both entries stay in the list but only the
	 * later one is in the map.
	 */
	String name;
	ArrayList<Material> materialList;
	HashMap<String, Material> materialSet;
	
	public Mtllib(String name) {
		this.name = name;
		materialList = new ArrayList<Material>();
		materialSet = new HashMap<String, Material>();
	}
	
	protected void add(Material mat) {
		materialList.add(mat);
		materialSet.put(mat.name, mat);
	}
	
	/**
	 * Compares names only, position by position, so two libraries with the same materials in a
	 * different order do not match.
	 */
	protected boolean matches(Mtllib other) {
		if(other == null) {
			return false;
		}
		if(materialList.size() != other.materialList.size()) {
			return false;
		}
		for(int j = 0; j < materialList.size(); j++) {
			if(!materialList.get(j).name.equals(other.materialList.get(j).name)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * An empty or null list counts as contained in any library.
	 */
	protected boolean contains(ArrayList<String> other) { // true if other is fully contained within this (contains all materials)
		if(other == null) {
			return true;
		}
		for(int j = 0; j < other.size(); j++) {
			if(get(other.get(j)) == null) {
				return false;
			}
		}
		return true;
	}
	
	protected Material get(String mtlName) {
		return materialSet.get(mtlName);
	}
	
	protected Material get(int index) { // zero indexed
		return materialList.get(index);
	}
	
	public String toString() {
		return name;
	}
	
}
