/*
 * Keeps a single global camera entity that sets up OpenGL depth, culling and alpha state, owns one
 * light, and orients its x (forward), y and z (up) axes each step according to the movement mode.
 * In standard mode it follows a target, turning player input and auto-steering into yaw and pitch
 * speeds. It also lays rows of invisible probe spheres back from the target along the camera line;
 * probes that hit geometry lower hitXDist, and updateToTargetPosition then places the camera at
 * that distance. beginStep saves the previous axes and field of view and destroys the probes;
 * render blends old and new axes with Scene.interp to build the projection and view matrices.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.LightUser;
import graphics.MatrixStack;

import io.IOH;

import java.awt.event.KeyEvent;

import main.Main;
import main.Scene;

import mechanics.AABB;
import mechanics.AbstractWater;
import mechanics.RegisteredTerrain;
import mechanics.ThreePassCollisionListener;

import util.Calc;
import util.V3D;

public class Camera extends SphereEntity implements LightUser, ThreePassCollisionListener{
	/**
	 * Invisible probe sphere. When it touches any geometry except terrain that is transparent at
	 * its centre, it destroys itself and every farther probe in its row, and pulls the outer
	 * hitXDist in to its own distance.
	 */
	public class CameraCollider extends SphereEntity{
		private double myDist;
		private int myList;
		private int myIndex;
		
		/**
		 * myList is the corner row (0 to 3), myIndex the slot in that row, and myDist the distance
		 * back from the target. The probe starts receiving collisions as soon as it is built.
		 */
		public CameraCollider(V3D pos, double r, double myDist, int myList, int myIndex){
			super(pos);
			radius=r;
			visible=false;
			this.myDist=myDist;
			this.myList=myList;
			this.myIndex=myIndex;
			World.me.addCollisionListener(this);
		}
		
		/**
		 * Probes never move; step builds a fresh set on each standard-mode step.
		 */
		@Override
		public void step(){
			
		}
		
		@Override
		public void collide(
				Entity geometry,
				V3D a,
				V3D aV,
				V3D gN,
				double spin,
				double iRadius,
				double friction,
				int type,
				byte hash,
				byte pass){
			if(isDestroyed())return;
			// beginStep sets colliders to null, so a late report from a discarded probe is dropped
			// here.
			if(colliders==null||colliders[myList]==null)return;
			if(geometry instanceof RegisteredTerrain.TransparentTerrain&&((RegisteredTerrain.TransparentTerrain)geometry).isTransparentAt(pos))
				return;
			// The loop starts at myIndex, so this probe is removed too. A later hit farther along
			// the same row cannot arrive after this.
			for(int i=myIndex; i<colliders[myList].length; i++){
				if(colliders[myList][i]!=null){
					colliders[myList][i].destroy();
					colliders[myList][i]=null;
				}
			}
			// Keeps the minimum over all four rows. For example, hits at 40 and 25 leave hitXDist
			// at 25.
			if(myDist<hitXDist)
				hitXDist=myDist;
		}
	}
	
	/**
	 * In free mode this is set to true while the mouse is relative and false otherwise. While
	 * true, roll is levelled automatically and Q/E roll is ignored.
	 */
	public static boolean freeCameraAutoRoll=true;
	
	public static Camera me;
	
	/**
	 * STANDARD follows the target, FREE is key and mouse control, and any other value only aims x
	 * at the target.
	 */
	public static final int MOVEMENT_STANDARD=0;
	public static final int MOVEMENT_EXTERNAL=1;
	public static final int MOVEMENT_FREE=-1;
	/**
	 * Free movement needs TARGET_FREE (otherwise step throws). TARGET_NONE stops the other
	 * movement modes from aiming.
	 */
	public static final int TARGET_STANDARD=0;
	public static final int TARGET_LOOK_AT_KEEP_Z_VECTOR=1;
	public static final int TARGET_NONE=2;
	public static final int TARGET_FREE=-1;
	
	/**
	 * Besides the projection, zNear sizes the probe frustum corners and sets the clearance kept
	 * above water.
	 */
	public static float zNear=4;
	public static float zFar=512000f;
	
	/**
	 * Field-of-view angle in radians. angleTangent caches tan(angle/2), so change the angle only
	 * through setCameraAngle.
	 */
	private float cameraAngle=(float)Math.PI*0.25f;
	public float cameraAngleOffset=0;
	private float lastCameraAngle=cameraAngle;
	private float angleTangent=(float)Math.tan(cameraAngle/2);
	
	/**
	 * Axes as they were at beginStep, blended with the current axes when rendering.
	 */
	V3D lastX=new V3D();
	V3D lastZ=new V3D();
	/**
	 * Set by look or by a position change; the next updateToTargetPosition copies pos into lastPos
	 * so there is no blended sweep or audio velocity.
	 */
	private boolean uSmooth=false;
	
	private SphereEntity target;
	private SphereEntity attackTarget;
	/**
	 * Grace countdown of 30 after the attack target is cleared. It drops by 1 + 16*(|h|+|v|) each
	 * step, so camera input ends the lock sooner.
	 */
	private double targetTimer;
	/**
	 * 128. maxDist is clamped to 64 to 256; zOverStandard is 32/128 = 0.25, so the camera rises
	 * 0.25 along up for each unit it pulls back.
	 */
	public static double MAX_DIST_STANDARD=16*4*2;
	public double maxDist=MAX_DIST_STANDARD;
	public static double zOverStandard=32D/MAX_DIST_STANDARD;
	private double zOverFactor=zOverStandard;
	/**
	 * Eased by 1/31 per step toward 4 (player, normal state) or 1; it scales how strongly the yaw
	 * axis leans to the gravity line.
	 */
	private double zMult=4;
	/**
	 * Yaw and pitch speeds. Input adds to them, each applies -speed/60 radians, and each is halved
	 * at the end of the step.
	 */
	private double ySp=0;
	private double zSp=0;
	/**
	 * Target up vector, blended 0.25 toward target.z each step.
	 */
	private V3D smoothTargetZ=new V3D();
	/**
	 * Free-mode distance to the pivot along x. Zooming keeps it at least 1.
	 */
	private double cursorXDist;
	private int targetMode=TARGET_STANDARD;
	private int movementMode=MOVEMENT_STANDARD;
	
	private double hitXDist;
	/**
	 * Jumps in to hitXDist at once but moves out only by halving the gap each update.
	 */
	private double smoothedHitXDist=maxDist;
	private CameraCollider[][] colliders;
	/**
	 * Remaining shake frames, also used as the amplitude.
	 */
	private int screenShake=0;
	private boolean arseCam=false;
	/**
	 * Manual input level, 0 to 1. It decays by 0.025 per step, and auto-steering applies only
	 * below 0.25.
	 */
	private float userOverride=0;
	
	/**
	 * -1 means no light is assigned.
	 */
	public int cameraLight=-1;
	
	public final MatrixStack cameraMatrix=new MatrixStack(1,"Camera");
	public final MatrixStack projectionMatrix=new MatrixStack(1,"Projection");
	
	public Camera(V3D pos){
		// GFX.gl must be ready: the constructor sets GL state and requests a grey light with
		// constant attenuation 1 and linear 1/256.
		super(pos,2147483637);
		isPermanent=true;
		attackTarget=null;
		targetTimer=0;
		me=this;
		gravity=V3D.ZERO;
		radius=2;
		
		GFX.gl.glEnable(GL.GL_CULL_FACE);
		GFX.setCullFace(GL.GL_FRONT);
		
		GFX.gl.glAlphaFunc(GL.GL_GEQUAL,1f);
		GFX.gl.glEnable(GL2.GL_DEPTH_TEST);
		GFX.gl.glDepthFunc(GL.GL_LEQUAL);
		
		GFX.gl.glHint(GL2.GL_PERSPECTIVE_CORRECTION_HINT,GL2.GL_NICEST);
		GFX.gl.glClearDepth(1);
		GFX.defaultShading();
		cameraLight=GFX.requestLight(this,1,1);
		GFX.setLightColor(cameraLight,this,new float[]{0.2f,0.2f,0.2f});
		GFX.setLightAttenuation(cameraLight,this,1,1/256f,0);

		IOH.setRelativeMouse(true,false);
	}
	
	@Override
	public void step(){
		// Share of targetZ added to z at the end, which tilts the view.
		double zAdder=0;
		if(screenShake>0)
			screenShake-=1;
		else screenShake=0;
		if(targetMode==Camera.TARGET_STANDARD){
			if(target==Player.me){
				if(Player.me.state==10){
					// Eases toward 1: from 4 this gives (120+1)/31 = 3.90.
					zMult=(zMult*30+1)/31D;
					zAdder=0.75d;
				}else{
					zMult=(zMult*30+4)/31D;
					zAdder=0.15d;
				}
			}else{
				zMult=(zMult*30+1)/31D;
				zAdder=0.15d;
			}
		}else
			zMult=1;
		if(movementMode==Camera.MOVEMENT_STANDARD){
			// Input is read only when following the player while it has controls or is riding.
			boolean pc=target==Player.me&&(Player.me.controls||Player.me.riding!=null);
			if(pc){
				byte m=(byte)(IOH.controls.invertCameraZoom.value?-1:1);//m takes care of the zoom direction
				maxDist+=IOH.axisValue(IOH.controls.cameraZoom)*32f*m;
				if(IOH.isPressing(IOH.controls.cameraZoomIn))
					maxDist-=32*m;
				if(IOH.isPressing(IOH.controls.cameraZoomOut))
					maxDist+=32*m;
				if(IOH.isPressing(IOH.controls.cameraZoomReset))
					maxDist=MAX_DIST_STANDARD;
				if(IOH.isPressing(IOH.controls.cameraMode)){
					arseCam=!arseCam;
					userOverride=0;
				}
			}

			maxDist=Calc.limit(maxDist,MAX_DIST_STANDARD/2d,MAX_DIST_STANDARD*2d);
			double sp=target.speed.len();
			// Eases 1/16 toward 45 + speed/2 degrees plus the offset in radians; at 45° and speed
			// 10 it moves 1/16 of 5° toward 50°.
			setCameraAngle((cameraAngle*15+cameraAngleOffset+0.017453292f*(45+(float)sp/2))/16);
			V3D targetX=null;
			V3D targetZ=null;
			float h=0;
			float v=0;
			if(pc){
				h=IOH.axisValue(IOH.controls.cameraX);
				v=IOH.axisValue(IOH.controls.cameraY);
				if(IOH.isDown(IOH.controls.cameraUp))
					v-=1.0f;
				if(IOH.isDown(IOH.controls.cameraDown))
					v+=1.0f;
				if(IOH.isDown(IOH.controls.cameraRight))
					h+=1.0f;
				if(IOH.isDown(IOH.controls.cameraLeft))
					h-=1.0f;
			}
			// In player state 10, input drives the turn speeds directly, x is steered toward the
			// player's vX, and the attack lock and override are cleared.
			if(pc&&Player.me.state==10){
				if(IOH.controls.invertFlightY.value)
					v=-v;
				h*=(IOH.controls.flightSensitivity.value/6.67f);
				v*=(IOH.controls.flightSensitivity.value/6.67f);
				userOverride=0;
				targetTimer=0;
				attackTarget=null;
				targetX=Player.me.vX;
				ySp-=h;
				zSp-=v;
				targetZ=smoothTargetZ;
			}else{
				if(IOH.controls.invertCameraY.value)
					v=-v;
				h*=(IOH.controls.cameraSensitivity.value/10.0);
				v*=(IOH.controls.cameraSensitivity.value/10.0);

				if(targetTimer>0){
					targetTimer-=(1+16*(Math.abs(h)+Math.abs(v)));
					if(targetTimer<=0||attackTarget.isDestroyed()){
						targetTimer=0;
						attackTarget=null;
					}
				}
				if(attackTarget!=null){
					// Aims at the attack target horizontally: the up component of targetX is
					// swapped for x's own, so pitch stays as it is.
					targetX=attackTarget.pos.clone().sub(targetPos()).normalize();
					targetX.add(smoothTargetZ,-smoothTargetZ.dot(targetX));
					targetX.add(smoothTargetZ,smoothTargetZ.dot(x));
				}else if(arseCam&&pc&&Player.me.state!=11){
					targetX=new V3D(
						-Player.me.back.units[0][1],
						-Player.me.back.units[1][1],
						-Player.me.back.units[2][1]
					);
					targetX.add(Player.me.targetVector,0.67f);
					targetX.add(smoothTargetZ,-smoothTargetZ.dot(targetX)-0.25);
				}
				userOverride+=(Math.abs(h)+Math.abs(v))*2f;
				ySp-=h*48;
				zSp-=v*32;
				
				targetZ=smoothTargetZ.clone();
				// Built from last step's smoothTargetZ, before it is updated below.
				targetZ.add(Main.gravity,zMult*targetZ.dot(Main.gravity)/Main.gravity.len()).normalize();
			}
			smoothTargetZ.add(target.z,0.25).normalize();
			userOverride=Calc.limit(userOverride-0.025f,0,1);

			if(targetX!=null){
				// 1 at override 0, 0.6 at 0.1, and 0 from 0.25 up.
				float inverseOverride=Math.max(0,(0.25f-userOverride)*4f);
				// dz is the up part of targetX and drives pitch. dif is the angle between x and
				// the horizontal part of targetX, clamped to ±30°, tripled and squared, with its
				// sign taken from targetX·y. For example, 0.2 rad gives 0.36.
				double dz=targetX.dot(z);
				double dif=x.angle(targetX.clone().add(z,-dz));
				dif=Calc.limit(dif,-(float)(Math.PI/6),(float)(Math.PI/6));
				dif=Math.pow(dif*3,2);
				dz/=0.5+dif/16d;
				if(targetX.dot(y)<0)
					dif*=-1;
				ySp-=dif*inverseOverride;
				zSp+=dz*inverseOverride;
			}
			// Yaw about targetZ, then pitch about the new y, rebuilding the axes after each so
			// they stay orthonormal.
			float[][]m=Calc.makeEulerMatrix(targetZ.toFloat(),-(float)ySp/60);
			x.set(Calc.rotationMatrixPostMultiply(m,x.toFloat())).normalize();
			z.set(Calc.rotationMatrixPostMultiply(m,z.toFloat())).normalize();
			y.setCross(z,x).normalize();
			m=Calc.makeEulerMatrix(y.toFloat(),-(float)zSp/60);
			x.set(Calc.rotationMatrixPostMultiply(m,x.toFloat())).normalize();
			z.setCross(x,y).normalize();
			
			// When x is within 0.95 of the up line or the camera is upside down, x is clamped back
			// to 0.95 along targetZ plus sqrt(1-0.9025) ≈ 0.31 horizontally. Player state 10 with
			// controls is exempt.
			if(
					Math.abs(x.dot(targetZ))>0.95
							||
							z.dot(targetZ)<0){
				if(target==Player.me&&Player.me.controls&&Player.me.state==10){
				}else{
					final double sign=Math.signum(x.dot(targetZ));
					final V3D horizontal=z.clone();
					horizontal.add(targetZ,-horizontal.dot(targetZ)).normalize();
					x.set(targetZ).multiply(0.95*sign).add(horizontal,-sign*Math.sqrt(1-0.95*0.95))
							.normalize();//rudimentary implementation; 0.95 is to allow for some kind of stabilizing overshoot
				}
			}

			z.add(targetZ,zAdder);
			y.setCross(z,x).normalize();
			z.setCross(x,y).normalize();
			
			//Ray camera
			double colliderRadius=target==Player.me&&Player.me.isDead()?3:7;
			
			// Slots per row, for example 128/7 = 18; the loop below also stops when they run out.
			int colliderCount=(int)(maxDist/colliderRadius);
			colliders=new CameraCollider[4][colliderCount];
			// Centre is one step ahead, at the predicted target position.
			V3D center=targetPos().clone().add(target.speed);
			// Probe rows start at the four corners of a rectangle around the centre, ±frustumWR
			// along y and ±frustumHR along z, sized from zNear, the angle and the aspect ratio.
			final double frustumHR=2*zNear*angleTangent;
			final double frustumWR=frustumHR*Scene.width/Scene.height;
			final V3D leftTop=center.clone().add(y,-frustumWR).add(z,frustumHR);
			final V3D leftBottom=center.clone().add(y,-frustumWR).add(z,-frustumHR);
			final V3D rightTop=center.clone().add(y,frustumWR).add(z,frustumHR);
			final V3D rightBottom=center.clone().add(y,frustumWR).add(z,-frustumHR);
			int i=0;
			double dist=0.1d;
			// Current distance back along x. Probes are packed most tightly near it.
			final double currentD=c0.set(targetPos()).sub(pos).dot(x);
			while(dist<maxDist){
				// The step is the radius within 1/8 of maxDist, twice it within 1/2, and three
				// times beyond. At maxDist 128, currentD 128 and radius 7, the first probe at 0.1
				// steps 21.
				double relDist=Math.abs(dist-currentD)/maxDist;
				double step=0;
				if(relDist>0.5d)
					step=colliderRadius*3;
				else if(relDist>0.125d)
					step=colliderRadius*2;
				else
					step=colliderRadius;
				// Same line the camera is placed on: dist back along x and dist*zOverFactor along
				// up.
				colliders[0][i]=new CameraCollider(
					leftTop.clone().add(x,-dist).add(smoothTargetZ,dist*zOverFactor),
					colliderRadius,
					dist,
					0,
					i
				);
				colliders[1][i]=new CameraCollider(
					leftBottom.clone().add(x,-dist).add(smoothTargetZ,dist*zOverFactor),
					colliderRadius,
					dist,
					1,
					i
				);
				colliders[2][i]=new CameraCollider(
					rightTop.clone().add(x,-dist).add(smoothTargetZ,dist*zOverFactor),
					colliderRadius,
					dist,
					2,
					i
				);
				colliders[3][i]=new CameraCollider(
					rightBottom.clone().add(x,-dist).add(smoothTargetZ,dist*zOverFactor),
					colliderRadius,
					dist,
					3,
					i
				);
				++i;
				dist+=step;
				if(i>=colliders[0].length)
					break;
			}
			// Reset after spawning; collisions reported later lower it.
			hitXDist=maxDist;

			ySp/=2;
			zSp/=2;
		}else if(movementMode==Camera.MOVEMENT_FREE){
			final boolean cursorPivot=WorldEditor.me!=null&&WorldEditor.me.isCursorPivotEnabled();
			// Re-orthogonalises axes that have drifted.
			if(x.dot(z)>0.001){
				z.setCross(x,y);
			}
			if(x.dot(y)>0.001){
				y.setCross(z,x);
			}
			x.normalize();
			final double spd=4*8;
			// c0 points to the pivot: the 3D cursor when pivoting on it, otherwise cursorXDist
			// along x. The local copy shadows the field and is capped at zFar/32 = 16000.
			if(cursorPivot){
				c0.set(Cursor3D.me.pos).sub(pos);
			}else{
				c0.set(x).multiply(cursorXDist);
			}
			final double cursorXDist=Math.min(zFar/spd,Math.abs(c0.dot(x)));
			final boolean isMaximumDistance=cursorXDist>=zFar/spd;
			final double cursorYDist;
			final double cursorZDist;
			// At the cap, the pivot's sideways offsets are dropped.
			if(isMaximumDistance){
				cursorYDist=0;
				cursorZDist=0;
			}else{
				cursorYDist=c0.dot(y);
				cursorZDist=c0.dot(z);
			}
			// Removes the world-Z part, so cursorHDist is the horizontal reach, used to damp yaw
			// when auto-roll is on.
			c0.z(0);
			final double cursorHDist=Math.min(zFar/spd,Math.abs(c0.dot(x)));
			// Move speed grows more slowly than distance: 1000 gives 2*100 = 200.
			final double lowPowerDist=Math.pow(cursorXDist,.6666666666666666d)*2;
			final V3D pivotPos=pos.clone().add(x,cursorXDist).add(y,cursorYDist).add(z,cursorZDist);
			if(IOH.isRelativeMouse()){
				Cursor3D.me.pos.set(pivotPos);
			}
			final boolean ctrl=IOH.checkKey(KeyEvent.VK_CONTROL);
			final boolean shift=IOH.checkKey(KeyEvent.VK_SHIFT);
			final boolean alt=IOH.checkKey(KeyEvent.VK_ALT);
			if(targetMode==Camera.TARGET_FREE)
				speed.set(0,0,0);
			else throw new RuntimeException("Camera cannot be partially in free movement mode!");
			boolean pivotRotated=false;
			// Arrow keys rotate with no modifier held; with ctrl, shift or alt they move by spd =
			// 32.
			boolean arrowsRotate=!ctrl&&!shift&&!alt;
			final double trn=0.05;
			if(IOH.checkKey(KeyEvent.VK_LEFT)&&arrowsRotate){
				x.add(y,-trn);
			}
			if(IOH.checkKey(KeyEvent.VK_RIGHT)&&arrowsRotate){
				x.add(y,trn);
			}
			if(IOH.checkKey(KeyEvent.VK_UP)&&arrowsRotate){
				x.add(z,-trn);
			}
			if(IOH.checkKey(KeyEvent.VK_DOWN)&&arrowsRotate){
				x.add(z,trn);
			}

			if(IOH.checkKey(KeyEvent.VK_Q)&&!freeCameraAutoRoll&&!shift){
				y.add(z,trn);
			}
			if(IOH.checkKey(KeyEvent.VK_E)&&!freeCameraAutoRoll&&!shift){
				y.add(z,-trn);
			}
			// Places the camera 512 back along -x from the editor's pivot object, keeping the
			// current up.
			if(shift&&IOH.checkKeyPressed(KeyEvent.VK_C)&&WorldEditor.me.getPivotObject()!=null){
				setLocation(WorldEditor.me.getPivotObject().getPosition().clone().add(x,-MAX_DIST_STANDARD*4d),null);// look
				// at
				// selected
				// thing
			}
			if(IOH.isRelativeMouse()){
				freeCameraAutoRoll=true;
				// Ctrl dollies with vertical mouse movement. Without pivot or shift the pivot
				// distance shrinks with it, clamped to 1, and the excess moves the position.
				if(ctrl){
					double offset=-lowPowerDist*IOH.mouseV()/10D*2d;
					if(!cursorPivot&&!shift){
						this.cursorXDist-=offset;
						if(this.cursorXDist<1){
							pos.add(x,offset+=1-cursorXDist);
							this.cursorXDist=1;
						}else{
							pos.add(x,offset);
						}
					}else{
						if(shift&&cursorPivot){
							Cursor3D.me.pos.add(x,offset);
						}
						pos.add(x,offset);
					}
				}else if(shift^(WorldEditor.me==null||!WorldEditor.me.isShiftRotationEnabled())){
					pivotRotated=true;
					double yVal=IOH.mouseH()/10D;
					if(freeCameraAutoRoll){
						// Yaw is scaled by sqrt(horizontal/total distance), slowing it when
						// looking steeply up or down.
						yVal*=Math.pow(cursorHDist/cursorXDist,0.5);
					}
					final double zVal=-IOH.mouseV()/10D;
					x.add(y,yVal);
					x.add(z,zVal);
				}else{
					pos.add(y,-IOH.mouseH()/10D*lowPowerDist);
					pos.add(z,IOH.mouseV()/10D*lowPowerDist);
				}
			}else{
				freeCameraAutoRoll=false;
			}
			// Levels roll: z is set to world ±Z by the sign of (x × y).z, or to Y when x is
			// vertical, then the basis is rebuilt.
			if(freeCameraAutoRoll){
				x.normalize();
				if(x.p[0]==0&&x.p[1]==0){
					this.z.set(V3D.Y);
				}else{
					z.set(0,0,Math.signum(this.z.setCross(x,y).z()));
				}
				y.setCross(z,x);
				y.normalize();
				z.setCross(x,y);
				z.normalize();
			}else{
				x.normalize();
				y.normalize();
				z.setCross(x,y).normalize();
				y.setCross(z,x);
			}
			// Repositions so the pivot keeps the same offsets in the rotated axes, turning
			// rotation into an orbit.
			if(pivotRotated){
				pos.set(pivotPos).add(x,-cursorXDist).add(y,-cursorYDist).add(z,-cursorZDist);
			}
			double offset=-lowPowerDist*IOH.getScrollWheelAmount();
			if(!cursorPivot){
				this.cursorXDist-=offset;
				if(this.cursorXDist<1){
					pos.add(x,offset+=1-cursorXDist);
					this.cursorXDist=1;
				}else{
					pos.add(x,offset);
				}
			}else{
				pos.add(x,offset);
			}
			if(IOH.checkKey(KeyEvent.VK_UP)&&!arrowsRotate){
				pos.add(x,spd);
			}
			if(IOH.checkKey(KeyEvent.VK_DOWN)&&!arrowsRotate){
				pos.add(x,-spd);
			}
			if(IOH.checkKey(KeyEvent.VK_LEFT)&&!arrowsRotate){
				pos.add(y,-spd);
			}
			if(IOH.checkKey(KeyEvent.VK_RIGHT)&&!arrowsRotate){
				pos.add(y,spd);
			}
			if(IOH.checkKey(KeyEvent.VK_PAGE_DOWN)){
				pos.add(z,-spd);
			}
			if(IOH.checkKey(KeyEvent.VK_PAGE_UP)){
				pos.add(z,spd);
			}
		}else{//other movement modes: only look at the target
			if(targetMode!=TARGET_NONE){
				x.set(targetPos()).sub(pos).normalize();
				y.setCross(z,x);
			}
		}
		// Runs after the axes are final for this step.
		super.step();
	}
	
	/**
	 * A point 24 - radius along the smoothed up from the target centre; radius 8 gives 16.
	 */
	private V3D targetPos(){
		return target.pos.clone().add(smoothTargetZ,24-target.radius);
	}
	
	/**
	 * Destroys the probes before the next standard step builds new ones, and saves the axes and
	 * angle for interpolation.
	 */
	@Override
	public void beginStep(){
		World.me.windManager.clearCache();
		super.beginStep();
		lastX.set(x);
		lastZ.set(z);
		lastCameraAngle=cameraAngle;
		if(colliders!=null){
			for(int i=0; i<4; i++){
				if(colliders[i]!=null){
					for(CameraCollider c: colliders[i])
						if(c!=null)
							c.destroy();
				}
			}
			colliders=null;
		}
	}
	
	void updateToTargetPosition(){
		if(movementMode==MOVEMENT_STANDARD){
			// min(hit, average): smoothed 40 with hit 128 gives 84; hit 30 gives 30 at once.
			smoothedHitXDist=Math.min(hitXDist,(smoothedHitXDist+hitXDist)/2);
			pos.set(targetPos()).add(x,-smoothedHitXDist).add(smoothTargetZ,smoothedHitXDist*zOverFactor);
			
			V3D wp=targetMode==Camera.TARGET_NONE?pos:targetPos();
			AbstractWater water=World.me.getWater(wp.p[0],wp.p[1],wp.p[2]);
			// Where the water has a height at the camera's x,y, the camera stays at least 2*zScale
			// + zNear above the water position.
			if(water!=null&&water.getHeight(pos.x(),pos.y())>-Double.MAX_VALUE){
				double waterLimitZ=water.pos.z()+water.zScale*2+Camera.zNear;
				if(pos.z()<waterLimitZ)
					pos.z(waterLimitZ);
			}
		}
		if(uSmooth){
			lastPos.set(pos);
			uSmooth=false;
		}
		
		Audio.setCameraOrientation(pos,x,z,pos.clone().sub(lastPos));
	}
	
	private void updateCameraMatrices(){
		// Blends last and current axes with Scene.interp so rendering falls between steps.
		final V3D sX=lastX.clone().makeAverage(x,Scene.interp);
		final V3D sZ=lastZ.clone().makeAverage(z,Scene.interp);
		final V3D fromPos=iPos();
		
		projectionMatrix.identity();
		projectionMatrix.perspective(
				getCameraAngle()*Scene.interp+lastCameraAngle*(1f-Scene.interp),
				(float)Scene.width/Scene.height,
				zNear,
				zFar
		);
		projectionMatrix.transpose();
		
		cameraMatrix.identity();
		// Offset along up that flips sign with Scene.blink and scales with the remaining shake
		// frames.
		double shakeZ=screenShake==0?0:(0.5d-Scene.blink)*screenShake/3D;
		fromPos.add(sZ,shakeZ);
		
		cameraMatrix.scalef(1,-1,1);
		cameraMatrix.lookAt(
				fromPos,
				fromPos.clone().add(sX),
				sZ.reverse()
		);
		cameraMatrix.transpose();
	}
	
	/**
	 * Builds the matrices first, then binds the framebuffer if FBO is enabled, clears, loads both
	 * matrices and applies lights.
	 */
	@Override
	public void render(){
		updateCameraMatrices();
		final GL2 gl=GFX.gl;
		
		if(Main.gfxSettings.useFBO)
			gl.glBindFramebuffer(GL.GL_FRAMEBUFFER,Scene.framebuffer);
		gl.glClearColor(0,0,0,1);
		gl.glClear(GL.GL_DEPTH_BUFFER_BIT|GL.GL_COLOR_BUFFER_BIT);
		
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(projectionMatrix.getArray(),0);
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadMatrixf(cameraMatrix.getArray(),0);
		
		gl.glEnable(GL.GL_CULL_FACE);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glEnable(GL2.GL_LIGHTING);
		
		GFX.setLights();
	}
	
	/**
	 * Clearing an existing lock starts the 30-step grace instead; a non-null target replaces the
	 * lock at once.
	 */
	public void setAttackTarget(SphereEntity target){
		if(target==null&&attackTarget!=null){
			targetTimer=30;
		}else{
			attackTarget=target;
		}
	}
	
	/**
	 * A shorter shake never cuts a longer one short.
	 */
	public void shakeScreen(int duration){
		if(screenShake<duration)
			screenShake=duration;
	}
	
	/**
	 * Resets zoom and snaps the smoothed up and distance to the new target.
	 */
	public void setTarget(SphereEntity newTarget){
		maxDist=MAX_DIST_STANDARD;
		target=newTarget;
		smoothTargetZ.set(newTarget.z);
		smoothedHitXDist=maxDist;
	}
	
	public void setTargetMode(int newTargetMode, V3D newZ){
		maxDist=MAX_DIST_STANDARD;
		targetMode=newTargetMode;
		smoothedHitXDist=maxDist;
		if(newZ!=null)
			z.set(newZ);
	}
	
	/**
	 * Resets the angle to 45° and optionally stops all motion. A new position sets uSmooth.
	 */
	public void setMovementMode(int newMovementMode, boolean stopCamera, V3D newPosition){
		maxDist=MAX_DIST_STANDARD;
		movementMode=newMovementMode;
		setCameraAngle((float)Math.PI*0.25f);
		if(stopCamera){
			speed.set(0,0,0);
			ySp=0;
			zSp=0;
		}
		if(newPosition!=null){
			pos.set(newPosition);
			uSmooth=true;
		}
		System.out.println("Camera movement mode changed: "+newMovementMode+", "+newPosition);
	}
	
	public void setCameraAngle(float newAngle){
		cameraAngle=newAngle;
		angleTangent=(float)Math.tan(cameraAngle/2);
	}
	
	public float getCameraAngle(){
		return cameraAngle;
	}
	public float getAngleTangent(){
		return angleTangent;
	}
	
	public void setPivotXDist(double newPivotXDist){
		cursorXDist=newPivotXDist;
	}
	
	@Override
	public void unassignLight(int light){
		if(light==cameraLight)
			cameraLight=-1;
	}
	
	/**
	 * The camera light sits at the interpolated camera position.
	 */
	@Override
	public void getLightVector(float[] vector, int offset, int light){
		iPos().toFloat(vector,offset);
	}
	
	@Override
	public void destroy(){
		// Frees the light before the entity is destroyed.
		GFX.freeLight(cameraLight,this);
		super.destroy();
	}
	
	/**
	 * In standard and keep-z target modes, pcPos is ignored and only x is re-aimed from the
	 * current position; keep-z also ignores up.
	 */
	public void setLocation(V3D pcPos, V3D up){
		maxDist=MAX_DIST_STANDARD;
		if(targetMode==Camera.TARGET_STANDARD||targetMode==Camera.TARGET_LOOK_AT_KEEP_Z_VECTOR){
			x.set(targetPos()).add(smoothTargetZ,smoothedHitXDist*zOverFactor).sub(pos).normalize();
			if(targetMode==TARGET_LOOK_AT_KEEP_Z_VECTOR)
				up=null;//keep old z
			setZ(up);
		}else{
			pos.set(pcPos);
			setZ(up);
		}
	}
	
	/**
	 * A null or zero up keeps the current z; y and z are then rebuilt against x.
	 */
	private void setZ(V3D up){
		
		if(up!=null&&!up.isZero())
			z.set(up);
		y.setCross(z,x);
		y.normalize();
		z.setCross(x,y);//should be normalized already
		
	}
	
	/**
	 * A zero direction keeps x but still clears the turn speeds and interpolation; smoothTargetZ
	 * snaps unless the target mode is TARGET_FREE.
	 */
	public void look(V3D direction, V3D up){
		ySp=0;
		zSp=0;
		if(!direction.isZero()){
			double len=direction.len();
			x.set(direction).multiply(1/len);
			setZ(up);
		}
		lastX.set(x);
		lastZ.set(z);
		uSmooth=true;
		if(target!=null&&targetMode!=-1)
			smoothTargetZ.set(target.z);
	}
	
	/**
	 * Returns the live position object, not a copy.
	 */
	public V3D fromPos(){
		return pos;
	}
	
	public SphereEntity getTarget(){
		return target;
	}
	
	/**
	 * Tests only that the point is in front of the camera plane moved back by slackMargin. A point
	 * 5 behind with margin 10 passes; the sides of the view are not tested.
	 */
	public boolean isOnScreen(V3D objPos, double slackMargin){
		if(c0.set(objPos).sub(pos).add(x,slackMargin).dot(x)>0){
			return true;
		}else return false;
	}
	/**
	 * True if any of the eight box corners lies in front of the camera plane.
	 */
	public boolean isOnScreen(AABB box){
		if(isOnScreen(new V3D(box.getMinimumX().doubleValue(),box.getMinimumY().doubleValue(),box.getMinimumZ().doubleValue()),0)||
				isOnScreen(new V3D(box.getMaximumX().doubleValue(),box.getMinimumY().doubleValue(),box.getMinimumZ().doubleValue()),0)||
				isOnScreen(new V3D(box.getMinimumX().doubleValue(),box.getMaximumY().doubleValue(),box.getMinimumZ().doubleValue()),0)||
				isOnScreen(new V3D(box.getMaximumX().doubleValue(),box.getMaximumY().doubleValue(),box.getMinimumZ().doubleValue()),0)||
				isOnScreen(new V3D(box.getMinimumX().doubleValue(),box.getMinimumY().doubleValue(),box.getMaximumZ().doubleValue()),0)||
				isOnScreen(new V3D(box.getMaximumX().doubleValue(),box.getMinimumY().doubleValue(),box.getMaximumZ().doubleValue()),0)||
				isOnScreen(new V3D(box.getMinimumX().doubleValue(),box.getMaximumY().doubleValue(),box.getMaximumZ().doubleValue()),0)||
				isOnScreen(new V3D(box.getMaximumX().doubleValue(),box.getMaximumY().doubleValue(),box.getMaximumZ().doubleValue()),0)){
			return true;
		}else return false;
		
	}
	
}
