/*
 * Gives JInput a fixed pair of controllers. One is a gamepad named PAD whose one component is a
 * button named BUTTON, with identifier Button._0; the other is a keyboard named KEYBOARD with no
 * components. getControllers returns the same array on every call, isSupported is always true,
 * neither device ever produces an event, and the button always polls 0.
 */
package io;

import net.java.games.input.AbstractComponent;
import net.java.games.input.AbstractController;
import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;
import net.java.games.input.Event;
import net.java.games.input.Rumbler;

/**
 * Test devices for JInput, which finds none on these machines: a gamepad with one button and a
 * keyboard. The game's io.controllers.DefaultControllerEnvironment loads it when the system
 * property jinput.plugins names it.
 */
public class FakeControllerEnvironment extends ControllerEnvironment {
	public static final String PAD = "Fake Gamepad", KEYBOARD = "Fake Keyboard", BUTTON = "Fake Button A";

	private final Controller[] controllers = {
			new Device(PAD, Controller.Type.GAMEPAD, new Button(BUTTON)),
			new Device(KEYBOARD, Controller.Type.KEYBOARD)};

	@Override
	public Controller[] getControllers() {
		return controllers;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	private static class Device extends AbstractController {
		private final Type type;

		Device(String name, Type type, Component... components) {
			super(name, components, new Controller[0], new Rumbler[0]);
			this.type = type;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		protected boolean getNextDeviceEvent(Event event) {
			return false;
		}
	}

	private static class Button extends AbstractComponent {
		Button(String name) {
			// Every fake button uses identifier Button._0.
			super(name, Component.Identifier.Button._0);
		}

		@Override
		public boolean isRelative() {
			return false;
		}

		@Override
		protected float poll() {
			return 0;
		}
	}
}
