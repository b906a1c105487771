package io.controllers;

import java.util.Comparator;

import net.java.games.input.Controller;

/**
 * Orders controllers by how well they match a wanted {@link ControllerID}, best first, using
 * {@link ControllerID#mismatch(ControllerID)}. A {@code null} controller stands for
 * <q>no controller</q>.
 */
class ControllerMatcher implements Comparator<Controller> {
	private final Controllers controllers;
	private final ControllerID wanted;

	ControllerMatcher(Controllers controllers, ControllerID wanted) {
		this.controllers = controllers;
		this.wanted = wanted;
	}

	@Override
	public int compare(Controller a, Controller b) {
		return Integer.compare(mismatch(a), mismatch(b));
	}

	private int mismatch(Controller c) {
		return wanted.mismatch(controllers.makeControllerID(c));
	}
}
