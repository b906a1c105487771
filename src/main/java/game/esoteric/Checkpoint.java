package game.esoteric;

import game.Camera;
import game.EffectDepthUnmasker;
import game.Player;
import game.Root;
import game.environment.World;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.SaveState;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.SP;
import util.V3D;

/** This class represents a checkpoint with a position and orientation. */
public class Checkpoint extends FreeRotateableImpl implements Placeable, FreeRotateable, Customizable, Linkable, StartResettable{
	/** Whether the player will be placed at ground level when the checkpoint's orientation is applied. */
	private boolean snapToGround;
	
	public static enum Parameters {
		@PN("Snap to Ground") SNAP_TO_GROUND,
		@PN("Camera Angle(CCW)") @SP.Angle CAMERA_ANGLE,
		/**
		 * Keys are split on any run of characters outside letters, digits and underscore, and
		 * empty pieces are dropped.
		 */
		@PN("Keys") @SP.Delimiters(display=", ", split="[^A-Za-z0-9_]+", retainEmptyStrings=false) @SP.Filter("[^A-Za-z0-9_]+") KEYS
	}
	/** The global keys associated with this checkpoint. */
	private String[] keys;
	
	private LinkState links = new LinkState();

	/** Creates a new checkpoint at the given position.
	 * @param pos The position of the checkpoint.
	 */
	public Checkpoint(V3D pos){
		super(pos);
		tex = GFX.tex("checkpoint");
		xScale = 4.0f;
		yScale = xScale;
		setDepth(65664);
		snapToGround = true;
		keys = new String[0];
	}
	
	@Override
	public void step(){
		super.step();
	}
	
	/**
	 * The player is placed first because the camera then targets the player and reads its new
	 * position.
	 */
	public void applyOrientation(){
		applyPlayerOrientation();
		applyCameraOrientation();
	}
	
	/** Sets the orientation of the player to match the checkpoint.
	 * This includes the x and z vectors as well as the position.
	 */
	public void applyPlayerOrientation(){
		System.out.println("Setting player orientation to " + this + "... ");
		Player.me.stop();

		// Determine where to put the player's center.
		V3D pp = pos;
		if(getSnapToGround()){
			// Snap to the ground.
			double gnd = World.me.getGround(pp);
			// A ground value at or below -Double.MAX_VALUE counts as no ground, and the player
			// keeps the checkpoint position unchanged.
			if(gnd > -Double.MAX_VALUE){
				// Cloned so the checkpoint's own position is untouched. The center is raised by
				// stdRadius so the player sits on the ground rather than in it.
				pp = pp.clone().z(gnd + Player.me.stdRadius);
			}
		}
		// Put the player there.
		Player.me.setLocation(pp);
		Player.me.setOrientation(getXVector(), getZVector(), true);
		Player.me.interp = 1.0f;
	}

	/** Sets the camera to follow the player and look along the checkpoint's x/y plane, rotated by this.angle. */
	public void applyCameraOrientation(){
		Camera.me.setTarget(Player.me);
		Camera.me.setTargetMode(0, null);
		Camera.me.setMovementMode(0, false, null);
		// Look direction for an example angle: angle 0 gives h=1, v=0, looking along the x vector.
		// Angle pi/2 gives h=0, v=-1, looking along the negative y vector.
		double h = Math.cos(angle);
		double v = -Math.sin(angle);
		Camera.me.look(new V3D().add(getXVector(), h).add(getYVector(), v), getZVector());
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if(propertyName.equals(Parameters.SNAP_TO_GROUND)){
			snapToGround = (Boolean) value;
		} else if(propertyName.equals(Parameters.CAMERA_ANGLE)){
			angle = (Float) value;
		} else if(propertyName.equals(Parameters.KEYS)){
			keys = (String[]) value;
		}
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName){
		if(propertyName.equals(Parameters.SNAP_TO_GROUND)){
			return snapToGround;
		} else if(propertyName.equals(Parameters.CAMERA_ANGLE)){
			return angle;
		} else if(propertyName.equals(Parameters.KEYS)){
			return keys;
		}
		return null;
	}

	@Override
	public Enum<?>[] getParameterNames(){
		return Parameters.values();
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName){
		return true;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException{
		links.addIfAccepted(this, other);
	}
	
	@Override
	public void breakLink(Linkable other){
		links.breakLink(other);
	}
	
	@Override
	public Linkable[] getLinks(){
		return links.getLinks();
	}
	
	@Override
	public void setLinks(Linkable[] links){
		this.links.setLinks(links);
	}
	
	@Override
	public Object push(Linkable source, Object message){
		if(message.equals(DefaultMessage.TriggerOn)){
			// A visit counts as new only if this is not the current checkpoint or the global keys
			// changed since the previous visit. A repeated ON with the same key state returns
			// false and writes no autosave.
			if(Root.getCurrentCheckpoint() != this || !GlobalKeys.copyState().equals(Root.getPreviousKeysState())){
				Root.gotoCheckpoint(this, Root.CHECKPOINT_VISIT_NEW, null, false);
				
				// Shift the existing autosaves and write a new one.
				SaveState.shuntAutosaves();
				Root.createSaveState().save("autosave");
				
				// Setting this stops sendInitialMessage from sending its initial OFF. The ON is
				// forwarded with the original source, not this checkpoint.
				hasTriggered = true;
				for(Linkable l : links.getLinks()){
					l.push(source, message);
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void sendInitialMessage(){
		if(!hasTriggered){
			for(Linkable l : links){
				l.push(this, DefaultMessage.TriggerOff);
			}
		}
	}
	
	@Override
	public boolean acceptLink(Linkable source){
		links.failIfRecursive(source);
		return true;
	}
	
	@Override
	protected void transformationChangedExt(byte changeMask){
		// NOP
	}
	
	@Override
	public void render(){
		super.render();
		float s = 64.0f;
		// Each pair of puts is one line segment: the x, y and z axes, 64 units long, in red, green
		// and blue.
		EffectDepthUnmasker.me.lineBuffer.put(pos, GFX.RED);
		EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getXVector(), s), GFX.RED);
		EffectDepthUnmasker.me.lineBuffer.put(pos, GFX.GREEN);
		EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getYVector(), s), GFX.GREEN);
		EffectDepthUnmasker.me.lineBuffer.put(pos, GFX.BLUE);
		EffectDepthUnmasker.me.lineBuffer.put(pos.clone().add(getZVector(), s), GFX.BLUE);
	}
	
	/** Indicates whether this checkpoint has been triggered yet. */
	private boolean hasTriggered;
	
	@Override
	public void start(){
		// Hidden while running and made untriggered, so the next run can send its initial OFF
		// again. reset only shows it.
		visible = false;
		hasTriggered = false;
	}

	@Override
	public void reset(){
		visible = true;
	}
	
	public String[] getKeys(){
		return keys;
	}
	
	public boolean getSnapToGround(){
		return snapToGround;
	}
}
