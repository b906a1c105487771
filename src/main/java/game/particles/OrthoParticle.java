/*
 * Camera-facing entity that is marked as a Particle.
 */
package game.particles;

import util.V3D;

public abstract class OrthoParticle extends OrthoEntity implements Particle{
	
	public OrthoParticle(V3D pos){
		super(pos);
	}
	
}
