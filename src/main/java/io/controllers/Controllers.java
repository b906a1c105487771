package io.controllers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.ControllerEvent;
import net.java.games.input.ControllerListener;
import net.java.games.input.Event;
import net.java.games.input.EventQueue;
import net.java.games.input.natives.JInputNatives;

import util.CustomClassLoader;
import util.NativeLibraryUtil;

/**
 * <em><b>Note: in this class, it is assumed that controllers don't
 * move around while Java is running</b></em> because of
 * the implementation of the caching of controller data.
 * 
 * One instance of this class should be created via the constructor.
 * It will load any native libraries required
 * by <a href="http://sourceforge.net/projects/jinput/">JInput</a>.
 */
public class Controllers implements ControllerListener {
	
	/**
	 * The number of game port types. Game ports are defined in a
	 * {@link PortType} object.
	 */
	public static final int N_GAME_PORT_TYPES = 7;
	
	/**
	 * The {@code String} constant used for <q>no controller</q>.
	 */
	public static final String NO_CONTROLLER_STRING = "<No Controller>";
	
	/**
	 * The {@code String} constant used for <q>no component</q>.
	 */
	public static final String NOT_ASSIGNED_STRING = "";
	
	/**
	 * The {@code String} constant used for a <q>not found</q> component.
	 */
	public static final String INVALID_COMPONENT_STRING = "?";
	
	/**
	 * Do file and library extraction for JInput.
	 */
	static {
		// Runs once, on class load, before any constructor. The libraries are extracted into the
		// working directory that the constructor later names as the JInput library path.
		NativeLibraryUtil u = new NativeLibraryUtil(
				"lib", "-linux", "-linux64",
				"", "-dx8", "-dx8_64",
				"lib", "-osx", "-osx");
		u.extractLibraryFromJar(
				JInputNatives.class, "jinput", new File("."), null);
		// On Windows, two more jinput variants are extracted into the same directory.
		if (NativeLibraryUtil.isWindows()) {
			u = new NativeLibraryUtil("", "", "", "", "-raw", "-raw_64",
					"", "", "");
			u.extractLibraryFromJar(
					JInputNatives.class, "jinput", new File("."), null);
			u = new NativeLibraryUtil("", "", "", "", "-wintab", "-wintab",
					"", "", "");
			u.extractLibraryFromJar(
					JInputNatives.class, "jinput", new File("."), null);
		}
	}
	
	/**
	 * Directional variant for {@link #getPOVName(ControllerID, int, int)},
	 * indicating <q>right</q>.
	 */
	private static final int DIR_RT = 0;
	/**
	 * Directional variant for {@link #getPOVName(ControllerID, int, int)},
	 * indicating <q>up</q>.
	 */
	private static final int DIR_UP = 1;
	/**
	 * Directional variant for {@link #getPOVName(ControllerID, int, int)},
	 * indicating <q>left</q>.
	 */
	private static final int DIR_LT = 2;
	/**
	 * Directional variant for {@link #getPOVName(ControllerID, int, int)},
	 * indicating <q>down</q>.
	 */
	private static final int DIR_DN = 3;
	
	/**
	 * Value of a POV hat type. These types are used for the first element
	 * of the arrays returned by {@link #poll(ControllerID)}.
	 */
	public static final int TYPE_POV = 2;
	/**
	 * Value of an axis type. These types are used for the first element
	 * of the arrays returned by {@link #poll(ControllerID)}.
	 */
	public static final int TYPE_AXIS = 1;
	/**
	 * Value of a button type. These types are used for the first element
	 * of the arrays returned by {@link #poll(ControllerID)}.
	 */
	public static final int TYPE_BUTTON = 0;
	
