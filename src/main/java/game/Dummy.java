/*
 * Provides a placeholder entity that answers every editor capability interface with fixed values
 * or with methods that do nothing. The setters for texture, sub-image, animation speed, x and y
 * scale and rotation angle store values. The setters for model, links, parameters, repeat and
 * transformation changes do nothing. The model query always loads tree1.obj, and the axis queries
 * report the fixed unit axes.
 */
package game;

import graphics.GFX;
import graphics.Model;
import graphics.Tex;

import mechanics.editor.Colorable;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.Texturable;

import util.V3D;

public class Dummy extends Entity implements Colorable, Customizable,
FixedRotateable, FreeRotateable, Linkable, ModelExchangeable,
Placeable, Scaleable, StartResettable, Texturable.TextureAnimatable, Texturable.TextureRepeatable, Texturable {

	public Dummy(V3D pos) {
		super(pos);
		tex = GFX.tex("leaves");
	}
		
	@Override
	public void setTexture(int slot, Tex newTexture, int subImage) {
		tex = newTexture;
		// There is one slot, so the slot argument is ignored here and in every other slot query.
		image = subImage;
	}

	@Override
	public Tex getTexture(int slot) {
		return tex;
	}

	@Override
	public int getSubImage(int slot) {
		// Truncates the animated frame, so an image of 2.7 reports sub-image 2.
		return (int) image;
	}

	@Override
	public boolean allowTextureNull(int slot) {
		return true;
	}

	@Override
	public String getTextureDescription(int slot) {
		return "Face";
	}

	@Override
	public int getNumTextureSlots() {
		return 1;
	}
	
	@Override
	public String getTextureFilter() {
		return null;
	}

	@Override
	public float[] getColor() {
		// Reports white whatever the color field holds.
		return GFX.WHITE;
	}

	@Override
	public void start() {
		
	}

	@Override
	public void reset() {

	}
	@Override
	public void setRepeat(int slot, float hRepeat, float vRepeat) {
		//Do nothing.
		
	}

	@Override
	public float getHRepeat(int slot) {
		return 1;
	}

	@Override
	public float getVRepeat(int slot) {
		return 1;
	}

	@Override
	public void setImageSpeed(int slot, float imageSpeed) {
		this.imageSpeed = imageSpeed;
	}

	@Override
	public float getImageSpeed(int slot) {
		return imageSpeed;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		// zScale is dropped, and getZScale always reports 1.
		this.yScale = yScale;
	}

	@Override
	public float getZScale() {
		return 1;
	}

	@Override
	public void transformationChanged(byte mask) {
		// Do nothing
	}

	@Override
	public void setModel(int slot, String newModelName, String mtllibOverride) {
		//Do nothing
		
	}

	@Override
	public Model getModel(int slot) {
		// Loads tree1.obj on every call, whatever setModel received.
		return Model.get("tree1.obj", null, null);
	}
	@Override
	public String getMTL(int slot) {
		return "tree1.mtl";
	}
	
	@Override
	public String[] getSpecialMTLs() {
		return null;
	}

	@Override
	public boolean allowModelNull(int slot) {
		return true;
	}

	@Override
	public String getModelDescription(int slot) {
		return "Dummy";
	}

	@Override
	public int getNumModelSlots() {
		return 1;
	}

	@Override
	public String getModelFilter() {
		return null;
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException {
		
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		return true;
	}

	@Override
	public void breakLink(Linkable other) {
		
		
	}

	@Override
	public Linkable[] getLinks() {
		// Reports no links, because addLink and setLinks store nothing.
		return new Linkable[0];
	}

	@Override
	public void setLinks(Linkable[] links) {
		
	}

	@Override
	public Object push(Linkable source, Object message) {
		// Answers every message with this object instead of a status value.
		return this;
	}

	@Override
	public void sendInitialMessage() {
		
	}

	@Override
	public V3D getXVector() {
		return V3D.X.clone();
	}

	@Override
	public V3D getYVector() {
		return V3D.Y.clone();
	}

	@Override
	public V3D getZVector() {
		return V3D.Z.clone();
	}

	@Override
	public double getRotation() {
		return angle;
	}

	@Override
	public void setRotation(double rotation) {
		// Narrows to float, so precision beyond float is lost.
		angle = (float)rotation;
	}

	@Override
	public double getAxisX() {
		// The rotation axis is fixed to +Z, matching the Z vector reported above.
		return 0;
	}

	@Override
	public double getAxisY() {
		return 0;
	}

	@Override
	public double getAxisZ() {
		return 1;
	}

	@Override
	public void setParameterValue(Enum<?> propertyName, Object value)
			throws Operation.OperationFailedException {
		
		
	}

	@Override
	public Object getParameterValue(Enum<?> propertyName) {
		// Returns 0 for any name; getParameterNames lists none, so the editor shows no parameters.
		return 0;
	}

	@Override
	public Enum<?>[] getParameterNames() {
		return new Enum[0];
	}

	@Override
	public boolean isParameterEnabled(Enum<?> propertyName) {
		return true;
	}
	
	

}
