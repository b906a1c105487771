/*
 * Turns an editor-placed fan into a wind source that pushes objects along its local z axis inside
 * an elliptical cylinder in front of it, while spinning blades, spraying particles and driving
 * shared looping sounds. The constructor builds the housing mesh, motor model and blade renderer,
 * then registers with the shared loop manager and the world's wind manager. Each step() eases
 * angleSpeed toward strength times ANGLE_SPEED_MULTIPLIER while on and lets it decay while off.
 * WindCylinder, the blade renderer and updateLoop all read angleSpeed, so wind force, blade blur
 * and pitch follow the same ramp. Link messages toggle isOn, and destroy() and revive() release
 * and reacquire the same resources.
 */
package game;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.environment.World;
import game.particles.FireParticle;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.WindManager;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.PN;
import util.V3D;

public class WindFan extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, Customizable, SharedLoopManager.LoopUpdater, Linkable, StartResettable{
	private static final String FAN1 = "fan1";
	private static final String FAN2 = "fan2";
	private static final String FAN3 = "fan3";
	private static final String ENGINE = "engineRoom1";
	/**
	 * Converts strength into angular speed per step. The wind and particle code divide by it to
	 * get back to strength units.
	 */
	static final float ANGLE_SPEED_MULTIPLIER = 0.05150152f;
	private static final float PAD_RADIUS = 3.6228f;
	private static final float PAD_DEPTH = 1.1847f;
	//frequency multiplier and loop durations used to keep the fan clips in step with each other
	private static final float FAN_MULT = 6f;
	private static final float FAN_DUR = 0.429025f;
	private static final float FAN_DUR2 = 0.4f;
	private static final float FAN_DUR3 = 0.438f;
	
	static{
		// The four clips are registered once per class load, so they exist before any instance is
		// added to the manager.
		SharedLoopManager.me.registerSharedLoop(WindFan.class, FAN1, 0.025f, 0.020f);
		SharedLoopManager.me.registerSharedLoop(WindFan.class, FAN2, 0.025f, 0.020f);
		SharedLoopManager.me.registerSharedLoop(WindFan.class, FAN3, 0.025f, 0.020f);
		SharedLoopManager.me.registerSharedLoop(WindFan.class, ENGINE, 0.025f, 0.020f);
	}
	
	public static enum Parameters{
		@PN("Length of influence") LENGTH,
		@PN("Decay(low=early decay)") DECAY,
		@PN("Strength(units/step)") STRENGTH,
		@PN("Initially off") REQUIRE_ON_EVENT;
	}
	
	/**
	 * The bounding box is a cube of half-size safeDistance around pos, so objects outside that
	 * cube are never tested.
	 */
	public class WindCylinder implements WindManager.WindGenerator{

		@Override public Double getMinimumX(){return (double)pos.x() - safeDistance;}
		@Override public Double getMinimumY(){return (double)pos.y() - safeDistance;}
		@Override public Double getMinimumZ(){return (double)pos.z() - safeDistance;}
		@Override public Double getMaximumX(){return (double)pos.x() + safeDistance;}
		@Override public Double getMaximumY(){return (double)pos.y() + safeDistance;}
		@Override public Double getMaximumZ(){return (double)pos.z() + safeDistance;}

		/**@see mechanics.WindManager.WindGenerator#contributeWind(util.V3D, util.V3D)*/
		@Override
		public void contributeWind(V3D windAccumulator, V3D objectPosition){
			final V3D diff = objectPosition.clone().sub(pos);
			double dx = diff.dot(x);
			double dy = diff.dot(y);
			double dz = diff.dot(z);		
			// Only points strictly in front of the fan and short of length get wind, so a length
			// of 0 gives none.
			if(dz <= 0 || dz >= length)return;

			// Elliptical radius scaled by 2.75 times the scale, with values under 1 lying inside.
			// Example: xScale = yScale = 1, dx = 1.375 and dy = 0 give ell = 0.5, so the edge
			// falloff is 1 - 0.5^8 ≈ 0.996.
			final double ell = Calc.dist(dx / (2.75f * xScale), dy / (2.75f * yScale));
			if(ell < 1){
				// compute wind vector at objectPosition
				windAccumulator.add(z, (1 - Math.pow(ell, 8)) * angleSpeed / ANGLE_SPEED_MULTIPLIER * getStrengthMultiplierAt(dz / length));
			}
		}
	}

