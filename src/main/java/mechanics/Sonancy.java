/*
 * Sorts textures into surface materials, each with a default color, a sound index and a set of
 * breakage sound names. Loading the class fills a map from texture name to material using
 * res/sonancy.txt. registerTexture guesses a material for each texture not already in the map from
 * its alpha-weighted average color, then marks the map changed. allTexturesLoaded writes the whole
 * map back to the file when something changed, and getSonancyFor looks up a texture and falls back
 * to Default.
 */
package mechanics;

import graphics.GFX;
import graphics.Tex;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import util.Calc;

public enum Sonancy {
	Dirt(0,Calc.toFloat(0x655D44),	"earth1","earth7"),
	Rock(1,GFX.GRAY,			"earth4","earth5","earth6"),
	Snow(2,GFX.WHITE,			"sandlot"),
	Metal(3,GFX.mix4f(GFX.RUST,GFX.GRAY,.5f),"smash1","smash2","smash3","smash4"),
	Cloud(4,GFX.WHITE,			"sandlot"),
	Wood(5,GFX.GRAY,			"earth4","earth5","earth6"),
	/** Default sonancy for stuff not matching anything yet. */
	Default(1,GFX.GRAY,			"explosion1","explosion2","explosion3","explosion4");
	public final float[] defaultColor;
	/**
	 * Snow and Cloud share index 2, and Rock and Default share index 1, so the sound index alone
	 * does not identify a constant.
	 */
	public final int soundIndex;
	public final String[] breakageSounds;
	private Sonancy(int soundFXIndex,float[] defaultColor,String...breakageSounds){
		this.soundIndex = soundFXIndex;
		this.defaultColor = defaultColor;
		this.breakageSounds = breakageSounds;
	}
	private static final String SETTINGS_FILE_NAME = "res/sonancy.txt";
	private static final HashMap<String, Sonancy> textureMap = new HashMap<String, Sonancy>();
	private static boolean sonancyChanged = false;
	static {
		File f = new File(SETTINGS_FILE_NAME);
		if (!f.exists())
			System.err.println("Warning: sonancy file does not exist...");
		else {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(f));
				// The first line is a header, matching the one allTexturesLoaded writes.
				br.readLine(); // skip header
				String in;
				String[] split;
				int line = 1;
				while ((in = br.readLine()) != null) {
					if (!in.isEmpty()) {
						split = in.split(":");
						// Only a name:value line with exactly one colon is accepted, so a texture
						// name that contains a colon splits into three parts and is rejected. The
						// value must match a constant name exactly, case included.
						if (split.length == 2)
							try {
								textureMap.put(split[0], Sonancy.valueOf(split[1]));
							} catch (IllegalArgumentException e) {
								System.err.println("Error in sonancy file at line: "+line+": "+split[1]+" is not a valid sonancy...");
							}
						else
							System.err.println("Error in sonancy file at line: "+line+": "+in+" is not a valid key:value pair...");
					}
					line++;
				}
			} catch (IOException e) {
				System.err.println("Could not read sonancy file...");
				e.printStackTrace();
			} finally {
				if (br != null)
					try {
						br.close();
					} catch (Exception e) {}
			}
		}
	}
	public static void registerTexture(String textureName, byte[] raw) {
		// Names already in the map, whether loaded from the file or guessed earlier, keep their
		// mapping, so an entry edited in the file wins over a guess.
		if (textureMap.containsKey(textureName))
			return;
		double[] average = new double[3];
		double totalAlpha=0;
		// raw is read as RGBA, four bytes per pixel, and each channel is weighted by that pixel's
		// alpha so transparent pixels do not pull the average. With one opaque red pixel and one
		// fully transparent blue pixel, totalAlpha is 1 and the average is pure red.
		for (int i = 0; i < raw.length; i += 4) {
			double alpha = (raw[i+3] & 0xFF)/255.;
			totalAlpha+=alpha;
			average[0] += (raw[i] & 0xFF)*alpha / 255.;
			average[1] += (raw[i + 1] & 0xFF)*alpha / 255.;
			average[2] += (raw[i + 2] & 0xFF)*alpha / 255.;
		}
		// let the byte array be garbage collected
		raw=null;
		// If raw is empty or every pixel is transparent, totalAlpha is 0 and the averages become
		// NaN. Math.round(NaN) gives 0, so the color reads as black and the texture is classed as
		// Metal.
		average[0]/= totalAlpha;
		average[1]/= totalAlpha;
		average[2]/= totalAlpha;
		// convert to HSB
		float[] hsb = Color.RGBtoHSB((int)Math.round(255*average[0]),(int)Math.round(255*average[1]) ,(int)Math.round(255*average[2]),null);
		float hue = hsb[0];
		float saturation = hsb[1];
		float brightness = hsb[2];
		// decide on sonancy
		Sonancy sonancy;
		// Hue runs from 0 to 1. Near-grey colors are sorted by brightness alone, so a mid grey
		// with brightness 0.5 becomes Rock.
		if (saturation <.1){
			if (brightness <.1)
				sonancy = Metal;
			else if (brightness < .8)
				sonancy = Rock;
			else
				sonancy = Snow;
		} else if (hue <.1 || hue>.9){ // reds
			// Reds sit at both ends of the hue range, so a hue below 0.1 and a hue above 0.9 both
			// land here.
			if (saturation > .55)
				if (brightness>.5)
					sonancy = Dirt;
				else
					sonancy = Metal;
			else
				if (brightness>.6)
					sonancy = Metal;
				else
					sonancy = Wood;
		} else if (hue<.5){
			// This branch covers hues from 0.1 up to 0.5, while any hue from 0.5 to 0.9 falls
			// through to Default.
			if (saturation <.185)
				sonancy = Rock;
			else if (saturation < .7)
				sonancy = Metal;
			else
				sonancy = Dirt;
			
		} else
			sonancy = Default;
		System.out.print(" guess: "+sonancy);
		textureMap.put(textureName, sonancy);
		// Marks the map as changed so that allTexturesLoaded rewrites the file.
		sonancyChanged = true;
	}
	public static void allTexturesLoaded() {
		if (!sonancyChanged)
			return;
		System.out.print("Sonancy index changed, writing to file... ");
		File f = new File(SETTINGS_FILE_NAME);
		PrintWriter pw = null;
		try {
			// Overwrites the whole file with every mapping, both those loaded from the file and
			// those guessed. HashMap order means the lines may come out in a different order on
			// each write.
			pw = new PrintWriter(f);
			// write header
			pw.println("Texture Name to Sonancy mapping - " + Arrays.toString(Sonancy.values()));
			for (Map.Entry<String, Sonancy> e : textureMap.entrySet()) {
				pw.println(e.getKey() + ":" + e.getValue().name());
			}
			System.out.println("done.");
		} catch (IOException e) {
			System.err.println("Could not write sonancy file...");
			e.printStackTrace();
		} finally {
			if (pw != null)
				try {
					pw.close();
				} catch (Exception e) {}
		}
	}
	public static Sonancy getSonancyFor(Tex tex) {
		// A null texture, or one that was never registered, gets Default.
		if (tex == null)
			return Default;
		Sonancy found = textureMap.get(tex.name);
		if (found == null)
			return Default;
		else
			return found;
	}
}
