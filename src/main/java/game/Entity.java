package game;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import main.GameState;
import main.GameStateManager;

import mechanics.Destructible;
import mechanics.DestructionListener;
import mechanics.Identifyable;
import mechanics.SectionMaskListener;

import util.Calc;
import util.V3D;

/**
 * An object in the virtual world consisting of a visual 3D object, particular methods called on world/physics steps, etc. A GL context
 * needs to be current when this is created.
 */
public abstract class Entity implements Destructible, Identifyable {
    
    /** The section mask that is assigned to Entities, to show that they belong to all sections. */
    public static final long SECTION_MASK_ALL = 0xFFFFFFFFFFFFFFFFL;
    /** The section mask that is assigned to Entities, to show that they belong to the surface section. */
    public static final long SECTION_MASK_SURFACE = 0x0000000000000001L;
    /** Comparator to order lists of Entities. */
    public static final Comparator<? super Entity> COMPARATOR = new Comparator<Entity>() {
        @Override
        public int compare(Entity o1, Entity o2) {
            // Descending depth, then descending id. Since ids are unique, 0 only occurs for the
            // same entity.
            if (o2.depth == o1.depth) {
                if (o2.id == o1.id)
                    return 0;
                else
                    return o2.id > o1.id ? 1 : -1;
            } else
                return o2.depth > o1.depth ? 1 : -1;
        }
    };
    
    /** The current identification/id number. No entity may directly access this variable. */
    private static long currentID;
    /** The identification number of this object, taken from an increasing counter. */
    private final long id;
    /** The associated game state object. */
    public final GameState gameState;
    /** The section mask (entity is only active if mask is contained in current mask, etc). */
    protected long sectionMask = SECTION_MASK_ALL;
    /** Should the object not be destroyed when restarting? */
    public boolean isPermanent = false;
    /** Should the entity receive the usual steps only if it is in the current section? Otherwise other mechanisms need to be used. */
    public boolean stepOnlyInSection = false;
    /** The name of the object, if any. */
    private String name;
    /** The depth of the object, defining its ordering for step/render/other purposes. */
    private int depth;
    /** Whether this object has been destroyed. */
    private boolean destroyed;
    /** Objects which want to know when this Entity is destroyed, or revived. */
    private ArrayList<DestructionListener> destructionListeners;
    /** A flag specifying whether the destruction listeners are being notified right now. */
    private boolean isNotifyingDestructionListeners = false;
    /** Weak references to objects which want to know when the section mask changes. */
    private ArrayList<WeakReference<SectionMaskListener>> sectionMaskListeners;
    
    /** Transformation. */
    public float xScale, yScale, angle;
    /** Complete position vector. */
    public V3D pos, speed, lastPos;
    /** Image to show on that position. This can be <code>null</code> for no image. */
    public Tex tex;
    /** RGBA colors. */
    public float[] color;
    /** Alarm array (0 means switched off / has gone off). */
    public short[] alarm;
    /** The (subimage) number. */
    public float image;
    /** The speed of the image. Set this to 0 for non-animating sprites. */
    public float imageSpeed;
    /** The blend mode used to render this entity. Set to <code>null</code> to keep blending from before entity rendering. */
    public BlendMode bm;
    /** Whether the Entity thinks it is probably visible. */
    public boolean visible;
    
    /**
     * Creates a new Entity with the default depth.
     * @param pos The position of the Entity. This exact instance will be used.
     */
    public Entity(V3D pos) {
        this(pos, 1610579966);
    }
    
    /**
     * Creates a new Entity.
     * @param pos The position of the Entity. This exact instance will be used.
     * @param startDepth The initial depth of the entity.
     */
    public Entity(V3D pos, int startDepth) {
        // The game state is fixed at construction. Destroy, revive and depth changes all report to
        // it.
        this.gameState = GameStateManager.getCurrent();
        this.pos = pos;
        final GL2 gl = GFX.gl;
        assert gl.getContext().isCurrent() : "Entity can only be created on GL thread!";
        this.depth = startDepth;
        // Ids come from one static counter that only this constructor advances, so they increase
        // in creation order.
        this.id = currentID;
        currentID++;
        // lastPos is a separate copy, so iPos does not jump on the first frame.
        this.lastPos = pos.clone();
        this.destroyed = false;
        this.speed = new V3D(0, 0, 0);
        this.xScale = 1;
        this.yScale = 1;
        this.angle = 0;
        this.tex = null;
        this.image = 0;
        this.imageSpeed = 1;
        this.color = GFX.WHITE.clone();
        this.alarm = new short[16];
        this.visible = true;
        // Registration comes last, after every field is initialised.
        this.gameState.instanceCreated(this);
    }
    
    /**
     * Sets the name for displaying purposes. This name is not forced to remain unique, though that may be a good idea in some context.
     * This method does not publish the changes to the world editor; that has to be done separately.
     * @param newName The new name.
     */
    public void setName(String newName) {
        this.name = newName;
    }
    
    /**
     * @return The name of the element. May be <code>null</code>.
     */
    public String getName() {
        return name;
    }
    