	float zScale;
	float angleSpeed;
	float strength;
	float decay;
	float length;
	boolean isOn;
	boolean requireOnEvent;
	boolean hasSwitched;
	Linkable.LinkState links;
	/**
	 * Kept in step with length and scale by the LENGTH setter and by transformationChangedExt.
	 */
	short safeDistance;

	Entity fanRenderer;
	/**
	 * Created once per fan and reused, so destroy() and revive() remove and add the same
	 * generator.
	 */
	WindManager.WindGenerator wgen = new WindCylinder();
	VolObjMesh housing;
	Model motorModel;
	
	public WindFan(V3D pos, @PN("Scale") float scale, @PN("Strength") float strength, @PN("Decay") float decay, @PN("Length") float length){
		super(pos, 2147418111);
		housing = new VolObjMesh(pos, "windFanHousing.obj", "windFanHousingLowPoly.obj", scale, VolObjMesh.TEXGEN.OFF, MotionAxis.XYZ, false);
		// render() draws the housing itself.
		housing.visible = false;
		motorModel = StaticModel.procureStaticModel("windFanMotor.obj");
		this.setScale(scale,scale,scale);

		requireOnEvent = false;
		hasSwitched = false;
		fanRenderer = genFanRenderer();
		links = new Linkable.LinkState();
		this.decay = decay;
		this.strength = strength;
		this.length = length;
		
		SharedLoopManager.me.addInstance(this);
		World.me.windManager.addGenerator(wgen);
	}
	
	@Override
	public void setSectionMask(long sectionMask){
		super.setSectionMask(sectionMask);
		housing.setSectionMask(sectionMask);
		// fanRenderer is null after destroy() until revive() rebuilds it.
		if(fanRenderer != null)fanRenderer.setSectionMask(sectionMask);
	}
	
	private Entity genFanRenderer(){
		// Separate entity whose render applies the fan's own matrix, so only its pos needs
		// syncing.
		return new Entity(pos.clone(), 65536){
			{setSectionMask(WindFan.this.getSectionMask());}
			
			@Override
			public void render(){
				GL2 gl = GFX.gl;
				gl.glPushMatrix();
				gl.glMultMatrixf(WindFan.this.transformationMatrix, 0);
				gl.glScaled(WindFan.this.xScale, WindFan.this.yScale, WindFan.this.zScale);
				final float frad = 2.25f;
				gl.glScalef(frad, frad, 1);
				
				// more blurred copies of the blades the faster the fan spins
				final int m = 1 + (int) (Math.abs(WindFan.this.angleSpeed) * 8); 
				gl.glRotatef((WindFan.this.angle + WindFan.this.angleSpeed * Scene.interp) * 57.29578f , 0,0,1);
				GFX.tex("flatFan").enable(0);
				// Trailing copies fade in with alpha i/m and write no depth. Only the last, fully
				// opaque copy writes depth with alpha testing. Each copy is rotated a further
				// 2·angleSpeed/m radians.
				gl.glDepthMask(false);
				for(int i = 1; i <= m; i++){
					if(i == m){
						gl.glDepthMask(true);
						gl.glEnable(GL2.GL_ALPHA_TEST);
					}
					final float a = (float)i / m;
					gl.glColor4f(1,1,1,a);
					GFX.doubleSquare.render();
					if(i != m)gl.glRotatef(2 * WindFan.this.angleSpeed * 57.29578f / m, 0, 0, 1);
				}
				gl.glDisable(GL2.GL_ALPHA_TEST);
				gl.glDisable(GL2.GL_TEXTURE_2D);
				gl.glPopMatrix();
			}
		};
	}
	
