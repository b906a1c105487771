/*
 * Shows a full-screen overlay. A colored background fades in while a separate thread reads the
 * illustration file. The image then fades in, holds and fades out, after which an optional
 * callback runs and the entity destroys itself. Alarms 0 to 3 drive the sequence, and each trigger
 * in alarmTriggered normally sets the next. render derives the alphas and the image's shrink or
 * slide from whichever alarm is still counting, and alarmTriggered uploads the decoded image as a
 * GL texture that destroy releases.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import graphics.GFX;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.imageio.ImageIO;

import main.Scene;

import util.Compass;
import util.V3D;

public class StreamingIllustration extends Entity{
	
	private static final HashMap<String, Integer> cycles = new HashMap<>();
	/**
	 * Returns 0 on a key's first call, then one more on each call, wrapped by limit: with limit 3,
	 * successive calls give 0, 1, 2, 0. reset makes the next call return 0 again.
	 */
	public static int getAndIncrement(String key, int limit) {
		Integer i = cycles.get(key);
		if(i == null) {
			i = 0;
		}else
			i++;
		if(i >= limit)
			i %= limit;
		cycles.put(key, i);
		return i;
	}
	public static void reset(String key) {
		cycles.remove(key);
	}
	
	public static final Runnable RELOAD_LAST_CHECKPOINT = new Runnable() {
		
		@Override
		public void run() {
			Root.reloadLastCheckpoint();
		}
	};

	private Thread loader;
	/**
	 * Written by the loader thread and read on the GL thread only after loader.join; cleared once
	 * uploaded.
	 */
	private volatile BufferedImage img;
	/**
	 * GL texture name; 0 means nothing has been uploaded, and render and destroy both check for
	 * it.
	 */
	private int illustration = 0;
	private float tx, ty;
	public final short bgFadeInTime;
	public boolean bgFadeInAlpha = true;
	public short imgFadeInTime, imgPrevailTime, imgFadeOutTime;
	public String imgFadeInSound, imgFadeOutSound;
	private final Runnable onCompleteAction;
	private final Compass alignment;
	private int imgW, imgH;
	public float[] imgColor;
	
	public StreamingIllustration(short bgFadeInTime, String illustrationFname, Compass imageAlignment, Runnable onCompleteAction) {
		this(GFX.WHITE, bgFadeInTime, illustrationFname, GFX.WHITE, imageAlignment, onCompleteAction);
	}
	
	public StreamingIllustration(float[] bgColor, short bgFadeInTime, String illustrationFname, float[] illusColor, Compass imageAlignment, Runnable onCompleteAction) {
		super(new V3D(), -2147483639);
		this.alignment = imageAlignment;
		imgColor = illusColor;
		color = bgColor;
		// Decodes the file while the background fades in; a read failure leaves img null, so only
		// the background is drawn.
		loader = new Thread() {
			public void run() {
				try {
					img = ImageIO.read(new File("res/adHocTextures", illustrationFname));
				}catch(IOException e) {
					e.printStackTrace();
					img = null;
				}
			}
		};loader.start();
		this.onCompleteAction = onCompleteAction;
		this.bgFadeInTime = bgFadeInTime;
		imgFadeInTime = 8;
		imgFadeInSound = "whoosh3";
		imgPrevailTime = 42;
		imgFadeOutTime = 15;
		imgFadeOutSound = null;
		alarm[0] = bgFadeInTime;
		setName(illustrationFname);
	}
	
	public void alarmTriggered(int index) {
		if(index==0) {
			alarm[1] = imgFadeInTime;	
			try {
				// Blocks until decoding ends, so a background fade shorter than the file read
				// stalls here.
				loader.join();
			}catch(InterruptedException e) {
				e.printStackTrace();
			}
			loader = null;
			if(img != null) {
				if(img.getType() != BufferedImage.TYPE_3BYTE_BGR) {
					System.out.println("Input image "+getName()+" was of type "+GFX.getBufferedImageTypeString(img.getType())+", converting to 3-Byte RGB");
					img = GFX.make3ByteCopy(img);
				}
				int[] b = new int[1];
				GL2 gl = GFX.gl;
				gl.glGenTextures(1, b, 0);
				illustration = b[0];
				gl.glBindTexture(GL.GL_TEXTURE_2D, illustration);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
				gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
				imgW = img.getWidth();
				imgH = img.getHeight();
				byte[] pixels = new byte[GLBuffers.sizeof(gl, new int[1], GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, imgW, imgH, 1, false)];
				img.getRaster().getDataElements(0, 0, imgW, imgH, pixels);
				int texW = GLBuffers.getNextPowerOf2(imgW);
				int texH = GLBuffers.getNextPowerOf2(imgH);
				// Example: a 600x400 image goes into a 1024x512 texture, so tx = 599.5/1024 ≈
				// 0.585 and ty = 399.5/512 ≈ 0.780. Only the image's corner is filled, by
				// glTexSubImage2D.
				tx = (imgW-0.5f)/texW;
				ty = (imgH-0.5f)/texH;
				gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, texW, texH, 0, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, null);
				gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, imgW, imgH, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
				gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
				img = null;
			}
			if(imgFadeInSound != null)
				Audio.play(imgFadeInSound, null, 1, null, 1);
		}else if(index==1) {
			// With imgPrevailTime 0 or less, no further alarm is set, so the image stays until
			// complete or destroy is called.
			if(imgPrevailTime > 0)
				alarm[2] = imgPrevailTime;
		}else if(index==2) {
			alarm[3] = imgFadeOutTime;
			if(imgFadeOutSound != null)
				Audio.play(imgFadeOutSound, null, 1, null, 1);
		}else if(index==3) {
			complete();
		}
	}
	
	public void complete() {
		if(!isDestroyed()) {
			if(onCompleteAction != null)
				onCompleteAction.run();
			// Checked again because the callback may itself have destroyed this entity.
			if(!isDestroyed())
				destroy();
		}
	}
	
	public void destroy() {
		super.destroy();
		if(illustration != 0)
			GFX.gl.glDeleteTextures(1, new int[] {illustration}, 0);
		illustration = 0;
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		// All attributes are pushed so the depth and color changes are undone at the end;
		// GL_ALWAYS draws the overlay over anything already in the depth buffer.
		gl.glDepthFunc(GL.GL_ALWAYS);
		gl.glDepthMask(true);
		float bgA;
		if(alarm[0] > 0 && bgFadeInAlpha) {
			// Example: bgFadeInTime 30 with alarm[0] at 15 gives alpha 0.5; with bgFadeInAlpha
			// false the background is opaque at once.
			bgA = 1-(float)alarm[0]/bgFadeInTime;
		}else {
			bgA = 1;
		}
		gl.glColor4f(color[0], color[1], color[2], bgA);
		GFX.drawRectangle(0, 0, Scene.width, Scene.height);
		if(illustration != 0) {
			float imgA;
			if(alarm[1] > 0) {
				imgA = 1-(float)alarm[1]/imgFadeInTime;
			}else {
				imgA = 1;
			}
			gl.glColor4f(imgColor[0], imgColor[1], imgColor[2], imgA);
			gl.glBindTexture(GL.GL_TEXTURE_2D, illustration);
			gl.glEnable(GL.GL_TEXTURE_2D);
			float imgAspect = (float)imgW/imgH;
			float screenAspect = (float)Scene.width/Scene.height;
			int h, w;
			// Fits the image inside the screen at its own aspect: a 4:3 image on a 1920x1080
			// screen gets h 1080 and w 1440.
			if(imgAspect < screenAspect) {
				h = Scene.height;
				w = (int)(h * imgAspect);
			}else {
				w = Scene.width;
				h = (int)(w / imgAspect);
			}
			float fadeOut;
			if(alarm[3] > 0) {
				fadeOut = 1-(float)alarm[3]/imgFadeOutTime;
			}else {
				fadeOut = 0;
			}
			// fadeOut runs from 0 to 1 during alarm 3. A centered image shrinks to nothing, while
			// other alignments keep their size and shift by (dx-0.5)*2*w, so dx 1 moves a full
			// width to the right.
			if(alignment == Compass.CENTER) {
				w *= (1-fadeOut);
				h *= (1-fadeOut);
			}	
			int freeW = Scene.width-w;
			int freeH = Scene.height-h;
			int x = (int)(alignment.dx * freeW), y = (int)(alignment.dy * freeH);
			x += fadeOut * (alignment.dx-0.5f)*2 * w;
			y += fadeOut * (alignment.dy-0.5f)*2 * h;
			GFX.drawRectangle(x, y, x+w-0.5f, y+h-0.5f, 0, 0, tx, ty);
			gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		}
		gl.glPopAttrib();
	}
	
}