    /**
     * @return The default name of the object (the class name with first character in lower case).
     */
    public String getDefaultName() {
        String r = this.getClass().getSimpleName();
        if (Character.isUpperCase(r.charAt(0)))
            r = Character.toLowerCase(r.charAt(0)) + r.substring(1);
        return r;
    }
    
    /**
     * @return The position vector of this object (for the mechanics.Editor interface).
     */
    public V3D getPosition() {
        return pos;
    }
    
    /**
     * @return The X scale of this object (for the mechanics.Editor interface).
     */
    public float getXScale() {
        return xScale;
    }
    
    /**
     * @return The Y scale of this object (for the mechanics.Editor interface).
     */
    public float getYScale() {
        return yScale;
    }
    
    /**
     * Called at the beginning of the step. Stores the current position as the last position.
     */
    public void beginStep() {
        lastPos.set(pos);
    }
    
    /**
     * The default implementation of step. Should be called by overriding implementations: It adds <code>speed</code> to <code>pos</code>,
     * advances the image and the alarms. Also calls animationEnd if the animation has reached its end.
     */
    public void step() {
        pos.add(speed);
        if (tex != null) {
            image += imageSpeed;
            boolean called = false;
            // However many whole cycles the image passes in one step, animationEnd runs at most
            // once. With 4 frames, image 3.5 and speed 1, image becomes 0.5 and animationEnd runs
            // once.
            while (image >= tex.length) {
                image -= tex.length;
                if (!called) {
                    animationEnd();
                    called = true;
                }
            }
            while (image < 0) {
                image += tex.length;
                if (!called) {
                    animationEnd();
                    called = true;
                }
            }
        } else
            image = 0;
        // Nonzero alarms count down once per step. An alarm set to 3 fires on the third step. A
        // negative value fires on the next step, and the alarm is then reset to 0 so it stays off.
        for (int i = 0; i < alarm.length; i++)
            if (alarm[i] != 0) {
                alarm[i]--;
                if (alarm[i] <= 0) {
                    alarm[i] = 0;
                    alarmTriggered(i);
                }
            }
    }
    
    /**
     * Called at the end of the step. Does nothing by default.
     */
    public void endStep() {}
    
    /**
     * This is called when the alarm ends.
     * @param index The number of the alarm.
     */
    public void alarmTriggered(int index) {}
    
    /**
     * Resets all alarms, setting them to zero (and thus switching them off).
     */
    public void resetAlarms() {
        Arrays.fill(alarm, (short) 0);
    }
    
    /**
     * This is called when an animation completes, also if the animation goes in the negative direction. Do not call the method
     * directly; it will be called by the step() method.
     */
    public void animationEnd() {}
    
    /**
     * @return The identification number of this object.
     */
    @Override
    public final long getID() {
        return id;
    }
    
    /**
     * @return The interpolated position by this element, based on the position before the last step and the current position.
     */
    public V3D iPos() {
        V3D r = lastPos.clone();
        // A new vector is made each call, blending lastPos toward pos by the state's interpolation
        // factor.
        return r.makeAverage(pos, this.gameState.interp());
    }
    
    /**
     * Virtual method for drawing the Entity.
     */
    public void render() {
        if (tex == null)
            return;
        V3D iPos = iPos();
        // The image is wrapped again because it may have been changed since step.
        while (image >= tex.length)
            image -= tex.length;
        while (image < 0)
            image += tex.length;
        if (bm != null)
            bm.set();
        V3D camera = Camera.me.fromPos();
        GL2 gl = GFX.gl;
        gl.glDisable(GLLightingFunc.GL_LIGHTING);
        gl.glPushMatrix();
        gl.glTranslated(iPos.x(), iPos.y(), iPos.z());
        // These two rotations turn the sprite to face the camera horizontally and then vertically.
        gl.glRotated(Calc.toDeg(Calc.dir(iPos.x(), iPos.y(), camera.x(), camera.y())) - 90, 0, 0, -1);
        gl.glRotated(-Calc.toDeg(Calc.dir(0, iPos.z(), Calc.dist(iPos.x(), iPos.y(), camera.x(), camera.y()), camera.z())) - 90, -1, 0, 0);
        gl.glColor4fv(color, 0);
        GFX.drawTexture(tex, (int) image, 0, 0, 0, -1, -xScale, -yScale, angle);
        gl.glColor4fv(GFX.WHITE, 0);
        gl.glPopMatrix();
        // Lighting is re-enabled whatever its state was before this call.
        gl.glEnable(GLLightingFunc.GL_LIGHTING);
        if (bm != null)
            BlendMode.NORMAL.set();
    }
    
    /**
     * Destroys this element and notifies the destruction listeners.
     */
    @Override
    public void destroy() {
        // A second destroy only prints a warning. Listeners are not notified again.
        if (isDestroyed()) {
            new Throwable("Warning: Object already destroyed: " + this).printStackTrace();
            return;
        }
        this.gameState.instanceDestroyed(this);
        // The flag is set before the listeners run, so they already see isDestroyed() as true.
        this.destroyed = true;
        if (destructionListeners != null) {
            // While this flag is set, the asserts in add/removeDestructionListener catch changes
            // to the list during iteration.
            isNotifyingDestructionListeners = true;
            for (DestructionListener d : destructionListeners)
                d.instanceDestroyed(this);
            isNotifyingDestructionListeners = false;
        }
    }
    
