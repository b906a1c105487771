package game;

import game.environment.World;

import java.util.Arrays;

import mechanics.CaveLinkable;
import mechanics.editor.Customizable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.StartResettable;

import util.PN;
import util.V3D;

/**
 * Door state machine: CLOSED, OPENING, OPEN, CLOSING, then CLOSED again. It counts as a barrier in
 * the cave graph only while CLOSED.
 */
@Linkable.HelpText("Should be linked with up to two other cave objects.\n"
		+ "Trigger Inputs: When receiving the ON event, the passage between the two cave objects will be opened. When receiving the OFF event, the passage will be closed as soon as possible.\nThe section separator will reject any attempts to open the door when it is already open.")
public abstract class SectionSeparator extends Entity implements Placeable, CaveLinkable, Customizable, StartResettable {

	protected static final int STATE_CLOSED = 0;
	protected static final int STATE_OPENING = 1;
	protected static final int STATE_OPEN = 2;
	protected static final int STATE_CLOSING = 3;

	protected enum Parameters {
		@PN("Flip Sides")
		FLIP_SIDES
	}

	private int state = STATE_CLOSED;
	private boolean shouldBeOpen = false;
	private boolean flipSides = false;

	private boolean traversed;

	Linkable.LinkState links = new Linkable.LinkState();
	private boolean isStarted = false;

	public SectionSeparator(V3D pos, int startDepth) {
		super(pos, startDepth);
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		if (other instanceof CaveLinkable) {
			if (((CaveLinkable) other).isBarrier()) {
				throw new IllegalArgumentException("Cannot link two successive barriers in cave graph!");
			}
			if (!acceptLink(other)) {
				throw new IllegalArgumentException("Mutual link impossible: " + this + " and " + other);
			}
			// other.addLink(this) calls back into this method on the other node. When the other
			// side already lists this node, the link is only recorded here and no call is made
			// back, which ends the recursion.
			boolean mutual = Arrays.asList(other.getLinks()).contains(this);
			if (mutual) {
				links.addLink(other);
			} else {
				links.addIfAccepted(this, other);
			}
			if (!mutual) {
				try {
					other.addLink(this);
				} catch (IllegalArgumentException e) {
					// Undo the local link so that neither side keeps a one-way link when the other
					// side refuses.
					links.breakLink(other);
					System.err.println("Unexpected Failure:");
					e.printStackTrace();
					throw new IllegalArgumentException("Unexpected Failure: ", e);
				}
			}
		} else {
			throw new IllegalArgumentException(toString() + " can only have outgoing links to cave network");
		}

	}

	@Override
	public void breakLink(Linkable other) {
		links.breakLink(other);
		if (other instanceof CaveLinkable) {
			if (Arrays.asList(other.getLinks()).contains(this)) {
				other.breakLink(this);
			}
		}
	}

