/*
 * Holds one GL blend setup: separate source and destination factors and equations for the RGB and
 * alpha channels, which set() passes to the GL blend calls. Constructing an instance with a
 * non-null name appends it to a shared static list and gives it its position there as index;
 * unnamed instances get -1 and are not listed. getArray hands out an array copy of that list,
 * rebuilt only after a named mode has been added since the previous call.
 */
package graphics;

import java.io.Serializable;
import java.util.ArrayList;

public class BlendMode implements Serializable{

	private static final long serialVersionUID = -7205702810024747661L;
	/**
	 * Must be declared above the constants: static initializers run in textual order, so if this
	 * list were still null when NORMAL is constructed, class initialization would fail with a
	 * NullPointerException.
	 */
	private static ArrayList<BlendMode> modeList=new ArrayList<BlendMode>();
	private static boolean modeArrayOutdated=true;
	/**
	 * Cached snapshot for getArray; the list is copied into it again only when modeArrayOutdated
	 * is set.
	 */
	private static BlendMode[] modeArray=null;
	/**
	 * Named constants take indices in declaration order: NORMAL 0, PREMULTIPLIED 1, ADD_RGB 2,
	 * then SUBTRACT_RGB 3, because the unnamed ADD_ALL between them gets -1.
	 */
	public static final BlendMode NORMAL=new BlendMode(770,771,1,771,32774,"Normal");
	public static final BlendMode PREMULTIPLIED=new BlendMode(1,771,32774,"Premultiplied");
	public static final BlendMode ADD_RGB=new BlendMode(770,1,0,1,32774,"Add");
	public static final BlendMode ADD_ALL=new BlendMode(770,1,32774,null);
	public static final BlendMode SUBTRACT_RGB=new BlendMode(770,1,0,1,32779,"Subtract");
	public static final BlendMode SUBTRACT_ALL=new BlendMode(770,1,32779,null);
	public static final BlendMode SUBTRACT_ALPHA_KEEP_RGB=new BlendMode(0,1,770,1,32779,null);
	public static final BlendMode MULTIPLY_RGB=new BlendMode(774,771,0,1,32774,"Multiply");
	public static final BlendMode MULTIPLY_REVERSE_RGB=new BlendMode(0,769,0,1,32774,"Mult 1-Color");
	public static final BlendMode MAX_ALL=new BlendMode(1,1,32776,null);
	public static final BlendMode MAX_RGB=new BlendMode(1,1,32776,0,1,32774,"Max");
	public static final BlendMode MIN_ALL=new BlendMode(1,1,32775,null);
	public static final BlendMode MIN_RGB=new BlendMode(771,1,32775,0,1,32774,"Min");
	public static final BlendMode INVERT=new BlendMode(775,769,0,1,32774,"Invert");
	public static final BlendMode DST_OVER=new BlendMode(773,772,1,772,32774,"Dst over Src");
	public static final BlendMode ADD_RGB_BEHIND=new BlendMode(773,1,0,1,32774,null);
	public static final BlendMode DST_OVER_PREMULTIPLIED=new BlendMode(773,1,32774,"Dst over premul");
	public static final BlendMode REPLACE=new BlendMode(1,0,32774,"Replace");
	public static final BlendMode REPLACE_RGB_BLEND_ALPHA=new BlendMode(1,0,1,771,32774,null);
	public static final BlendMode KEEP=new BlendMode(0,1,32774,null);
	public static final BlendMode MULTIPLY=new BlendMode(0,768,32774,"Multiply All");
	public static final BlendMode MULTIPLY_ALPHA_ALL=new BlendMode(0,770,32774,null);
	public static final BlendMode MULTIPLY_ALPHA_KEEP_RGB=new BlendMode(0,1,0,770,32774,"Mult Alpha");
	public static final BlendMode MULTIPLY_REVERSE_ALPHA_KEEP_RGB=new BlendMode(0,1,0,771,32774,"Mult 1-Alpha");
	public static final BlendMode BRIGHTEN=new BlendMode(774,1,32774,"Brighten");
	private final int srcRGB;
	private final int dstRGB;
	private final int equationRGB;
	private final int srcAlpha;
	private final int dstAlpha;
	private final int equationAlpha;
	private final String name;
	/**
	 * Position in the static list and in getArray's result, or -1 for unnamed modes; a
	 * deserialized copy keeps the stored value without being added to the list.
	 */
	public final int index;
	
	/**
	 * The argument order differs from the seven-argument form: here both alpha factors come before
	 * the single equation, which is then used for both RGB and alpha.
	 */
	public BlendMode(int srcRGB, int dstRGB, int srcAlpha, int dstAlpha, int equation, String name){
		this(srcRGB,dstRGB,equation,srcAlpha,dstAlpha,equation,name);
	}
	
	/**
	 * Only named modes are registered, and marking the cache outdated makes the next getArray
	 * include this one.
	 */
	public BlendMode(int srcRGB, int dstRGB, int equationRGB, int srcAlpha, int dstAlpha, int equationAlpha, String name) {
		if (name!=null){
			index=modeList.size();
			modeList.add(this);
			modeArrayOutdated=true;
		}else{
			index=-1;
		}
		this.name=name;
		this.srcAlpha=srcAlpha;
		this.srcRGB=srcRGB;
		this.dstAlpha=dstAlpha;
		this.dstRGB=dstRGB;
		this.equationRGB=equationRGB;
		this.equationAlpha=equationAlpha;
	}
	
	/**
	 * Uses the same factor pair for RGB and alpha, with one equation for both.
	 */
	public BlendMode(int srcFactor, int dstFactor, int equation, String name){
		this(srcFactor,dstFactor,srcFactor,dstFactor,equation,name);
	}
	
	@Override
	public String toString(){
		if (name!=null){
			return name;
		}else{
			// Prints the factors as srcRGB, srcAlpha, dstRGB, dstAlpha, which is not the order the
			// constructors take them in.
			return "BlendMode: "+srcRGB+", "+srcAlpha+", "+dstRGB+", "+dstAlpha+", op="+equationRGB+", "+equationAlpha;
		}
	}

	public void set() {
		GFX.gl.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
		GFX.gl.glBlendEquationSeparate(equationRGB, equationAlpha);
	}

	/**
	 * Returns the shared cached array itself, so a caller that writes into it changes what later
	 * callers see until a new named mode forces a rebuild.
	 */
	public static BlendMode[] getArray(){
		if (modeArrayOutdated){
			modeArray=new BlendMode[modeList.size()];
			modeList.toArray(modeArray);
			modeArrayOutdated=false;
		}
		return modeArray;
	}
	
}
