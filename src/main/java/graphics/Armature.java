/*
 * Loads skeletal animation files in BVH form from res/armature into Bone objects with per-frame
 * channel data, and get caches one Armature per file name. The constructor reads the joint
 * hierarchy first and then the motion lines, handing each bone its block of values in declaration
 * order. computeFrame poses every bone for a frame, render draws the resulting skeleton as lines,
 * and softCopy builds a separate bone set with parents relinked among the copies. joinBVH
 * concatenates the motion of several files that share one hierarchy into a new file.
 */
package graphics;

import com.jogamp.opengl.GL2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import util.Calc;

public class Armature {

	private static HashMap<String, Armature> armatures = new HashMap<String, Armature>();
	
	public static Armature get(String fileName) {
		if (fileName == null) return null;
		// Repeated calls with one name return the same instance.
		if (armatures.containsKey(fileName)) return armatures.get(fileName);
		Armature result = new Armature(fileName);
		armatures.put(fileName, result);
		return result;
	}
	
	public Bone[] bones;
	public int frames;
	public float frameTime;
	public boolean isInUse;
	
	HashMap<String, Bone> boneMap;

	/**
	 * Private constructor for "Armature.get(...)". Parses a BVH file and builds the 
	 * corresponding Bone objects as well as storing each Bone's movement data.
	 */
	private Armature(String filename) {
		
		isInUse = false;
		
		// Initialize temporary variables
		Stack<Bone> parents = new Stack<Bone>();
		Queue<Bone> boneQ = new LinkedList<Bone>();
		boneMap = new HashMap<String, Bone>();
		Bone bone = null;
		int boneIndex = 0;
		int frameIndex = 0; 
		boolean endSite = false;
		boolean frameData = false;
		
		// Initialize file IO
		File file = new File("res/armature/" + filename);
		FileReader fr = null;
		BufferedReader br = null;
		
		// Read line-by-line
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String line;
			while ((line = br.readLine()) != null) {
				line = Mtllib.strip(line, 0);
				
				// "ROOT ..." and "JOINT ..."
				if (line.startsWith("ROOT") || line.startsWith("JOINT")) {
					line = line.substring(line.indexOf(' ') + 1);
					// The current bone, null for the root, becomes the parent of the new joint and
					// is pushed so the matching closing brace can restore it.
					parents.push(bone);
					bone = new Bone(this, bone, line, boneIndex);
					boneMap.put(line, bone);
					boneQ.offer(bone);
					boneIndex++;
				
					
				// "CHANNELS ..."
				} else if (line.startsWith("CHANNELS")) {
					line = line.substring(line.indexOf(' ') + 1);
					int numEndIndex = line.indexOf(' ');
					if (numEndIndex == -1) numEndIndex = line.length();
					String numStr = line.substring(0, numEndIndex);
					int channels = Integer.parseInt(numStr);
					// Any channel count enables rotation data; position and scale are enabled only
					// when their X channel is listed.
					if (channels > 0) {
						bone.enableRotData();
					}
					if (line.contains("Xposition")) {
						bone.enablePosData();
					}
					if (line.contains("Xscale")) {
						bone.enableScaData();
					}
				
				
				// "}"
				} else if (line.startsWith("}")) {
					// An End Site block has no Bone of its own, so its closing brace must not pop.
					if (!endSite) bone = parents.pop();
					endSite = false;
				
				// "End Site"
				} else if (line.startsWith("End Site")) {
					endSite = true;
					
				// "MOTION"
				} else if (line.startsWith("MOTION")) {
					
					// Doesn't do anything by itself but triggers block
					frameData = true;
					
				// "Frames: [X]"
				} else if (line.startsWith("Frames: ")) {
					// The label "Frames: " is 8 characters long, so the count starts at index 8.
					frames = Integer.parseInt(line.substring(8));
					
					// Compile initial information
					bones = new Bone[boneIndex];
					for (int i = 0; i < boneIndex; i++) {
						bones[i] = boneQ.poll();
						bones[i].findMirror();
						bones[i].setFrameNumber(frames);
					}
					
				// "Frame Time [T]"
				} else if (line.startsWith("Frame Time: ")) {
					// "Frame Time: " is 12 characters long.
					frameTime = Float.parseFloat(line.substring(12));
				
				// "OFFSET [...]"
				} else if (line.startsWith("OFFSET") && !endSite) {
					line = line.substring(line.indexOf(' ') + 1);
					bone.setOffsetFromParent(Calc.getFloatArray(line));
					
				// Anything else
				} else if (frameData) {
					float[] data = Calc.getFloatArray(line);
					int position = 0;
					for (int i = 0; i < boneIndex; i++) {
						bones[i].addData(data, position);
						position += bones[i].getBlockSize();
					}
					frameIndex++;
				}
			}
		} catch (IOException e) {
			System.err.println("Armature loader fail: " + file);
			e.printStackTrace();
		} catch (NumberFormatException e) {
			System.err.println("Armature loader fail: " + file);
			e.printStackTrace();
		} finally {
			// Close failures, including readers that were never opened, are ignored.
			try {br.close(); fr.close();} catch (Exception e) {}
		}
		
	}
	
	private Armature() {}
	
	public void computeFrame(int frame, float interpolate, boolean mirror) {
		// Valid frames run from 0 to frames minus 1.
		if (frame < 0 || frame >= frames) throw new IllegalStateException("Frame index out of bounds: "
				+ frame + " (0-" + frames + ")");
		for (int i = 0; i < bones.length; i++) {
			bones[i].compute(frame, interpolate, mirror, false);
		}
	}
	
	@Override
	public String toString() {
		String result = "Armature: ";
		for (int i = 0; i < bones.length; i++) {
			result += bones[i].toString();
		}
		result += " [EOF]";
		return result;
	}

	public Armature softCopy() {
		Armature result = new Armature();
		result.frameTime = frameTime;
		result.frames = frames;
		result.boneMap = new HashMap<String, Bone>();
		result.bones = new Bone[bones.length];
		for (int i = 0; i < bones.length; i++) {
			Bone b = new Bone(result, bones[i]);
			result.bones[i] = b;
			result.boneMap.put(bones[i].name, b);
		}
		// Parents are linked in a second pass, once every copy exists and can be found by name.
		for (int i = 0; i < bones.length; i++) {
			if (bones[i].getParent() != null) {
				result.bones[i].setParent(result.getBone(bones[i].getParent().name));
			}
			result.bones[i].findMirror();
		}
		result.isInUse = false;
		return result;
	}
	
	public Bone getBone(String boneName) {
		return boneMap.get(boneName);
	}

	/**
	 * @return an int[] containing the length (total frames) of each source Armature.
	 * May return null if crashed.
	 */
	public static  int[] joinBVH(String output, String... sources) {
		
		try {
		
		// Initialize files
		int[] lengths = new int[sources.length];
		File in;
		File out = new File("res/armature/" + output);
		PrintWriter bo = new PrintWriter(out);
		BufferedReader bi;
		
		// Initialize buffers
		Queue<String> data = new LinkedList<String>();
		ArrayList<String> boneStructure = new ArrayList<String>();
		String line;
		int frames = 0;
		int frameLength = -1;
		float frameTime = 0;
		int ind;
		
		// Process the input files
		for (int i = 0; i < sources.length; i++) {
			
			in = new File("res/armature/" + sources[i]);
			bi = new BufferedReader(new FileReader(in));
			ind = 0;
			
			// Find the frames: [X] line, amend the total, and capture the bone
			// structure for error-checking
			while (!(line = bi.readLine()).startsWith("Frames: ")) {
				// Header lines of the first file are copied to the output and kept; later files
				// are compared line by line, and mismatches only produce warnings.
				if (i == 0) {
					bo.println(line);
					boneStructure.add(line);
				} else if (!line.equals(boneStructure.get(ind))) {
					System.err.println("Warning: " + sources[i] + " has different frame "
							+ "structure from " + sources[0]);
					System.err.println("    At line: " + ind + ": Found " + line + ", expected"
							+ boneStructure.get(ind));
				}
				ind++;
			}
			// Example: sources of 40 and 25 frames give lengths {40, 25} and a total of 65,
			// written as the new Frames line.
			lengths[i] = Integer.parseInt(line.substring(8));
			frames += lengths[i];
			line = bi.readLine();
			// The frame time comes from the first file only.
			if (i == 0) frameTime = Float.parseFloat(line.substring(12));
			
			// Capture the motion data, checking for frame length errors
			boolean first = true;
			while ((line = bi.readLine()) != null) {
				if (first) {
					// Frame length is the count of space-separated values on the first motion
					// line.
					int fl = line.split(" ").length;
					if (i == 0) {
						frameLength = fl;
					} else if (fl != frameLength) {
						System.err.println("Warning: " + sources[i] + " has different frame "
								+ "structure from " + sources[0]);
					}
					first = false;
				}
				data.offer(line);
			}
			
			// Close file
			bi.close();
		}
		
		// Write output data
		bo.println("Frames: " + frames);
		bo.println("Frame Time: " + frameTime);
		while (!data.isEmpty()) {
			bo.println(data.poll());
		}
		
		// Finish
		bo.close();
		return lengths;
		
		} catch (IOException e) {
			System.err.println("BVH join fail: " + output);
			e.printStackTrace();
			return null;
		}
		
	}

	public void render() {
		
		GL2 gl = GFX.gl;
		
		// Depth testing is off so the skeleton shows through geometry; each magenta segment runs
		// from a bone's current position to its parent's.
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glColor3f(1, 0, 1);
		gl.glBegin(GL2.GL_LINES);
		for (Bone b : bones) {
			if (b.getParent() != null) {
				gl.glVertex3fv(b.currentPosition, 0);
				gl.glVertex3fv(b.getParent().currentPosition, 0);
			}
		}
		gl.glEnd();
		gl.glEnable(GL2.GL_DEPTH_TEST);
		
		
	}

}
