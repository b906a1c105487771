package io.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import net.java.games.input.Component;
import net.java.games.input.Controller;

/**
 * Representation of basic data about a controller. This class just serves
 * to help organize everything in a {@link Controllers Controllers instance}.
 */
class ControllerData {

	/**
	 * The actual controller.
	 */
	public final Controller controller;
	/**
	 * The buttons, axes, and POV hats of the controller.
	 */
	public final Component[][] comps = new Component[3][];
	/**
	 * A mapping of the components to their positions in {@link #comps}.
	 */
	public final HashMap<Component, int[]> componentInds;
	/**
	 * The X axis index among all components of the controller, or -1 if
	 * there is no X axis.
	 */
	public final int xAxisIndex;
	/**
	 * The Y axis index among all components of the controller, or -1 if
	 * there is no Y axis.
	 */
	public final int yAxisIndex;
	
	/**
	 * False when there is no controller; Controllers.poll also clears it once the device stops
	 * answering polls.
	 */
	public boolean isValid;
	
	/**
	 * Creates a new {@code ControllerData} for the given {@code Controller}.
	 * @param c The {@code Controller} to store data about.
	 */
	public ControllerData(Controller c) {
		controller = c;
		isValid = c != null;
		if (c != null) {
			ArrayList<Component> allComps = new ArrayList<>();
			putComponents(c, allComps);
			ArrayList<ArrayList<Component>> buf = new ArrayList<>(3);
			for (int j = 0; j < 3; j++)
				buf.add(new ArrayList<Component>());
			int xIndex = -1;
			int yIndex = -1;
			componentInds = new HashMap<>();
			
			for (int i = 0; i < allComps.size(); i++) {
				Component cc = allComps.get(i);
				// These indices count across every collected component, sub-controllers included,
				// not within comps[TYPE_AXIS]. If several X or Y axes exist, the last one wins.
				if (cc.getIdentifier() == Component.Identifier.Axis.X) xIndex = i;
				if (cc.getIdentifier() == Component.Identifier.Axis.Y) yIndex = i;
				int target;
				// POV is itself an Axis identifier, so it must be tested before the instanceof
				// Axis check, or hats would be filed as axes.
				if (cc.getIdentifier() == Component.Identifier.Axis.POV) target = Controllers.TYPE_POV;
				else if (cc.getIdentifier() instanceof Component.Identifier.Axis) target = Controllers.TYPE_AXIS;
				else target = Controllers.TYPE_BUTTON;
				// The index is the list size before adding, so componentInds and comps always
				// agree on each component's position.
				componentInds.put(cc, new int[] {target, buf.get(target).size()});
				buf.get(target).add(cc);
			}
			xAxisIndex = xIndex;
			yAxisIndex = yIndex;
			for (int j = 0; j < 3; j++) {
				ArrayList<Component> typed = buf.get(j);
				comps[j] = new Component[typed.size()];
				typed.toArray(comps[j]);
			}
		} else {
			// Empty arrays make every count 0 and make getComponent return null for any index.
			comps[0] = new Component[0];
			comps[1] = new Component[0];
			comps[2] = new Component[0];
			componentInds = null;
			xAxisIndex = -1;
			yAxisIndex = -1;
		}
	}
	
	/**Recursively places all the {@link Component}s of a {@link Controller}
	 * into a {@code Collection}.
	 * @param c the Controller.
	 */
	private void putComponents(Controller c, Collection<Component> components) {
		// Depth-first order: a controller's own components come before those of its
		// sub-controllers.
		components.addAll(Arrays.asList(c.getComponents()));
		for (Controller sub : c.getControllers())
			putComponents(sub, components);
	}
	
	/**
	 * Gets the {@link Component} with specified component type and index.
	 * @param type one of {@link Controllers#TYPE_AXIS TYPE_AXIS},
	 * {@link Controllers#TYPE_BUTTON TYPE_BUTTON}, or
	 * {@link Controllers#TYPE_POV TYPE_POV}.
	 * @param index an index within the specified component type, beginning
	 * at 0.
	 * @return the {@code Component}, or {@code null} if not found.
	 */
	public Component getComponent(int type, int index) {
		// type must be 0, 1 or 2; only index is range-checked.
		if (index >= 0 && index < comps[type].length)
			return comps[type][index];
		else
			return null;
	}
	
}
