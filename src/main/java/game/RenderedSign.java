/*
 * Draws a box-shaped sign whose front face shows text that is rasterized with AWT into an alpha
 * texture. The face, side and back models are static and shared by every instance; the first
 * constructor call builds them. Editor calls to setParameterValue change fields and set dirty when
 * the text layout changes. The next render, which needs a current GL context, rebuilds the text
 * texture and then draws the sides, back, face and text overlay. Texture slot 0 is the face
 * texture and any other slot is the side texture.
 */
package game;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import gui.Fonts;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;

import main.Main;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Compass;
import util.PN;
import util.SP;
import util.V3D;

/**A signpost that renders its text on a texture**/
public class RenderedSign extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, Customizable, Texturable.TextureRepeatable, Colorable{
	
	/**
	 * Each model spans -1..1 on all axes: the face quad lies at x=+1, the back quad at x=-1, and
	 * the side model holds the four quads at y=±1 and z=±1.
	 */
	static HPRF sideModel = null, faceModel = null, backModel = null;
	
	String[] text;
	Fonts font;
	int textSize;
	/**
	 * Every size is a power of two, so the gray rows uploaded in genRenderedTexture always have a
	 * length that is a multiple of four bytes.
	 */
	enum Resolution{
		_32(32), _64(64), _128(128), _256(256), _512(512);
		int pixels;
		private Resolution(int n){pixels = n;}
	}
	Resolution textureWidth, textureHeight;
	Tex faceTexture, renderedTexture;
	Compass textOrientation;
	int border;
	float zScale;
	/**
	 * Set when text, font, size, orientation, border or texture size changes; render consumes it
	 * by regenerating renderedTexture before drawing.
	 */
	boolean dirty;
	float emission, faceHRepeat, faceVRepeat, sideHRepeat, sideVRepeat;
	/**
	 * Passed to glColor4fv, so it needs at least four floats.
	 */
	float[] textColor;
	
	public enum Parameters{
		/**
		 * TEXT splits on newlines and keeps empty strings, so blank lines survive editing and
		 * still take up a line of layout.
		 */
		FONT, @SP.Delimiters(display = "\n", split = "\n", retainEmptyStrings = true)
		TEXT, TEXT_SIZE, TEXT_ORIENTATION, BORDER, TEXT_COLOR, TEXTURE_WIDTH, TEXTURE_HEIGHT, EMISSION;
	}
	
	public RenderedSign(V3D position, @PN("Text") @SP.Delimiters(display = "\n", split = "\n",
			retainEmptyStrings = true)String[] text,
			@SP.Texture @PN("Face Texture") String faceTexture,
			@SP.Texture @PN("Side Texture") String sideTexture,
			@PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale){
		// renderedTexture stays null until the first render, because dirty starts true and
		// genRenderedTexture needs the GL context.
		super(position);
		genModels();
		this.text = text;
		this.font = Fonts.COURIER_NEW;
		this.textSize = 26;
		this.textOrientation = Compass.CENTER;
		this.textColor = GFX.BLACK;
		this.faceTexture = faceTexture == null ? null : GFX.tex(faceTexture);
		this.tex = sideTexture == null ? null : GFX.tex(sideTexture);
		this.textureWidth = Resolution._128;
		this.textureHeight = Resolution._64;
		this.renderedTexture = null;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		this.faceHRepeat = 1;
		this.faceVRepeat = 1;
		this.sideHRepeat = 0.1f;
		this.sideVRepeat = 1;
		this.dirty = true;
		this.emission = 0;
	}
	