	@Override
	public Linkable[] getLinks() {
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] links) {
		this.links.setLinks(links);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {

		if (source instanceof CaveLinkable) {
			if (((CaveLinkable) source).isBarrier()) {
				throw new IllegalArgumentException("Cannot link two successive barriers in cave graph!");
			}
			// Two links already exist, so a third cave link is refused by throwing rather than by
			// returning false.
			if (links.getLinks().length > 1)
				throw new IllegalArgumentException(this + " can only be connected to 2 nodes in cave network");
		} else {
			links.failIfRecursive(source);
		}
		return true;
	}

	@Override
	public Object push(Linkable source, Object message) {
		// Returns true only when the request changes the target state. A repeated ON or OFF
		// returns false.
		if (message == Linkable.DefaultMessage.TriggerOn) {
			if (!this.shouldBeOpen) {
				this.shouldBeOpen = true;
				return true;
			}
		} else if (message == Linkable.DefaultMessage.TriggerOff) {
			if (this.shouldBeOpen) {
				this.shouldBeOpen = false;
				return true;
			}
		}
		return false;
	}

	@Override
	public void sendInitialMessage() {

	}

	@Override
	public boolean isBarrier() {
		if (state == STATE_CLOSED) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isEntrance() {
		if (links.getLinks().length < 2) {
			return true;
		}
		return false;
	}

	@Override
	public void setTraversed(boolean t) {
		traversed = t;
	}

	@Override
	public boolean isTraversed() {
		return traversed;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
		if (propertyName.equals(Parameters.FLIP_SIDES)) {
			flipSides = (Boolean) value;
		}

	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		if (propertyName.equals(Parameters.FLIP_SIDES)) {
			return flipSides;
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

	@Override
	public void step() {
		super.step();

		// While the door is not fully closed, a player inside it is given the mask of the side
		// they stand on. A dot product of exactly zero counts as the positive side.
		if (state != STATE_CLOSED) {
			if (isInside(Player.me.pos, 0)) {
				V3D diff = Player.me.pos.clone().sub(pos);
				boolean playerSide = diff.dot(getYVector()) >= 0;
				long playerMask = getSectionMask(playerSide, flipSides);
				if (Player.me.getSectionMask() != playerMask) {
					Player.me.setSectionMask(playerMask);
					System.out.println("Player section mask updated to " + Long.toString(playerMask, 2));
				}
			}

		}

		// Transitions start only from a settled state. An OFF that arrives during OPENING lets the
		// opening finish, and the next step then starts CLOSING.
		if (shouldBeOpen) {
			if (state == STATE_CLOSED) {
				setState(STATE_OPENING);
			}
		} else {
			if (state == STATE_OPEN) {
				setState(STATE_CLOSING);
			}
		}
		// The first open() or close() call runs in the same step that the transition starts.
		if (state == STATE_OPENING) {
			if (open()) {
				setState(STATE_OPEN);
			}

		} else if (state == STATE_CLOSING) {
			if (close()) {
				setState(STATE_CLOSED);
			}
		}

	}

	protected abstract V3D getYVector();

	/**
	 * Called once per step while opening, when this returns true, then the state
	 * will change
	 */
	protected abstract boolean open();

	/**
	 * Called once per step while closing, when this method returns true, then the
	 * door is about to collide with the walls again. The return value should then
	 * be true only if every dangerous object that is within the door's space has
	 * been deleted.
	 */
	protected abstract boolean close();

	/***
	 * This method changes the section visibility mask when necessary. When
	 * opening, a forced section mask is added; when closed, the forced mask is
	 * removed and the visible sections are recalculated. This method should be
	 * called any time the state is changed.
	 * 
	 * @param newState
	 */
	protected void setState(int newState) {
		this.state = newState;
		if (newState == STATE_OPENING) {
			if (isSectionJoint()) {
				World.me.addForcedSectionMask(this, getSectionMask(), true);
			}
		} else if (newState == STATE_CLOSED) {
			Linkable[] ls = links.getLinks();
			// Start from the player's mask and, for each linked side the player can currently see,
			// add every section reachable from that side.
			long mask = Player.me.getSectionMask();
			if (ls.length > 0 && (mask & ((CaveLinkable) ls[0]).getSectionMask()) != 0) {
				mask |= World.calculateAccessibleSectionMask((CaveLinkable) ls[0], null);
			}
			if (ls.length > 1 && (mask & ((CaveLinkable) ls[1]).getSectionMask()) != 0) {
				mask |= World.calculateAccessibleSectionMask((CaveLinkable) ls[1], null);
			}
			// Bit value 1 is the mask given to a side with no link. When the player has it,
			// sections visible from the surface are added too.
			if ((mask & 1) != 0) {
				mask |= World.me.findVisibleSectionsFromSurface();
			}
			// reset() clears isStarted before calling setState, so resetting never changes the
			// World masks.
			if (isStarted && isSectionJoint()) {
				World.me.removeForcedSectionMask(this);
				World.me.setSectionMask(mask);
			}
		}
	}

	/****
	 * A section joint is one that has different section masks assigned to
	 * respective sides. Only section joints change the section masks.
	 */
	private boolean isSectionJoint() {
		// Compared without flipping, because flipping only swaps the two masks and cannot change
		// whether they differ.
		return getSectionMask(false, false) != getSectionMask(true, false);
	}

	@Override
	public void start() {
		isStarted = true;
	}

	protected boolean isStarted() {
		return isStarted;
	}

	@Override
	public void reset() {
		isStarted = false;
		shouldBeOpen = false;
		setState(STATE_CLOSED);
	}

	/****
	 * A section separator returns the mask that is valid for the corresponding
	 * respective side
	 * 
	 * @param side
	 *            true for positive side of the y vector
	 * @param flipSides
	 *            swaps the sides
	 */
	long getSectionMask(boolean side, boolean flipSides) {
		// With no links both sides get mask 1. With one link, the side away from it gets 1.
		// Example: link 0 lies on the positive side and flipSides is true, so side=false returns
		// link 0's mask.
		Linkable[] ls = links.getLinks();
		if (ls.length == 0) {
			return 1;
		}
		boolean firstSide = ls[0].getPosition().clone().sub(pos).dot(getYVector()) >= 0;
		firstSide ^= flipSides;
		if (side == firstSide) {
			return ((CaveLinkable) ls[0]).getSectionMask();
		} else {
			if (ls.length == 1)
				return 1;
			return ((CaveLinkable) ls[1]).getSectionMask();
		}
	}

	protected boolean isFlipSidesEnabled() {
		return flipSides;
	}

}
