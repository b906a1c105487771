package game;

import graphics.GFX;

import util.V3D;

/**
 * A debugging marker: a magenta sphere that shows a position for a number of steps and then
 * destroys itself. It does not move or collide.
 */
public class DebugDummy extends SphereEntity {
	
	private int stepsLeft;
	
	/**
	 * @param radius The drawn radius.
	 * @param steps How many steps the marker stays.
	 */
	public DebugDummy(V3D pos, int radius, int steps) {
		super(pos);
		this.radius = radius;
		this.scale = radius;
		this.stepsLeft = steps;
		gravity = V3D.ZERO;
		color = GFX.MAGENTA.clone();
	}
	
	@Override
	public void step() {
		super.step();
		stepsLeft--;
		if (stepsLeft <= 0)
			destroy();
	}
}