	/**
	 * Guarded only by faceModel, so all three models are built together, once per process, on the
	 * first constructor call.
	 */
	private void genModels(){
		if(faceModel == null){
			faceModel = GFX.genHPRF(GL.GL_STATIC_DRAW, 5, true, false, false, true, false, "SignF");
			faceModel.addVertex(new VertexF(new float[]{1, 1, 1}, new float[]{1, 0, 0}, null, new float[]{0, 0}, null));
			faceModel.addVertex(new VertexF(new float[]{1, 1, -1}, new float[]{1, 0, 0}, null, new float[]{0, 1}, null));
			faceModel.addVertex(new VertexF(new float[]{1, -1, 1}, new float[]{1, 0, 0}, null, new float[]{1, 0}, null));
			faceModel.addVertex(new VertexF(new float[]{1, -1, -1}, new float[]{1, 0, 0}, null, new float[]{1, 1}, null));
			faceModel.quad(true);
			faceModel.end();
			sideModel = GFX.genHPRF(GL.GL_STATIC_DRAW, 4, true, false, false, true, false, "SignS");
			sideModel.addVertex(new VertexF(new float[]{-1, 1, 1}, new float[]{0, 1, 0}, null, new float[]{0, 0}, null));
			sideModel.addVertex(new VertexF(new float[]{-1, 1, -1}, new float[]{0, 1, 0}, null, new float[]{0, 1}, null));
			sideModel.addVertex(new VertexF(new float[]{1, 1, 1}, new float[]{0, 1, 0}, null, new float[]{1, 0}, null));
			sideModel.addVertex(new VertexF(new float[]{1, 1, -1}, new float[]{0, 1, 0}, null, new float[]{1, 1}, null));
			sideModel.quad(true);
			sideModel.addVertex(new VertexF(new float[]{1, -1, 1}, new float[]{0, -1, 0}, null, new float[]{0, 0}, null));
			sideModel.addVertex(new VertexF(new float[]{1, -1, -1}, new float[]{0, -1, 0}, null, new float[]{0, 1}, null));
			sideModel.addVertex(new VertexF(new float[]{-1, -1, 1}, new float[]{0, -1, 0}, null, new float[]{1, 0}, null));
			sideModel.addVertex(new VertexF(new float[]{-1, -1, -1}, new float[]{0, -1, 0}, null, new float[]{1, 1}, null));
			sideModel.quad(true);
			sideModel.addVertex(new VertexF(new float[]{-1, 1, 1}, new float[]{0, 0, 1}, null, new float[]{0, 0}, null));
			sideModel.addVertex(new VertexF(new float[]{1, 1, 1}, new float[]{0, 0, 1}, null, new float[]{1, 0}, null));
			sideModel.addVertex(new VertexF(new float[]{-1, -1, 1}, new float[]{0, 0, 1}, null, new float[]{0, 1}, null));
			sideModel.addVertex(new VertexF(new float[]{1, -1, 1}, new float[]{0, 0, 1}, null, new float[]{1, 1}, null));
			sideModel.quad(true);
			sideModel.addVertex(new VertexF(new float[]{-1, -1, -1}, new float[]{0, 0, -1}, null, new float[]{0, 0}, null));
			sideModel.addVertex(new VertexF(new float[]{1, -1, -1}, new float[]{0, 0, -1}, null, new float[]{1, 0}, null));
			sideModel.addVertex(new VertexF(new float[]{-1, 1, -1}, new float[]{0, 0, -1}, null, new float[]{0, 1}, null));
			sideModel.addVertex(new VertexF(new float[]{1, 1, -1}, new float[]{0, 0, -1}, null, new float[]{1, 1}, null));
			sideModel.quad(true);
			sideModel.end();
			backModel = GFX.genHPRF(GL.GL_STATIC_DRAW, 5, true, false, false, true, false, "SignB");
			backModel.addVertex(new VertexF(new float[]{-1, -1, 1}, new float[]{-1, 0, 0}, null, new float[]{0, 0}, null));
			backModel.addVertex(new VertexF(new float[]{-1, -1, -1}, new float[]{-1, 0, 0}, null, new float[]{0, 1}, null));
			backModel.addVertex(new VertexF(new float[]{-1, 1, 1}, new float[]{-1, 0, 0}, null, new float[]{1, 0}, null));
			backModel.addVertex(new VertexF(new float[]{-1, 1, -1}, new float[]{-1, 0, 0}, null, new float[]{1, 1}, null));
			backModel.quad(true);
			backModel.end();
		}
	}
	
	/**
	 * Goes through setParameterValue so that an unchanged text does not force a texture rebuild.
	 */
	public void setText(String[] newText){setParameterValue(Parameters.TEXT, newText);}
	