    /**
     * Completely un-destroys this Entity. This is more than just setting the destroyed flag. Listeners will also be notified.
     */
    @Override
    public void revive() {
        if (!isDestroyed()) {
            new Throwable("Warning: Trying to revive object which is not destroyed: " + this).printStackTrace();
            return;
        }
        assert GFX.gl.getContext().isCurrent() : "Entity can only be revived on GL thread!";
        // Listeners are told of the revival while isDestroyed() still returns true. The entity
        // rejoins the game state last.
        if (destructionListeners != null)
            for (DestructionListener d : destructionListeners)
                d.instanceRevived(this);
        destroyed = false;
        this.gameState.instanceCreated(this);
    }
    
    /**
     * Sets the depth of the object, defining its ordering. Overriding objects may specify a default depth in constructors.
     * @param newDepth The new depth of the object.
     */
    public final void setDepth(int newDepth) {
        // The pre/post calls bracket the change so the game state can re-sort the entity. An
        // unchanged depth causes no calls.
        if (depth != newDepth) {
            this.gameState.preDepthChange(this);
            this.depth = newDepth;
            this.gameState.postDepthChange(this);
        }
    }
    
    /**
     * @return The depth of the object.
     */
    public final int getDepth() {
        return depth;
    }
    
    /**
     * This method specifies whether this object is destroyed (because destroy has been called).
     */
    @Override
    public final boolean isDestroyed() {
        return destroyed;
    }
    
    /**
     * Adds a listener that is notified when this Entity is destroyed or revived.
     * @param listener The listener to add.
     */
    @Override
    public void addDestructionListener(DestructionListener listener) {
        assert !isNotifyingDestructionListeners;
        if (destructionListeners == null)
            destructionListeners = new ArrayList<DestructionListener>();
        destructionListeners.add(listener);
    }
    
    /**
     * Removes a destruction listener from the list, if present.
     * @param listener The listener to remove.
     * @return <code>true</code> if the listener was present in the list before.
     */
    @Override
    public boolean removeDestructionListener(DestructionListener listener) {
        assert !isNotifyingDestructionListeners;
        return destructionListeners != null && destructionListeners.remove(listener);
    }
    
    /**
     * Adds a weak reference to a section mask listener. Earlier added listeners will be notified before later added ones.
     * @param listener The listener to add.
     */
    public void addSectionMaskListener(SectionMaskListener listener) {
        if (sectionMaskListeners == null)
            sectionMaskListeners = new ArrayList<WeakReference<SectionMaskListener>>();
        // Adding the same listener twice is rejected by assertion.
        assert Calc.indexOfWeakReference(sectionMaskListeners, listener) == -1;
        sectionMaskListeners.add(new WeakReference<SectionMaskListener>(listener));
    }
    
    /**
     * Removes a weak reference to a section mask listener.
     * @param listener The listener to remove.
     * @return <code>true</code> if the listener was found, <code>false</code> otherwise.
     */
    public boolean removeSectionMaskListener(SectionMaskListener listener) {
        int ind = Calc.indexOfWeakReference(sectionMaskListeners, listener);
        if (ind == -1)
            return false;
        sectionMaskListeners.remove(ind);
        return true;
    }
    
    /** @return The current color. This is the exact instance currently stored and used for rendering, not a clone. */
    public float[] getColor() {
        return color;
    }
    
    /** Sets the current color. */
    public void setColor(float[] newColor) {
        if (newColor == null) {
            System.err.println("Warning: Trying to set color to null @ " + this);
            return;
        }
        // The array is stored as given, not copied, so later changes by the caller affect
        // rendering.
        color = newColor;
    }
    
    /**
     * Sets the section mask.
     * @param mask The new mask that should be applied
     */
    public void setSectionMask(long mask) {
        final long oldMask = sectionMask;
        // Listeners see the new mask already stored. Cleared weak references are removed during
        // the loop, with i-- keeping the index valid. Destroyed listeners are skipped but stay in
        // the list.
        sectionMask = mask;
        if (sectionMaskListeners != null)
            for (int i = 0; i < sectionMaskListeners.size(); i++) {
                SectionMaskListener l = sectionMaskListeners.get(i).get();
                if (l == null) {
                    sectionMaskListeners.remove(i);
                    i--;
                } else if (!l.isDestroyed())
                    l.sectionChanged(this, oldMask, mask);
            }
    }
    
    /**
     * Returns the section mask.
     * @return The mask to be applied
     */
    public long getSectionMask() {
        return sectionMask;
    }
    
    @Override
    public String toString() {
        // Without a name, the class name and id are used, for example ElectricLamp42.
        if (name == null)
            return this.getClass().getSimpleName() + id;
        else
            return name;
    }
    
}