	@Override
	public void step(){
		super.step();

		// Particles appear only while spinning and when the fan's section overlaps the world's
		// active section mask.
		if(Math.abs(angleSpeed) > 0 && (getSectionMask() & World.me.getSectionMask()) != 0L){
			//random point on the rim of the fan
			float h = -1 + 2 * Calc.random();
			// h lies in [-1, 1] and v = ±√(1−h²), so (h, v) is on the unit circle, which is then
			// scaled out to 1.71 times each axis scale.
			float v = (float) (Math.signum(Calc.random() - 0.5f) * Math.sqrt(1 - h*h));
			
			final FireParticle f = new FireParticle(pos.clone().add(x, h * xScale * 1.71).add(y, v * yScale * 1.71), 1);
			f.zAcceleration = 0f;
			f.xScale *= 0.5f;
			// Shorter fans animate particles faster; a length of 480 doubles imageSpeed.
			f.imageSpeed *= 960f / length;
			f.scaleIncrease = -0.01f;
			f.speed.add(z, angleSpeed / ANGLE_SPEED_MULTIPLIER);
			f.bm = BlendMode.MULTIPLY_REVERSE_RGB;
		}

		if(isOn){
			// While on, speed only ramps upward, by a 1/360 blend toward target plus a fixed step,
			// clamped at target. If already at or above target, it is left unchanged. Example:
			// strength 1 from rest gives about 0.0515/360 + 0.00436 ≈ 0.0045 after one step.
			float target = strength * ANGLE_SPEED_MULTIPLIER;
			if(angleSpeed < target){
				angleSpeed = (angleSpeed * 359 + target) / 360 + 0.004363323f;
				if(angleSpeed >= target){
					angleSpeed = target;
				}
			}
		}else if(angleSpeed > 0){
			// Spin-down subtracts a fixed amount plus 1/360 of the current speed and clamps at
			// zero. The next branch mirrors this for negative speeds, which come from negative
			// strength.
			angleSpeed -= 0.008726646f + (angleSpeed / 360);
			if(angleSpeed <= 0){
				angleSpeed = 0;
			}
		}else if(angleSpeed < 0){
			angleSpeed += 0.008726646f - (angleSpeed / 360);
			if(angleSpeed >= 0){
				angleSpeed = 0;
			}
		}
		angle += angleSpeed;
	}
	
