/*
 * Implements a ring-shaped booster that sits in the world as scalable, rotatable terrain. While it
 * is on, step tracks the player's position in the ring's local axes x, y and z. Crossing the ring
 * plane near its centre calls setTriggering, which forwards the configured message to every link,
 * redirects and boosts the player, and starts a 20-tick spark effect. Moving back out sends the
 * inverse message. Linked objects turn the booster on and off through push, and testCollisions
 * makes the ring and its three supports solid.
 */
package game;

import audio.Audio;

import com.jogamp.opengl.GL2;

import game.environment.World;
import game.particles.Spark;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Model;

import main.Scene;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.editor.Customizable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;

import util.Calc;
import util.V3D;

public class BubbleBooster extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, Linkable, Customizable, StartResettable, RegisteredTerrain.MovableTerrain {

    /**
     * Keys for the editable settings; getParameterNames returns all of them, and both the getter
     * and the setter branch on them.
     */
    public enum Parameters {
        MESSAGE,
        INITIALLY_OFF
    }

    public static Model model = StaticModel.procureStaticModel("bubbleBooster.obj");
    /**
     * Ring geometry in units of xScale: the centre circle has radius MAJOR_RADIUS*xScale and the
     * tube radius MINOR_RADIUS*xScale, which is 96 and 11.52 at the default scale of 96.
     */
    private static final float MAJOR_RADIUS = 1.0f;
    private static final float MINOR_RADIUS = 0.12f;

    /**
     * True between a trigger and its release, so setTriggering acts only on edges and each
     * crossing fires once.
     */
    protected boolean isTriggering;
    protected boolean initiallyOff = false;
    protected boolean isOn = false;
    protected MotionAxis motionAxis;
    protected LinkState links;
    protected DefaultMessage message;
    /**
     * Last message sent to the links, or null since start; sendInitialMessage sends only while it
     * is still null.
     */
    protected DefaultMessage lastOutput;
    protected Entity lightParticle;
    /**
     * Ticks left of the boost effect: set to 20 on a trigger and decremented once per step, with
     * sparkTimer/20 used as the 0..1 brightness of the sparks and the glow overlay.
     */
    protected short sparkTimer;

    public BubbleBooster(V3D pos) {
        super(pos);
        stepOnlyInSection = true;
        // setScale stores only xScale and yScale, and the ring uses xScale for every axis.
        setScale(96, 96, 96);
        links = new LinkState();
        message = DefaultMessage.TriggerOn;
        lastOutput = null;
        motionAxis = MotionAxis.NONE;
        isTriggering = false;
        World.me.addTerrain(this);
        color[0] = 0.25f; color[1] = 1.0f; color[2] = 0.25f;
        sparkTimer = 0;
    }

    @Override
    public void setParameterValue(Enum<?> propertyName, Object value) throws Operation.OperationFailedException {
        // Values are cast directly, so a value of the wrong type throws ClassCastException;
        // unknown keys are ignored.
        if (propertyName == Parameters.MESSAGE)
            message = (DefaultMessage) value;
        else if (propertyName == Parameters.INITIALLY_OFF)
            initiallyOff = (Boolean) value;
    }

    @Override
    public Object getParameterValue(Enum<?> propertyName) {
        // Unknown keys yield null.
        if (propertyName == Parameters.MESSAGE)
            return message;
        else if (propertyName == Parameters.INITIALLY_OFF)
            return initiallyOff;
        else
            return null;
    }

    @Override
    public boolean isParameterEnabled(Enum<?> propertyName) {
        return true;
    }

    @Override
    public Enum<?>[] getParameterNames() {
        return Parameters.values();
    }

    @Override
    public void addLink(Linkable other) throws IllegalArgumentException {
        links.addIfAccepted(this, other);
    }

    @Override
    public boolean acceptLink(Linkable source) throws IllegalArgumentException {
        return true;
    }