	/**
	 * value must match the property's type: the casts throw ClassCastException otherwise, and a
	 * non-Parameters enum fails at the first cast. EMISSION and TEXT_COLOR do not set dirty
	 * because render reads them directly on every frame.
	 */
	public void setParameterValue(Enum<?> property, Object value) throws Operation.OperationFailedException{
		switch((Parameters)property){
			case EMISSION: emission = (float)value; break;
			case TEXT:
				// Arrays.equals compares line by line, so a new array holding the same lines
				// leaves the texture as it is.
				if(!Arrays.equals(text, (String[]) value)) {
					text = (String[]) value;
					dirty = true;
				}
				break;
			case FONT:
				if(!font.equals(value)){
					font = (Fonts)value;
					dirty = true;
				}
				break;
			case TEXT_SIZE:
				if(textSize != (int)value){
					textSize = (int)value;
					dirty = true;
				}
				break;
			case TEXT_ORIENTATION:
				if(textOrientation != value){
					textOrientation = (Compass)value;
					dirty = true;
				}
				break;
			case TEXT_COLOR: textColor = (float[])value; break;
			case BORDER:
				if(border != (int)value){
					border = (int)value;
					dirty = true;
				}
				break;
			case TEXTURE_WIDTH:
				if(textureWidth != value){
					textureWidth = (Resolution)value;
					dirty = true;
				}
				break;
			case TEXTURE_HEIGHT:
				if(textureHeight != value){
					textureHeight = (Resolution)value;
					dirty = true;
				}
				break;
		default:
			System.err.println("Warning: Unknown parameter: " + property + " of " + this);
		}
	}

	public Object getParameterValue(Enum<?> property){
		switch((Parameters)property){
			case EMISSION: return emission;
			case TEXT: return text;
			case FONT: return font;
			case TEXT_SIZE: return textSize;
			case TEXT_ORIENTATION: return textOrientation;
			case TEXT_COLOR: return textColor;
			case BORDER: return border;
			case TEXTURE_WIDTH: return textureWidth;
			case TEXTURE_HEIGHT: return textureHeight;
		default:
			System.err.println("Warning: Unknown parameter: " + property + " of " + this);
			return null;
		}
	}

	public boolean isParameterEnabled(Enum<?> property){return true;}
	public Enum<?>[] getParameterNames(){return Parameters.values();}
	
	/**
	 * Only the geometry is scaled; the texture repeat values are not adjusted, so textures stretch
	 * with the scale.
	 */
	public void setScale(float x, float y, float z){xScale = x; yScale = y; zScale = z;}
	public float getZScale(){return zScale;}
	/**
	 * Nothing here depends on the transformation, because render reads transformationMatrix on
	 * every frame.
	 */
	protected void transformationChangedExt(byte mask){}

	
	/**
	 * subImage is ignored, consistent with getSubImage always returning 0.
	 */
	public void setTexture(int slot, Tex tex, int subImage){
		if(slot == 0) faceTexture = tex;
		else this.tex = tex;
	}
	public Tex getTexture(int slot){
		if(slot == 0) return faceTexture;
		else return tex;
	}
	public int getSubImage(int slot){return 0;}
	public boolean allowTextureNull(int slot){return true;}
	public String getTextureDescription(int slot){
		if(slot == 0) return "Face texture";
		else return "Side texture";
	}
	public int getNumTextureSlots(){return 2;}
	public String getTextureFilter(){return null;}
	/**
	 * render applies these repeats as scales of the GL texture matrix.
	 */
	public void setRepeat(int slot, float x, float y){
		if(slot == 0){
			faceHRepeat = x;
			faceVRepeat = y;
		}
		else{
			sideHRepeat = x;
			sideVRepeat = y;
		}
	}
	public float getHRepeat(int slot){
		if(slot == 0) return faceHRepeat;
		else return sideHRepeat;
	}
	public float getVRepeat(int slot){
		if(slot == 0) return faceVRepeat;
		else return sideVRepeat;
	}
	
