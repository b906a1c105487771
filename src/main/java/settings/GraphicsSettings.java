/*
 * Holds the game's graphics options as public fields. Each field carries a display name, a
 * serializer comment, and Decorations that give ranges, suggested values, dependencies and whether
 * a change needs a restart. save writes the whole object to graphics.txt. Two fields route changes
 * through the setters named in UseSetter, so the running game reacts at once. The last two methods
 * turn the stored options into rendering decisions.
 */
package settings;

import graphics.GFX;

import main.GameStateManager;
import main.Main;

import owg.shallowserializer.ShallowSerializer;

import util.PN;

public class GraphicsSettings implements Writable{
	public static final String FILE_NAME="graphics.txt";
	/**
	 * One serializer instance, built for this class, is shared by every GraphicsSettings save.
	 */
	public static ShallowSerializer<GraphicsSettings>serializer=new ShallowSerializer<>(GraphicsSettings.class);
	//GFX settings
	@PN(value="Post Processing")
	@ShallowSerializer.Comment("Defines how the game image should be filtered. Greatly improves visual fidelity at the cost of GPU performance.")
	@ShallowSerializer.PrintEnumConstants
	@Decorations.DelayedLive
	public GraphicsEnums.Bloom bloom=GraphicsEnums.Bloom.OFF;
	@PN(value="Framebuffer Objects")
	@ShallowSerializer.Comment("Whether to use framebuffer objects. This may improve GPU performance, but antialiasing will not work, and some older GPUs lack proper support for framebuffer objects.")
	@Decorations.DelayedLive
	public boolean useFBO=false;
	
	/**
	 * Range is 1 to 4 samples. The DependsOn decoration ties it to useFBO being 0 (off), and value
	 * 1 is shown as off.
	 */
	@PN(value="Antialiasing")
	@ShallowSerializer.Comment(value="The number of samples per pixel, leading to smoother object outlines at the cost of GPU performance. Set to 1x for no antialiasing. Does not work with framebuffer objects!")
	@Decorations.Min(1)@Decorations.Max(4)@Decorations.Suffix("x")
	@Decorations.NamedValue(value=1,name="1x(off)")
	@Decorations.DependsOn(field="useFBO",value=0)
	@Decorations.RequiresRestart
	public int numSamples=1;
	@PN(value="Frame Rate Limit")
	@ShallowSerializer.Comment(value="The maximum number of frames per second. 60 is recommended for high end computers. 30 is recommended otherwise to prevent stuttering.")
	@Decorations.Min(15)@Decorations.Max(120)@Decorations.Suggested({15,30,60,90,120})
	@Decorations.Suffix("Hz")
	@Decorations.UseSetter("setMaxFPS")
	public int maxFPS=30;
	/**
	 * Stores the new limit, then restarts the animator so the new frame rate applies without
	 * restarting the game.
	 */
	public void setMaxFPS(final int fps){
		this.maxFPS=fps;
		GameStateManager.restartAnimator();
	}
	
