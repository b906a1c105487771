package settings;

/**
 * The multiple-choice graphics options of GraphicsSettings.
 */
public class GraphicsEnums{
	/**
	 * Post processing: none, fixed function bloom, bloom shader, or bloom with screen space ambient occlusion.
	 */
	public enum Bloom{
		OFF,
		FFP,
		GLSL,
		SSSAO_GLSL
	}
	/**
	 * When static geometry is compiled into display lists.
	 */
	public enum DisplayList{
		NEVER,
		WHEN_NO_VBO,
		ALWAYS
	}
	/**
	 * When model data uses 16 bit ints, see GraphicsSettings.useShort().
	 */
	public enum ShortFunction{
		ALWAYS,
		WHEN_NON_ATI,
		WHEN_VERTEX_ARRAYS,
		WHEN_NON_ATI_OR_VERTEX_ARRAYS
	}
}