	/**
	 * The emission is black mixed toward the colour by the emission factor, so at 0 the sign does
	 * not glow.
	 */
	public void render(){
		BlendMode.NORMAL.set();
		if(dirty){
			genRenderedTexture();
			dirty = false;
		}
		GL2 gl = GFX.gl;
		gl.glColor3fv(color, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.mix4f(GFX.BLACK, color, emission), 0);
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScalef(xScale, yScale, zScale);
		// Texture coordinates are scaled by the side repeat for the sides and by the face repeat
		// for the back and the face, each inside its own texture-matrix push.
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		gl.glScalef(sideHRepeat, sideVRepeat, 1);
		if(tex != null) tex.enable(0);
		sideModel.render();
		gl.glPopMatrix();
		gl.glPushMatrix();
		gl.glScalef(faceHRepeat, faceVRepeat, 1);
		// The side texture is still bound at this point, so the back shows the side texture tiled
		// with the face repeat.
		backModel.render();
		GFX.texDisable();
		// With no face texture the face is drawn untextured in the base colour.
		if(faceTexture != null) faceTexture.enable(0);
		faceModel.render();
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		// The text quad is shifted 0.05 model units along +x, in front of the face, to avoid
		// z-fighting. Depth writes are off so this overlay does not change the depth buffer.
		gl.glDepthMask(false);
		gl.glTranslatef(0.05f, 0, 0);
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.mix4f(GFX.BLACK, textColor, emission), 0);
		// The alpha-only texture supplies coverage and this colour supplies the tint, so the text
		// colour can change without a rebuild.
		gl.glColor4fv(textColor, 0);
		renderedTexture.enable(0);
		faceModel.render();
		GFX.texDisable();
		gl.glDepthMask(true);
		// Restores the shared emission value so later objects are not lit with this sign's
		// emission.
		gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
		gl.glPopMatrix();
	}
	
	/**
	 * The old GL texture is destroyed first so each rebuild does not leak texture memory.
	 */
	private void genRenderedTexture(){
		if(renderedTexture != null) renderedTexture.destroy();
		int width = textureWidth.pixels, height = textureHeight.pixels;
		Font awtFont = font.font.deriveFont(Font.PLAIN, textSize);
		int[] rasterWidths = new int[text.length];
		FontRenderContext frc = new FontRenderContext(null, true, false);
		// The height comes from a fixed sample string, so the line spacing does not depend on
		// which characters the text contains.
		LineMetrics lineMetrics = awtFont.getLineMetrics("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!?", frc);
		int x0, y0, yr, lineHeight = (int) lineMetrics.getHeight();
		// The border terms cancel at a dx of 0.5 and push the anchor inward at the edges. With a
		// width of 128 and a border of 4, a dx of 0 gives x0=4, 0.5 gives 64 and 1 gives 124.
		x0 = (int) (textOrientation.dx * width + (0.5 - textOrientation.dx) * 2 * border);
		y0 = (int) (textOrientation.dy * height + (0.5 - textOrientation.dy) * 2 * border);
		// yr shifts the block up by the dy fraction of its total height, then moves down by the
		// first line's ascent (getY is negative). For example, dy 0.5, lineHeight 30, two lines
		// and getY -24 give yr=-6; with y0=32 the baselines fall at 26 and 56.
		yr = (int) (-textOrientation.dy * lineHeight * text.length);
		for(int i = 0; i < text.length; ++i){
			Rectangle2D bounds = awtFont.getStringBounds(text[i], frc);
			if(i == 0) yr -= bounds.getY();
			// Widths are rounded up, and the draw loop subtracts width×dx, so a dx of 0.5 centres
			// each line on x0.
			rasterWidths[i] = (int) Math.ceil(bounds.getWidth());
		}
		// White glyphs on a black background: each gray byte becomes the texel's alpha.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		Graphics canvas = image.getGraphics();
		canvas.setColor(Color.BLACK);
		canvas.fillRect(0, 0, width, height);
		canvas.setColor(Color.WHITE);
		if(canvas instanceof Graphics2D) ((Graphics2D)canvas).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		canvas.setFont(awtFont);
		for(int i = 0; i < text.length; ++i)
			canvas.drawString(text[i], x0 - (int)(rasterWidths[i] * textOrientation.dx), y0 + yr + lineHeight * i);
		canvas.dispose();
		canvas = null;
		// getDataElements fills only the first width×height bytes, one per pixel in row order,
		// which is what the single-channel upload reads.
		ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
		image.getRaster().getDataElements(0, 0, width, height, buf.array());
		image.flush();
		image = null;
		GL2 gl = GFX.gl;
		int[] tex = new int[1];
		gl.glGenTextures(1, tex, 0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, tex[0]);
		// Clamping keeps glyph pixels at one edge from bleeding into the opposite edge when the
		// texture is sampled.
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, Main.gfxSettings.bilinear ?
			GL.GL_LINEAR : GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
		// GL_ALPHA with unsigned bytes maps each gray value directly to opacity.
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_ALPHA, width, height, 0, GL.GL_ALPHA,
				GL.GL_UNSIGNED_BYTE, buf);
		buf = null;
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		// The raw GL texture id is wrapped in a Tex so that render can enable it and the next
		// rebuild can destroy it.
		renderedTexture = new Tex("Signpost: " + text, tex, GL.GL_TEXTURE_2D, width, height, 1);
	}
	
}
