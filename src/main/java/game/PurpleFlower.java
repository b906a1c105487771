/*
 * Adds a plant that, on contact, releases purple smoke above itself and raises the player's
 * druggedness by 30.
 */
package game;

import game.particles.Smoke;

import util.Calc;
import util.V3D;

public class PurpleFlower extends GenericPlant {

	public PurpleFlower(V3D pos, float scale) {
		super(pos, scale/2f, scale, "purpleFlower", "rustle2", 2);
	}

	@Override
	protected void contact() {
		super.contact();
		Smoke s = new Smoke(pos.clone().add(0, 0, zScale * 0.8f));
		s.color = Calc.toFloat(0x4F3F7F);
		s.maxAlpha = 0.5f;
		Player.me.druggedness += 30;
	}

}
