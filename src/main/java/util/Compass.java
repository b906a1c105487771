/*
 * Nine anchor positions, each given as fractions dx, dy of a box. 0 is the west or north edge, 1
 * is the east or south edge, and 0.5 is the middle.
 */
package util;

public enum Compass{
	EAST(1,0.5f),
	NORTHEAST(1,0),
	NORTH(0.5f,0),
	NORTHWEST(0,0),
	WEST(0,0.5f),
	SOUTHWEST(0,1),
	SOUTH(0.5f,1),
	SOUTHEAST(1,1),
	CENTER(0.5f,0.5f);
	public final float dx,dy;
	Compass(final float dx,final float dy){
		this.dx=dx;
		this.dy=dy;
	}
}