    @Override
    public void breakLink(Linkable other) {
        links.breakLink(other);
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
    public Object push(Linkable source, Object message) {
        // TriggerOn switches the booster on and any other message switches it off; the result is
        // true only when the state actually changed, so a repeated message returns false.
        if (message == DefaultMessage.TriggerOn && !isOn) {
            setOn(true);
            return true;
        } else if (message != DefaultMessage.TriggerOn && isOn) {
            setOn(false);
            return true;
        }
        return false;
    }

    private void setOn(boolean on) {
        if (on && lightParticle == null) {
            // The glow is a separate entity that exists only while the booster is on, and it draws
            // itself with the booster's transformation matrix.
            lightParticle = new Entity(pos, 288) {
                {
                    tex = GFX.tex("inverseLamp");
                    imageSpeed = 0.5f;
                }
                @Override
                public void step() {
                    super.step();
                    angle += 0.05f;
                }
                @Override
                public void render() {
                    GL2 gl = GFX.gl;
                    gl.glPushMatrix();
                    gl.glMultMatrixf(BubbleBooster.this.transformationMatrix, 0);
                    gl.glScalef(1.0f, BubbleBooster.this.xScale * 0.9f, BubbleBooster.this.xScale * 0.9f);
                    BlendMode.ADD_RGB.set();
                    // Adding tex.length before the modulo keeps the frame index non-negative when
                    // the blink and interp term pulls it below zero.
                    tex.enable((int) ((image + Scene.blink * 2 - Scene.interp * 2 + tex.length) % tex.length));
                    gl.glDisable(GL2.GL_LIGHTING);
                    gl.glDisable(GL2.GL_CULL_FACE);
                    gl.glRotatef(90.0f, 0.0f, 1.0f, 0.0f);
                    // The glow dims as ambient light rises; for example, an ambientMultiplier of 1
                    // halves the colour.
                    float m = 1f - GFX.ambientMultiplier / 2;
                    gl.glColor3f(BubbleBooster.this.color[0] * m, BubbleBooster.this.color[1] * m, BubbleBooster.this.color[2] * m);
                    GFX.unitSquare.render();
                    if (BubbleBooster.this.sparkTimer > 0) {
                        GFX.tex("sparkSphere").enable(0);
                        // The spark-sphere overlay fades from full colour at sparkTimer 20 to
                        // nothing at 0.
                        m = BubbleBooster.this.sparkTimer / 20.0f;
                        gl.glColor3f(BubbleBooster.this.color[0] * m, BubbleBooster.this.color[1] * m, BubbleBooster.this.color[2] * m);
                        GFX.unitSquare.render();
                    }
                    gl.glEnable(GL2.GL_LIGHTING);
                    gl.glEnable(GL2.GL_CULL_FACE);
                    BlendMode.NORMAL.set();
                    GFX.texDisable();
                    gl.glPopMatrix();
                }
            };
            lightParticle.setSectionMask(getSectionMask());
        } else {
            // Switching off ends any active trigger first, so linked objects get the inverse
            // message before the glow is removed.
            setTriggering(false);
            if (lightParticle != null) {
                lightParticle.destroy();
                lightParticle = null;
            }
        }
        isOn = on;
    }

    private void setTriggering(boolean triggering) {
        if (triggering && !isTriggering) {
            for (Linkable l : links)
                l.push(this, message);
            lastOutput = message;
            Audio.play("booster", pos, 1.0, null, 1.0);
            sparkTimer = 20;
            Player.me.dash(false);
            Player.me.flapGauge = Pony.FLAP_GAUGE_MAX;
            // The player is faced along whichever direction of the axis x they already move in,
            // and xs becomes the forward speed as a non-negative value.
            double xs = Player.me.speed.dot(x);
            V3D fw;
            if (xs > 0) {
                fw = x;
            } else {
                fw = x.clone().reverse();
                xs = -xs;
            }
            V3D offset = Player.me.pos.clone().sub(pos);
            Player.me.setOrientation(fw, null, false);
            // This replaces the sideways speed along y with a pull toward the axis, scaled by 1/(8
            // + xs/8). For example, a y offset of 40 at forward speed 64 gives a divisor of 16 and
            // a new y speed of -2.5; faster players are pulled more gently.
            Player.me.speed.add(y, -y.dot(Player.me.speed) - y.dot(offset) / (8 + xs / 8));
            Player.me.speed.add(z, -z.dot(Player.me.speed) - z.dot(offset) / (8 + xs / 8));
            // Adds one unit of speed in the current direction along x; the boost is zero if the
            // player has no x speed.
            Player.me.speed.add(x, Math.signum(x.dot(Player.me.speed)));
            isTriggering = true;
        } else if (!triggering && isTriggering) {
            // Releasing sends the inverse of the configured message, so linked objects see an
            // on/off pair for each crossing.
            DefaultMessage offMsg = DefaultMessage.inverseOf(message);
            for (Linkable l : links)
                l.push(this, offMsg);
            lastOutput = offMsg;
            isTriggering = false;
        }
    }

    @Override
    public void sendInitialMessage() {
        // Gives the links the inverse message as their starting state, unless a trigger or release
        // has already sent something since start.
        if (lastOutput == null) {
            DefaultMessage offMsg = DefaultMessage.inverseOf(message);
            for (Linkable l : links)
                l.push(this, offMsg);
            lastOutput = offMsg;
        }
    }

    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
    }

