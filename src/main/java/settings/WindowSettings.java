/*
 * Window options saved to window.txt through a serializer shared by the class. They cover the
 * fullscreen flag, the chosen fullscreen display mode, the windowed canvas size with minimums of
 * 640 by 360, and which window library to open. save writes all of them at once.
 */
package settings;

import display.DisplayModeID;

import owg.shallowserializer.ShallowSerializer;

import util.PN;

public class WindowSettings implements Writable{
	public static final String FILE_NAME="window.txt";
	public static ShallowSerializer<WindowSettings>serializer=new ShallowSerializer<>(WindowSettings.class);
	@ShallowSerializer.Comment(value="Whether to run the game in full screen mode(Toggle with F4)")
	@PN(value="Start in Fullscreen")
	public boolean isFullscreen=false;
	@ShallowSerializer.Comment(value="The selected display mode, given as width:height:refreshRate")
	public DisplayModeID fullscreenMode=new DisplayModeID();
	@ShallowSerializer.Comment(value="The width of the game canvas in windowed mode.")
	@Decorations.Min(640)
	@PN(value="Window Width")
	public int windowedWidth=864;
	@ShallowSerializer.Comment(value="The height of the game canvas in windowed mode.")
	@Decorations.Min(360)
	@PN(value="Window Height")
	public int windowedHeight=480;
	@ShallowSerializer.Comment(value="Which window library to use. May solve compatibility problems.")
	@PN(value="Window Library")
	public WindowLibrary windowLibrary=WindowLibrary.Swing;
	@Override
	public void save(){
		serializer.write(FILE_NAME,this);
	}
}