	@PN(value="Vertical Sync")
	@ShallowSerializer.Comment(value="Whether to synchronize frame updates with vertical blanks. Removes tearing artifacts in the image, but may significantly reduce frame rate.")
	@Decorations.UseSetter("setVerticalSync")
	public boolean verticalSync=false;
	/**
	 * Updates the field and passes the value straight to GFX, so vertical sync changes while the
	 * game runs.
	 */
	public void setVerticalSync(final boolean vsync){
		this.verticalSync=vsync;
		GFX.setVSync(vsync);
	}
	@PN(value="Dynamic Water")
	@ShallowSerializer.Comment(value="Whether water should be animated. Increases visual fidelity at the cost of CPU and GPU performance.")
	public boolean dynamicWater=false;
	/**
	 * Each step skips twice as many vertices: power p keeps 1 in 2^p, so 0 keeps all of them and 4
	 * keeps 1/16.
	 */
	@PN(value="Heightmap Simplification")
	@ShallowSerializer.Comment(value="Indicates how many vertices should be skipped when rendering distant heightmaps, reducing GPU load at the cost of visual fidelity.")
	@Decorations.Min(0)@Decorations.Max(4)@Decorations.NamedValue(value={0,1,2,3,4},name={"1/1(No Skip)","1/2","1/4","1/8","1/16"})
	public int heightMapSkipPower=2;
	@PN(value="Enable 3D Textures")
	@ShallowSerializer.Comment(value="Whether to allow the use of 3D textures. Increases visual fidelity at the cost of video memory. Some older GPUs do not support 3D textures.")
	@Decorations.RequiresRestart
	public boolean use3DTextures=false;
	@PN(value="Non-power-of-2 Textures")
	@ShallowSerializer.Comment(value="Whether to allow textures of any size without padding. This reduces video memory usage, but some older GPUs require sizes to conform to powers of two.")
	@Decorations.RequiresRestart
	public boolean npots=false;
	@PN(value="Texture Interpolation")
	@ShallowSerializer.Comment(value="Whether to use bilinear interpolation on ordinary textures. It is recommended to leave this on.")
	@Decorations.RequiresRestart
	public boolean bilinear=true;
	@PN(value="Censorship")
	@ShallowSerializer.Comment(value="Whether to remove some lewd or grim game elements.")
	public boolean censorship=true;
	@PN(value="Vertex Buffer Objects")
	@ShallowSerializer.Comment(value="Whether to use vertex buffer objects. This may significantly increase GPU performance, but is incompatible with some older GPUs.")
	@Decorations.RequiresRestart
	public boolean useVBO=false;
	@PN(value="Use 16 bit ints")
	@ShallowSerializer.Comment(value="When, if ever, to use 16 bit ints for model data. This may increase or decrease performance depending on the GPU model.")
	@ShallowSerializer.PrintEnumConstants
	@Decorations.RequiresRestart
	public GraphicsEnums.ShortFunction useShort=GraphicsEnums.ShortFunction.WHEN_NON_ATI_OR_VERTEX_ARRAYS;
	@PN(value="Use Display Lists")
	@ShallowSerializer.Comment(value="When, if ever, to use display lists. This may increase or decrease performance depending on the GPU model.")
	@ShallowSerializer.PrintEnumConstants
	@Decorations.RequiresRestart
	public GraphicsEnums.DisplayList useDisplayLists=GraphicsEnums.DisplayList.NEVER;
	
	/**
	 * Writes every serialized field to graphics.txt through the shared serializer.
	 */
	@Override
	public void save(){
		serializer.write(FILE_NAME,this);
	}
	//convenience methods for rendering
	public boolean forceDirectBuffers(){
		// Direct buffers are requested exactly when vertex buffer objects are turned off.
		return !useVBO;
	}
	public boolean useShort(){
		// Decides on 16 bit model data in three steps. ALWAYS wins outright. On any vendor other
		// than AMD/ATI, the two NON_ATI options say yes. Otherwise shorts are used only for plain
		// vertex arrays, meaning no VBOs and display lists set to NEVER. Example: on AMD with the
		// default WHEN_NON_ATI_OR_VERTEX_ARRAYS, useVBO false gives true and useVBO true gives
		// false.
		if(useShort==GraphicsEnums.ShortFunction.ALWAYS)
			return true;
		if(Main.gpuVendor!=Main.GPU.AMD_ATI&&(useShort==GraphicsEnums.ShortFunction.WHEN_NON_ATI||useShort==GraphicsEnums.ShortFunction.WHEN_NON_ATI_OR_VERTEX_ARRAYS)){
			return true;
		}else{
			if(useVBO||useDisplayLists!=GraphicsEnums.DisplayList.NEVER){
				return false;
			}else{
				return useShort==GraphicsEnums.ShortFunction.WHEN_VERTEX_ARRAYS||useShort==GraphicsEnums.ShortFunction.WHEN_NON_ATI_OR_VERTEX_ARRAYS;
			}
		}
	}
}