    @Override
    public float getZScale() {
        return xScale;
    }

    @Override
    public void start() {
        // Clearing lastOutput lets sendInitialMessage send the off message again for this run.
        lastOutput = null;
        setOn(!initiallyOff);
    }

    @Override
    public void reset() {
        setOn(false);
    }

    @Override
    public void step() {
        super.step();
        if (isOn) {
            V3D offset = Player.me.pos.clone().sub(pos);
            double dx = offset.dot(x), dy = offset.dot(y), dz = offset.dot(z);
            // The trigger window along x narrows by 0.15*xScale but widens by the player's radius
            // and speed along x, so fast movers cannot skip past it in one step. For example,
            // xScale 96, radius 16 and speed 20 give 21.6; dy and dz must also lie within the ring
            // disk.
            if (Math.abs(dx) < -0.15 * xScale + Player.me.radius + Math.abs(Player.me.speed.dot(x)) &&
                    Calc.dist(dy, dz) < xScale) {
                setTriggering(true);
            } else if (Math.abs(dx) > 0.3f * xScale + Player.me.radius && Calc.dist(dy, dz) < xScale) {
                setTriggering(false);
            }
        }
        if (sparkTimer > 0) {
            // Each tick turns the angle by 0.2π, so the two opposed sparks circle the player twice
            // over the 20 ticks at radius 6 in the player's vY and vZ plane; at sparkTimer 20 the
            // angle is 4.5π, giving h = 0 and v = 6.
            float dir = (sparkTimer * 2.0f / 10.0f + 0.5f) * (float)Math.PI;
            float h = 6.0f * Calc.fastCos(dir);
            float v = 6.0f * Calc.fastSin(dir);
            Spark s1 = new Spark(Player.me.pos.clone().add(Player.me.vY, h).add(Player.me.vZ, v));
            s1.speed.set(Player.me.speed).multiply(0.8).add(Player.me.vY, h).add(Player.me.vZ, v);
            s1.color = Calc.multiply(color, Calc.limit(sparkTimer / 20.0f, 0, 1));
            Spark s2 = new Spark(Player.me.pos.clone().add(Player.me.vY, -h).add(Player.me.vZ, -v));
            s2.speed.set(Player.me.speed).multiply(0.8).add(Player.me.vY, -h).add(Player.me.vZ, -v);
            s2.color = s1.color;
            sparkTimer--;
        }
    }

