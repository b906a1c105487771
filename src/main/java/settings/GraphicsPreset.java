/*
 * Named bundles of graphics settings. Each constant's getDefaults builds a fresh GraphicsSettings
 * and overrides selected fields, leaving the rest at that class's field initializers. COMPATIBLE
 * does not override the method, so it returns the untouched defaults. The text given to each
 * constant is what toString returns, for display.
 */
package settings;

public enum GraphicsPreset implements Preset<GraphicsSettings>{
	COMPATIBLE("Compatible"),//the basic default settings
	FASTEST("Fastest"){
		@Override public GraphicsSettings getDefaults(){
			GraphicsSettings preset=new GraphicsSettings();
			preset.bilinear=false;
			
			preset.npots=true;
			preset.useDisplayLists=GraphicsEnums.DisplayList.WHEN_NO_VBO;
			preset.useFBO=true;
			preset.useVBO=true;
			return preset;
		}
	},
	MEDIUM("Medium"){
		@Override public GraphicsSettings getDefaults(){
			GraphicsSettings preset=new GraphicsSettings();
			preset.bloom=GraphicsEnums.Bloom.GLSL;
			// heightMapSkipPower 3 renders distant heightmaps with 1/8 of the vertices, against 2
			// (1/4) in High and 1 (1/2) in Maximum.
			preset.heightMapSkipPower=3;
			preset.npots=true;
			preset.useDisplayLists=GraphicsEnums.DisplayList.WHEN_NO_VBO;
			preset.use3DTextures=true;
			preset.useFBO=true;
			preset.useVBO=true;
			return preset;
		}
	},
	HIGH("High"){
		@Override public GraphicsSettings getDefaults(){
			GraphicsSettings preset=new GraphicsSettings();
			preset.bloom=GraphicsEnums.Bloom.SSSAO_GLSL;
			preset.censorship=false;
			preset.dynamicWater=true;
			preset.heightMapSkipPower=2;
			preset.maxFPS=60;
			preset.npots=true;
			preset.useDisplayLists=GraphicsEnums.DisplayList.WHEN_NO_VBO;
			preset.use3DTextures=true;
			preset.useFBO=true;
			preset.useVBO=true;
			return preset;
		}
	},
	/**
	 * Unlike the other non-default presets, this one leaves useFBO at its false default and raises
	 * numSamples to 4; antialiasing is declared as depending on useFBO being off.
	 */
	MAXIMUM("Maximum"){
		@Override public GraphicsSettings getDefaults(){
			GraphicsSettings preset=new GraphicsSettings();
			preset.bloom=GraphicsEnums.Bloom.SSSAO_GLSL;
			preset.censorship=false;
			preset.dynamicWater=true;
			preset.heightMapSkipPower=1;
			preset.maxFPS=60;
			preset.npots=true;
			preset.useDisplayLists=GraphicsEnums.DisplayList.WHEN_NO_VBO;
			preset.use3DTextures=true;
			preset.numSamples=4;
			preset.useVBO=true;
			return preset;
		}
	};
	final String text;
	GraphicsPreset(final String text){
		this.text=text;
	}
	@Override
	public String toString(){
		return this.text;
	}
	@Override public GraphicsSettings getDefaults(){
		final GraphicsSettings preset=new GraphicsSettings();
		return preset;
	}
}
