/*
 * Listens to the global key set and turns its events into ON/OFF messages for outgoing links.
 * Events are not pushed at once: keyAdded, keysReset and start() each store a pendingMessage, and
 * step() or sendInitialMessage() later pushes it to every link and clears it. A later event
 * overwrites an undelivered one, so only the newest message goes out. start() queues its default
 * message only if nothing is already pending, so a key added before start keeps its message, and
 * reset() discards anything queued. The Trigger on Reset setting is handed back to the key set
 * through getAddEventsForReset().
 */
package game.esoteric;

import game.Entity;

import graphics.GFX;

import mechanics.GlobalKeys;
import mechanics.KeySetListener;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

@Linkable.HelpText("Will trigger an ON event as soon as the key with the chosen name is added to the global key set."+ "\n"
		+ "When starting the game from a checkpoint where the key has already been set, the ON event is triggered"+ ""
			+ "immediately, unless \"Trigger on Reset\" is false. Note that keys added by the checkpoint itself"+ " "
			+ "will always trigger the ON event: This setting only affects keys that were already there when the"+ " "
			+ "checkpoint was visited. \n"
		+ "\n"
		+ "An OFF event is triggered if the ON event is not."+ ""
			+ "If the invert setting is turned on, then the ON and OFF messages are swapped."+ ""
		+ "")
public class KeyTrigger extends Entity implements Placeable, Linkable, StartResettable, Customizable, KeySetListener {
	/**
	 * Outgoing links that receive the queued messages.
	 */
	private Linkable.LinkState links = new LinkState();
	
	enum Parameters {
		@PN("Key Name") KEY,
		@PN("Invert Output") INVERT_OUTPUT,
		@PN("Trigger on Reset") TRIGGER_ON_RESET
	}
	
	/**
	 * The key to be looked for in the global key set
	 */
	private String key;
	
	/**
	 * If true, negate the output
	 */
	private boolean invert;
	
	/**
	 * Whether to trigger its event when the game is reset from
	 * an existing checkpoint, and the key is already set.
	 */
	private boolean triggerOnReset;
	
	/** If not null, this message gets sent on the next step. */
	private Linkable.DefaultMessage pendingMessage;
	
	public KeyTrigger(V3D pos, @PN("Key Name") String key, @PN("Invert Output") boolean invert) {
		super(pos);
		setDepth(256);
		tex = GFX.tex("iconKeyHole");
		
		this.key = key;
		this.invert = invert;
		triggerOnReset = true;
		// Registration happens at construction, not in start(), so key events are received from
		// creation on.
		GlobalKeys.addKeyListener(this);
	}
	
	@Override public void addLink(Linkable other) throws IllegalArgumentException {
		// The target decides through its own acceptLink whether the link is made.
		links.addIfAccepted(this, other);
	}
	@Override public boolean acceptLink(Linkable source) {
		// Always throws, so this entity can only be a source of links.
		throw new IllegalArgumentException(this + " cannot have incoming links...");
	}

	@Override
	public void step() {
		// Delivers any queued message; a message queued during a step goes out on the next call.
		sendPendingMessage();
	}
	
	@Override public void breakLink(Linkable other) { links.breakLink(other); }
	@Override public Linkable[] getLinks() { return links.getLinks(); }
	@Override public void setLinks(Linkable[] links) { this.links.setLinks(links); }

	@Override
	public Object push(Linkable source, Object message) {
		// Incoming messages are ignored.
		return false;
	}
	
	@Override
	public void sendInitialMessage() {
		sendPendingMessage();
	}
	
	private void sendPendingMessage() {
		if(pendingMessage != null) {
			for(Linkable link : links.getLinks()) {
				link.push(this, pendingMessage);
			}
			// Clearing after delivery means each queued message is sent exactly once.
			pendingMessage = null;
		}
	}
	
	@Override
	public void transformationChanged(byte mask) {}
	
	@Override
	public void start() {
		// Queues the same message that keysReset would, the opposite of keyAdded's, unless a key
		// event already queued one.
		if(pendingMessage == null) pendingMessage = DefaultMessage.valueOf(invert);
		visible = false;
	}

	@Override
	public void reset() {
		visible = true;
		// Drops any undelivered message so it cannot carry over into the next start().
		pendingMessage = null;
	}
	
	@Override
	public void setParameterValue(Enum<?> propertyName, Object val) {
		// Values are cast to each parameter's type; unknown names are ignored.
		if(propertyName == Parameters.INVERT_OUTPUT) {
			invert = (boolean)val;
		}
		else if(propertyName == Parameters.KEY) {
			key = (String)val;
		}
		else if(propertyName == Parameters.TRIGGER_ON_RESET) {
			triggerOnReset = (boolean)val;
		}
	}
	
	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		// Unknown parameter names return null.
		if(propertyName.equals(Parameters.INVERT_OUTPUT)) {
			return invert;
		}
		else if(propertyName.equals(Parameters.KEY)) {
			return key;
		}
		else if(propertyName.equals(Parameters.TRIGGER_ON_RESET)) {
			return triggerOnReset;
		}
		return null;
	}
	
	@Override
	public Enum<?>[] getParameterNames() {
		return Parameters.values();
	}
	
	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
	
	/**
	 * Queue an ON event (OFF if inverted) when this key name is added.
	 */
	@Override public void keyAdded(String key) {
		// The name is compared case-sensitively with String.equals, so a null incoming name throws
		// NullPointerException.
		if(key.equals(this.key)) {
			pendingMessage = DefaultMessage.valueOf(!invert);
		}
	}
	
	/**
	 * Queue an OFF event (ON if inverted) when the set of keys is reset.
	 */
	@Override public void keysReset() {
		// Queued for any reset, whatever the key, and replaces any message still pending.
		pendingMessage = DefaultMessage.valueOf(invert);
	}
	
	@Override
	public boolean getAddEventsForReset() {
		// Hands the Trigger on Reset setting to the key set as this listener's answer.
		return triggerOnReset;
	}
}
