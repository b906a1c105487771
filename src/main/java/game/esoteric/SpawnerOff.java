/*
 * Counts how many linked inputs have gone from ON to OFF or fail, treating each as a defeated
 * enemy. It tells its outgoing links when that count reaches numEnemies or drops back below it.
 * The triggered map holds per-source state: true after an ON, false after a counted defeat, and
 * absent if the source was never seen. A source is counted only on a true-to-false change and
 * uncounted only on a false-to-true change. On reaching the count it can also add a key to the
 * same GlobalKeys set that SpawnerOn checks.
 */
package game.esoteric;

import game.Entity;

import graphics.GFX;

import java.util.HashMap;

import mechanics.GlobalKeys;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

@Linkable.HelpText("Sends an ON message when the indicated number of enemies with incoming links have been defeated."
		+ "The OFF message is sent when less of them (or zero) have been defeated. "
		+ "These can optionally be inverted, and it may only send the message on defeat, with no messages otherwise. "
		+ "Also, a global key may optionally be added on defeat"
		+ "(if it is not empty).")
public class SpawnerOff extends Entity
implements Placeable, Linkable, StartResettable, Customizable{
	
	enum Parameters{@PN("Number of Enemies") NUM_ENEMIES, @PN("Defeat Key Name") DEFEAT_KEY_NAME,
		@PN("Invert Output") INVERT_OUTPUT, @PN("Only Defeat Message") DEFEAT_MESSAGE_ONLY}
	
	LinkState links = new LinkState();
	int numEnemiesDefeated = 0;
	int numEnemies;
	String defeatKey;
	boolean invertOutput;
	boolean onlyDefeat;
	
	/**
	 * Comparing entries by identity with Boolean.TRUE and Boolean.FALSE works because the values
	 * are stored by autoboxing true and false, which yields those cached instances. A missing
	 * entry returns null and matches neither.
	 */
	HashMap<Linkable, Boolean> triggered;

	public SpawnerOff(V3D pos, @PN("Number of enemies") int numEnemies) {
		super(pos);
		this.numEnemies = numEnemies;
		tex = GFX.tex("iconEnemyOff");
		setDepth(0x10080);
		triggered = new HashMap<Linkable, Boolean>();
		defeatKey = "";
		invertOutput = false;
		onlyDefeat = false;
	}
	

	@Override
	public Object push(Linkable source, Object message) {
		if (message.equals(DefaultMessage.TriggerOn)){ // note this check is not symmetric with below!
			// Only a source already counted as defeated is uncounted; a first ON from an unseen
			// source just registers it.
			if (triggered.get(source) == Boolean.FALSE){
				numEnemiesDefeated--;
				// Fires only when the count falls from exactly numEnemies, for example from 2 to 1
				// with two enemies; further drops send nothing.
				if (numEnemiesDefeated == numEnemies - 1 && !onlyDefeat){
					for (Linkable l : links.getLinks()){
						l.push(this, invertOutput ? DefaultMessage.TriggerOn : DefaultMessage.TriggerOff);
					}
				}
			}
			triggered.put(source, true);
			// Every ON is accepted, including a repeat from a source that is already on.
			return true;
		} else if (message.equals(DefaultMessage.TriggerOff) || message.equals(DefaultMessage.TriggerFail)){
			// An OFF from a source never seen ON, or a second OFF in a row, is rejected and not
			// counted.
			if (triggered.get(source) == Boolean.TRUE){
				triggered.put(source, false);
				numEnemiesDefeated++;
				// Example: with numEnemies 2 and inputs A and B on, A off gives 1 and B off gives
				// 2, which fires. Because the test is exact equality, a count that goes past
				// numEnemies when more inputs are linked sends nothing more.
				if (numEnemiesDefeated == numEnemies){
					if (!defeatKey.isEmpty()){
						GlobalKeys.addKey(defeatKey);
					}
					for (Linkable l : links.getLinks()){
						// Sent even when onlyDefeat is set; that flag suppresses only the opposite
						// message and the initial one.
						l.push(this, invertOutput ? DefaultMessage.TriggerOff : DefaultMessage.TriggerOn);
					}
				}
				return true;
			}
		}
		return false;
	}


	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) {
		if (propertyName.equals(Parameters.NUM_ENEMIES)){
			numEnemies = (Integer) value;
		} else if (propertyName.equals(Parameters.DEFEAT_KEY_NAME)){
			defeatKey = (String) value;
		} else if (propertyName.equals(Parameters.INVERT_OUTPUT)){
			invertOutput = (Boolean) value;
		} else if (propertyName.equals(Parameters.DEFEAT_MESSAGE_ONLY)){
			onlyDefeat = (Boolean) value;
		}
	}


	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.NUM_ENEMIES)){
			return numEnemies;
		} else if (propertyName.equals(Parameters.DEFEAT_KEY_NAME)){
			return defeatKey;
		} else if (propertyName.equals(Parameters.INVERT_OUTPUT)){
			return invertOutput;
		} else if (propertyName.equals(Parameters.DEFEAT_MESSAGE_ONLY)){
			return onlyDefeat;
		}
		return null;
	}
	

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}

	@Override
	public void start() {
		visible = false;
	}


	@Override
	public void reset() {
		visible = true;
		numEnemiesDefeated = 0;
		// Forgets every source, so the first ON after a reset only registers it again.
		triggered.clear();
	}


	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		links.addIfAccepted(this, other);
	}


	@Override
	public boolean acceptLink(Linkable source) {
		links.failIfRecursive(source);
		return true;
	}


	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
	}


	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links){
		this.links.setLinks(links);
	}


	@Override
	public void sendInitialMessage() {
		if (onlyDefeat) return;
		for (Linkable l : links.getLinks()){
			l.push(this, invertOutput ? DefaultMessage.TriggerOn : DefaultMessage.TriggerOff);
		}
	}


	@Override
	public void transformationChanged(byte mask) {
		// nothing to do here.
	}


}
