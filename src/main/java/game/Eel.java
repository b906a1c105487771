/*
 * Moves an eel head along its X vector and makes ten tail segments follow its path. Every half
 * segment of travel, step writes a TimeRecord snapshot of the head into the ring buffer logBuffer.
 * Each segment is placed between two older records, according to how far the head has gone since
 * the last one, and takes its orientation and scaled spin from them. An alarm launches EelTorus
 * rings ahead of the head and randomly opens or closes the segments' eyes.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.VolObjMesh;
import game.environment.Water;
import game.environment.World;

import graphics.Armature;
import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.MotionAxis;

import util.Calc;
import util.V3D;

public class Eel extends Entity {
	
	public static final int NUM_TAIL_SEGMENTS = 10;
	public static final float UNSCALED_SEGMENT_OFFSET = 1;
	public static final float SCALE = 160;
	
	public static final int LOGS_PER_SEGMENT = 2;
	
	/**
	 * Ring buffer of head snapshots. The newest record is at nextIndex - 1, and tail segments read
	 * records further back from it.
	 */
	TimeRecord[] logBuffer;
	int nextIndex;
	float	spd;
			//distance travelled per frame
	float	acc;
			//change of spd per frame
	float	accumulator;
			//distance travelled since the last log entry
	Model eyelidFrames[];
	
	VolObjMesh head;
	Tail tail[];
	
	class Tail {
		
		VolObjMesh m;
		EelEye eye;
		private final int firstIndex;
		
		public Tail( int firstIndex ) {
			
			this.firstIndex = firstIndex;
			
			m = new VolObjMesh( Eel.this.logBuffer[ firstIndex ].tPos.clone(), "eelBody.obj", "eelBody.obj", SCALE, VolObjMesh.TEXGEN.PLAIN, MotionAxis.XYZ, false );
			m.visible = false;
			eye = new EelEye( this, 0, SCALE );

		}
		
		/**
		 * Replaces the mesh with the dead-body mesh, one step's motion behind the old position and
		 * with the same axes and speed, then drops the eye so render and the alarm skip it.
		 */
		public void eyeDied() {
			

			VolObjMesh n = new VolObjMesh( m.pos.clone().sub( m.speed ), "eelBodyDead.obj", "eelBodyDead.obj", SCALE, VolObjMesh.TEXGEN.PLAIN, MotionAxis.XYZ, false );
			n.visible = false;

			n.getXVector().set( m.getXVector() );
			n.getYVector().set( m.getYVector() );
			n.getZVector().set( m.getZVector() );
			n.transformationChanged( (byte) 4 );
			
			n.speed.set( m.speed );
			m.destroy();
			m = n;
			eye = null;
			
			LineSpark s = new LineSpark( m.pos.clone(), V3D.ZERO, 4 * SCALE, 32, 30 );
			s.color = GFX.ambientColor;
			s.endPointColor = GFX.WHITE;
			
			Audio.play("glass0", n.pos, 1, n.speed, 0.9 + Math.random() * 0.2 );

		}
		
		public int rotation() {
			// Segment i starts at record 2i, so rotations run 0, 2, 1, 0, 2, ... along the tail.
			return firstIndex % 3;
		}
		
		public void destroy() {
			m.destroy();
			if ( eye != null ) {
				eye.destroy();
			}
		}
		
	}
	
	class TimeRecord {
		
		V3D tPos;
		float tSpd;
		float tAcc;
		V3D tSpinAxis;
		float tSpin;

		V3D tX;
		V3D tY;
		V3D tZ;
		
		float tAvgSpd;
		
		public TimeRecord() {
			
			tPos = head.pos.clone();
			// Steps back along the heading by the overshoot still in accumulator, so records sit
			// exactly logDist apart.
			tPos.add( head.getXVector(), -accumulator );
			tSpd = spd;
			tAcc = acc;
			tSpinAxis = head.getSpinAxis() == null ? null : head.getSpinAxis().clone();
			tSpin = head.getSpin();

			tX = head.getXVector().clone();
			tY = head.getYVector().clone();
			tZ = head.getZVector().clone();
			
			if ( tAcc == 0 ) {
				tAvgSpd = spd;
			} else {
				float s = 1 * SCALE;
				// Solves SCALE = v t + a t²/2 for t to get the average speed over one segment
				// length; v 0 and a 0.25 give t ≈ 35.8 and tAvgSpd ≈ 4.47.
				float t = (float) ( ( Math.sqrt( 2 * tAcc * s + tSpd * tSpd) - tSpd ) / tAcc );
				tAvgSpd = s / t;
			}
			
		}
		
	}
	
	public Eel( V3D pos ) {
		super( pos, 1073741825 );
		
		Armature eyelidArmature = Armature.get("eelEyelid.bvh");
		eyelidFrames = new Model[ 16 ];
		for (int i = 0; i < eyelidFrames.length; i++) {
			Model m = Model.getUnusedInstance("eelEyelid.obj", eyelidArmature, null, true );
			// Each model keeps the pose of frame i, giving one eyelid pose per opening level.
			eyelidArmature.computeFrame( i, 1, false );
			m.updateToArmature();
			eyelidFrames[ i ] = m; 
		}

		accumulator	= 0;
		// Two records per segment for ten segments plus three spare slots, 23 in all.
		logBuffer	= new TimeRecord[ 1 + LOGS_PER_SEGMENT * NUM_TAIL_SEGMENTS + 2 ];
		spd			= 0;
		acc			= 0;
		head		= new VolObjMesh( pos.clone(), "eelHead.obj", "eelHead.obj", SCALE, VolObjMesh.TEXGEN.PLAIN, MotionAxis.XYZ, false );
		head.visible = false;
		nextIndex	= 0;
		tail		= new Tail[ NUM_TAIL_SEGMENTS ];
		for ( int i = 0; i < NUM_TAIL_SEGMENTS; i++ ) {
			int fi = nextIndex;
			for ( int j = 0; j < LOGS_PER_SEGMENT; j++ ) {
				logBuffer[ nextIndex ] = new TimeRecord();
				// Lines the first records up behind the spawn point along world X: segment 0 at
				// -1600 and -1520, segment 9 at -160 and -80.
				logBuffer[ nextIndex ].tPos.add( ( - NUM_TAIL_SEGMENTS + i + (double) j / LOGS_PER_SEGMENT ) * SCALE * UNSCALED_SEGMENT_OFFSET, 0, 0 );
				nextIndex ++;
			}
			tail[ i ] = new Tail( fi );
		}
		
		// Snaps the segments to their records' axes while nextIndex is still 20. acc is set only
		// afterwards, so these records carry zero acceleration.
		adjustTailOrientations( 1 );
		acc = 0.25f;
		
		// One more record at the spawn point leaves nextIndex at 21.
		logBuffer[ nextIndex ] = new TimeRecord();
		nextIndex ++;
		

		alarm[0] = 30;
		
	}
	
	@Override
	public void destroy() {
		super.destroy();
		for (int i = 0; i < eyelidFrames.length; i++) {
			// Hands the eyelid models back by clearing their in-use flag.
			eyelidFrames[ i ].isInUse = false;
		}
		head.destroy();
		for ( int i = 0; i < NUM_TAIL_SEGMENTS; i++ ) {
			tail[ i ].destroy();
		}
	}

	@Override
	public void alarmTriggered( int index ) {
		
		if ( index == 0 ) {
			alarm[0] = 20;
			// Ring timings scale with the time needed to cover 1920 units; at spd 12, dur is 160,
			// giving 16 steps of growth, 128 of holding and 16 of fading.
			int dur = (int) ( 1920 / spd );
			new EelTorus( head.pos.clone().add( head.getXVector(), 256 ), head.getXVector().clone(), 8, 300, dur / 10, dur * 8 / 10, dur / 10 );

			for ( int i = 0; i < tail.length; i++ ) {
				if ( tail[ i ].eye != null ) {
					tail[ i ].eye.setOpen( Math.random() < 0.5 );
				}
			}

			
		}
		
	}
	
	
	private void adjustTailOrientations( double avg ) {
		
		for ( int i = 0; i < NUM_TAIL_SEGMENTS; i++ ) {
			// Slot 2 × (10 - i) behind the newest record. Before the buffer has wrapped, this slot
			// can still be empty, so record 0 stands in.
			int index = Calc.cyclic( nextIndex - 1 + LOGS_PER_SEGMENT * ( - NUM_TAIL_SEGMENTS + i ), logBuffer.length );
			TimeRecord log = logBuffer[ index ];
			if ( log == null ) {
				log = logBuffer[ 0 ];
			}
			tail[ i ].m.getXVector().makeAverage( log.tX, avg );
			
			// Rolls the recorded Y and Z axes about X by rotation() × 120 degrees. avg is the
			// weight given to makeAverage: 1 at construction and 0.25 after a log shift.
			double d1 = tail[ i ].rotation() * Math.PI * 2 / 3d;
			double h = Math.cos( d1 );
			double v = - Math.sin( d1 );
			
			tail[ i ].m.getYVector().makeAverage( log.tY.clone().multiply( h ).add( log.tZ, v ), avg );
			tail[ i ].m.getZVector().makeAverage( log.tZ.clone().multiply( h ).add( log.tY, - v ), avg );
			
			tail[ i ].m.transformationChanged( (byte) 5 );
		}
		
	}
	
	@Override
	public void step() {
		
		int MAX = 12;
		// Half a segment, which is 80 units at SCALE 160.
		float logDist = 1 * SCALE / LOGS_PER_SEGMENT;
		
		spd = Calc.limit( spd + acc, 0, MAX );
		
		head.speed.set( head.getXVector() ).multiply( spd );
		
		pos.set( head.pos );
		super.step();
		accumulator += spd;
		
		boolean logShifted = false;
		
		while ( accumulator > logDist ) {
			
			double t = SCALE / ( spd + MAX ); 
			// Resets acc so speed heads back to MAX. At spd 4, t = 160 / 16 = 10 and acc = 0.8; at
			// spd 12, acc is 0.
			acc = (float) ( ( MAX - spd ) / t );
			
			head.setSpin( V3D.Z, - 0.005f );
			
			accumulator -= logDist;
			// Written after the overshoot is subtracted, so TimeRecord places it at the crossing
			// point.
			logBuffer[ nextIndex ] = new TimeRecord();
			nextIndex = ( nextIndex + 1 ) % logBuffer.length;
			logShifted = true;
		}
		
		if ( logShifted ) {
			adjustTailOrientations(0.25);
		}
		
		for ( int i = 0; i < NUM_TAIL_SEGMENTS; i++ ) {
			
			int index = Calc.cyclic( nextIndex - 1 + LOGS_PER_SEGMENT * ( - NUM_TAIL_SEGMENTS + i ), logBuffer.length );
			// nIndex is the next newer record. The segment slides from index toward it as
			// accumulator grows from 0 to logDist.
			int nIndex = Calc.cyclic( nextIndex + LOGS_PER_SEGMENT * ( - NUM_TAIL_SEGMENTS + i ), logBuffer.length );
			
			float refspd = logBuffer[ index ].tAvgSpd;
			// Scales the recorded spin by the current speed over the speed at recording time, so
			// the segment turns through the same angle over the same stretch of path.
			if ( logBuffer[ index ].tSpin != 0 && refspd > 0 ) {
				tail[ i ].m.setSpin( logBuffer[ index ].tSpinAxis, logBuffer[ index ].tSpin * spd / refspd );
			} else {
				tail[ i ].m.setSpin( null, 0 );
			}
			tail[ i ].m.pos.set( logBuffer[ index ].tPos ).makeAverage( logBuffer[ nIndex ].tPos, accumulator / logDist );
			tail[ i ].m.speed.set( tail[ i ].m.getXVector() ).multiply( spd );
			
			tail[ i ].m.transformationChanged( (byte) 5 );
			
		}
		
	}
	
	@Override
	public void render() {
		GL2 gl = GFX.gl;
		// Negative fraction of a step: each mesh is drawn shifted back by (1 - interp) of its
		// speed, between its last and current position.
		float i = -1 + Scene.interp;
		
		Water.enableReflectionMap( World.me.getCurrentSkyTexture() );
		float m[] = new float[16];
		m[ 15 ] = 1;
		gl.glPushMatrix();
		gl.glTranslated( i * head.speed.x(), i * head.speed.y(), i * head.speed.z() );
		head.render();
		gl.glPopMatrix();
	
		for ( int j = 0; j < NUM_TAIL_SEGMENTS; j++ ) {
			
			gl.glPushMatrix();
			gl.glTranslated( i * tail[ j ].m.speed.x(), i * tail[ j ].m.speed.y(), i * tail[ j ].m.speed.z() );
			tail[ j ].m.render();
			if ( tail[ j ].eye != null ) {
				gl.glTranslated( tail[ j ].m.pos.x(), tail[ j ].m.pos.y(), tail[ j ].m.pos.z() );
				gl.glScaled( SCALE, SCALE, SCALE );
				// Column-major rotation matrix with the segment's X, Y and Z axes as columns and
				// no translation, turning the eyelid into the segment's frame.
				m[ 0 ] = (float) tail[ j ].m.getXVector().p[0];
				m[ 1 ] = (float) tail[ j ].m.getXVector().p[1];
				m[ 2 ] = (float) tail[ j ].m.getXVector().p[2];
				m[ 4 ] = (float) tail[ j ].m.getYVector().p[0];
				m[ 5 ] = (float) tail[ j ].m.getYVector().p[1];
				m[ 6 ] = (float) tail[ j ].m.getYVector().p[2];
				m[ 8 ] = (float) tail[ j ].m.getZVector().p[0];
				m[ 9 ] = (float) tail[ j ].m.getZVector().p[1];
				m[ 10 ] = (float) tail[ j ].m.getZVector().p[2];
				gl.glMultMatrixf( m, 0 );
				BlendMode.REPLACE.set();
				// Maps openness 0 to 1 onto frames 0 to 15; 0.5 rounds to frame 8.
				eyelidFrames[ Math.round( 15 * tail[ j ].eye.getOpen() ) ].render();
			}
			gl.glPopMatrix();
			
		}
		
		Water.disableReflectionMap();
		BlendMode.NORMAL.set();
		
	}
	
}
