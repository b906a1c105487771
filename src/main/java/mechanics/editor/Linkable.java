/*
 * Declares objects that can be linked into directed trigger chains and exchange messages through
 * push. LinkState is a helper an implementation can hold to keep its outgoing links in a list with
 * a cached array. It listens for destruction of each destination, so destroyed targets drop out
 * and revived ones come back. It also offers a depth-first loop check, and addIfAccepted asks the
 * destination's acceptLink before recording a link.
 */
package mechanics.editor;

import game.Entity;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import mechanics.CaveLinkable;
import mechanics.DestructionListener;

import util.Asserter;

public interface Linkable extends Placeable {
	static enum DefaultMessage {
		TriggerOn, TriggerOff, TriggerFail;
		
		/**
		 * Any value other than TriggerOn maps to TriggerOn, so TriggerFail also inverts to
		 * TriggerOn.
		 */
		public static DefaultMessage inverseOf(DefaultMessage event) {
			if(event == TriggerOn) {
				return TriggerOff;
			}
			else {
				return TriggerOn;
			}
		}
		
		public static DefaultMessage valueOf(boolean on) {
			if(on) {
				return TriggerOn;
			}
			else {
				return TriggerOff;
			}
		}
	};
	
	void addLink(Linkable destination) throws IllegalArgumentException;
	boolean acceptLink(Linkable source) throws IllegalArgumentException;
	void breakLink(Linkable destination);
	Linkable[] getLinks();
	void setLinks(Linkable[] links);
	/**
	 * Pushes a message to this Linkable
	 * @param sender The Linkable that sent this message
	 * @param message The message being sent
	 * @return Object Response
	 */
	Object push(Linkable sender, Object message);
	
	public void sendInitialMessage();
	
	@Inherited
	@Retention(RetentionPolicy.RUNTIME)
	public @interface HelpText {
		/**
		 * @return The documentation comment for this particular message 
		 */
		String value();
	}
	
	static class LinkState implements DestructionListener, Iterable<Linkable> {
		private ArrayList<Linkable> list = new ArrayList<>();
		/**
		 * Cached copy of list, cleared to null on every change and rebuilt lazily by getLinks.
		 */
		private Linkable[] array = null;
		
		public void addLink(Linkable other) {
			list.add(other);
			array = null;
			// Registering here lets instanceDestroyed and instanceRevived keep the list in step
			// with the destination's life.
			other.addDestructionListener(this);
		}
		
		public void breakLink(Linkable other) {
			// Checks that the destination was actually linked before unregistering.
			Asserter.check(list.remove(other));
			array = null;
			other.removeDestructionListener(this);
		}
		
		public Linkable[] getLinks() {
			if(array == null) {
				array = new Linkable[list.size()];
				list.toArray(array);
			}
			// Returns the same cached array until the next change, so callers share one array.
			return array;
		}
		
		public void setLinks(Linkable[] links) {
			// The old destinations are unregistered first so they no longer notify this state
			// after being replaced.
			for(Linkable l : list) {
				l.removeDestructionListener(this);
			}
			list.clear();
			list.addAll(Arrays.asList(links));
			for(Linkable l : list) {
				l.addDestructionListener(this);
			}
			
			array = null;
		}

		@Override
		public void instanceDestroyed(Entity e) {
			// A destroyed destination is removed from the list, but this state stays registered so
			// a later revival can re-add it.
			Asserter.check(list.remove(e));
			array = null;
		}

		@Override
		public void instanceRevived(Entity e) {
			assert ! list.contains(e);
			// A revived destination is appended at the end, so its position in the link order can
			// change.
			list.add((Linkable)e);
			array = null;
		}
		
		/**
		 * Depth-first search of the link graph for needle. previous is the node whose links form
		 * the haystack, so meeting it in its own links is reported as a self-link. CaveLinkable
		 * nodes are skipped, and a CaveLinkable needle is never found.
		 */
		public boolean containsInTree(Linkable[] haystack, Linkable needle, Linkable previous) {
			if(needle instanceof CaveLinkable) {
				System.out.println("Note: Cannot check for link loop for CaveLinkable " + needle);
				return false;
			}
			for(Linkable l : haystack) {
				if(l instanceof CaveLinkable) {
					continue;
				}
				if(l == needle) {
					return true;
				}
				if(l == previous) {
					new Throwable("Unexpected Error: " + l + " has been linked to itself!").printStackTrace();
					return false;
				}
				if(containsInTree(l.getLinks(), needle, l)) {
					return true;
				}
			}
			return false;
		}
		
		public void failIfRecursive(Linkable source) throws IllegalArgumentException {
			// Throws when source is already reachable through this state's links, because linking
			// the two would close a cycle.
			if(containsInTree(getLinks(), source, null)) {
				throw new IllegalArgumentException("Linking these objects would make a trigger loop");
			}
		}
		
		public void addIfAccepted(Linkable me, Linkable other) throws IllegalArgumentException {
			// The other side must accept first. On refusal nothing is added and the exception is
			// thrown.
			if(other.acceptLink(me)) {
				addLink(other);
			}
			else {
				throw new IllegalArgumentException(me + " cannot be linked to " + other + "...");
			}
		}

		@Override
		public Iterator<Linkable> iterator() {
			// Iterates the cached array, so links added or broken during iteration do not affect
			// the loop in progress.
			return Arrays.asList(getLinks()).iterator();
		}
		
	}
}
