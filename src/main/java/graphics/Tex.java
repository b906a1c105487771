/*
 * Wraps one or more OpenGL texture ids that share a target, a size and a drawing origin. enable
 * binds one chosen id, the setRepeating variants apply wrap modes to every id and then call
 * GFX.texDisable, and destroy deletes all the ids; each GL call goes through the shared GFX.gl
 * context. getOrigin turns an orientation number into a point on the texture, offset by origin.
 */
package graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import util.V3F;

public class Tex {
	
	public final int target;
	/**
	 * All ids share target, size and origin; length caches the number of ids.
	 */
	public final int[] tex;
	public final V3F origin;
	public final int length;
	public final String name;
	public final int width, height;
	/**
	 * A value other than 1 makes setRepeating print a warning when repeating along that axis; the
	 * wrap mode is still applied.
	 */
	public float xMult = 1;
	public float yMult = 1;
	
	public Tex(String name, int[] tex, int target, int width, int height, int depth) {
		this(name, tex, target, new V3F(), width, height, depth);
	}
	
	public Tex(String name, int[] tex, int target, V3F origin, int width, int height, int depth) {
		this.tex = tex;
		this.target = target;
		this.origin = origin;
		this.name = name;
		this.width = width;
		this.height = height;
		length = tex.length;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * Orientations form a 3x3 grid: 1..3 are the bottom row, 5..7 the top row and the rest the
	 * middle row; 3..5 are the left column, 2 and 6 the middle column and the rest the right
	 * column. For example, 3 gives (0, 0), 7 gives (width, height) and 0 gives (width, height/2).
	 * Halves use integer division, so a width of 5 gives 2.
	 */
	public V3F getOrigin(int orientation) { // put -1 for center
		int x = 0, y = 0;
		if(orientation == -1) { // center
			x = getWidth()/2;
			y = getHeight()/2;
		}
		else {
			if(orientation > 0 && orientation < 4) { // bottom
				y = 0;
			}
			else if(orientation > 4) { // top
				y = getHeight();
			}
			else {
				y = getHeight()/2; // center
			}
			if(orientation >= 2 && orientation <= 6) {
				if(orientation > 2 && orientation < 6) { // left
					x = 0;
				}
				else {
					x = getWidth()/2; // center
				}
			}
			else { // right
				x = getWidth();
			}
		}
		return new V3F(x+origin.x(), y+origin.y(), origin.z());
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * index selects one of the ids in tex and must be below length.
	 */
	public void enable(int index) {
		GFX.gl.glEnable(target);
		GFX.gl.glBindTexture(target, tex[index]);
	}
	
	public void setRepeating(boolean repeat) {
		if(xMult != 1 && repeat) {
			System.err.println("WARNING: Unsafe to h-repeat a NPOT Texture: " + name);
		}
		// Each id must be bound before glTexParameteri can change it, so the loop leaves the last
		// id bound until texDisable runs.
		for(int i = 0; i < tex.length; i++) {
			GFX.gl.glBindTexture(target, tex[i]);
			GFX.gl.glTexParameteri(target, GL.GL_TEXTURE_WRAP_S, repeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE);
		}
		GFX.texDisable(target);
	}
	
	public void setRepeating(boolean hRepeat, boolean vRepeat) {
		if(xMult != 1 && hRepeat) {
			System.err.println("WARNING: Unsafe to h-repeat a NPOT Texture: " + name);
		}
		if(yMult != 1 && vRepeat) {
			System.err.println("WARNING: Unsafe to v-repeat a NPOT Texture: " + name);
		}
		for(int i = 0; i < tex.length; i++) {
			GFX.gl.glBindTexture(target, tex[i]);
			GFX.gl.glTexParameteri(target, GL.GL_TEXTURE_WRAP_S, hRepeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE);
			GFX.gl.glTexParameteri(target, GL.GL_TEXTURE_WRAP_T, vRepeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE);
		}
		GFX.texDisable(target);
	}
	
	public void setRepeating(boolean sRepeat, boolean tRepeat, boolean rRepeat) {
		if(xMult != 1 && sRepeat) {
			System.err.println("WARNING: Unsafe to h-repeat a NPOT Texture: " + name);
		}
		if(yMult != 1 && tRepeat) {
			System.err.println("WARNING: Unsafe to v-repeat a NPOT Texture: " + name);
		}
		for(int i = 0; i < tex.length; i++) {
			GFX.gl.glBindTexture(target, tex[i]);
			GFX.gl.glTexParameteri(target, GL.GL_TEXTURE_WRAP_S, sRepeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE);
			GFX.gl.glTexParameteri(target, GL.GL_TEXTURE_WRAP_T, tRepeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE);
			// The R wrap mode only matters for three-dimensional texture targets.
			GFX.gl.glTexParameteri(target, GL2.GL_TEXTURE_WRAP_R, rRepeat ? GL.GL_REPEAT : GL.GL_CLAMP_TO_EDGE);
		}
		GFX.texDisable(target);
	}
	
	public void disable() {
		GFX.texDisable(target);
	}
	
	public void destroy() {
		GFX.gl.glDeleteTextures(tex.length, tex, 0);
	}
	
	/**
	 * Equality is identity; hashCode uses name, which stays consistent because an object is always
	 * equal only to itself.
	 */
	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}

}
