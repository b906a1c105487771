package display;

import java.awt.DisplayMode;

import com.jogamp.newt.MonitorMode;

/**
 * Identifies a display mode by width, height and refresh rate (the bit depth is left out). The text form is
 * width:height:refreshRate. The default id, 0:0:0, is the "null" mode: keep the current mode.
 */
public class DisplayModeID{
	public final int width, height, refreshRate;
	
	/** The null mode. */
	public DisplayModeID(){
		this(0,0,0);
	}
	public DisplayModeID(int width,int height,int refreshRate){
		this.width=width;
		this.height=height;
		this.refreshRate=refreshRate;
	}
	/** The refresh rate is 0 where AWT does not know it. */
	public DisplayModeID(DisplayMode m){
		this(m.getWidth(),m.getHeight(),m.getRefreshRate());
	}
	public DisplayModeID(MonitorMode m){
		this(m.getSurfaceSize().getResolution().getWidth(),m.getSurfaceSize().getResolution().getHeight(),Math.round(m.getRefreshRate()));
	}
	/**
	 * Parses the text form width:height:refreshRate.
	 */
	public DisplayModeID(String text) throws IllegalArgumentException{
		String[] parts=text.split(":");
		if(parts.length!=3)
			throw new IllegalArgumentException("Display mode must be width:height:refreshRate, not "+text);
		this.width=Integer.parseInt(parts[0].trim());
		this.height=Integer.parseInt(parts[1].trim());
		this.refreshRate=Integer.parseInt(parts[2].trim());
	}
	
	public boolean isNull(){
		return width==0&&height==0&&refreshRate==0;
	}
	
	/**
	 * How far this mode is from another; 0 for equal modes. A pixel of width or height counts as much as a hertz.
	 */
	public int distanceTo(DisplayModeID other){
		return Math.abs(width-other.width)+Math.abs(height-other.height)+Math.abs(refreshRate-other.refreshRate);
	}
	
	@Override
	public boolean equals(Object o){
		if(!(o instanceof DisplayModeID))
			return false;
		DisplayModeID d=(DisplayModeID)o;
		return width==d.width&&height==d.height&&refreshRate==d.refreshRate;
	}
	@Override
	public int hashCode(){
		return (width*31+height)*31+refreshRate;
	}
	@Override
	public String toString(){
		return width+":"+height+":"+refreshRate;
	}
}