	/**
	 * The {@link ControllerEnvironment} instance.
	 */
	private ControllerEnvironment env;
	/**
	 * Mapping of {@link PortType} objects to integer IDs for storage
	 * in {@link ControllerID}s.
	 */
	private HashMap<Controller.PortType, Integer> portTypes;
	/**
	 * This {@code HashSet} holds the {@link Type Types} of {@code Controllers}
	 * that will be identified as game controllers through {@link ControllerID}s.
	 */
	public final LinkedHashSet<Controller.Type> gameControllerTypes = new LinkedHashSet<>();
	/**
	 * The internal cache for looked up {@code Controllers}. Only accessed
	 * through use of {@link #getControllerData(ControllerID)}.
	 */
	private HashMap<ControllerID, ControllerData> cache = new HashMap<>();
	/**
	 * All {@code Controllers} available when this object was created.
	 */
	private Controller[] allControllers;
	/**
	 * Internal division factor for relative-movement axis components.
	 */
	private final float relativeDivision;
	
	/**
	 * Makes a new {@code Controllers} object that allows other programs
	 * to utilize connected game controllers.
	 * @param relativeDivision the <q>threshold</q> allowance when converting
	 * from mouse axis-values to controller axis-values.
	 * @throws IOException if there was an issue loading JInput's native
	 * libraries.
	 */
	public Controllers(float relativeDivision) throws IOException {
		this.relativeDivision = relativeDivision;
		try {
			// point JInput at the extracted native libraries and load its
			// environment through a separate ClassLoader.
			String absolutePath = new File(".").getAbsolutePath();
			// This must be set before the environment instance is created below, or JInput will
			// not find the extracted libraries.
			System.setProperty("net.java.games.input.librarypath", absolutePath);
			System.out.println("Attempting to load JInput.");
			
			CustomClassLoader loader = new CustomClassLoader();
			Class<?> envClass = loader.findClass(
					"io.controllers.DefaultControllerEnvironment");
			
			// Route JInput's log output to standard output.
			Logger logger = Logger.getLogger(
					ControllerEnvironment.class.getName());
			// Without this, records would also reach the root logger's console handler and print
			// twice.
			logger.setUseParentHandlers(false);
			logger.setLevel(Level.INFO);
			Handler outHandler = new StreamHandler() {
				{
					setLevel(Level.INFO);
					setFilter(null);
					setFormatter(new SimpleFormatter());
					setEncoding(null);
					setOutputStream(System.out);
				}
				@Override
				public void publish(LogRecord record) {
					// Flush after every record so JInput messages appear immediately rather than
					// sitting in the handler's buffer.
					super.publish(record);
					this.flush();
				}
				@Override
				public synchronized void close() throws SecurityException {
					this.flush();
				}
			};
			logger.addHandler(outHandler);
			
			// Any failure here, including from the reflective creation, is rethrown as an
			// IOException.
			env = (ControllerEnvironment) envClass.newInstance();
			env.addControllerListener(this);
			// Controllers are read only once. Devices connected later never appear, and
			// controllerAdded only logs them.
			allControllers = env.getControllers();
		} catch (Exception e) {
			throw new IOException("Failed to load JInput controller library...",
					e);
		}
		
		// These numbers are the portType values stored in ControllerID and checked against
		// N_GAME_PORT_TYPES when parsing a spec; changing them invalidates saved specs.
		portTypes = new HashMap<>();
		// arbitrary values
		portTypes.put(Controller.PortType.GAME, 0);
		portTypes.put(Controller.PortType.I8042, 1);
		portTypes.put(Controller.PortType.NETWORK, 2);
		portTypes.put(Controller.PortType.PARALLEL, 3);
		portTypes.put(Controller.PortType.SERIAL, 4);
		portTypes.put(Controller.PortType.UNKNOWN, 5);
		portTypes.put(Controller.PortType.USB, 6);
		// Checked only when assertions are enabled.
		assert(portTypes.size() == N_GAME_PORT_TYPES);
		
		// Membership sets isGameController, which carries the heaviest weight in
		// ControllerID.mismatch.
		gameControllerTypes.add(Controller.Type.FINGERSTICK);
		gameControllerTypes.add(Controller.Type.GAMEPAD);
		gameControllerTypes.add(Controller.Type.HEADTRACKER);
		gameControllerTypes.add(Controller.Type.RUDDER);
		gameControllerTypes.add(Controller.Type.STICK);
		gameControllerTypes.add(Controller.Type.WHEEL);
	}
	
