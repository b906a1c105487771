/*
 * Gathers every control setting of the game as public Mapping fields that have defaults, together
 * with the selected controller ID. The shared ShallowSerializer writes the whole object to
 * controls.txt when save is called. The ShallowSerializer.Comment annotations give each field a
 * label, and the Decorations Min and Max annotations give bounds to the numeric settings. Key
 * defaults use AWT key codes, mouse defaults use button numbers 1 to 3, and -1 leaves a binding
 * empty.
 */
package io.controlMap;

import io.controllers.ControllerID;

import java.awt.event.KeyEvent;

import owg.shallowserializer.ShallowSerializer;

import settings.Decorations;
import settings.Writable;

public class ControlMap implements Writable
{
	public static final String								FILE_NAME			= "controls.txt";
	/**
	 * One static serializer is shared by every ControlMap and is built for this class's fields.
	 */
	public static ShallowSerializer<ControlMap>	serializer			= new ShallowSerializer<>(ControlMap.class);

	@ShallowSerializer.Comment("Current Controller")
	public ControllerID														currentControllerID	= new ControllerID();
	/**
	 * Defaults to 0.2 and is bounded to 0 to 0.9 by annotation; DoubleMapping itself does not
	 * check the value.
	 */
	@ShallowSerializer.Comment("Axis Dead Zone")
	@Decorations.Min(0)
	@Decorations.Max(0.9)
	public DoubleMapping													deadZone			= new DoubleMapping(0.2);
	@ShallowSerializer.Comment("Camera Sensitivity")
	@Decorations.Min(0.1)
	@Decorations.Max(1.0)
	public DoubleMapping													cameraSensitivity	= new DoubleMapping(0.5);
	@ShallowSerializer.Comment("Invert Camera Y")
	public BooleanMapping													invertCameraY		= new BooleanMapping(false);
	@ShallowSerializer.Comment("Flight Sensitivity")
	@Decorations.Min(0.1)
	@Decorations.Max(1.0)
	public DoubleMapping													flightSensitivity	= new DoubleMapping(0.5);
	@ShallowSerializer.Comment("Invert Flight Y")
	public BooleanMapping													invertFlightY		= new BooleanMapping(false);
	@ShallowSerializer.Comment("Invert Camera Zoom")
	public BooleanMapping													invertCameraZoom	= new BooleanMapping(false);
	/**
	 * The four camera directions default to the arrow keys with no mouse button.
	 */
	@ShallowSerializer.Comment("Camera Left")
	public ButtonMapping													cameraLeft			= new ButtonMapping(KeyEvent.VK_LEFT, -1);
	@ShallowSerializer.Comment("Camera Right")
	public ButtonMapping													cameraRight			= new ButtonMapping(KeyEvent.VK_RIGHT, -1);
	@ShallowSerializer.Comment("Camera Up")
	public ButtonMapping													cameraUp			= new ButtonMapping(KeyEvent.VK_UP, -1);
	@ShallowSerializer.Comment("Camera Down")
	public ButtonMapping													cameraDown			= new ButtonMapping(KeyEvent.VK_DOWN, -1);
	/**
	 * The camera axes default to mouse X, mouse Y and the wheel, each with component -1, so no
	 * controller axis is bound until one is chosen.
	 */
	@ShallowSerializer.Comment("Camera X Axis")
	public AxisMapping														cameraX				= new AxisMapping(AxisMapping.MOUSE_X);
	@ShallowSerializer.Comment("Camera Y Axis")
	public AxisMapping														cameraY				= new AxisMapping(AxisMapping.MOUSE_Y);
	@ShallowSerializer.Comment("Camera Zoom Axis")
	public AxisMapping														cameraZoom			= new AxisMapping(AxisMapping.MOUSE_WHEEL);
	/**
	 * -1 for both key and mouse button leaves zoom in and zoom out unbound by default.
	 */
	@ShallowSerializer.Comment("Camera Zoom In")
	public ButtonMapping													cameraZoomIn		= new ButtonMapping(-1, -1);
	@ShallowSerializer.Comment("Camera Zoom Out")
	public ButtonMapping													cameraZoomOut		= new ButtonMapping(-1, -1);
	/**
	 * Zoom reset defaults to mouse button 2 with no key.
	 */
	@ShallowSerializer.Comment("Camera Zoom Reset")
	public ButtonMapping													cameraZoomReset		= new ButtonMapping(-1, 2);
	@ShallowSerializer.Comment("Jump")
	public ButtonMapping													jump				= new ButtonMapping(KeyEvent.VK_SPACE, -1);
	/**
	 * Jump and flap both default to the space key.
	 */
	@ShallowSerializer.Comment("Flap")
	public ButtonMapping													flap				= new ButtonMapping(KeyEvent.VK_SPACE, -1);
	/**
	 * Attack defaults to mouse button 1 and dodge to button 3.
	 */
	@ShallowSerializer.Comment("Punch/Kick")
	public ButtonMapping													attack				= new ButtonMapping(-1, 1);
	@ShallowSerializer.Comment("Dodge/Dash")
	public ButtonMapping													dodge				= new ButtonMapping(-1, 3);
	@ShallowSerializer.Comment("Move Left")
	public ButtonMapping													moveLeft			= new ButtonMapping(KeyEvent.VK_A, -1);
	@ShallowSerializer.Comment("Move Right")
	public ButtonMapping													moveRight			= new ButtonMapping(KeyEvent.VK_D, -1);
	@ShallowSerializer.Comment("Move Forwards")
	public ButtonMapping													moveUp				= new ButtonMapping(KeyEvent.VK_W, -1);
	@ShallowSerializer.Comment("Move Backwards")
	public ButtonMapping													moveDown			= new ButtonMapping(KeyEvent.VK_S, -1);
	/**
	 * -1 equals AxisMapping.MOUSE_NONE, so movement starts with no axis and uses the WASD buttons
	 * instead.
	 */
	@ShallowSerializer.Comment("Movement X Axis")
	public AxisMapping														moveX				= new AxisMapping(-1);
	@ShallowSerializer.Comment("Movement Y Axis")
	public AxisMapping														moveY				= new AxisMapping(-1);
	@ShallowSerializer.Comment("Roll Left")
	public ButtonMapping													rollLeft			= new ButtonMapping(KeyEvent.VK_Q, -1);
	@ShallowSerializer.Comment("Roll Right")
	public ButtonMapping													rollRight			= new ButtonMapping(KeyEvent.VK_E, -1);
	@ShallowSerializer.Comment("Roll Axis")
	public AxisMapping														roll				= new AxisMapping(-1);
	@ShallowSerializer.Comment("Invert Roll Axis")
	public BooleanMapping													invertRoll			= new BooleanMapping(false);
	@ShallowSerializer.Comment("Pause Menu")
	public ButtonMapping													pause				= new ButtonMapping(-1, -1);
	@ShallowSerializer.Comment("Toggle Camera Mode")
	public ButtonMapping													cameraMode			= new ButtonMapping(-1, -1);
	@ShallowSerializer.Comment("Limit Movement Speed")
	public ButtonMapping													walk				= new ButtonMapping(KeyEvent.VK_SHIFT, -1);

	/**
	 * Writes the whole current object, all fields included, to FILE_NAME.
	 */
	@Override
	public void save()
	{
		ControlMap.serializer.write(ControlMap.FILE_NAME, this);
	}
}