	private double getStrengthMultiplierAt(double d){
		// Falloff at fraction d of length: decay 2 and d = 0.5 give 0.75. Decay 0 makes pow equal
		// 1, so the wind becomes 0 everywhere.
		return 1 - Math.pow(d, decay);
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException{
		if(propertyName == Parameters.DECAY){
			// Negative values clamp to 0. A value of the wrong type throws ClassCastException from
			// the cast.
			decay = Math.max(0,(Float)value);
		}else if(propertyName == Parameters.LENGTH){
			length = Math.max(0,(Float)value);
			// Example: length 10 and unit scale give max(10, 3.6228) = 10, so 1 + 14.15 truncates
			// to 15.
			safeDistance = (short) (1 + 1.415 * Math.max(length, Calc.max(xScale * PAD_RADIUS, yScale * PAD_RADIUS, zScale * PAD_DEPTH)));
		}else if(propertyName == Parameters.STRENGTH){
			// Not clamped, so a negative strength spins the fan and blows the wind backwards.
			strength = (Float)value;
		}else if(propertyName == Parameters.REQUIRE_ON_EVENT){
			requireOnEvent = (Boolean)value;
		}
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName == Parameters.DECAY){
			return decay;
		}else if(propertyName == Parameters.LENGTH){
			return length;
		}else if(propertyName == Parameters.STRENGTH){
			return strength;
		}else if(propertyName == Parameters.REQUIRE_ON_EVENT){
			return requireOnEvent;
		}
		// Names outside Parameters return null.
		return null;
	}
	
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}
	
	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}
	
	@Override
	public void destroy(){
		// Each resource taken in the constructor or revive() is released here, and fanRenderer is
		// nulled so the null checks elsewhere skip it.
		World.me.windManager.removeGenerator(wgen);
		StaticModel.releaseStaticModel(motorModel);
		motorModel = null;
		housing.destroy();
		fanRenderer.destroy();
		fanRenderer = null;
		super.destroy();
	}
	
	@Override
	public void revive(){
		// Reacquires what destroy() released, reusing the same wgen and housing.
		super.revive();
		
		motorModel = StaticModel.procureStaticModel("windFanMotor.obj");
		housing.revive();
		fanRenderer = genFanRenderer();
		World.me.windManager.addGenerator(wgen);
	}
	
	@Override
	public void setScale(float xScale, float yScale, float zScale){
		// Only stores the values. safeDistance and the housing pick them up in
		// transformationChangedExt.
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}
	
	@Override
	public float getZScale(){
		return zScale;
	}
	
	@Override
	protected void transformationChangedExt(final byte mask){
		// safeDistance feeds the wind bounding box and is recomputed here and whenever length
		// is set.
		safeDistance = (short) (1 + 1.415 * Math.max(length, Calc.max(xScale * PAD_RADIUS, yScale * PAD_RADIUS, zScale * PAD_DEPTH)));
		
		// Copies the fan's axes, scale and position onto the housing before letting it rebuild its
		// own transform.
		if(housing != null){
			housing.getXVector().set(x);
			housing.getYVector().set(y);
			housing.getZVector().set(z);
			housing.setScale(xScale, yScale, zScale);
			housing.getPosition().set(pos);
			housing.transformationChanged(mask);
		}
		
		if(fanRenderer != null){
			// Only the position is copied, because the renderer reads the fan's matrix when it
			// draws.
			fanRenderer.pos.set(pos);
		}
	}
	
	@Override
	public void render(){
		housing.render();
		final GL2 gl = GFX.gl;
		gl.glPushMatrix();
		gl.glMultMatrixf(transformationMatrix, 0);
		gl.glScaled(xScale, yScale, zScale);
		motorModel.render();
		gl.glPopMatrix();
	}

	@Override
	public void updateLoop(SharedLoopManager.ClipSettings s, boolean first){
		// Called once per clip for every fan. Frequency takes the maximum over fans, resetting on
		// first, while volume sums.
		float frq = Math.abs(angleSpeed);
		
		if(first)s.frequency = 0;
		// Attenuation radius grows with scale and spin speed, with the spin factor reaching 1 at
		// |angleSpeed| ≥ π. A stopped fan adds no volume.
		float t = frq == 0 ? 0 : (float)Audio.getAttenuation(pos, 0.25 * (xScale + yScale) / 128.0 * (1 - Math.pow(1f - Calc.limit(Math.abs(angleSpeed) / 3.1415927f, 0f, 1f), 4.0)));
		// Bigger fans sound lower: both scales at 128 halve the frequency.
		frq /= 1 + (xScale + yScale) / 256f;
		
		if(s.clipName.equals(FAN1)){
			s.frequency = Math.max(s.frequency, FAN_MULT * frq);
			s.volume += t * 1.0f;
		}else if(s.clipName.equals(FAN2)){
			// FAN2 and FAN3 pitches are scaled by their duration ratio to FAN_DUR, so all three
			// clips loop in step.
			s.frequency = Math.max(s.frequency, FAN_MULT * frq * FAN_DUR2 / FAN_DUR);
			s.volume += t * 0.9f;
		}else if(s.clipName.equals(FAN3)){
			s.frequency = Math.max(s.frequency, FAN_MULT * frq * FAN_DUR3 / FAN_DUR);
			s.volume += t * 0.8f;
		}else if(s.clipName.equals(ENGINE)){
			// Engine pitch wobbles ±5% over a 300-step cycle and is tripled while the fan is on.
			s.frequency = Math.max(s.frequency, (1.0 + Calc.fastCos(6.2831855f * ((Scene.currentStep % 300) / 300f)) * 0.05) * frq * (isOn ? 3 : 1));
			s.volume += t * 1.0f;
		}
	}
	
	@Override public void addLink(Linkable other) throws IllegalArgumentException{links.addIfAccepted(this, other);}
	@Override public boolean acceptLink(Linkable source) throws IllegalArgumentException{return true;}
	@Override public void breakLink(Linkable other){links.breakLink(other);}
	@Override public Linkable[] getLinks(){return links.getLinks();}
	@Override public void setLinks(Linkable[] links){this.links.setLinks(links);}
	/**
	 * Only an actual state change flips isOn, forwards the message to every link and returns true.
	 * A repeat message returns false without forwarding, which stops loops of links from echoing
	 * forever.
	 */
	@Override
	public Object push(Linkable source, Object message){
		if(message == DefaultMessage.TriggerOn){
			if(!isOn){
				isOn = true;
				hasSwitched = true;
				for(Linkable l : links){
					l.push(this, message);
				}
				return true;
			}
		}else if(message == DefaultMessage.TriggerOff){
			if(isOn){
				isOn = false;
				hasSwitched = true;
				for(Linkable l : links){
					l.push(this, message);
				}
				return true;
			}
		}
		return false;
	}
	@Override
	public void sendInitialMessage(){
		// Once a trigger has switched the fan since start(), the initial message is skipped.
		if(hasSwitched){
			return;
		}else{
			for(Linkable l : links){
				l.push(this, requireOnEvent ? DefaultMessage.TriggerOff : DefaultMessage.TriggerOn);
			}
		}
	}
	
	@Override
	public void start(){
		// Fans that start on jump straight to full speed with no ramp.
		isOn = !requireOnEvent;
		if(isOn){
			angleSpeed = strength * ANGLE_SPEED_MULTIPLIER;
		}
		hasSwitched = false;
	}
	
	@Override
	public void reset(){
		// Stops the fan at once, without the spin-down ramp.
		isOn = false;
		angleSpeed = 0;
	}
}