	/**
	 * Returns an array containing the {@code ControllerID}s of all known
	 * controllers.
	 * @return a {@code ControllerID[]} of all known controllers. The returned
	 * array may be empty.
	 */
	public ControllerID[] getControllers() {
		ControllerID[] ids = new ControllerID[allControllers.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = makeControllerID(allControllers[i]);
		return ids;
	}
	
	/**
	 * Returns the number of buttons on the specified controller.
	 * @param id the controller's ID.
	 * @return the number of buttons, or 0 if the controller is invalid.
	 */
	public int getNumButtons(ControllerID id) {
		// Invalid controllers have empty component arrays, so the count is 0.
		return getControllerData(id).comps[TYPE_BUTTON].length;
	}
	
	/**
	 * Returns the number of axes on the specified controller.
	 * @param id the controller's ID.
	 * @return the number of axes, or 0 if the controller is invalid.
	 */
	public int getNumAxes(ControllerID id) {
		return getControllerData(id).comps[TYPE_AXIS].length;
	}
	
	/**
	 * Returns the number of POV hats on the specified controller.
	 * @param id the controller's ID.
	 * @return the number of POV hats, or 0 if the controller is invalid.
	 */
	public int getNumPOVs(ControllerID id) {
		return getControllerData(id).comps[TYPE_POV].length;
	}
	
	/**
	 * Polls a controller, returning an array of controllers' triggered
	 * components. All components are {@code int[].length == 2}:
	 * <ul><li>{@code arr[0]} is one of:</li>
	 * <ul><li>{@link #TYPE_AXIS}</li>
	 * <li>{@link #TYPE_BUTTON}</li>
	 * <li>{@link #TYPE_POV}</li></ul>
	 * <li>{@code arr[1]} is the index of the component. This is the same
	 * index that would be used in {@link #getAxisValue(ControllerID, int) getAxisValue}(),
	 * for example.</li></ul>
	 */
	public int[][] poll(ControllerID id) {
		if (id != null) {
			ControllerData data = getControllerData(id);
			// After a disconnect, this also returns empty on every later poll, because the cached
			// data stays invalid.
			if (!data.isValid) return new int[0][];
			
			Queue<int[]> pending = new LinkedList<>();
			// A false poll is taken as a disconnect. Every component is reported once so callers
			// re-read values, which now come from a device that no longer updates.
			if (data.controller.poll()) {
				EventQueue events = data.controller.getEventQueue();
				Event event = new Event();
				while (events.getNextEvent(event)) {
					Component component = event.getComponent();
					// The entry is null if the event's component was not collected for this
					// controller.
					int[] index = data.componentInds.get(component);
					pending.offer(index);
				}
			} else { // the device was disconnected
				data.isValid = false;
				for (int type = 0; type < 3; type++)
					for (int i = 0; i < data.comps[type].length; i++)
						pending.offer(new int[] {type, i});
			}
			
			int[][] result = new int[pending.size()][];
			for (int i = 0; i < result.length; i++)
				result[i] = pending.poll();
			return result;
		} else return new int[0][];
	}
	
	/**
	 * Gets the boolean value of a button. Analog
	 * buttons are correlated to the deadzone of the button.
	 * @param id the controller ID.
	 * @param index the 0-based index of the button within the controller's
	 * button list.
	 * @return whether the button is pressed. If the index is invalid or the
	 * controller is invalid, most likely: {@code false}.
	 */
	public boolean isButtonPressed(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(TYPE_BUTTON, index);
		if (c == null) return false;
		
		// Strictly greater: a value equal to the dead zone counts as released.
		if (c.getPollData() > c.getDeadZone())
			return true;
		else return false;
	}
	
	/**
	 * Gets the value of a button.
	 * @param id the controller ID.
	 * @param index the 0-based index of the button within the controller's
	 * button list.
	 * @return the value of the button.
	 * @see #isButtonPressed(ControllerID, int)
	 */
	public float getButtonValue(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(TYPE_BUTTON, index);
		if (c == null) return 0f;
		
		return c.getPollData();
	}
	
	/**
	 * Gets the direction of a POV hat as a fraction of a full turn.
	 * @param id the controller ID.
	 * @param index the 0-based index of the POV hat within the controller's
	 * POV hat list.
	 * @return the direction, counter-clockwise from <q>right</q> at
	 * {@code 0.0f}, from 0.0f to &lt; 1.0f. If the hat is centered, this
	 * method returns <b>-1</b>. If the index is invalid, or the controller
	 * is invalid, this method returns {@code 0.0f}.
	 */
	public float getPOVValue(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(TYPE_POV, index);
		if (c == null) return 0f;
		
		float raw = c.getPollData(); // raw JInput POV value
		// JInput reports a centered hat as 0, and otherwise from 0.125 (up-left) through 0.25
		// (up), 0.5 (right) and 0.75 (down) to 1.0 (left). 0.5 - raw rotates this so right is 0
		// and values run counter-clockwise. The second % 1 is needed because Java's % keeps the
		// sign: left gives -0.5, then +1 gives 0.5; down gives 0.75; up gives 0.25.
		if (raw <= c.getDeadZone()) return -1f;
		return (((0.5f - raw) % 1f) + 1f) % 1f;
	}
	
	/**
	 * Gets the value of an axis component.
	 * @param id the controller ID.
	 * @param index the 0-based index of the axis within the controller's
	 * axis list.
	 * @return the value of the axis, within the range [-1.0..1.0]. If the
	 * index is invalid, or the controller is invalid, {@link Float#MIN_VALUE}.
	 */
	public float getAxisValue(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(TYPE_AXIS, index);
		// Float.MIN_VALUE is the smallest positive float, which lies inside [-1, 1]. Callers must
		// test for it by equality, not by range.
		if (c == null) return Float.MIN_VALUE;
		
		float multiplier;
		// Only relative X and Y axes, such as mouse motion, are scaled. With relativeDivision 20,
		// a delta of 10 gives 0.5 and a delta of 30 clamps to 1.
		if (c.isRelative() && (c.getIdentifier() == Component.Identifier.Axis.X ||
				c.getIdentifier() == Component.Identifier.Axis.Y))
			multiplier = 1f/this.relativeDivision;
		else
			multiplier = 1f;
		
		return Math.max(-1f, Math.min(1f, c.getPollData()*multiplier));
	}
	
	/**
	 * Gets the dead zone of an axis.
	 * @param id the controller ID.
	 * @param index the 0-based index of the axis within the controller's
	 * axis list.
	 * @return the dead zone of the axis, within the range [-1.0..1.0]. If the
	 * index is invalid, or the controller is invalid, {@link Float#MIN_VALUE}.
	 */
	public float getAxisDeadZone(ControllerID id, int index) {
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(TYPE_AXIS, index);
		if (c == null) return Float.MIN_VALUE;
		
		return c.getDeadZone();
	}
	
	/**
	 * Gets the user-friendly name of a button.
	 * @param id the controller ID.
	 * @param index the 0-based index of the button within the controller's
	 * button list.
	 * @return the <q>best guess</q> name of the button. If the index is
	 * -1, this method returns the empty {@code String} (<q>""</q>); if the
	 * button is not found, <q>?</q>.
	 * @see #NOT_ASSIGNED_STRING
	 */
	public String getButtonName(ControllerID id, int index) {
		return getComponentName(id, TYPE_BUTTON, index, -1);
	}
	
	/**
	 * Gets the user-friendly name of an axis.
	 * @param id the controller ID.
	 * @param index the 0-based index of the axis within the controller's
	 * axis list.
	 * @return the <q>best guess</q> name of the axis. If the index is
	 * -1, this method returns the empty {@code String} (<q>""</q>); if the
	 * axis is not found, <q>?</q>.
	 * @see #NOT_ASSIGNED_STRING
	 */
	public String getAxisName(ControllerID id, int index) {
		return getComponentName(id, TYPE_AXIS, index, -1);
	}

	
	/**
	 * Gets the index of the X axis on the {@code Controller} associated
	 * with the specified ID.
	 * @param id the controller ID.
	 * @return the index of the X axis, or {@code -1} if not found.
	 */
	public int getXAxisIndex(ControllerID id) {
		ControllerData data = getControllerData(id);
		return data.xAxisIndex;
	}
	
	/**
	 * Gets the index of the Y axis on the {@code Controller} associated
	 * with the specified ID.
	 * @param id the controller ID.
	 * @return the index of the Y axis, or {@code -1} if not found.
	 */
	public int getYAxisIndex(ControllerID id) {
		ControllerData data = getControllerData(id);
		return data.yAxisIndex;
	}
	
	/**
	 * Gets the user-friendly name of a POV hat direction.
	 * @param id the controller ID.
	 * @param index the 0-based index of the POV hat within the controller's
	 * POV hat list.
	 * @param povDirection the direction of the POV hat, one of:
	 * <ul><li>{@link #DIR_RT}</li>
	 * <li>{@link #DIR_UP}</li>
	 * <li>{@link #DIR_LT}</li>
	 * <li>{@link #DIR_DN}</li></ul>
	 * For other values the name is returned without a direction prefix.
	 * @return the <q>best guess</q> name of the POV hat direction, or
	 * the empty {@code String} (<q>""</q>) if the index is -1.
	 * @see #NOT_ASSIGNED_STRING
	 */
	public String getPOVName(ControllerID id, int index, int povDirection) {
		return getComponentName(id, TYPE_POV, index, povDirection);
	}
	
	/**
	 * Gets the user-friendly name of a component.
	 * @param id the controller ID.
	 * @param type the type of component, as one of:
	 * <ul><li>{@link #TYPE_BUTTON}</li>
	 * <li>{@link #TYPE_AXIS TYPE_AXIS}</li>
	 * <li>{@link #TYPE_POV TYPE_POV}</li></ul>
	 * @param componentIndex the 0-based index of the component within the
	 * controller's component of the given type.
	 * @param povDirection If gettingthe name of a POV hat, the direction of the
	 * hat. Ignored for other types of components.
	 * @return the <q>best guess</q> name of the component, or
	 * <q>?</q> if this component is not well-defined on the {@code Controller}.
	 */
	private String getComponentName(ControllerID id, int type,
			int componentIndex, int povDirection) {
		// -1 means unassigned and returns before any controller lookup.
		if (componentIndex == -1)
			return NOT_ASSIGNED_STRING;
		ControllerData data = getControllerData(id);
		Component c = data.getComponent(type, componentIndex);
		String name = c == null ? INVALID_COMPONENT_STRING : c.getName();
		// The direction prefix is applied for any type. Buttons and axes pass -1 to avoid it, and
		// 0 would add "Rt ".
		switch (povDirection) {
		case DIR_DN: return "Dn " + name;
		case DIR_LT: return "Lt " + name;
		case DIR_RT: return "Rt " + name;
		case DIR_UP: return "Up " + name;
		
		default: return name;
		
		}
	}
	
	/**
	 * Gets all component information about a particular controller based only
	 * on this controller's {@code ControllerID}.
	 * @param id the controller's ID. If {@code null}, this method will
	 * actually call {@code Throwable.printStackTrace()}, but will proceed
	 * with an empty {@code ControllerID}.
	 * @return the {@link ControllerData}. This may not be {@code null}.
	 * If the controller was not found, it will
	 * return a {@code ControllerData} with {@code null} controller, and
	 * empty {@code Component[]}s for each type. The
	 * {@code ControllerID} may also not be exactly the same as the
	 * parameter {@code id}.
	 */
	private ControllerData getControllerData(ControllerID id) {
		// A null ID is reported with a stack trace but not thrown; it falls back to the null ID,
		// which resolves to no controller or the best match for it.
		if (id == null) {
			new Throwable("ID cannot be null here!").printStackTrace();
			id = new ControllerID();
		}
		
		// Both the requested ID and the ID of the controller it resolves to map to one shared
		// ControllerData. Matching then runs once per distinct ID, and every ID for a device
		// shares its isValid state. This relies on controllers not moving while running.
		ControllerData data = cache.get(id);
		if (data != null) return data;
		Controller controller = findController(id);
		ControllerID altID = makeControllerID(controller);
		data = cache.get(altID);
		if (data != null) {
			cache.put(id, data);
			return data;
		}
		
		data = new ControllerData(controller);
		cache.put(id, data);
		// Skips a redundant put when the request already named the resolved controller exactly.
		if (!id.equals(altID))
			cache.put(altID, data);
		return data;
	}
	
	/**
	 * Finds an appropriate {@code Controller} based on the given ID.
	 * The known controllers, together with {@code null}, are ordered by a
	 * {@link ControllerMatcher} and the first one is returned.
	 * @param id the ID of the {@code Controller} to search for.
	 * @return the {@code Controller} that came closest to matching the given
	 * ID or {@code null} if that ID was so bad, that null matched it better.
	 */
	Controller findController(ControllerID id) {
		ArrayList<Controller> prioritizer = new ArrayList<>();
		// null competes with real controllers, so an ID that fits nothing well resolves to no
		// controller. Collections.sort is stable, so on a tie null stays first.
		prioritizer.add(null);
		prioritizer.addAll(Arrays.asList(allControllers));
		Collections.sort(prioritizer, new ControllerMatcher(this, id));
		return prioritizer.get(0);
	}
	
	/**
	 * Makes a {@link ControllerID} from the given {@link Controller}.
	 * @param c the {@code Controller}.
	 * @return the {@code ControllerID}. This may not be {@code null}.
	 * It will technically contain a valid name
	 * if the parameter {@code c} was {@code null}, but it is still a
	 * <q>null ID</q>.
	 */
	public ControllerID makeControllerID(Controller c) {
		String name;
		int portType;
		int portID;
		boolean isGameController;
		if (c == null) {
			name = NO_CONTROLLER_STRING;
			portType = -1;
			portID = -1;
			isGameController = false;
		} else {
			// Trimmed here, matching the other.name.trim() used in ControllerID.mismatch.
			name = c.getName().trim();
			Integer type = portTypes.get(c.getPortType());
			if (type == null) {
				System.err.println(
						"Warning: Unrecognized controller type: "
						+ c.getPortType());
				// A port type of -1 makes the resulting ID null according to isNull.
				portType = -1;
			} else portType = type;
			portID = c.getPortNumber();
			isGameController = gameControllerTypes.contains(c.getType());
		}
		return new ControllerID(name, portType, portID, isGameController);
	}
	
	@Override
	public void controllerRemoved(ControllerEvent ev) {
		System.out.println("Info: Controller disconnected: "
				+ ev.getController());
	}
	
	@Override
	public void controllerAdded(ControllerEvent ev) {
		System.out.println("Info: Controller connected: "
				+ ev.getController());
	}
	
	/**
	 * Gets the <q>best guess</q> (but not <q>best possible</q>)
	 * {@link ControllerID} matching the specified controller ID, as
	 * ordered by the {@link ControllerMatcher} class. If no controller
	 * matches better than none, a <q>null ID</q> is returned.
	 * @param search the controller ID to search for.
	 * @return the matching controller ID, never {@code null}.
	 */
	public ControllerID getBestMatch(ControllerID search) {
		// The result can differ from search, and is the null ID when no controller matches better
		// than none.
		return makeControllerID(findController(search));
	}

}
