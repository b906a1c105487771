package game;

import graphics.Armature;
import graphics.Bone;
import graphics.LightUser;
import mechanics.AbstractWorld;
import mechanics.AttackState;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public abstract class Pony extends SphereEntity implements LightUser, ThreePassCollisionListener{
	
	public static float FLAP_GAUGE_MAX;
	public static float DASH_GAUGE_MAX;

	protected double limitedNormalLog;
	public V3D vX;
	public V3D vY;
	public V3D vZ;
	protected V3D c1;
	protected V3D c2;
	protected V3D c4;
	protected float dodgeGauge;
	protected final AbstractWorld world;
	protected V3D targetVector;
	protected boolean turningOnly = false;
	
	protected boolean requestJump;
	protected float pitch;
	protected float roll;
	protected float yaw;
	protected float forwardValue;
	protected boolean attackHold;
	protected boolean dodgeHold;
	protected int attackNum;
	protected int dodgeNum;
	
	private Armature hairArmature;
	protected Bone hip;
	protected Bone crossBack;
	protected Bone headExt;
	private Bone hairMaster;
	private Bone frontHair0;
	private Bone frontHair1;
	public TailLink[] tail;
	public TailLink[] bHair;
	public TailLink[] fHair;
	protected TailLink[][] ragdoll;
	protected V3D lastHeadPos = null;
	
	private float lastHairZ;
	private float hairDir;
	private float hairDirSp;
	
	protected float lastAttackEndTimer;
	protected int lastAttack;
	protected float dashTimer;
	protected boolean idle;
	protected int state;
	public float frame;
	public float flapGauge;
	protected float flapGaugeDecrement = 1.0F;
	
	public short tailTimer;
	public boolean mirror;
	protected double dirDiff;
	public boolean tailRaised = false;

	
	
	protected void stepHandling(){
		// State 21 skips all handling, including the roll and pitch resets below.
		if (state == 21) {
			return;
		}
		
		//dodge/dash
		if (dodgeHold){
			// dashTimer must equal the maximum exactly. From state 4, a dash is only allowed past
			// frame 782.
			if ((state == 8 || state == 5 || (state == 4 && frame >= 782))
				&& dashTimer == DASH_GAUGE_MAX && dodgeGauge>8){
				dash(true);
				dodgeHold = false;
				dodgeNum = -1;
			} else
			if (canInitiateAttack() && (targetVector.isZero() || targetVector.dot(vX)>0.5)){
				setState(29);
				dodgeHold = false;
				dodgeNum = -1;
			} else if (state == 10 && flapGauge >= flapGaugeDecrement && dashTimer == DASH_GAUGE_MAX){
				setState(8);
				dash(true);
				dodgeHold = false;
				dodgeNum = -1;
			}		
		} else if (dodgeNum > 0 && canDodge()){
			dodge(false);
			resetAttackControls();
		}
		
		if(canInitiateAttack()){
			if (attackHold){
				setState(25);
				attackHold = false;
				attackNum = -1;
			} else
			if (attackNum>0){
				double dx = targetVector.dot(vX);
				if (dx>0.5||targetVector.isZero()){
					// A combo follow-up (22) comes within 10 of ending attack 25, 27 or 28, or
					// from standing state 0 after more than 10. Otherwise 26 starts.
					if (((lastAttack==25||lastAttack==28||lastAttack==27) && lastAttackEndTimer<10)
							||
						(state==0 && lastAttackEndTimer>10)
					){
						setState(22);
					} else
						setState(26);
					// Counted down only when an attack actually starts; a queued attack waits
					// while the target points backward.
					attackNum--;
				}
				
			}
		} else if (!isAttacking()){
			// Input given during frames 345 to 405 of state 6 stays buffered.
			if (state != 6 || frame < 345 || frame > 405)
				resetAttackControls();
		}
		
		AttackState current = AttackState.get(state);
		// Leaving water (12) needs a full flap gauge and goes straight to flight state 10.
		if (state == 12 && requestJump && flapGauge>=FLAP_GAUGE_MAX){
			splash(0.5f);
			setState(10);
			speed.add(z,7);
			gnd = 0;
		} else 
		if (!isInAir() && requestJump && state != 11 && (current==null||current.canJump)){
			setState(8);
			clop(2);
			speed.add(z,7);
			pos.add(z,7);
			gnd = 0;
		}
		
		double relSp = getRelativeSpeed();
		
		if (gnd == 0 && !isInAir() && state != 11 && state != 12 && state != 15 && state != 16){
			setState(8);
		}
		
		if (idle && !targetVector.isZero() && state != 15 && state != 16){
			if (state == 12){
				speed.add(targetVector, 0.8 / (1+relSp/8));
			} else if (state == 8){
				speed.add(targetVector, 0.3);
			} else if (state == 10){
				relSp = speed.distance(world.wind(pos));
				double fDot = targetVector.dot(vX);
				double sDot = speed.clone().sub(world.wind(pos)).dot(vX);
				speed.add(targetVector, relSp/48.0); //Put into given direction
				speed.add(vX, Math.pow(sDot/12.0,2));
				// Rescales the wind-relative speed back to its previous length, so steering turns
				// the flight direction without gaining speed.
				speed.sub(world.wind(pos)).multiply(relSp/speed.len()).add(world.wind(pos)); //Restore the previous speed relative to the wind
				if (fDot<0 && sDot>0){
					speed.add(vX, fDot*Math.pow(sDot/16.0,2)); //Reduce forward speed
					forwardValue += 8*fDot/(1+Math.abs(forwardValue)/4.0f);
				}
				
				forwardValue += fDot;
				// The divisor grows with speed, e.g. 1.05 at rest and 2.05 at relSp 32.
				forwardValue /= (1 + (0.05 + relSp/32.0));//Damp forward value
			} else 
			if (!turningOnly && 
				 (
					relSp > 3
					|| Math.abs(dirDiff) < Calc.toRad(100.0) && state != 4
					|| Math.abs(dirDiff) < Calc.toRad(30.0) && state == 4
					|| isTurning(false) && idle
					&& new V3D(-crossBack.units[0][1],-crossBack.units[1][1],-crossBack.units[2][1]).angle(targetVector) < 0.1745329201221466
					|| isTurnTrotting()
				)
			){
				// Slope factor with a floor of 0.12. On flat ground with z against gravity it is
				// 1; from a standstill it becomes 1*1*4 = 4, plus up to 0.66, then times 0.6,
				// giving 2.4 to 2.8.
				double acc = Math.max(0.12, Math.pow(-z.dot(gravity.clone().normalize()),2));
				if ((state != 5 && state != 4 && !isTurnTrotting())){
					acc = acc*acc*4;
				}
				acc += 0.66*Math.pow(Calc.limit(limitedNormalLog*1.4, 0.0, 1.0), 2);
				acc *= 0.6;
				if (!(state == 5 || state == 4 || isTurnTrotting())) {
					resetDirQueue();
					// The straight-trot window widens with speed: 10° plus 25° per unit, so at
					// relSp 2 any dirDiff under 60° trots.
					if (Math.abs(dirDiff) < Calc.toRad(10.0 + relSp*25.0) || relSp > 3) {
						setState(4);
						frame = 0;
					
					} else {
						mirror = Math.signum(targetVector.dot(c0.set(-crossBack.units[0][0],-crossBack.units[1][0],-crossBack.units[2][0]))) > 0;
						if (Math.abs(dirDiff) < Calc.toRad(22.0)) {
							setState(17);
						} else	if (Math.abs(dirDiff) < Calc.toRad(40.0)) {
							setState(18);
						} else	if (Math.abs(dirDiff) < Calc.toRad(68.0)) {
							setState(19);
						} else {
							setState(20);
						}
						
					}
					clop(1);
				}
				if (isTurnTrotting()){
					double tta;
					// Turn-trot headings in radians: 12.5°, 25°, 45° and 75°.
					if (state == 17)
						tta = 0.21816615480929613;
					else if (state == 18)
						tta = 0.4363323152065277;
					else if (state == 19)
						tta = 0.7853981852531433;
					else
						tta = 1.3089969158172607;
					V3D tv = vX.clone().multiply(Math.cos(tta)).add(vY,-Math.sin(tta)*(mirror?1:-1));
					// The factor falls from the full acc when tv matches the target to 0 when they
					// are opposite.
					speed.add(tv, acc*(1+tv.dot(targetVector))/2);
				} else {
					V3D tv = targetVector;
					// Below relSp 2 the push is split between facing and target; e.g. at relSp 1
					// it is half each. From 2 up it all goes along the target.
					speed.add(vX, acc*Math.max(0,1-relSp/2.0)*tv.len());
					speed.add(tv, acc*Math.min(1,relSp/2.0));
				}
				
			} 
			else if (!isTurning(false)){
				mirror = Math.signum(vX.clone().sub(targetVector).dot(vY))>0;
				idle = false;
				if (Math.abs(dirDiff) < Calc.toRad(60.0)){
					setState(3);
				} else
				if (Math.abs(dirDiff) > Calc.toRad(150.0)){
					setState(13);
				} else {
					setState(14);
				}
			}
		}
		
		if (gnd == 0){
			if (state == 10){
				roll += Calc.limit(gravity.dot(y),-0.1,0.1)*0.05 - roll/16.0f;
			} else {
				roll += gravity.dot(y)*0.1;
			}
		} else {			
			// On the ground, pitch, roll and yaw are cleared every step.
			pitch = 0;
			roll = 0;
			yaw = 0;
		}
	}
	
	/**
	 * Water speed is absolute; air speed is relative to wind, ground speed relative to restSpeed.
	 */
	private double getRelativeSpeed(){
		if (isInWater()){
			return speed.len();
		} else if (isInAir()){
			return speed.distance(world.wind(pos));
		} else {
			return speed.distance(restSpeed);
		}
	}
	
	private boolean isInWater(){
		if (state == 12)
			return true;
		return false;
	}
	
	protected boolean canDodge(){
		// Needs a completely full gauge of exactly 16. Allowed in attack states 22..37 whose
		// AttackState permits dodging, or on the ground in stand, trot, turn, or state 5 below
		// relative speed 14.
		if (dodgeGauge == 16.0F && 
				((state>=22 && state<38 && AttackState.get(state)!=null && AttackState.get(state).canDodge) ||
				((state==0||state==4||isTurning(true)||state==5&&getRelativeSpeed()<14) && gnd==1
				))
			)
			return true;
		return false;
	}
	
	/**
	 * With step false, only roots are reattached to their bones; impulses and clamps need step
	 * true.
	 */
	private void hairTailUpdate(boolean step){
		double sp = getRelativeSpeed();
		
		//RAGDOLL
		if (ragdoll != null){
			V3D p = new V3D();
			V3D offset = new V3D();
			V3D[] dims = {vX, vY, vZ};
			byte[][] clamps = {
					{-1, 1,-1},
					{-1,-1,-1},
					{ 1, 1,-1},
					{ 1,-1,-1},
					{ 1, 0, 0}
			};
			float[][] compare = {
					{0.707f, 0.1f, 0},
					{0.707f, 0.1f, 0},
					{0.2f, 0.707f, 0},
					{0.2f, 0.707f, 0},
					{0.707f, 0, 0}
			};
			for (int i=0; i<ragdoll.length; i++){
				Bone b = ragdoll[i][0].tailBone;
				p.set(pos.p[0]+b.currentPosition[0]*scale,pos.p[1]+b.currentPosition[1]*scale, pos.p[2]+b.currentPosition[2]*scale);
				ragdoll[i][0].updatePosition(p.x(),p.y(),p.z());
				if (step){
					offset.set(ragdoll[i][1].pos).sub(p);
					p.set(ragdoll[i][1].pos);
					for (int j=2; j>=0; j--){
						double d3 = offset.dot(dims[j]);
						double l = offset.len();
						// Each link is kept on the clamps sign side of every axis, at least
						// compare*length along it. A zero in clamps or compare leaves that axis
						// free. l comes from the unmodified offset, so every axis is judged on the
						// original position.
						if ((d3 * clamps[i][j]) < compare[i][j]*l)
							p.add(dims[j], compare[i][j]*l * clamps[i][j] - d3);
					}
					ragdoll[i][1].pos.set(p);
				}
				for (TailLink t: ragdoll[i])
					t.updateBone(1);
				ragdoll[i][ragdoll[i].length - 2].tailBone.getChild(0).compute(0,1,mirror,true);
			}
		}
		
		//HAIR
		if (hairMaster != null){
			hairMaster.setPositionData(0, headExt.currentPosition[0], headExt.currentPosition[1], headExt.currentPosition[2]);
			hairMaster.copyPostMatrix(headExt.units);
			if (frontHair0!=null){
				frontHair0.setRotationData(0, hairDir/4.0f, 0, 0);
				// The velocity is capped at ±1.6, then a spring pulls it back by hairDir/32 with
				// 5% damping per call. Vertical head motion (times 8) kicks it. frontHair1 is used
				// whenever frontHair0 is set.
				if (hairDirSp>1.6f)
					hairDirSp = 1.6f;
				else if (hairDirSp<-1.6f)
					hairDirSp = -1.6f;
				hairDirSp -= hairDir/32.0f;
				hairDirSp *=0.95;
				hairDir += hairDirSp;
				hairDirSp += (headExt.currentPosition[2]-lastHairZ)*8.0f;
				lastHairZ = headExt.currentPosition[2];
				frontHair1.setRotationData(0, hairDir+5.0f, 0, 0);
			}
			if (hairArmature!=null){
				hairArmature.computeFrame(0, 1, false);
			}
			if (bHair != null){
				// s reaches full strength at relative speed 12.
				double a=0,b=0.08,s=Math.min(sp/12.0,1);
				bHair[0].updatePosition(pos.p[0]+(headExt.currentPosition[0]+headExt.units[0][2]*0.08)*scale
						,pos.p[1]+(headExt.currentPosition[1]+headExt.units[1][2]*0.08)*scale
						,pos.p[2]+(headExt.currentPosition[2]+headExt.units[2][2]*0.08)*scale);
				if (step){
					a = 0.5 * s;
					b = -1.4 * s;
					bHair[1].speed.add(
							headExt.units[0][1] * a  + headExt.units[0][2] * b,
							headExt.units[1][1] * a  + headExt.units[1][2] * b,
							headExt.units[2][1] * a  + headExt.units[2][2] * b);
					a = 0.1 * s;
					b = -0.5 * s;
					bHair[2].speed.add(
							headExt.units[0][1] * a + headExt.units[0][2] * b,
							headExt.units[1][1] * a + headExt.units[1][2] * b,
							headExt.units[2][1] * a + headExt.units[2][2] * b);
				}
			}
			if (fHair != null){
				V3D headPos = pos.clone().add(new V3D(headExt.currentPosition,0), scale);
				
				float oz = fHair[0].tailBone.undeformedPosition[2];
				float oy = fHair[0].tailBone.undeformedPosition[1];
				fHair[0].updatePosition(pos.p[0]+(headExt.currentPosition[0]+headExt.units[0][2]*oz-headExt.units[0][1]*oy)*scale
						,pos.p[1]+(headExt.currentPosition[1]+headExt.units[1][2]*oz-headExt.units[1][1]*oy)*scale
						,pos.p[2]+(headExt.currentPosition[2]+headExt.units[2][2]*oz-headExt.units[2][1]*oy)*scale);
				c4.set(pos.p[0]+(headExt.currentPosition[0]+headExt.units[0][1]*-0.5)*scale
						,pos.p[1]+(headExt.currentPosition[1]+headExt.units[1][1]*-0.5)*scale
						,pos.p[2]+(headExt.currentPosition[2]+headExt.units[2][1]*-0.5)*scale).add(speed,0.75);
				c0.set(headExt.units[0][1],headExt.units[1][1],headExt.units[2][1]).normalize();
				c1.set(headExt.units[0][0],headExt.units[1][0],headExt.units[2][0]).normalize();
				c2.set(headExt.units[0][2],headExt.units[1][2],headExt.units[2][2]).normalize();
				double targetSideOffset = 0;
				// Only links 1 to 6 are shaped; link 0 is pinned above. targetSideOffset is
				// checked before it grows, so link 1 is never pushed sideways, link 2 needs
				// sp*0.5, link 3 sp and link 4 sp*1.5.
				for (int i=1; i<Math.min(7, fHair.length); i++){
					TailLink t = fHair[i];

					// Calculate side offset
					V3D offset = t.pos.clone().sub(c4);
					double sideOffset = offset.dot(c1);
					if (i > 0 && i < 5 && Math.abs(sideOffset) < targetSideOffset){
						t.pos.add(c1, Math.signum(sideOffset) * (targetSideOffset - Math.abs(sideOffset)));
						t.speed.add(c1, Math.signum(sideOffset) * sp * 0.25);
					}
					
					// Make the front segments behind your head
					double frontOffset = offset.dot(c0);
					if (i < 4){
						t.pos.add(c0, Math.min(0,-frontOffset));
						t.speed.add(c0, Math.min(0, - c0.dot(t.speed.clone().sub(speed))));
					} else{ // Limit how far the remaining segments rise above the head
						double upOffset = offset.dot(c2);
						if (upOffset > -frontOffset + 8){
							t.pos.add(c2, -(upOffset+frontOffset-8));
						}
					}
					
					// Set offset to the next segment
					c4.add(c0,-scale*0.05);
					targetSideOffset += sp*0.5;
					
					// Drags links along with the head, link 1 by 6/7 of its movement down to link
					// 6 by 1/7. This is skipped on the first call while lastHeadPos is null.
					if (lastHeadPos!=null)
						fHair[i].pos.add(headPos.clone().sub(lastHeadPos).multiply(1 - i/7.0));
				}
				lastHeadPos = headPos;
			}
		}

		
		// TAIL
		if (tail != null){
			double a = 0.3, b = 0.17;
			tail[0].updatePosition(pos.p[0]+(hip.currentPosition[0]+hip.units[0][1]*a+hip.units[0][2]*b)*scale
					,pos.p[1]+(hip.currentPosition[1]+hip.units[1][1]*a+hip.units[1][2]*b)*scale, 
					pos.p[2]+(hip.currentPosition[2]+hip.units[2][1]*a+hip.units[2][2]*b)*scale);


			if (step){
				if (isDead()){
					a = 0.3;
					b = 0.5;
					tail[1].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
					a = 0.3;
					b = 0.2;
					tail[2].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
				} else if (tailRaised) {
					// A raised tail sways: s flips sign every 150 steps of a 300-step cycle, and f
					// is -1 for only 10 of every 150 steps (current step mod 150 in 145..149 or
					// 0..4), giving a short flick.
					long freq = 300;
					byte s = (byte) (gameState.getCurrentStep() % freq > freq/2 ? 1 : -1);
					byte f = (byte) ((gameState.getCurrentStep() + 5) % (freq/2) >= 10 ? 1 : -1);
					
					b = 4;
					tail[1].speed.add(
							hip.units[0][2] * b,
							hip.units[1][2] * b,
							hip.units[2][2] * b);
					a = f * -0.5;
					b = -0.8;
					double c = s * -0.2;
					tail[2].speed.add(
							hip.units[0][0] * c + hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][0] * c + hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][0] * c + hip.units[2][1] * a + hip.units[2][2] * b);
					a = f * 0.2;
					b = -0.8;
					c = s * -0.6;
					tail[3].speed.add(
							hip.units[0][0] * c + hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][0] * c + hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][0] * c + hip.units[2][1] * a + hip.units[2][2] * b);
					
				} else {
					float s = (tailTimer == 2) ? (Calc.random()-0.5f)*4 : 0;
					a = 0.3;
					b = (tailTimer == 3) ? 2.5 : (tailTimer == 1) ? -0.8 : 0.8;
					tail[1].speed.add(
							hip.units[0][0] * s + hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][0] * s + hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][0] * s + hip.units[2][1] * a + hip.units[2][2] * b);
					a = 0.6;
					b = 0.2;
					tail[2].speed.add(
							hip.units[0][1] * a + hip.units[0][2] * b,
							hip.units[1][1] * a + hip.units[1][2] * b,
							hip.units[2][1] * a + hip.units[2][2] * b);
				}
			}
		}
	}
}
