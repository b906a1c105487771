/*
 * Records a pony's control state once per step and replays it later, saving the whole object with
 * Kryo. record() captures the start pose and enters recording mode, after which each step() call
 * appends a snapshot of the pony. play() restores that start pose, and each step() then applies
 * one snapshot in order until the list runs out and stop() clears the mode, pony and position. The
 * mode, target pony and playback position are marked transient; the snapshot list and start pose
 * are the recorded data.
 */
package game;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import util.V3D;

public class RecordedMotion {
	public static class ControlState{
		/**
		 * These stay null in states parsed from the colon-separated text form, and apply() then
		 * restores only the controls, not the pose.
		 */
		V3D pos,x,z;
		V3D targetVector;
		boolean requestJump;
		boolean requestFlapping;
		float pitch;
		float roll;
		float yaw;
		private ControlState(){}
		@Deprecated
		public ControlState(String s){
			// Fields are, in order: the three target vector components, jump, flapping, pitch,
			// roll and yaw. A parse failure keeps the fields assigned before it and leaves the
			// rest at defaults; for example, a bad pitch leaves pitch, roll and yaw at 0.
			String[] ss = s.split(":");
			try{
				targetVector = new V3D(Double.parseDouble(ss[0]), Double.parseDouble(ss[1]), Double.parseDouble(ss[2]));
				requestJump = Boolean.parseBoolean(ss[3]);
				requestFlapping = Boolean.parseBoolean(ss[4]);
				pitch = Float.parseFloat(ss[5]);
				roll = Float.parseFloat(ss[6]);
				yaw = Float.parseFloat(ss[7]);
			}catch(Exception e){
				System.err.println("Corrupt control data");
				e.printStackTrace();
			}
		}
		public ControlState(Pony p){
			pos = p.pos.clone();
			x = p.vX.clone();
			z = p.vZ.clone();
			targetVector = p.targetVector.clone();
			requestJump = p.requestJump;
			requestFlapping = p.requestFlapping;
			pitch = p.pitch;
			roll = p.roll;
			yaw = p.yaw;
		}
		public void apply(Pony p){
			if(pos != null){
				p.pos.set(pos);
				p.setOrientation(x, z, false);
				p.autoTurnDetectVX.set(x);
			}
			p.targetVector.set(targetVector);
			p.requestJump = requestJump;
			p.requestFlapping = requestFlapping;
			p.pitch = pitch;
			p.roll = roll;
			p.yaw = yaw;
		}
		@Deprecated
		public void write(BufferedWriter b) throws IOException{
			b.write(targetVector.p[0]+":"+targetVector.p[1]+":"+targetVector.p[2]+":"+requestJump+":"+requestFlapping+":"+pitch+":"+roll+":"+yaw+"\n");
		}
	}
	
	/**
	 * Holds one snapshot per step() call made while recording, so the index equals the step count
	 * since record().
	 */
	ArrayList<ControlState> q; // store a queue for all given modifications to the control state, they will be added in order during recording
	V3D startLocation;
	V3D startX, startZ;
	
	private final static byte NOP = 0;
	private final static byte REC = 1; // Recording
	private final static byte PLAY = 2; // or Replaying
	private transient byte state = NOP;
	
	transient Pony p = null;
	transient int playbackPosition = 0;
	
	/** Initiates recording of controls on pony source, removes any previous recording */
	public void record(Pony source){
		p = source;
		p.stop();
		p.resetControls();
		p.resetAttackControls();
		q = new ArrayList<ControlState>();
		startLocation = source.pos.clone();
		startX = source.vX.clone();
		startZ = source.vZ.clone();
		state = REC;
	}
	/** Initiates playback of controls on pony target, does nothing for a blank recorded motion, forces the motion to a start pose */
	public void play(Pony target){
		if(startLocation == null){
			System.err.println("Warning: Cannot play back blank recorded motion...");
			return;
		}
		p = target;
		p.stop();
		p.resetControls();
		p.resetAttackControls();
		target.setOrientation(startX, startZ, true);
		target.interp = 1; // skip the interpolation of the orientation for more accuracy
		target.setLocation(startLocation);
		playbackPosition = 0;
		state = PLAY;
	}
	/** Concludes playback and warps to the last frame, playback can then be repeated with play, invalid for a blank recorded motion */
	public void stopAndLoadLast() {
		// Only warns here; the method still restores the last state even when not playing.
		if(state != PLAY)
			new Throwable("Warning: "+this+" cannot stopAndLoadLast when it is not playing!").printStackTrace();
		if(startLocation == null){
			System.err.println("Warning: Cannot play back blank recorded motion...");
			return;
		}
		if(p == null)
			return;
		p.stop();
		p.resetControls();
		p.resetAttackControls();
		// An empty recording leaves the pony where it stands, with its controls reset.
		if(!q.isEmpty()){
			ControlState last = q.get(q.size()-1);
			last.apply(p);
		}
		p.interp = 1;
		stop();
	}
	/** Cancels any recording or playback */
	public void stop(){
		state = NOP;
		p = null;
		playbackPosition = 0;
	}
	/**
	 * Falls back to the start location when nothing was recorded or the last snapshot has no pose;
	 * before any recording both are null.
	 */
	public V3D getTargetLocation(){
		if(q != null && q.size() > 0){
			ControlState fin = q.get(q.size()-1);
			if(fin.pos != null)
				return fin.pos;
		}
		return startLocation;
	}
	public void step(){
		if(state == REC){
			q.add(new ControlState(p));
		}else if(state == PLAY){
			// The step after the final snapshot is applied is the one that calls stop(), so
			// isPlaying() stays true for one extra step.
			if(hasNext()){
				q.get(playbackPosition).apply(p);
				playbackPosition++;
			}else{
				stop();
			}
		}
	}
	public boolean isRecording(){
		if(state == REC)
			return true;
		return false;
	}
	public boolean isStopped(){
		if(state == NOP)
			return true;
		return false;
	}
	public boolean isPlaying(){
		if(state == PLAY)
			return true;
		return false;
	}
	/**
	 * Ratio of applied snapshots to total: 30 of 120 gives 0.25. An empty list gives 0/0, which is
	 * NaN.
	 */
	public float getProgress() {
		return (float) playbackPosition/q.size();
	}
	public void write(File f){
		Output o = null;
		try{
			File dir = f.getParentFile();
			// Warns when the folder is missing and cannot be made, or the path is not a folder,
			// but still tries to write. mkdir creates only the last folder level.
			if(!dir.exists() && !dir.mkdir() || !dir.isDirectory())
				System.err.println("Failed to create the motion directory: " + dir + ", please inspect the folder structure.");
			Kryo k = WorldEditor.getKryo(true, false);
			o = new Output(new FileOutputStream(f));
			k.writeClassAndObject(o, this);
		}catch(Exception e){
			System.err.println("Could not write Recorded Motion to file: " + f);
			e.printStackTrace();
		}finally{
			if(o != null)
				o.close();
		}
	}
	/**
	 * Returns null on any failure, including a stored object that is not a RecordedMotion.
	 */
	public static RecordedMotion read(File f){
		Input i = null;
		try{
			Kryo k = WorldEditor.getKryo(true, false);
			i = new Input(new FileInputStream(f));
			return (RecordedMotion) k.readClassAndObject(i);
		}catch(Exception e){
			System.err.println("Could not read Recorded Motion from file: " + f);
			e.printStackTrace();
		}finally{
			if(i != null)
				i.close();
		}
		return null;
	}
	public boolean hasNext() {
		if(q != null && playbackPosition < q.size())
			return true;
		else
			return false;
	}
}
