/*
 * A Minion with Daft appearance and its own idle, dodge and throttle tuning.
 */
package game;

import mechanics.PonyData;

import util.V3D;

public class DaftMinion extends Minion {
	public DaftMinion(V3D pos) {
		super(pos, PonyData.DAFT_MINION, true);
		idleMax = 30;
		dodgeSpeedMultiplier = 0.667f;
		throttle = 16;
		noDodgeMax = 90;
	}
	@Override public void step() {
		super.step();
		// threatMax rises as life falls: 18 at life 12, 30 at life 6.
		threatMax = 18 + (12 - life) * 2;
	}
}
