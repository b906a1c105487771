package mechanics.books;

import graphics.BlendMode;
import graphics.GFX;

/**
 * Represents a single sheet of paper inside a book
 */
public class Page {

	/**
	 * Offsets are in the 512-unit page space used by PageRenderer. texture is the background name,
	 * and the renderer appends "Torn" for missing pages.
	 */
	public static enum Type {
		PAPERCLIP("paperclipPaper", BlendMode.MULTIPLY_RGB, GFX.BLACK, 1, 32, 32, 0, 0),
		BLUEPRINT("blueprintPaper", BlendMode.ADD_RGB, new float[] {1, 1, 1, 0.95f}, 0.85f, 36, 36, 36, 36),
		BOOKPAPER("bookPaper", BlendMode.MULTIPLY_RGB, GFX.BLACK, 1, 32, 32, 0, 0),
		BOOKCOVER("bookCoverPaper", BlendMode.MULTIPLY_RGB, GFX.BLACK, 1, 32, 32, 0, 0),
		/**
		 * Text starts at x 107 and the image at x 75, leaving the left margin of this paper free.
		 */
		SKETCHPAPER("sketchPaper", BlendMode.MULTIPLY_RGB, GFX.BLACK, 0.75f, 107, 32, 75, 0);
		public final float[] textColor;
		public final String texture;
		public final BlendMode bm;
		public final float intensity;
		public final int txtXOffset, txtYOffset, imgXOffset, imgYOffset; 
		private Type(String texture, BlendMode bm, float[] textColor, float intensity, int txtXOffset, int txtYOffset, int imgXOffset, int imgYOffset) {
			this.texture = texture;
			this.textColor = textColor;
			this.bm = bm;
			this.intensity = intensity;
			this.txtXOffset = txtXOffset;
			this.txtYOffset = txtYOffset;
			this.imgXOffset = imgXOffset;
			this.imgYOffset = imgYOffset;
		}
	}
	
	/**
	 * Package-private so that BookCollection can fill them while it parses a layout file.
	 */
	int index;
	String image, key, text, aux;
	float scale = 1;
	/**
	 * Pages that come from a layout without "type:", "scale:" or "renderer:" lines use these
	 * defaults.
	 */
	Type type = Type.PAPERCLIP;
	PageRenderer renderer = PageRenderer.instance();
	Page() {
		// Only to be created from BookCollection
	}
	public Page(final Type type, final int index, final String image, final String key, final String text, float scale) {
		// A null type keeps the PAPERCLIP default.
		if(type != null)
			this.type = type;
		this.index = index;
		this.image = image;
		this.key = key;
		this.text = text;
		this.scale = scale;
	}
	
	@Override
	public String toString() {
		return "Page "+index+"(img="+getImage()+", key="+getKey()+")";
	}

	/** Return the image file name, can be null */
	public String getImage() {
		return image;
	}

	/** Return the translation key, can be null */
	public String getKey() {
		return key;
	}

	/** Return the text written on the page, can be null */
	public String getText() {
		return text;
	}

	/** Return the background paper type */
	public Type getType() {
		return type;
	}

	/** Return the scale of the page image */
	public float getScale() {
		return scale;
	}
	
	/** Return the page index starting from 0 */
	public int getIndex() {
		return index;
	}
	
	/** Return this page's PageRenderer instance */
	public PageRenderer getPageRenderer() {
		return renderer;
	}
	
	/** Return this page's AUX field */
	public String getAux() {
		return aux;
	}
}
