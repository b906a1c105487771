/*
 * Implements a world whose ground is a flat plane at height zero, with no water and no wind.
 * Sphere entities register as collision listeners. On each endStep the plane reports a bounce to
 * every listener at that entity's own x and y and at the plane's z. The world also registers
 * itself as a destruction listener on each entity, so destruction removes the entity from the set
 * and revival adds it back. The sky texture and the shadow manager are fixed at construction and
 * are returned unchanged.
 */
package mechanics;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.Shadows;
import game.SphereEntity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;

import java.util.LinkedHashSet;

import util.Asserter;
import util.V3D;

/**
 * A world consisting of an infinite flat plane.
 */
public class PlanarWorld implements AbstractWorld, DestructionListener
{
    public class InfinitePlane extends Entity
    {
        public HPRF model;

        public InfinitePlane(V3D pos, float[] color, HPRF model, float xScale, float yScale)
        {
            super(pos, 2147418111);
            this.color = color;
            this.model = model;
            this.xScale = xScale;
            this.yScale = yScale;
            // Only a plane that has a model is visible, since render calls model.render without
            // checking it.
            visible = (model != null);
        }

        @Override
        public void endStep()
        {
            // Reads the enclosing world's collisionListeners, so every registered sphere gets a
            // contact point moved onto the plane's height.
            for(SphereEntity e : collisionListeners)
                e.collisionBall(this, e.pos.clone().z(pos.z()), 0, speed, null, 0.6, 0, true, (byte)0, (byte)0);
        }

        @Override
        public void render()
        {
            GL2 gl = GFX.gl;
            // Texture, colour and blend mode are each optional; after drawing, the blend mode is
            // reset to NORMAL and the texture is disabled so that later renders don't inherit
            // them.
            if(tex != null)
                tex.enable(0);
            if(color != null)
                gl.glColor4fv(color, 0);
            if(bm != null)
                bm.set();
            model.render(pos, xScale, yScale, 1);
            if(bm != null)
                BlendMode.NORMAL.set();
            if(tex != null)
                tex.disable();
        }
    }

    /** SphereEntities */
    LinkedHashSet<SphereEntity> collisionListeners = new LinkedHashSet<SphereEntity>();

    Shadows shadowManager;

    public final InfinitePlane plane;
    final int skyTexture;

    /**
     * planeYScale is an int and is widened to float when the plane is built.
     */
    public PlanarWorld(int skyTexture, float[] planeColor, HPRF planeModel, float planeXScale, int planeYScale)
    {
        this.skyTexture = skyTexture;
        this.shadowManager = new Shadows();
        plane = new InfinitePlane(new V3D(), planeColor, planeModel, planeXScale, planeYScale);
    }

    @Override
    public void addCollisionListener(SphereEntity listener)
    {
        // Asserter.check gets false if the listener was already in the set, so a duplicate add is
        // flagged; the destruction hook pairs with instanceDestroyed.
        Asserter.check(collisionListeners.add(listener));
        listener.addDestructionListener(this);
    }

    @Override
    public boolean removeCollisionListener(SphereEntity e)
    {
        if(collisionListeners.remove(e))
        {
            // When this is reached from instanceDestroyed the entity is already destroyed, so
            // detaching the listener is skipped.
            if(!e.isDestroyed()) e.removeDestructionListener(this);
            return true;
        }
        else return false;
    }

    @Override
    public AbstractWater getWater(double x, double y, double z)
    {
        return null;
    }

    @Override
    public double getWaterHeight(double x, double y, double z)
    {
        // Below every finite height, so no position is ever under water.
        return -Double.MAX_VALUE;
    }

    @Override
    public V3D getGroundV3D(double x, double y, double z, double zAdd)
    {
        // Ground is at zero everywhere, so the ground point is simply zAdd above the plane.
        return new V3D(x, y, zAdd);
    }

    @Override
    public V3D getGroundV3D(V3D position, double zAdd)
    {
        return position.clone().z(zAdd);
    }

    @Override
    public double getGround(V3D position)
    {
        return 0;
    }

    @Override
    public double getGround(double x, double y, double z)
    {
        return 0;
    }

    @Override
    public V3D wind(V3D pos)
    {
        return V3D.ZERO;
    }

    @Override
    public int getCurrentSkyTexture()
    {
        return skyTexture;
    }

    @Override
    public void instanceDestroyed(Entity e)
    {
        // The cast holds for entities attached through addCollisionListener, which only accepts
        // SphereEntity.
        removeCollisionListener((SphereEntity)e);
    }

    @Override
    public void instanceRevived(Entity e)
    {
        // Re-adds the entity and re-attaches the destruction listener in a single call.
        addCollisionListener((SphereEntity)e);
    }

    @Override
    public Shadows shadows()
    {
        return shadowManager;
    }
}
