/*
 * A textured quad that stands upright at its position, turns to face the camera and sways when the
 * player brushes against it. It plays a sound once each time contact begins. The constructors set
 * the texture, the three scales and the sound, then call setSubImage, which picks a texture frame
 * and a mirroring flag from the position alone. step handles visibility, the swaying spring and
 * contact detection, and render draws the quad tilted by the current sway angle.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.HPRF;

import mechanics.editor.Colorable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.PN;
import util.SP;
import util.V3D;

public class GenericPlant extends Entity implements Placeable, Colorable, Scaleable {

	static final HPRF flipSquare = GFX.genSquare(GL2.GL_STATIC_DRAW, -1.0f, 1.0f, "Flipped X Square");

	public float zScale = 1.0f;
	public float angleSp = 0;
	protected boolean flip;
	protected boolean contact = false;

	protected float soundFreq;
	protected String sound;

	public GenericPlant(V3D position, float radius) {
		super(position);

		stepOnlyInSection = true;

		tex = GFX.tex("genericPlant");

		// This constructor uses half the radius horizontally and the full radius vertically, while
		// the six-argument constructor uses the radius unchanged for both horizontal scales.
		xScale = radius / 2.0f;
		yScale = radius / 2.0f;
		zScale = radius;

		sound = "rustle1";
		soundFreq = 1.0f;
		setSubImage();
	}

	public GenericPlant(V3D position, @PN("hScale") float radius, @PN("zScale") float zScale, @PN("Texture") @SP.Texture @SP.Filter("generic.*") @SP.NonNull String texturePath) {
		// If the texture path contains "mushroom" in any letter case, the sound becomes
		// "mushroom1" at frequency 1.5; otherwise it is "rustle1" at 1.0.
		this(position, radius, zScale, texturePath, texturePath.toLowerCase().contains("mushroom") ? "mushroom1" : "rustle1", texturePath.toLowerCase().contains("mushroom") ? 1.5f : 1.0f);
	}

	public static GenericPlant create(Object[] parameters) {
		// Arrays of length 2 and 4 go to the matching public constructors, and every other length
		// is handled as the six-argument form, which the assert checks when assertions are
		// enabled.
		if (parameters.length == 2) return new GenericPlant((V3D) parameters[0], (Float) parameters[1]);
		if (parameters.length == 4) return new GenericPlant((V3D) parameters[0], (Float) parameters[1], (Float) parameters[2], (String) parameters[3]);

		assert parameters.length == 6;
		return new GenericPlant((V3D) parameters[0], (Float) parameters[1], (Float) parameters[2], (String) parameters[3], (String) parameters[4], (Float) parameters[5]);
	}

	protected GenericPlant(V3D position, @PN("hScale") float radius, @PN("zScale") float zScale, @PN("Texture") @SP.Texture @SP.NonNull String texturePath, @PN("Sound") String soundPath, @PN("Sound Freq.") float soundFreq) {
		super(position);

		tex = GFX.tex(texturePath);

		xScale = radius;
		yScale = radius;
		this.zScale = zScale;

		sound = soundPath;
		this.soundFreq = soundFreq;
		setSubImage();
	}

	@Override
	public void step() {
		// The plant is visible only when it is in detail range and its section mask shares a bit
		// with the world's mask; swaying and contact are not updated while it is hidden.
		visible = World.me.isInDetailRange(pos) && (World.me.getSectionMask() & getSectionMask()) != 0;

		if (visible) {
			// This acts as a damped spring pulling the angle back toward zero by angle²/6 + 0.005
			// each step. For example, angle 0.3 takes 0.02 off angleSp before the division by
			// 1.15. Once both values are within 0.01, the update stops so the plant comes to rest.
			if (Math.abs(angle) > 0.01 || Math.abs(angleSp) > 0.01) {
				if (angle < 0) {
					angleSp += (angle * angle / 6.0f + 0.005);
				} else if (angle > 0) {
					angleSp -= (angle * angle / 6.0f + 0.005);
				}

				angleSp /= 1.15;
				angle += angleSp;
			}

			// d is the Manhattan distance from the player to a point zScale above the base, and q
			// is the contact threshold. For example, with player radius 16 and zScale 32, q is 48,
			// and d = 24 gives a push of 0.5 × 32/64 = 0.25 radians per step.
			double d = Math.abs(Player.me.pos.x() - pos.x()) + Math.abs(Player.me.pos.y() - pos.y()) + Math.abs(Player.me.pos.z() - pos.z() - zScale);
			double q = Player.me.radius + zScale;

			if (d < q) {
				// The sign of the camera's y axis dotted with the offset from the player to the
				// plant decides which way on screen the plant tips.
				angleSp = angleSp / 4 + (float) ((q - d) / q * Math.signum(Camera.me.y.dot(pos.clone().sub(Player.me.pos)))) * zScale / 64.0f;

				// The contact flag makes the sound play only once per approach; it clears only
				// after the player moves out of range.
				if (!contact) {
					contact = true;
					contact();
				}
			} else if (contact) contact = false;
		}
	}

	protected void contact() {
		// Volume is zScale/30/soundFreq clamped to 0–1, so zScale 15 at frequency 1 gives 0.5.
		// Pitch varies within ±10% of soundFreq.
		Audio.play(sound, pos, Calc.limit(zScale / 30.0f / soundFreq, 0, 1), speed, (0.9 + Math.random() * 0.2) * soundFreq);
	}

	@Override
	public void render() {
		GL2 gl = GFX.gl;

		gl.glEnable(GL2.GL_ALPHA_TEST);
		gl.glDisable(GL2.GL_LIGHTING);

		gl.glPushMatrix();

		tex.enable((int) image);

		// Each channel is scaled by (ambient + 0.5)/2, so full ambient gives 0.75 of the colour
		// and zero ambient gives 0.25.
		gl.glColor3f(color[0] * (GFX.ambientColor[0] + 0.5f) / 2, color[1] * (GFX.ambientColor[1] + 0.5f) / 2, color[2] * (GFX.ambientColor[2] + 0.5f) / 2);
		gl.glTranslated(pos.x(), pos.y(), pos.z());
		gl.glScalef(xScale, yScale, zScale);
		// The yaw faces the quad toward the camera in the horizontal plane, and the 90° turn about
		// −x stands it upright. The sway angle is in radians, hence the factor 57.29578.
		gl.glRotated(Calc.toDeg(Calc.dir(pos.x(), pos.y(), Camera.me.fromPos().x(), Camera.me.fromPos().y())) + 90, 0, 0, -1);
		gl.glRotatef(90, -1, 0, 0);

		gl.glRotatef(angle * 57.29578f, 0, 0, 1);
		// The shift comes after the sway rotation, so the sway pivots about a point one unit from
		// the quad's origin rather than about its centre.
		gl.glTranslated(0, -1, 0);

		if (flip) flipSquare.render();
		else GFX.unitSquare.render();

		gl.glEnable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_ALPHA_TEST);
		GFX.texDisable();
		gl.glPopMatrix();
	}

	@Override
	public void transformationChanged(byte mask) {
		// Only bit 1 of the mask causes the frame and flip to be chosen again.
		if ((mask & 1) != 0) setSubImage();
	}

	protected void setSubImage() {
		// The same position always yields the same frame and mirroring. For example, position (1,
		// 2) gives image 63 % tex.length, and |1 + 34| % 53 = 35 > 25, so the quad is flipped.
		image = (int) Math.abs(21 * (pos.x() + pos.y())) % tex.length;
		flip = Math.abs(pos.x() + 17 * pos.y()) % 53 > 25;
	}

	@Override
	public void setScale(float xScale, float yScale, float zScale) {
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	@Override
	public float getZScale() {
		return zScale;
	}
}