    @Override
    public void render() {
        GL2 gl = GFX.gl;
        gl.glColor3f(1.0f, 1.0f, 1.0f);
        gl.glPushMatrix();
        gl.glMultMatrixf(transformationMatrix, 0);
        gl.glScaled(xScale, xScale, xScale);
        model.render();
        gl.glPopMatrix();
    }

    @Override
    public Double getGround(V3D position) {
        return null;
    }

    @Override
    public void testCollisions(SphereEntity[] entities, final byte passIndex) {
        final double friction = 0.3;
        // Three supports are rounded cylinders running from the ring circle at radius xScale
        // outward to their own lengths times xScale.
        double[] stickLengths = {2.2989, 2.4016, 2.2784};
        V3D[] stickJoints = new V3D[3];
        V3D[] stickEnds = new V3D[3];
        float jointLength = xScale * 1.0f;
        for (int i = 0; i < 3; i++) {
            // Converts degrees to radians, placing the supports at 30, 150 and 270 degrees around
            // the ring.
            float angle = 0.017453292f * (30 + i * 120);
            float h = Calc.fastCos(angle);
            float v = Calc.fastSin(angle);
            stickJoints[i] = pos.clone().add(y, jointLength * h).add(z, jointLength * v);
            double stickLength = stickLengths[i] * xScale;
            stickEnds[i] = pos.clone().add(y, stickLength * h).add(z, stickLength * v);
        }
        final float r = xScale * MINOR_RADIUS;
        for (SphereEntity e : entities) {
            for (int j = 0; j < 3; j++)
                e.collisionRoundedCylinder(this, stickJoints[j], speed, r, stickEnds[j], speed, r, friction, 0, true, passIndex);
            V3D offset = e.pos.clone().sub(pos);
            double dx = x.dot(offset);
            // Only entities within a slab around the ring plane are tested against the ring tube.
            if (Math.abs(dx) < MINOR_RADIUS * xScale + 256.0f + e.radius) {
                offset.add(x, -dx);
                double l = offset.len();
                // l > 0 avoids dividing by zero for an entity exactly on the axis.
                if (l > 0 && l < (1.0f + MINOR_RADIUS) * xScale + 256.0f + e.radius) {
                    // Usually the projected offset is moved onto the centre circle, giving the
                    // nearest tube point; only a large entity inside that circle keeps its own
                    // projected point.
                    if (l > MAJOR_RADIUS * xScale || e.radius < (MAJOR_RADIUS + MINOR_RADIUS) * xScale)
                        offset.multiply(MAJOR_RADIUS * xScale / l);
                    e.collisionBall(this, offset.add(pos), r, speed, null, friction, 0, true, (byte)0, passIndex);
                }
            }
        }
    }

    @Override
    public Double getMinimumX() {
        // The bounding box is a cube of half-width 2*xScale around pos, which is 192 at the
        // default scale.
        return pos.x() - 2 * xScale;
    }

    @Override
    public Double getMinimumY() {
        return pos.y() - 2 * xScale;
    }

    @Override
    public Double getMinimumZ() {
        return pos.z() - 2 * xScale;
    }

    @Override
    public Double getMaximumX() {
        return pos.x() + 2 * xScale;
    }

    @Override
    public Double getMaximumY() {
        return pos.y() + 2 * xScale;
    }

    @Override
    public Double getMaximumZ() {
        return pos.z() + 2 * xScale;
    }

    @Override
    public void setMotionAxis(MotionAxis newMotionAxis) {
        motionAxis = newMotionAxis;
    }

    @Override
    public MotionAxis getMotionAxis() {
        return motionAxis;
    }

    /**
     * Nothing is cached here, because testCollisions rebuilds every collision point from pos and
     * the axes on each call.
     */
    @Override
    protected void transformationChangedExt(byte mask) {

    }
}
