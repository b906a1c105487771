/*
 * Runs the in-game level editor as a permanent Entity that, each step while editing is on, reads
 * keyboard and mouse state to select, create, duplicate, link, destroy, move, rotate and scale
 * placed objects. Every editable object sits in worldObjects as an (object, constructor,
 * constructor arguments) triplet, and selections, snapshots and undoable operations all refer to
 * objects by their index in that list, so every insertion or removal must renumber selectedIndices
 * to match. Each committed change is stored as an operation and its inverse in fixed-size undo
 * arrays together with the selection that preceded it. Maps are saved and loaded as a version
 * header followed by a Kryo stream of tagged per-object records, and startInstances computes
 * section masks from the cave graph before objects are started for play.
 */
package game;

import audio.Audio;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.CompatibleFieldSerializer;
import com.esotericsoftware.kryo.util.MapReferenceResolver;

import game.environment.VolZPlane;
import game.environment.Water;
import game.environment.World;
import game.particles.Particle;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import gui.EditorUI;
import gui.FilteredListModel;
import gui.VerticalLayout;

import io.IOH;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.WeakHashMap;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import main.ClassFinder;
import main.GameStateManager;
import main.Main;
import main.Scene;

import mechanics.AltEnumSerializer;
import mechanics.AltFieldSerializer;
import mechanics.AttackTarget;
import mechanics.CaveLinkable;
import mechanics.CompatibleEnumSerializer;
import mechanics.CompatibleOwgEnumSerializer;
import mechanics.MapData;
import mechanics.OwgEnumSerializer;
import mechanics.editor.Customizable;
import mechanics.editor.FixedRotateable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.Linkable;
import mechanics.editor.Operation;
import mechanics.editor.Operation.ConstructorInvoker;
import mechanics.editor.Operation.Destroyer;
import mechanics.editor.Operation.InverseConstructorInvoker;
import mechanics.editor.Operation.InverseMultiConstructorInvoker;
import mechanics.editor.Operation.LinkOperation;
import mechanics.editor.Operation.LinkOperation.LinkData;
import mechanics.editor.Operation.MultiConstructorInvoker;
import mechanics.editor.Operation.OperationFailedException;
import mechanics.editor.Operation.Reviver;
import mechanics.editor.Operation.Transformation;
import mechanics.editor.Operation.Transformation.TransformationData;
import mechanics.editor.Operation.VisualOperation;
import mechanics.editor.Operation.VisualOperation.VisualData;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.StartResettable;
import mechanics.editor.StateInfo;

import util.Asserter;
import util.Calc;
import util.MutableInteger;
import util.NullTuple;
import util.OwgEnum;
import util.Pair;
import util.TranslatingClassResolver;
import util.Triplet;
import util.V3D;

/**
 * Only one editor is expected: the constructor stores itself in the static me, which the static
 * map functions use to read and replace the object list, and other code reaches the editor through
 * that field.
 */
public class WorldEditor extends Entity {
    /**
     * When this string is among Main.args, Tab toggles editing at any time; without it the toggle
     * keys only work while F2 is held.
     */
    private static final String EDITOR_ENABLED_ARG = "editorEnabled";
    /**
     * saveMap keeps this many older copies of a map file, named mapName.bak1 (newest) to
     * mapName.bak16 (oldest) under res/generated.
     */
    public static final int NUM_BACKUPS = 16;

    /**
     * Constraint modes for translation, rotation and scaling. step depends on the declared order:
     * X, Y, Z (indices 1 to 3) and LOCAL_X, LOCAL_Y, LOCAL_Z (4 to 6) sit exactly six places
     * before the planes perpendicular to them, YZ, XZ, XY (7 to 9) and LOCAL_YZ, LOCAL_XZ,
     * LOCAL_XY (10 to 12). Adding YZ.index()-X.index() = 6 therefore turns an axis into its
     * perpendicular plane, so reordering these constants changes which mode each key selects.
     */
    public enum Axes {
        VIEW,
        X,
        Y,
        Z,
        LOCAL_X,
        LOCAL_Y,
        LOCAL_Z,
        YZ,
        XZ,
        XY,
        LOCAL_YZ,
        LOCAL_XZ,
        LOCAL_XY;
        /**
         * Holds the result of values() once, so get can index it without allocating a new array on
         * every call.
         */
        static Axes values[];
        static {
            values = values();
        }
        /**
         * Index must be in 0 to 12; step only passes values built from the fixed offsets described
         * on the enum.
         */
        static Axes get(int index) {
            return values[index];
        }
        int index() {
            return ordinal();
        }
    }

    /**
     * Screen-space point test used when a box or circle selection is committed; each object's
     * projected x and y are passed in pixels.
     */
    private static interface Condition2D {
        boolean test(double x, double y);
    }

    /**
     * How the centre for rotation and scaling is picked: MEAN averages the selected positions,
     * FIRST_SELECTED and LAST_SELECTED use the first or last entry of the insertion-ordered
     * selection, and INDIVIDUAL_ORIGINS makes every object turn or scale about its own position.
     */
    public enum Pivot {
        INDIVIDUAL_ORIGINS,
        MEAN,
        FIRST_SELECTED,
        LAST_SELECTED
    }

    /**
     * The one modal action the editor is in. Starting another action always goes through
     * endCurrentTransformation first, which commits or cancels the running one and returns to
     * NONE.
     */
    public enum Trans {
        NONE,
        INITIAL_PLACEMENT,
        TRANSLATION,
        ROTATION,
        SCALE,
        BOXSELECT,
        LINK,
        METADATA,
        DEPTH
    }

    /**
     * Used for the degree value shown while rotating, for example 45.000.
     */
    public static final DecimalFormat threeDecimal = new DecimalFormat("0.000");
    /**
     * One-character tags that introduce the records of each object in a map stream. An object
     * begins with the constructor tag and may be followed by the transformation, visual, custom
     * and link tags with their payloads; loadMap keeps reading tags until the next constructor tag
     * or the end of the data.
     */
    private static final char CONSTRUCTOR_BEGIN_CHAR = 'o';
    private static final char TRANSFORMATION_BEGIN_STRING = 't';
    private static final char VISUAL_BEGIN_STRING = 'v';
    private static final char CUSTOM_BEGIN_STRING = 'c';
    private static final char LINK_BEGIN_STRING = 'l';

    /**
     * Builds the Kryo instance used for map files. useCompatibleSerializer picks the field
     * serializer that tolerates fields being added or removed, and useCompatibleEnumSerializers
     * picks the matching enum serializers; loadMap enables them for file versions 4 and 5 onward,
     * and saveMap always enables both. The class resolver maps the stored name game.RedBlob to
     * Blob, so files naming that class still load.
     */
    public static Kryo getKryo(boolean useCompatibleSerializer, boolean useCompatibleEnumSerializers) {
        TranslatingClassResolver customResolver = new TranslatingClassResolver();
        customResolver.addTranslation("game.RedBlob", Blob.class);
        // Replaces Kryo's instance creation so a class without a no-argument constructor does not
        // abort loading: heap NIO buffers come back as empty buffers of the same kind, HPRF types
        // come back as a one-vertex placeholder mesh, and any other such class yields null, with
        // an error printed in every case.
        Kryo kryo = new Kryo(customResolver, new MapReferenceResolver()) {
            @Override
            public <T> T newInstance(Class<T> type) {
                try {
                    if(type.getDeclaredConstructor()==null)
                        throw new NoSuchMethodException();
                    return super.newInstance(type);
                }catch(NoSuchMethodException e) {
                    // The JDK's heap buffer classes are package-private, so they are matched by
                    // simple name instead of by class literal.
                    if(type.getSimpleName().equals("HeapIntBuffer")) {
                        System.err.println("Error: please do not use HeapIntBuffer objects in serialization");
                        return (T)IntBuffer.allocate(0);
                    }else if(type.getSimpleName().equals("HeapByteBuffer")) {
                        System.err.println("Error: please do not use HeapByteBuffer objects in serialization");
                        return (T)ByteBuffer.allocate(0);
                    }else if(type.getSimpleName().equals("HeapFloatBuffer")) {
                        System.err.println("Error: please do not use HeapFloatBuffer objects in serialization");
                        return (T)FloatBuffer.allocate(0);
                    }else if(type.getSimpleName().equals("HeapShortBuffer")) {
                        System.err.println("Error: please do not use HeapShortBuffer objects in serialization");
                        return (T)ShortBuffer.allocate(0);
                    }else if(HPRF.class.isAssignableFrom(type)) {
                        System.err.println("Error: please do not use HPRF objects in serialization");
                        // The placeholder gets one vertex at the origin and one index, then end()
                        // is called so it is returned as a finished mesh rather than one still
                        // being built.
                        HPRF dummy = GFX.genHPRF(35044, 0, false, false, false, false, false, "dummy");
                        dummy.addVertex(new VertexF(new float[3],null,null,null,null));
                        dummy.addIndex(0);
                        dummy.end();
                        return (T)dummy;
                    }else {
                        System.err.println("Error: "+type.getSimpleName()+" has no no-args constructor, failing gracelessly");
                        return null;
                    }
                }
            }
        };
        // The default serializer applies to every class without its own registration below; the
        // two choices differ in how they cope with field lists that changed since the file was
        // written.
        if(useCompatibleSerializer) {
            kryo.setDefaultSerializer(CompatibleFieldSerializer.class);
        }else {
            kryo.setDefaultSerializer(AltFieldSerializer.class);
        }
        // Classes named in the stream are loaded through the system class loader.
        kryo.setClassLoader(ClassLoader.getSystemClassLoader());
        //This serializes ALL enums of ANY type.
        if(useCompatibleEnumSerializers) {
            // Registered for Enum and for OwgEnum as base types, so every enum and every OwgEnum
            // subclass is written by these serializers.
            kryo.addDefaultSerializer(Enum.class, CompatibleEnumSerializer.class);
            kryo.addDefaultSerializer(OwgEnum.class, CompatibleOwgEnumSerializer.class);
        }else {
            kryo.addDefaultSerializer(Enum.class, AltEnumSerializer.class);
            kryo.addDefaultSerializer(OwgEnum.class, OwgEnumSerializer.class);
        }
        //Use a custom kryo serializer for vectors, resetting invalid or huge components
        kryo.register(V3D.class, new Serializer<V3D>() {
            @Override
            public V3D read(Kryo arg0, Input arg1, Class<V3D> arg2) {
                try {
                    // A vector is three doubles, 24 bytes; with fewer bytes left it returns null
                    // instead of reading past the end. An IOException from available() is only
                    // printed and reading continues.
                    if(arg1.available()<24) {
                        System.err.println("Buffer underflow: "+arg1.available()+", needed 24");
                        return null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                V3D result = new V3D(arg1.readDouble(), arg1.readDouble(), arg1.readDouble());
                // Each component is checked separately: NaN, infinity or a magnitude of 16777216
                // (2^24) or more is replaced by 0 with a warning, so (5, 1e9, 2) loads as (5, 0,
                // 2).
                if(Double.isNaN(result.p[0]) || Double.isInfinite(result.p[0]) || Math.abs(result.p[0])>=16777216) {
                    result.p[0] = 0;
                    System.err.println("Warning: Very large vector in file, setting x to 0");
                }
                if(Double.isNaN(result.p[1]) || Double.isInfinite(result.p[1]) || Math.abs(result.p[1])>=16777216) {
                    result.p[1] = 0;
                    System.err.println("Warning: Very large vector in file, setting y to 0");
                }
                if(Double.isNaN(result.p[2]) || Double.isInfinite(result.p[2]) || Math.abs(result.p[2])>=16777216) {
                    result.p[2] = 0;
                    System.err.println("Warning: Very large vector in file, setting z to 0");
                }
                return result;
            }
            @Override
            public void write(Kryo arg0, Output arg1, V3D arg2) {
                // Writes just the three doubles, the 24 bytes read expects, with no length or
                // class prefix.
                arg1.writeDouble(arg2.p[0]);
                arg1.writeDouble(arg2.p[1]);
                arg1.writeDouble(arg2.p[2]);
            }
        });
        // HPRF meshes are never stored in a map: writing emits no bytes and reading returns null,
        // so any field holding one is null after loading.
        kryo.register(HPRF.class, new Serializer<HPRF>() {
            @Override
            public HPRF read(Kryo kryo, Input input, Class<HPRF> arg2) {
                return null;
            }
            @Override
            public void write(Kryo kryo, Output output, HPRF object) {}
        });
        return kryo;
    }

    /**
     * Runnables handed over from other threads through enqueueRunnable; step drains all of them at
     * the start of every editing step, and leaving the editor discards any left.
     */
    private Queue<Runnable> eventQueue = new LinkedList<Runnable>();
    /**
     * Filled on the first switch into editing by scanning the game package for Placeable
     * subclasses, then reused.
     */
    protected ArrayList<Class<? extends Placeable>> placeableClasses;
    protected final int MAX_UNDO_LIST_SIZE = 128;
    /**
     * These five arrays are parallel and indexed by undoListPosition. Slot i holds the inverse
     * operation (undoList), the operation itself (redoList), its message, the size of its undo
     * group, and the selection stored just before it was performed.
     */
    protected StateInfo[] stateList = new StateInfo[MAX_UNDO_LIST_SIZE];
    protected Operation undoList[] = new Operation[MAX_UNDO_LIST_SIZE];
    protected Operation redoList[] = new Operation[MAX_UNDO_LIST_SIZE];
    /**
     * Entries added with appendLastOperation share one MutableInteger with the entry before them,
     * so the count read from any slot of the group is the whole group's size and undo and redo
     * step over it in one go.
     */
    protected MutableInteger undoCountList[] = new MutableInteger[MAX_UNDO_LIST_SIZE];
    protected String undoStringList[] = new String[MAX_UNDO_LIST_SIZE];
    /**
     * Grid step for snapping; positions and scales are only snapped when snap is on and this is
     * greater than 0.
     */
    private int snapSize = 0;
    private boolean
        snap = false,
        selectabilityLimit = true;
    /**
     * Eye-space distance limit for picking, compared against transformDepth of a projected depth
     * in isInDepthRange.
     */
    private double selectableDistance = 2048f;
    /**
     * shiftRotation, cursorPivot, unifiedModelMTL and autoApplyScale are only stored here and read
     * or changed through their getters and setters.
     */
    private boolean
        shiftRotation = true,
        cursorPivot = false,
        unifiedModelMTL = true,
        autoApplyScale = true;
    /**
     * Index of the next free undo slot; entries below it can be undone and entries from it upward
     * can be redone while their state slots are filled.
     */
    protected int undoListPosition = 0;

    /**
     * A single pending creation request from another thread. A newer request overwrites one not
     * yet consumed, and step consumes at most one per step.
     */
    protected Pair<Constructor<?>, Object[]> nextInstantiation = null;
    /**
     * Set by objectCreated when a new object enters INITIAL_PLACEMENT; when that mode ends it is
     * told the final position and cleared.
     */
    protected ConstructorInvoker constructorOp = null;
    /**
     * Snapshot of the selected objects taken when a transformation starts. doUserTransformations
     * reads each object's start position, axes, scale and rotation from it by selection order, a
     * cancel applies it to restore the objects, and a commit stores it as the undo operation.
     */
    protected Transformation inverseTransformationOp = null;
    /**
     * Before-state of the selection's visual data, captured by startVisualOperation and used as
     * the inverse by endVisualOperation.
     */
    protected VisualOperation inverseVisualOp = null;
    /**
     * Remembers the last index found for an object; indexOf only trusts an entry after checking
     * that the list still holds that same object at that index, so stale entries cost a search but
     * never give a wrong index.
     */
    protected WeakHashMap<Placeable, Integer> indexCache = new WeakHashMap<Placeable, Integer>();
    /**
     * Every editable object with the constructor and arguments that created it, which saveMap
     * writes and duplication reuses. An object's position in this list is the identity used by the
     * selection, snapshots and operations.
     */
    protected ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> worldObjects = new ArrayList<Triplet<Placeable, Constructor<?>, Object[]>>();
    /**
     * Insertion-ordered set of selected indices; the order defines first and last selected and the
     * order in which per-object snapshot data is stored and read.
     */
    protected LinkedHashSet<Integer> selectedIndices = new LinkedHashSet<Integer>();
    /**
     * The object nearest the mouse on screen, recomputed every editing step; it is the target of
     * clicks and links.
     */
    protected Placeable highlightedObject = null;
    /**
     * instancesStarted is set at the end of startInstances and cleared by resetInstances, and
     * spawnMap only resets when it is set.
     */
    protected boolean
        editingEnabled = false,
        instancesStarted = false;
    /**
     * Mouse position in pixels when the current action began; drag offsets, rotation sweeps and
     * box or circle corners are measured from it.
     */
    protected int mouseStartX, mouseStartY;
    /**
     * World-space centre computed by setPivot at the start of an action; rotations and
     * shared-pivot scaling are applied around it.
     */
    protected V3D pivot = new V3D();
    protected Pivot pivotMode = Pivot.MEAN;
    /**
     * When set, rotation and scaling only move positions and keep each object's start orientation
     * and scale; pressing the key of the running action again toggles it.
     */
    protected boolean translationOnly = false;
    protected Axes currentAxesMode = Axes.VIEW;
    /**
     * During translation, objects follow the 3D cursor instead of screen drags; G toggles it while
     * translating and new objects start with it on.
     */
    protected boolean useDepthBuffer = false;
    /**
     * Digits typed during an action, kept as text without a sign; numberNegative holds the sign
     * separately so minus can be pressed at any point, and the text is shown as typed.
     */
    protected String numberInput = null;
    protected boolean numberNegative;
    /**
     * boxSelectStarted is set once the first corner has been clicked; boxSelectCircle switches the
     * shape tested on commit from rectangle to circle.
     */
    protected boolean boxSelectStarted = false, boxSelectCircle = false;
    /**
     * Swaps which object a link goes from: normally from the pivot object to the highlighted one,
     * reversed when set.
     */
    protected boolean linkReverse = false;
    protected Trans currentTransformation = Trans.NONE;

    public final EditorUI editorUI;



    /**
     * The single live editor, set by the constructor and used by static code such as saveMap,
     * loadMap and spawnMap.
     */
    public static WorldEditor me = null;
    /**
     * Marks itself permanent, registers as me, creates a 3D cursor at the origin and finally
     * builds the UI, which receives this editor.
     */
    public WorldEditor(V3D pos) {
        super(pos);
        this.isPermanent = true;
        me = this;
        new Cursor3D(new V3D());
        editorUI = new EditorUI(this);
    }

    /**
     * Runs every frame. Editing can be toggled first; while editing, queued runnables and a
     * pending creation are processed, then duplication, mouse mode, live transformation,
     * highlighting, clicks, search and hotkeys, and finally axis constraints and undo or redo, in
     * that order, so later handlers see this step's earlier changes.
     */
    @Override
    public void step() {
        super.step();
        //Toggling is only possible with the editor arg present or while F2 is pressed
        if(Main.args.contains(EDITOR_ENABLED_ARG) || IOH.checkKey(KeyEvent.VK_F2)) {
            // Tab toggles editing. A closed editor window, or Escape with no action running, also
            // turns editing off.
            if(IOH.checkKeyPressed(KeyEvent.VK_TAB) ||
                (editorUI.isFrameClosed() && editingEnabled) ||
                (IOH.checkKeyPressed(KeyEvent.VK_ESCAPE) && editingEnabled && currentTransformation == Trans.NONE))
                toggleEditingEnabled();
        }

        if(editingEnabled) {
            //Get key press whether mouse is focused or not
            boolean ctrl = IOH.checkKey(KeyEvent.VK_CONTROL),
                shift = IOH.checkKey(KeyEvent.VK_SHIFT),
                alt = IOH.checkKey(KeyEvent.VK_ALT);

            // Queued runnables run on this thread before any input is handled in this step.
            Runnable r;
            while((r = dequeueRunnable())!=null) {
                r.run();
            }
            Pair<Constructor<?>, Object[]> cons;
            // With Shift held and something selected, a queued creation clones the pivot object:
            // the new object uses the queued constructor, but copies the pivot's transformation,
            // visual and custom data, and is then moved with the mouse.
            if((cons = dequeueInstantiation())!=null) {
                if(shift && !selectedIndices.isEmpty()) {
                    if(currentTransformation != Trans.NONE)
                        endCurrentTransformation(true);
                    // The new object is appended, so its index is the list size before creation.
                    int start = worldObjects.size();
                    Placeable s = getPivotObject();
                    ConstructorInvoker op = new ConstructorInvoker(cons.a, cons.b, true);
                    InverseConstructorInvoker invOp = new InverseConstructorInvoker(op);
                    // 0xC7 combines the position, scale, rotation, metadata and depth bits (0x01,
                    // 0x02, 0x04, 0x40, 0x80) used by setInverseTransformations, so every kind of
                    // transformation data is copied from the pivot object.
                    TransformationData transOp = new TransformationData(start, s, (byte)0xC7, true);
                    VisualData visualOp = new VisualData(start, s);
                    invOp = new InverseConstructorInvoker(op);
                    //Custom data as well, since this is a clone
                    Enum customParams[];
                    Object customValues[];
                    // Only Customizable objects have parameters to copy; otherwise both arrays
                    // stay null and no custom data is applied to the new object.
                    if(s instanceof Customizable) {
                        customParams = ((Customizable)s).getParameterNames();
                        customValues = new Object[customParams.length];
                        for(int j=0; j<customParams.length; j++) {
                            customValues[j] = ((Customizable)s).getParameterValue(customParams[j]);
                        }
                    }else {
                        customParams = null;
                        customValues = null;
                    }
                    MultiConstructorInvoker macroOp = new MultiConstructorInvoker(op, transOp, visualOp, customParams, customValues);
                    InverseMultiConstructorInvoker invMacroOp = new InverseMultiConstructorInvoker(invOp);
                    // The message counts the objects selected before the creation. On success the
                    // new object goes straight into translation.
                    boolean success = execute(macroOp, invMacroOp, selectedIndices.size()+" object(s) duplicated", true);
                    if(success && !selectedIndices.isEmpty()) {
                        startTransformation(Trans.TRANSLATION);
                    }
                }else {
                    if(currentTransformation != Trans.NONE)
                        endCurrentTransformation(true);
                    ConstructorInvoker op = new ConstructorInvoker(cons.a, cons.b, false);
                    Operation inverse = new InverseConstructorInvoker(op);
                    // A plain creation cancels any running action first and records one undo entry
                    // named after the constructor's class.
                    execute(op, inverse, "Object created: " + cons.a.getDeclaringClass().getSimpleName(), true);
                }
            }else if(shift && (IOH.checkKeyPressed(KeyEvent.VK_D) || IOH.checkKeyPressed(KeyEvent.VK_E)) && !selectedIndices.isEmpty()) {
                //Shift+D to duplicate selected objects
                Placeable oldSelected[] = getSelectedObjects();
                // oldSelected is read before execute changes the selection; afterwards
                // getSelectedObjects is taken as the copies and matched with oldSelected by
                // position, so copy i belongs to source i.
                if(currentTransformation != Trans.NONE)
                    endCurrentTransformation(true);
                int num = selectedIndices.size();
                // Copies are appended in selection order, so copy c lands at index start+c, and
                // its transformation and visual data target that index.
                int start = worldObjects.size();
                ConstructorInvoker ops[] = new ConstructorInvoker[num];
                TransformationData transOps[] = new TransformationData[num];
                VisualData visualOps[] = new VisualData[num];
                // Rows stay null for objects that are not Customizable, which leaves their copies
                // without custom data.
                Enum[] customParams[] = new Enum[num][];
                Object[] customValues[] = new Object[num][];
                InverseConstructorInvoker invOps[] = new InverseConstructorInvoker[num];
                int c = 0;
                for(Integer selIndex : selectedIndices) {
                    Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
                    ops[c] = new ConstructorInvoker(t.b, t.c, true);
                    transOps[c] = new TransformationData(start+c, t.a, (byte)0xC7, true);
                    visualOps[c] = new VisualData(start+c, t.a);
                    invOps[c] = new InverseConstructorInvoker(ops[c]);
                    //Custom data as well, since this is a clone
                    if(t.a instanceof Customizable) {
                        customParams[c] = ((Customizable)t.a).getParameterNames();
                        customValues[c] = new Object[customParams[c].length];
                        for(int j=0; j<customParams[c].length; j++) {
                            customValues[c][j] = ((Customizable)t.a).getParameterValue(customParams[c][j]);
                        }
                    }
                    c++;
                }
                MultiConstructorInvoker op = new MultiConstructorInvoker(ops, transOps, visualOps, customParams, customValues);
                InverseMultiConstructorInvoker invOp = new InverseMultiConstructorInvoker(invOps);
                // All copies are created by one operation and undone together.
                boolean success = execute(op, invOp, selectedIndices.size()+" object(s) duplicated", true);
                //Linkables' links point to their instantiating pattern
                if(success) try {
                    // Links within the copied group are redirected: each copy gets links to the
                    // copies of the objects its source linked to, and links to objects outside the
                    // selection are dropped. Copying A, B and C where A links to B and C, with
                    // only A and B selected, gives A' linked to B' only.
                    Placeable newSelected[] = getSelectedObjects();
                    ArrayList<Linkable> oldLinkables = new ArrayList<Linkable>();
                    ArrayList<Integer> linkableIndexOffsets = new ArrayList<Integer>();
                    ArrayList<Linkable> newLinkables = new ArrayList<Linkable>();
                    for(int i=0; i<oldSelected.length; i++) {
                        if(oldSelected[i] instanceof Linkable) {
                            oldLinkables.add((Linkable)oldSelected[i]);
                            linkableIndexOffsets.add(i);
                            newLinkables.add((Linkable)newSelected[i]);
                        }
                    }
                    // Link states of the copies before remapping, used as the inverse of the link
                    // change.
                    LinkData invLOps[] = new LinkData[newLinkables.size()];
                    for(int i=0; i<newLinkables.size(); i++) {
                        invLOps[i] = new LinkData(newLinkables.get(i));
                    }
                    for(int i=0; i<newLinkables.size(); i++) {
                        Linkable oldObject = oldLinkables.get(i),
                            newObject = newLinkables.get(i);
                        if(newObject instanceof Linkable) {
                            if(oldObject instanceof Linkable) {
                                //Set all links to point to the clone of the thing they pointed to
                                Linkable oldLinks[] = ((Linkable) oldObject).getLinks();
                                ArrayList<Linkable> newLinks = new ArrayList<Linkable>();
                                for(int j=0; j<oldLinks.length; j++) {
                                    Linkable candidate = oldLinks[j];
                                    //Lazy, but this won't be bad at the size of the list
                                    k_loop: for(int k=0; k<oldLinkables.size(); k++) {
                                        if(oldLinkables.get(k) == candidate) {
                                            newLinks.add(newLinkables.get(k));
                                            break k_loop;
                                        }
                                    }
                                }
                                newObject.setLinks(newLinks.toArray(new Linkable[newLinks.size()]));
                            }else {
                                System.err.println("Warning: Duplicated object should be a "+oldObject.getClass().getSimpleName()+" but is a "+newObject.getClass().getSimpleName());
                            }
                        }
                    }
                    LinkData[] lOps = new LinkData[newLinkables.size()];
                    for(int i=0; i<newLinkables.size(); i++) {
                        lOps[i] = new LinkData(newLinkables.get(i));
                    }
                    LinkOperation lOp = new LinkOperation(lOps);
                    LinkOperation invLOp = new LinkOperation(invLOps);
                    // Appended to the duplication's undo entry, so one Ctrl+Z reverts both the
                    // links and the copies.
                    me.execute(lOp, invLOp, "Extruded selected objects from previous objects", true, true);
                }catch(IllegalArgumentException e) {
                    System.err.println("Unexpected problem in extruding:");
                    e.printStackTrace();
                }
                if(success) {
                    //Shift+E also links the originals to their copies (the other way round with alt)
                    if(IOH.checkKeyPressed(KeyEvent.VK_E)) {
                        // Shift+E also links each source to its copy, or each copy to its source
                        // with Alt held, as a further step of the same undo group.
                        try {
                            Placeable newSelected[] = getSelectedObjects();
                            //linkables point to their instantiating pattern
                            HashSet<Linkable> relevantLinkables = new HashSet<Linkable>();
                            for(Placeable p : newSelected)  {
                                if(p instanceof Linkable) {
                                    relevantLinkables.add((Linkable)p);
                                }
                            }
                            for(Placeable p : oldSelected) {
                                if(p instanceof Linkable) {
                                    relevantLinkables.add((Linkable)p);
                                }
                            }
                            // Before and after link states are recorded for every linkable among
                            // both the sources and the copies, since Alt decides which side gains
                            // the new link.
                            Linkable set[] = new Linkable[relevantLinkables.size()];
                            relevantLinkables.toArray(set);
                            relevantLinkables = null;
                            LinkData[] invLOps = new LinkData[set.length];
                            for(int i=0; i < set.length; i++) {
                                invLOps[i] = new LinkData(set[i]);
                            }

                            // from and to are paired by position, so from[k] is linked to to[k].
                            Placeable from[], to[];
                            if(alt) {
                                from = newSelected;
                                to = oldSelected;
                            }else {
                                from = oldSelected;
                                to = newSelected;
                            }
                            // Pairing needs equal counts; a mismatch throws, and the catch below
                            // only reports it, leaving the duplication in place.
                            if(from.length != to.length) {
                                throw new IllegalArgumentException("New selection does not match old selection after extruding: "
                                        +newSelected.length+"/"+oldSelected.length);
                            }
                            for(int k=0; k<from.length; k++) {
                                if(from[k] instanceof Linkable) {
                                    if(to[k] instanceof Linkable) {
                                        ((Linkable)from[k]).addLink((Linkable) to[k]);
                                    }else {
                                        System.err.println("Warning: Extruded object at "+k+" should be a "+oldSelected[k].getClass().getSimpleName()+" but is a "+newSelected[k].getClass().getSimpleName());
                                    }
                                }
                            }
                            LinkData[] lOps = new LinkData[set.length];
                            for(int k=0; k<set.length; k++) {
                                lOps[k] = new LinkData(set[k]);
                            }
                            LinkOperation lOp = new LinkOperation(lOps);
                            LinkOperation invLOp = new LinkOperation(invLOps);
                            me.execute(lOp, invLOp, "Extruded selected objects from previous objects", true, true);
                        }catch(IllegalArgumentException e) {
                            System.err.println("Unexpected problem in extruding:");
                            e.printStackTrace();
                        }
                    }
                    // The copies are dragged with the mouse only if something is still selected.
                    if(!selectedIndices.isEmpty())
                        startTransformation(Trans.TRANSLATION);
                }
            }

            //Relative mousing while button 2 (or alt with button 1) is held, except during box selection
            boolean useRelativeMouse = ((IOH.checkMouse(MouseEvent.BUTTON2) || (alt && IOH.checkMouse(MouseEvent.BUTTON1)))
                    && currentTransformation != Trans.BOXSELECT);
            // Relative mouse is used for camera control while button 2, or Alt with button 1, is
            // held; while it is on, the live transformation and highlighting return early.
            IOH.setRelativeMouse(useRelativeMouse, true);
            doUserTransformations();
            chooseHighlightedObject();
            // In box select, the first press records the starting corner; any other press commits
            // the running action, and with no action running that commit only resets state.
            if((IOH.checkMousePressed(MouseEvent.BUTTON1) || IOH.checkMousePressed(MouseEvent.BUTTON2))) {
                if(currentTransformation == Trans.BOXSELECT && !boxSelectStarted) {
                    mouseStartX = IOH.mouseX();
                    mouseStartY = IOH.mouseY();
                    boxSelectStarted = true;
                }else {
                    endCurrentTransformation(false);
                }
            }
            // Releasing button 1 commits; releasing button 2 commits only during box select after
            // the first corner is set, and that release is what marks a deselection there.
            if((IOH.checkMouseReleased(MouseEvent.BUTTON1) || (IOH.checkMouseReleased(MouseEvent.BUTTON2) && currentTransformation == Trans.BOXSELECT) && boxSelectStarted))
                endCurrentTransformation(false);
            // Escape cancels and Enter commits the running action.
            if(IOH.checkKeyPressed(KeyEvent.VK_ESCAPE))
                endCurrentTransformation(true);
            if(IOH.checkKeyPressed(KeyEvent.VK_ENTER))
                endCurrentTransformation(false);
            // A right-button release with no action running changes the selection: Shift toggles
            // the highlighted object, a plain click makes it the only selection, and a click on
            // empty space without Shift clears it. During an action it cancels instead.
            if(IOH.checkMouseReleased(MouseEvent.BUTTON3)) {
                if(currentTransformation == Trans.NONE) {
                    if(highlightedObject != null) {
                        if(IOH.checkKey(KeyEvent.VK_SHIFT)) {
                            // The selection is stored in the current slot before changing it, and
                            // execute is called without auto-storing, so undo restores the
                            // selection from before the click.
                            storeState();
                            boolean remove = isSelected(highlightedObject);
                            if(remove) {
                                notifySelect(highlightedObject, false);
                                Asserter.check(selectedIndices.remove(new Integer(indexOf(highlightedObject))));
                            }else {
                                notifySelect(highlightedObject, true);
                                Asserter.check(selectedIndices.add(indexOf(highlightedObject)));
                            }
                            execute(Operation.NO_OPERATION, Operation.NO_OPERATION, (remove ? "Removed " : "Added ") + highlightedObject + " to selection", false);
                        }else if(!(selectedIndices.size()==1 && isSelected(highlightedObject))) {
                            storeState();
                            clearSelected();
                            notifySelect(highlightedObject, true);
                            selectedIndices.add(indexOf(highlightedObject));
                            execute(Operation.NO_OPERATION, Operation.NO_OPERATION, "Selected " + highlightedObject, false);
                        }
                    }else {
                        // Shift-clicking empty space keeps the selection, and an empty selection
                        // is not cleared again, so neither adds an undo entry.
                        if(!IOH.checkKey(KeyEvent.VK_SHIFT) && !selectedIndices.isEmpty()) {
                            storeState();
                            clearSelected();
                            execute(Operation.NO_OPERATION, Operation.NO_OPERATION, "Cleared selection", false);
                        }
                    }
                }else {
                    endCurrentTransformation(true);
                }
            }
            // Ctrl+F opens a search listing every object, filtered live by a case-insensitive
            // substring of its name. On OK the objects picked in the list replace the selection,
            // and filtered list positions are mapped back to worldObjects indices through the
            // model.
            if(ctrl && IOH.checkKeyPressed(KeyEvent.VK_F)) {
                Placeable allObjects[] = new Placeable[worldObjects.size()];
                for(int i=0; i<allObjects.length; i++) {
                    allObjects[i] = worldObjects.get(i).a;
                }
                JPanel findPanel = new JPanel(new VerticalLayout());
                final FilteredListModel<Placeable> listModel = new FilteredListModel<Placeable>(allObjects, null);
                final JList objectList = new JList(listModel);
                JScrollPane scrollPane = new JScrollPane(objectList);
                scrollPane.setPreferredSize(new Dimension(384, 512));
                findPanel.add(scrollPane);
                final JTextField filter = new JTextField();
                filter.setPreferredSize(new Dimension(384, filter.getPreferredSize().height));
                findPanel.add(filter);
                filter.getDocument().addDocumentListener(new DocumentListener() {
                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        change();
                    }
                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        change();
                    }
                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        change();
                    }
                    private void change() {
                        listModel.setFilter(new FilteredListModel.Filter<Placeable>() {
                            // The filter text is captured once when each filter object is built,
                            // so every edit installs a new filter.
                            String text = filter.getText().toLowerCase();
                            @Override
                            public boolean accept(Placeable object) {
                                return object.getName().toLowerCase().contains(text);
                            }
                        });
                        objectList.repaint();
                    }
                });
                // The dialog is modal, so the game step waits here until it is closed.
                int ok = JOptionPane.showConfirmDialog(null, findPanel, "Find object", JOptionPane.OK_CANCEL_OPTION);
                if(ok==JOptionPane.OK_OPTION) {
                    storeState();
                    endCurrentTransformation(true);
                    clearSelected();
                    for(int listIndex : objectList.getSelectedIndices()) {
                        int selIndex = listModel.getOriginalIndexFor(listIndex);
                        Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
                        notifySelect(t.a, true);
                        selectedIndices.add(selIndex);
                    }
                    execute(Operation.NO_OPERATION, Operation.NO_OPERATION, !selectedIndices.isEmpty() ? "Selected all" : "Cleared selection", false);
                }
            }
            // A with nothing selected selects every object whose projected position is on screen
            // and within the depth limit, or every object when the limit is off; A with a
            // selection clears it. Either way it becomes one undo entry.
            if(IOH.checkKeyPressed(KeyEvent.VK_A)) {
                //Select all visible
                storeState();
                endCurrentTransformation(true);
                if(selectedIndices.isEmpty()) {
                    for(int i=0; i<worldObjects.size(); i++) {
                        Placeable p = worldObjects.get(i).a;
                        final V3D v = new V3D();
                        Scene.particlePosition(p.getPosition(), v, 0f);
                        // The projected position gives the screen test and the depth used by
                        // isInDepthRange.
                        if((Overlay.isInScreenBounds(v) && isInDepthRange(v.z())) || isSelected(p) || !selectabilityLimit) {
                            notifySelect(p, true);
                            selectedIndices.add(i);
                        }
                    }
                }else {
                    clearSelected();
                }
                execute(Operation.NO_OPERATION, Operation.NO_OPERATION, !selectedIndices.isEmpty() ? "Selected all" : "Cleared selection", false);
            }
            //G to move, G again toggles depth placement, alt+G resets the position
            if(IOH.checkKeyPressed(KeyEvent.VK_G)) {
                // G during translation toggles following the 3D cursor; otherwise it starts
                // translating the selection. Alt+G sets every selected position to the origin and
                // commits immediately, so the reset is one undoable transformation.
                if(currentTransformation == Trans.TRANSLATION) {
                    useDepthBuffer = !useDepthBuffer;
                }else {
                    endCurrentTransformation(true);
                    if(!selectedIndices.isEmpty()) {
                        startTransformation(Trans.TRANSLATION);
                        if(IOH.checkKey(KeyEvent.VK_ALT)) {
                            for(Integer selIndex : selectedIndices) {
                                Placeable p = worldObjects.get(selIndex).a;
                                p.getPosition().set(0,0,0);
                            }
                            endCurrentTransformation(false);
                        }
                    }
                }
            }
            // B starts box select, and B during box select switches between box and circle.
            if(IOH.checkKeyPressed(KeyEvent.VK_B)) {
                if(currentTransformation == Trans.BOXSELECT) {
                    boxSelectCircle = !boxSelectCircle;
                }else {
                    endCurrentTransformation(true);
                    editorUI.setParamsLocked(true);
                    currentTransformation = Trans.BOXSELECT;
                    setPivot();
                }
            }
            // L starts link mode only when there is a pivot object; L again swaps the link
            // direction.
            if(IOH.checkKeyPressed(KeyEvent.VK_L)) {
                if(getPivotObject()!=null) {
                    if(currentTransformation == Trans.LINK) {
                        linkReverse = !linkReverse;
                    }else {
                        endCurrentTransformation(true);
                        editorUI.setParamsLocked(true);
                        currentTransformation = Trans.LINK;
                        setPivot();
                    }
                }
            }
            // R starts rotation and R again toggles translationOnly. Alt+R resets fixed-axis
            // rotations to 0 and free rotators' axes to the world axes, then commits at once.
            if(IOH.checkKeyPressed(KeyEvent.VK_R)) {
                if(currentTransformation == Trans.ROTATION) {
                    translationOnly = !translationOnly;
                }else {
                    endCurrentTransformation(true);
                    if(!selectedIndices.isEmpty()) {
                        startTransformation(Trans.ROTATION);
                        if(IOH.checkKey(KeyEvent.VK_ALT)) {
                            for(Integer selIndex : selectedIndices) {
                                    Placeable p = worldObjects.get(selIndex).a;
                                    if(p instanceof FixedRotateable) {
                                        ((FixedRotateable)p).setRotation(0);
                                    }else if(p instanceof FreeRotateable) {
                                        ((FreeRotateable)p).getXVector().set(V3D.X);
                                        ((FreeRotateable)p).getYVector().set(V3D.Y);
                                        ((FreeRotateable)p).getZVector().set(V3D.Z);
                                    }
                            }
                            endCurrentTransformation(false);
                        }
                    }
                }
            }
            // S without Ctrl starts scaling, so Ctrl+S is left free; S again toggles
            // translationOnly, and Alt+S resets scale to 1 on every axis and commits.
            if(!ctrl && IOH.checkKeyPressed(KeyEvent.VK_S)) {
                if(currentTransformation == Trans.SCALE) {
                    translationOnly = !translationOnly;
                }else {
                    //(Linear) scale object(s) evenly in the direction of the mouse or along the X, Y, or Z axes, relative to their local or global basis vectors.
                    endCurrentTransformation(true);
                    if(!selectedIndices.isEmpty()) {
                        startTransformation(Trans.SCALE);
                        if(IOH.checkKey(KeyEvent.VK_ALT)) {
                            for(Integer selIndex : selectedIndices) {
                                Placeable p = worldObjects.get(selIndex).a;
                                if(p instanceof Scaleable) {
                                    ((Scaleable)p).setScale(1,1,1);
                                }
                            }
                            endCurrentTransformation(false);
                        }
                    }
                }
            }
            // X deletes the selection only when no action is running, because during a
            // transformation X picks an axis below. The Reviver restores what the Destroyer
            // removed.
            if(IOH.checkKeyPressed(KeyEvent.VK_X) && currentTransformation == Trans.NONE) {
                endCurrentTransformation(true);
                if(!selectedIndices.isEmpty()) {
                    Integer selected[] = new Integer[selectedIndices.size()];
                    selectedIndices.toArray(selected);
                    Destroyer destroyer = new Destroyer(selected);
                    Reviver reviver = new Reviver(destroyer);
                    execute(destroyer, reviver, "Destroyed selected objects", true);
                }
            }
            // While transforming, X, Y or Z picks the global axis, pressing it again picks the
            // local one, and a third press returns to global. With Shift (not for rotation) plane
            // is 6, giving the perpendicular plane: Shift+X from VIEW gives index 1+6=7, YZ, and
            // pressing again gives 4+6=10, LOCAL_YZ.
            if((currentTransformation == Trans.ROTATION || currentTransformation == Trans.TRANSLATION || currentTransformation == Trans.SCALE)) {
                int c = currentAxesMode.index();
                int plane = (IOH.checkKey(KeyEvent.VK_SHIFT) && currentTransformation != Trans.ROTATION) ? Axes.YZ.index()-Axes.X.index() : 0;
                if(IOH.checkKeyPressed(KeyEvent.VK_X))
                    currentAxesMode = Axes.get((c == Axes.X.index()+plane ? Axes.LOCAL_X.index() : Axes.X.index()) + plane);
                if(IOH.checkKeyPressed(KeyEvent.VK_Y))
                    currentAxesMode = Axes.get((c == Axes.Y.index()+plane ? Axes.LOCAL_Y.index() : Axes.Y.index()) + plane);
                if(IOH.checkKeyPressed(KeyEvent.VK_Z))
                    currentAxesMode = Axes.get((c == Axes.Z.index()+plane ? Axes.LOCAL_Z.index() : Axes.Z.index()) + plane);
                //Reset text parsing when changing modes
                if(c != currentAxesMode.index() && plane > 0 && currentTransformation != Trans.SCALE) {
                    numberInput = null;
                    numberNegative = false;
                }
            }
            // Both undo and redo cancel any running action before stepping.
            if(ctrl && IOH.checkKeyPressed(KeyEvent.VK_Z))
                undo();
            if(ctrl && IOH.checkKeyPressed(KeyEvent.VK_Y))
                redo();
        }
    }

    /**
     * Cancels any running action, locks the parameter panel, snapshots the selection in
     * setInverseTransformations, then setPivot records the mouse start and pivot. The snapshot has
     * to be taken before anything moves, since later frames, cancel and commit all read it.
     */
    public void startTransformation(Trans newOperation) {
        if(currentTransformation != Trans.NONE)
            endCurrentTransformation(true);
        editorUI.setParamsLocked(true);
        currentTransformation = newOperation;
        setInverseTransformations();
        setPivot();
    }

    /**
     * Applies the live effect of the current action every step. Each object is recomputed from its
     * snapshot start state rather than changed step by step, so moving the mouse back to where it
     * started returns objects to their start.
     */
    private void doUserTransformations() {
        // While the camera has the mouse, objects stay where they were in the last step.
        if(IOH.isRelativeMouse())
            return;
        // Link and box select only show a status message each step; their effect happens on
        // commit.
        if(currentTransformation == Trans.LINK) {
            editorUI.replaceMessage("Link: "+(linkReverse?highlightedObject:getPivotObject())+" to "+(linkReverse?getPivotObject():highlightedObject));
            return;
        }
        if(currentTransformation == Trans.BOXSELECT) {
            editorUI.replaceMessage((boxSelectCircle?"Circle":"Box")+" select: "+
                (boxSelectStarted ? ""+mouseStartX+", "+mouseStartY+" -> " : "") +
                IOH.mouseX()+", "+IOH.mouseY());
            return;
        }
        // New objects follow the 3D cursor. With snapping they are first moved half a grid step
        // toward the camera before rounding: with snapSize 16 a point is moved 8 units toward the
        // camera, then each coordinate is rounded to a multiple of 16.
        if(currentTransformation == Trans.INITIAL_PLACEMENT) {
            //Follow the cursor, snapped to the grid if enabled
            for(Integer i : selectedIndices) {
                Placeable p = worldObjects.get(i).a;
                p.getPosition().set(Cursor3D.me.pos);
                if(snap && snapSize>0) {
                    V3D camDir = Camera.me.pos.clone().sub(p.getPosition()).normalize();
                    p.getPosition().add(camDir, snapSize/2);
                    correctToGrid(p.getPosition());
                }
                // 0x01 reports a position-only change to the object.
                p.transformationChanged((byte)0x01);
            }
            return;
        }
        if(currentTransformation != Trans.ROTATION && currentTransformation != Trans.TRANSLATION && currentTransformation != Trans.SCALE) {
            return;
        }
        //Get keys for move and scale of individual axes vectors
        Double numericalInput = null;
        // Typed numbers are accepted for rotation and scaling, and for translation only along a
        // single axis without cursor following.
        if(currentTransformation == Trans.ROTATION || currentTransformation == Trans.SCALE ||
                (currentTransformation == Trans.TRANSLATION && !useDepthBuffer &&
                (currentAxesMode==Axes.X || currentAxesMode==Axes.LOCAL_X ||
                currentAxesMode==Axes.Y || currentAxesMode==Axes.LOCAL_Y ||
                currentAxesMode==Axes.Z || currentAxesMode==Axes.LOCAL_Z))) {
            // Clipboard text replaces the typed number only if it parses as a double; anything
            // else, including a non-text clipboard, is ignored.
            if(IOH.checkKeyPressed(KeyEvent.VK_V) && IOH.checkKey(KeyEvent.VK_CONTROL)) {
                try {
                    Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                    Double.parseDouble((String)data);//Make sure it parses as a double
                    numberInput = (String)data;
                }catch(Exception e) {
                    //Do nothing
                }
            }
            // Minus flips the sign whether or not digits have been typed yet.
            if(IOH.checkKeyPressed(KeyEvent.VK_MINUS)) {
                numberNegative = !numberNegative;
            }
            // A leading period gives "0.", and a second period is ignored.
            if(IOH.checkKeyPressed(KeyEvent.VK_PERIOD)) {
                if(numberInput==null) {
                    numberInput = "0.";
                }else if(!numberInput.contains(".")) {
                    numberInput+='.';
                }
            }
            // Removing the last remaining character clears both the number and its sign.
            if(IOH.checkKeyPressed(KeyEvent.VK_BACK_SPACE) && numberInput != null) {
                if(numberInput.length()>1) {
                    numberInput = numberInput.substring(0, numberInput.length()-1);
                }else {
                    numberInput = null;
                    numberNegative = false;
                }
            }
            // The text is parsed before this step's digit keys are appended, so a newly typed
            // digit takes effect on the next step.
            if(numberInput!=null) {
                numericalInput = (numberNegative ? -1 : 1) * Double.parseDouble(numberInput);
            }
            // Keys 0 to 9 append their digit to the text.
            for(int i=0; i<10; i++) {
                int virtualKey = KeyEvent.VK_0 + i;
                if(IOH.checkKeyPressed(virtualKey)) {
                    char c = (char)('0'+i);
                    if(numberInput==null)
                        numberInput = String.valueOf(c);
                    else
                        numberInput+=c;
                }
            }
        }
        // Pivot position projected to the screen, used for rotation angles and scale ratios.
        V3D pivot2D = new V3D();
        Scene.particlePosition(pivot, pivot2D, 0f);
        V3D mouse2D = new V3D(IOH.mouseX(), IOH.mouseY(), 0);
        // Drag vector in pixels since the action began.
        final V3D mouseOffset2D = new V3D(IOH.mouseX()-mouseStartX, IOH.mouseY()-mouseStartY, 0);

        // In cursor-following translation, every object keeps its start offset from the pivot and
        // is moved by the pivot-to-cursor vector: pivot (0,0,0), cursor (10,0,5), and an object
        // starting at (2,3,0) goes to (12,3,5), then snaps.
        if(useDepthBuffer && currentTransformation == Trans.TRANSLATION) {
            //Offset from the pivot to the cursor, applied to each start position
            V3D offset = Cursor3D.me.pos.clone().sub(pivot);
            editorUI.replaceMessage("PROJECTION: "+Cursor3D.me.pos.x()+", "+Cursor3D.me.pos.y()+", "+Cursor3D.me.pos.z());
            int c = 0;
            for(Integer objectIndex : selectedIndices) {
                Placeable p = worldObjects.get(objectIndex).a;
                V3D start = inverseTransformationOp.getTransformationData(c).pos;
                p.getPosition().set(start).add(offset);
                correctToGrid(p.getPosition());
                p.transformationChanged((byte)0x01);
                c++;
            }
            return;
        }
        // Up to two world-space constraint directions; axis3D[1] stays ZERO for single-axis modes,
        // and that zero later selects the single-axis formulas.
        final V3D axis3D[] = new V3D[2];
        V3D[] axis2D;
        axis3D[1] = V3D.ZERO;
        int j=0;
        Placeable pivotObject;
        int pivotObjectIndexInSelected;
        // The pivot object for local axes is the first selected only in FIRST_SELECTED mode and
        // the last selected in every other mode, as in getPivotObject; its position in the
        // selection also indexes the snapshot.
        if(pivotMode == Pivot.FIRST_SELECTED) {
            pivotObjectIndexInSelected = 0;
        }else {
            pivotObjectIndexInSelected = selectedIndices.size() - 1;
        }
        pivotObject = worldObjects.get(extract(selectedIndices, pivotObjectIndexInSelected)).a;

        //Restore the pivot's local rotation axis to its start value for LOCAL rotations
        if(pivotObject instanceof FreeRotateable && currentTransformation == Trans.ROTATION) {
            // In local rotation, the pivot's own axis vector becomes axis3D[0] by reference, so it
            // is reset to its start value before use; the rotation loop does not rotate the vector
            // that is the rotation axis.
            if(currentAxesMode == Axes.LOCAL_X) {
                ((FreeRotateable)pivotObject).getXVector().set(inverseTransformationOp.getTransformationData(pivotObjectIndexInSelected).x);
            }
            if(currentAxesMode == Axes.LOCAL_Y) {
                ((FreeRotateable)pivotObject).getYVector().set(inverseTransformationOp.getTransformationData(pivotObjectIndexInSelected).y);
            }
            if(currentAxesMode == Axes.LOCAL_Z) {
                ((FreeRotateable)pivotObject).getZVector().set(inverseTransformationOp.getTransformationData(pivotObjectIndexInSelected).z);
            }
        }

        //Set local rotation matrix (and local axes, and arbitrary local axes) if found
        float[][]
            rotMatrix = null;
        V3D
            fixedAxis = null,
            arbiter0 = null,
            arbiter1 = null;
        // A fixed-axis object stores no basis, so one is built: arbiter0 starts as world X, or Z
        // when X is parallel to the axis, arbiter1 is axis × arbiter0 normalized, and arbiter0
        // becomes axis × arbiter1, giving two directions perpendicular to the axis and to each
        // other. rotMatrix turns them by the object's negated current rotation.
        if(pivotObject instanceof FixedRotateable) {
            rotMatrix = Calc.makeEulerMatrix(new float[] {
                (float)((FixedRotateable)pivotObject).getAxisX(),
                (float)((FixedRotateable)pivotObject).getAxisY(),
                (float)((FixedRotateable)pivotObject).getAxisZ()}, -(float)((FixedRotateable)pivotObject).getRotation());
            fixedAxis = new V3D(((FixedRotateable)pivotObject).getAxisX(),
                    ((FixedRotateable)pivotObject).getAxisY(),
                    ((FixedRotateable)pivotObject).getAxisZ());
            //Set arbitrary axes
            arbiter0 = new V3D(1,0,0);
            if(fixedAxis.isMultipleOf(arbiter0))
                arbiter0.set(0,0,1);
            arbiter1 = fixedAxis.createCross(arbiter0).normalize();
            //x = arbiter0, y = arbiter1, z = fixedAxis
            arbiter0.setCross(fixedAxis, arbiter1);
        }


        // In VIEW mode rotation uses the camera's x vector as the axis, and translation or scaling
        // uses the camera's y and z vectors as the two directions.
        if(currentAxesMode == Axes.VIEW) {
            if(currentTransformation == Trans.ROTATION) {
                axis3D[0] = Camera.me.x;
            }else {
                axis3D[0] = Camera.me.y;
                axis3D[1] = Camera.me.z;
            }
        }
        // Global modes fill axis3D in order, with j counting filled slots, so XZ gives X in slot 0
        // and Z in slot 1.
        if(currentAxesMode == Axes.X ||
                currentAxesMode == Axes.XY ||
                currentAxesMode == Axes.XZ) {
            axis3D[j] = V3D.X;
            j++;
        }
        if(currentAxesMode == Axes.Y ||
                currentAxesMode == Axes.XY ||
                currentAxesMode == Axes.YZ) {
            axis3D[j] = V3D.Y;
            j++;
        }
        if(currentAxesMode == Axes.Z ||
                currentAxesMode == Axes.XZ ||
                currentAxesMode == Axes.YZ) {
            axis3D[j] = V3D.Z;
            j++;
        }

        //Local axes of the pivot object
        if (currentAxesMode==Axes.LOCAL_X || currentAxesMode==Axes.LOCAL_XY || currentAxesMode==Axes.LOCAL_XZ) {
            // A local X axis is a free rotator's own X vector, a fixed rotator's rotated arbiter0,
            // or world X for objects that do not rotate; Y and Z below follow the same rule, with
            // Z of a fixed rotator being its axis.
            if(pivotObject instanceof FreeRotateable) {
                axis3D[j] = ((FreeRotateable)pivotObject).getXVector();
            }else if(pivotObject instanceof FixedRotateable) {
                axis3D[j] = new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter0.toFloat()), 0);
            }else {
                axis3D[j] = V3D.X;
            }
            j++;
        }
        if (currentAxesMode==Axes.LOCAL_Y || currentAxesMode==Axes.LOCAL_XY || currentAxesMode==Axes.LOCAL_YZ) {
            if(pivotObject instanceof FreeRotateable) {
                axis3D[j] = ((FreeRotateable)pivotObject).getYVector();
            }else if(pivotObject instanceof FixedRotateable) {
                axis3D[j] = new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter1.toFloat()), 0);
            }else {
                axis3D[j] = V3D.Y;
            }
            j++;
        }
        if (currentAxesMode==Axes.LOCAL_Z || currentAxesMode==Axes.LOCAL_XZ || currentAxesMode==Axes.LOCAL_YZ) {
            if(pivotObject instanceof FreeRotateable) {
                axis3D[j] = ((FreeRotateable)pivotObject).getZVector();
            }else if(pivotObject instanceof FixedRotateable) {
                axis3D[j] = fixedAxis;
            }else {
                axis3D[j] = V3D.Z;
            }
        }
        j++;

        axis2D = new V3D[2];
        V3D c0 = new V3D(),
            c1 = new V3D();
        //Project a point along each 3D axis to find the axis direction on screen
        Scene.particlePosition(pivot, c0, 0f);
        // Each axis's screen direction comes from projecting the pivot and a point 256 units along
        // that axis, then normalizing their 2D difference with depth dropped.
        for(int i=0; i<2; i++) {
            V3D unprojectionAxisFinder = pivot.clone().add(axis3D[i], 256.0);
            Scene.particlePosition(unprojectionAxisFinder, c1, 0f);
            axis2D[i] = c1.clone().sub(c0).z(0).normalize();
        }

        // Holding Shift applies a tenth of the mouse-driven change, for finer control.
        double shiftMultiplier = IOH.checkKey(KeyEvent.VK_SHIFT) ? 0.10d : 1d;
        if(currentTransformation == Trans.ROTATION) {
            double angle;
            //If the direction of the axes are opposite, you may need to invert the direction that you're getting the dot from.
            if(numericalInput!=null) {
                // Typed rotation values are degrees and are converted to radians.
                angle = numericalInput * 0.01745329238474369;
            }else {
                // Without typed input the angle is how far the mouse has swept around the pivot on
                // screen since the start, wrapped into [-π, π]: a start direction of 3.0 and a
                // current one of -3.0 give -6.0, wrapped to about 0.28.
                double cmAngle = Calc.dir(pivot2D.x(), pivot2D.y(), IOH.mouseX(), IOH.mouseY());
                double smAngle = Calc.dir(pivot2D.x(), pivot2D.y(), mouseStartX, mouseStartY);
                angle = cmAngle-smAngle;
                if(angle>Math.PI)
                    angle-=2*Math.PI;
                if(angle<-Math.PI)
                    angle+=2*Math.PI;
                angle*=shiftMultiplier;
                //Invert the angle when the axis points against the camera's x axis
                if(axis3D[0].dot(Camera.me.x)<0)
                    angle = -angle;
            }
            // One rotation matrix about axis3D[0] is used for every selected object's offset and
            // axes.
            float[][] rotationMatrix = Calc.makeEulerMatrix(axis3D[0].toFloat(), (float)angle);
            editorUI.replaceMessage(currentAxesMode.toString()+": "+numericalValueString(angle));
            V3D cPivot = null;
            // 0x04 reports an orientation change unless translationOnly; 0x01 reports a position
            // change only when objects turn around a shared pivot.
            byte mask = 0;
            if(!translationOnly)
                mask |= 0x04;
            if(pivotMode != Pivot.INDIVIDUAL_ORIGINS) {
                mask |= 0x01;
                cPivot = pivot;
            }
            int c = 0;
            for(Integer objectIndex : selectedIndices) {
                Placeable p = worldObjects.get(objectIndex).a;
                V3D start;
                // About individual origins each object turns around its own current position, so
                // its offset is zero and only its orientation changes.
                if(pivotMode == Pivot.INDIVIDUAL_ORIGINS) {
                    start = p.getPosition();
                }else {
                    start = inverseTransformationOp.getTransformationData(c).pos;
                }
                if(pivotMode == Pivot.INDIVIDUAL_ORIGINS)
                    cPivot = start;
                // The start offset from the pivot is rotated, then added back to the pivot below.
                float offset[] = start.clone().sub(cPivot).toFloat();
                Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, offset);
                if(p instanceof FreeRotateable) {
                    V3D startX = inverseTransformationOp.getTransformationData(c).x;
                    V3D startY = inverseTransformationOp.getTransformationData(c).y;
                    V3D startZ = inverseTransformationOp.getTransformationData(c).z;
                    // translationOnly keeps the start axes, so the object orbits without turning.
                    if(translationOnly) {
                        ((FreeRotateable)p).getXVector().set(startX);
                        ((FreeRotateable)p).getYVector().set(startY);
                        ((FreeRotateable)p).getZVector().set(startZ);
                    }else {
                        //If currently rotating around this object's basis, don't fix rotation, as they'd get messed up
                        if(axis3D[0] != ((FreeRotateable)p).getXVector()) {
                            // Each axis is recomputed from its start value, never from the
                            // previous step, so rounding errors do not build up between steps.
                            float tmp[] = startX.toFloat();
                            Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                            ((FreeRotateable)p).getXVector().set(tmp);
                        }
                        if(axis3D[0] != ((FreeRotateable)p).getYVector()) {
                            float tmp[] = startY.toFloat();
                            Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                            ((FreeRotateable)p).getYVector().set(tmp);
                        }
                        if(axis3D[0] != ((FreeRotateable)p).getZVector()) {
                            float tmp[] = startZ.toFloat();
                            Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                            ((FreeRotateable)p).getZVector().set(tmp);
                        }
                    }
                }else if(p instanceof FixedRotateable) {
                    // A fixed-axis object can only spin about its own axis, so the effect is
                    // measured: a reference vector perpendicular to that axis is rotated,
                    // projected back onto the plane perpendicular to the axis, and its signed
                    // angle from the unrotated reference is added to the start rotation. When the
                    // rotation axis is perpendicular to the object's axis the angle stays 0.
                    double amount;
                    if(translationOnly) {
                        amount = 0;
                    }else {
                        V3D fixedAxisTmp = new V3D(((FixedRotateable)p).getAxisX(),
                                ((FixedRotateable)p).getAxisY(),
                                ((FixedRotateable)p).getAxisZ());
                        //Only adjust the rotation if the rotation axis is not perpendicular to this object's axis
                        if(Math.abs(fixedAxisTmp.dot(axis3D[0])) > 5e-323) {
                            V3D arbiter0Tmp, arbiter1Tmp;
                            if(fixedAxisTmp.isMultipleOf(Camera.me.x)) {
                                arbiter0Tmp = Camera.me.y;
                            }else {
                                arbiter0Tmp = fixedAxisTmp.createCross(Camera.me.x);
                            }
                            arbiter1Tmp = fixedAxisTmp.createCross(arbiter0Tmp).normalize();
                            float tmp[] = arbiter0Tmp.toFloat();
                            Calc.rotationMatrixPostMultiplyOpt(rotationMatrix, tmp);
                            V3D tmpVector = new V3D(tmp, 0);
                            tmpVector.add(fixedAxisTmp, -fixedAxisTmp.dot(tmpVector));
                            amount = -Math.signum(tmpVector.dot(arbiter1Tmp))*tmpVector.angle(arbiter0Tmp);
                        }else {
                            amount = 0;
                        }
                    }
                    ((FixedRotateable)p).setRotation(inverseTransformationOp.getTransformationData(c).rotation + amount);
                }
                // New position is the pivot plus the rotated offset, snapped to the grid if
                // enabled.
                p.getPosition().set(cPivot).add(offset[0], offset[1], offset[2]);
                correctToGrid(p.getPosition());
                p.transformationChanged(mask);
                c++;
            }
            return;
        }
        //Translation/scale
        double distMultiplier, u, v, scale;
        // Single axis: u is the drag projected onto the axis's screen direction, and scale
        // compares the mouse's and the start point's distance from the pivot along that direction,
        // with signedMax keeping the divisor away from zero. With Shift only a tenth of the change
        // applies: scale = 0.9 + 0.1 × ratio, so a ratio of 2 gives 1.1.
        if(axis3D[1].isZero()) {
            if(numericalInput==null) {
                u = shiftMultiplier*mouseOffset2D.dot(axis2D[0]);
            }else {
                u = (double)numericalInput;
            }
            v = 0;
            if(numericalInput==null) {
                scale = 1-shiftMultiplier + shiftMultiplier*c0.set(mouse2D).sub(pivot2D).dot(axis2D[0]) / Calc.signedMax(c0.set(mouseStartX, mouseStartY, 0).sub(pivot2D).dot(axis2D[0]),1);
            }else {
                scale = (double)numericalInput;
            }
        }else {
            // Two directions: scale is the ratio of the mouse's distance from the pivot to the
            // start point's distance, the divisor being at least 1 pixel; typed input is used
            // directly as the factor.
            if(numericalInput==null) {
                scale = 1-shiftMultiplier + shiftMultiplier*pivot2D.distance(mouse2D)/Math.max(1,c0.set(mouseStartX, mouseStartY, 0).distance(pivot2D));
            }else {
                scale = (double)numericalInput;
            }

            // The drag is split into amounts along the two projected axis directions by solving
            // the 2×2 system of their dot products. With axes (1,0) and (0,1) and a drag of (3,4),
            // u = 3 and v = 4.
            V3D v0 = axis2D[0];
            V3D v1 = axis2D[1];
            V3D v2 = mouseOffset2D;
            double dot00 = v0.dot(v0);
            double dot01 = v0.dot(v1);
            double dot02 = v0.dot(v2);
            double dot11 = v1.dot(v1);
            double dot12 = v1.dot(v2);
            // Compute barycentric coordinates
            double invDenom = 1d / (dot00 * dot11 - dot01 * dot01);
            u = shiftMultiplier*(dot11 * dot02 - dot01 * dot12) * invDenom;
            v = shiftMultiplier*(dot00 * dot12 - dot01 * dot02) * invDenom;
        }
        V3D cPivot = null;
        byte mask = 0;
        // 0x02 reports a scale change unless translationOnly; translation always reports 0x01,
        // while scaling reports it only when objects move relative to a shared pivot.
        if(currentTransformation == Trans.SCALE && !translationOnly) {
            mask |= 0x02;
        }
        if(currentTransformation == Trans.TRANSLATION) {
            mask |= 0x01;
        }else {
            if(pivotMode != Pivot.INDIVIDUAL_ORIGINS) {
                mask |= 0x01;
                cPivot = pivot;
            }
        }
        // Converts pixels to world units: camera distance to the pivot times the camera's angle
        // tangent times 4 over (width + height), so the same drag moves distant objects farther.
        // Typed numbers are taken as world units directly.
        if(numericalInput==null) {
            distMultiplier = Camera.me.fromPos().distance(pivot) * Camera.me.getAngleTangent() * 4d / (Scene.height+Scene.width);
        }else {
            distMultiplier = 1;
        }
        if(currentTransformation == Trans.TRANSLATION) {
            if(axis3D[1].isZero())
                editorUI.replaceMessage(currentAxesMode.toString()+": "+numericalValueString(distMultiplier*u));
            else
                editorUI.replaceMessage(currentAxesMode.toString()+": "+numericalValueString(distMultiplier*u)+", "+numericalValueString(distMultiplier*v));
        }else if(currentTransformation == Trans.SCALE) {
            editorUI.replaceMessage(currentAxesMode.toString()+": "+numericalValueString(scale));
        }
        int c = 0;
        for(Integer objectIndex : selectedIndices) {
            Placeable p = worldObjects.get(objectIndex).a;
            V3D start;
            float startScale[];
            // When scaling about individual origins, each object stays at its current position.
            if(pivotMode == Pivot.INDIVIDUAL_ORIGINS && currentTransformation == Trans.SCALE) {
                start = p.getPosition();
            }else {
                start = inverseTransformationOp.getTransformationData(c).pos;
            }
            // Start scales are read only for Scaleable objects while scaling; startScale stays
            // null otherwise and is only read for Scaleable objects.
            if(currentTransformation == Trans.SCALE && p instanceof Scaleable) {
                startScale = new float[] {
                    inverseTransformationOp.getTransformationData(c).xScale,
                    inverseTransformationOp.getTransformationData(c).yScale,
                    inverseTransformationOp.getTransformationData(c).zScale
                };
            }else {
                startScale = null;
            }
            if(pivotMode == Pivot.INDIVIDUAL_ORIGINS)
                cPivot = start;
            if(currentTransformation == Trans.TRANSLATION) {
                p.getPosition().set(start).add(axis3D[0], distMultiplier*u).add(axis3D[1], distMultiplier*v);
                assert mask==0x01;
            }else if(currentTransformation == Trans.SCALE) {
                // With a shared pivot, VIEW scales the whole offset: pos = pivot + scale × (start
                // − pivot). On a constrained axis only the offset along that axis grows: 10 units
                // from the pivot along X with scale 1.5 moves the object by 10 × 0.5 = 5 to 15
                // units away.
                if(pivotMode != Pivot.INDIVIDUAL_ORIGINS) {
                    c0.set(start).sub(cPivot);
                    if(currentAxesMode==Axes.VIEW) {
                        p.getPosition().set(cPivot).add(c0, scale);
                    }else {
                        if(axis3D[1].isZero()) {
                            double originalAxisDist = axis3D[0].dot(c0);
                            p.getPosition().set(start).add(axis3D[0], originalAxisDist*(scale-1));
                        }else {
                            double originalAxisDist0 = axis3D[0].dot(c0);
                            double originalAxisDist1 = axis3D[1].dot(c0);
                            p.getPosition().set(start).add(axis3D[0], originalAxisDist0*(scale-1)).add(axis3D[1], originalAxisDist1*(scale-1));
                        }
                    }
                }else {
                    // About individual origins, positions stay at their start.
                    p.getPosition().set(start);
                }
                if(!translationOnly) {
                    if(p instanceof Scaleable) {
                        float newScale[] = startScale.clone();
                        final V3D localAxes[];
                        // Local axes decide how the scale factor is split across the object's own
                        // x, y and z scales.
                        if(p instanceof FreeRotateable) {
                            localAxes = new V3D[] {
                                ((FreeRotateable)p).getXVector(),
                                ((FreeRotateable)p).getYVector(),
                                ((FreeRotateable)p).getZVector()
                            };
                        }else if(pivotObject instanceof FixedRotateable) {
                            localAxes = new V3D[] {
                                new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter0.toFloat()), 0),
                                new V3D(Calc.rotationMatrixPostMultiply(rotMatrix, arbiter1.toFloat()), 0),
                                fixedAxis
                            };
                        }else {
                            localAxes = new V3D[] {V3D.X,V3D.Y,V3D.Z};
                        }
                        c0.set(start).sub(cPivot);
                        // Each local scale is blended by how well that local axis lines up with
                        // the constraint: m is the absolute cosine, so an aligned axis gets the
                        // full factor and a perpendicular one keeps its scale. With m = 0.5 and
                        // scale 3 the axis gets 1 − 0.5 + 1.5 = 2 times its start scale; the
                        // absolute value keeps scales positive.
                        if(currentAxesMode != Axes.VIEW) {
                            if(axis3D[1].isZero()) {
                                for(int k=0; k<3; k++) {
                                    double m = Math.abs(localAxes[k].dot(axis3D[0]));
                                    newScale[k] = (float) Math.abs(startScale[k]*(1-m+m*scale));
                                }
                            }else {
                                // With two constraint directions, m combines the local axis's
                                // components along both through Calc.dist before blending the same
                                // way.
                                for(int k=0; k<3; k++) {
                                    double m = Calc.dist(localAxes[k].dot(axis3D[0]), localAxes[k].dot(axis3D[1]));
                                    newScale[k] = (float) Math.abs(startScale[k]*(1-m+m*scale));
                                }
                            }
                        }else {
                            newScale[0] = (float)(newScale[0]*scale);
                            newScale[1] = (float)(newScale[1]*scale);
                            newScale[2] = (float)(newScale[2]*scale);
                        }
                        // With snapping each scale is rounded to a multiple of snapSize as well.
                        // KillerZPlane and VolZPlane keep their starting z scale below.
                        if(snap && snapSize>0) {
                            for(int ind=0; ind<3; ind++) {
                                newScale[ind] = (float) correctToGrid(newScale[ind]);
                            }
                        }
                        ((Scaleable)p).setScale(newScale[0], newScale[1], (!(p instanceof KillerZPlane) && !(p instanceof VolZPlane) ? newScale[2] : startScale[2]));
                    }
                }else {
                    // translationOnly restores the start scale each step.
                    if(p instanceof Scaleable) {
                        ((Scaleable)p).setScale(startScale[0], startScale[1], startScale[2]);
                    }
                }
            }
            // Every branch snaps the final position and reports the changes in mask to the object.
            correctToGrid(p.getPosition());
            p.transformationChanged(mask);
            c++;
        }
    }

    /**
     * Walks the set to return the element at position i in iteration order, in O(i) steps; returns
     * null when i is out of range, such as index 0 of an empty set.
     */
    private <T> T extract(LinkedHashSet<T> linkedHashSet, int i) {
        int count = 0;
        for(T t : linkedHashSet) {
            if(count == i)
                return t;
            count++;
        }
        return null;
    }

    /**
     * Snaps all three coordinates, but only when snapping is on with a positive step.
     */
    private void correctToGrid(V3D position) {
        if(snap && snapSize>0)
            position.set(correctToGrid(position.x()), correctToGrid(position.y()), correctToGrid(position.z()));
    }

    /**
     * Rounds to the nearest multiple of snapSize: 23 with step 16 gives round(1.4375) = 1, so 16.
     * Every caller checks snap and snapSize > 0 first.
     */
    private double correctToGrid(double d) {
        return Math.round(d/snapSize)*snapSize;
    }

    /**
     * Shows the typed text with its sign if any, otherwise the computed value; rotations show
     * degrees with three decimals followed by the radians value in parentheses.
     */
    private String numericalValueString(double literalvalue) {
        if(currentTransformation == Trans.ROTATION) {
            String degrees = numberInput==null ? threeDecimal.format(literalvalue*57.295780181884766) : (numberNegative ? "-" : "")+numberInput;
            return degrees+"\ufffd("+literalvalue+")";
        }else {
            return numberInput==null ? ""+literalvalue : (numberNegative ? "-" : "")+numberInput;
        }
    }

    /**
     * Resets per-action input and mode state and records the mouse start. For actions that move
     * objects it sets the pivot to the first or last selected position, or otherwise the mean of
     * all selected positions, which needs a non-empty selection since it divides by the count.
     */
    private void setPivot() {
        boxSelectStarted = false;
        boxSelectCircle = false;
        mouseStartX = IOH.mouseX();
        mouseStartY = IOH.mouseY();
        currentAxesMode = Axes.VIEW;
        useDepthBuffer = false;
        translationOnly = false;
        numberInput = null;
        numberNegative = false;
        // Link and box select keep the previous pivot, since they do not use it.
        if(currentTransformation == Trans.INITIAL_PLACEMENT || currentTransformation == Trans.TRANSLATION || currentTransformation == Trans.SCALE || currentTransformation == Trans.ROTATION) {
            if(pivotMode == Pivot.FIRST_SELECTED) {
                this.pivot.set(worldObjects.get(extract(selectedIndices, 0)).a.getPosition());
            }else if(pivotMode == Pivot.LAST_SELECTED) {
                this.pivot.set(worldObjects.get(extract(selectedIndices, selectedIndices.size()-1)).a.getPosition());
            }else {
                pivot.set(V3D.ZERO);
                for(Integer i : selectedIndices) {
                    pivot.add(worldObjects.get(i).a.getPosition());
                }
                pivot.multiply(1d/selectedIndices.size());
            }
        }
        editorUI.message("Reset");
    }

    /**
     * Chooses which data the snapshot records: position for translation; scale or rotation plus
     * position when objects move around a shared pivot; 0x40 for METADATA and 0x80 for DEPTH.
     * About individual origins positions do not change, so the position bit is left out.
     */
    private void setInverseTransformations() {
        byte mask = 0;
        if(currentTransformation == Trans.TRANSLATION) {
            mask |= 0x01;
        }else if(currentTransformation == Trans.SCALE) {
            if(pivotMode != Pivot.INDIVIDUAL_ORIGINS) {
                mask |= 0x01;
            }
            mask |= 0x02;
        }else if(currentTransformation == Trans.ROTATION) {
            if(pivotMode != Pivot.INDIVIDUAL_ORIGINS) {
                mask |= 0x01;
            }
            mask |= 0x04;
        }else if(currentTransformation == Trans.METADATA) {
            mask |= 0x40;
        }else if(currentTransformation == Trans.DEPTH) {
            mask |= 0x80;
        }
        Integer selected[] = new Integer[selectedIndices.size()];
        selectedIndices.toArray(selected);
        Placeable objects[] = getSelectedObjects();
        inverseTransformationOp = new Transformation(selected, objects, mask);
    }

    /**
     * Entering the editor resets damage, controls and instances, frees the mouse, aims the camera
     * at the player and moves the game window left by half the editor width. Leaving ends any
     * action, saves the current map and makes it the default, restores camera and mouse, and
     * reloads the map from its initial checkpoint.
     */
    private void toggleEditingEnabled() {
        editingEnabled = !editingEnabled;

        if(editingEnabled) {
            Player.me.resetDamage();
            Player.me.resetControls();
            IOH.setRelativeMouse(false, false);
            Camera.me.setTarget(Player.me);
            Camera.me.setTargetMode(-1, Player.me.z);
            Camera.me.setMovementMode(-1, true, null);
            Camera.me.setPivotXDist(Camera.me.pos.distance(Camera.me.getTarget().pos));
            Main.moveFrame(-editorUI.getMinWindowWidth()/2, 0);
            resetInstances();
            World.me.applyMood();
            // The class scan runs only on the first switch into the editor.
            if(placeableClasses==null)
                placeableClasses = ClassFinder.getSubclassesIn("game", true, false, Placeable.class);
            editorUI.enable(getPivotObject());
            Audio.stopMusic(0);
        }else {
            nextInstantiation = null;
            eventQueue.clear();
            endCurrentTransformation(true);
            editorUI.disable();
            Main.window.requestFocus();
            // A map without a name is saved under the name "null".
            String mapName = World.me.getCurrentMapData().name;
            if(mapName == null)
                mapName = "null";
            saveMap(mapName);
            saveDefaultMap(mapName);
            Main.moveFrame(editorUI.getMinWindowWidth()/2, 0);
            Player.me.resetControls();
            IOH.setRelativeMouse(true, false);
            Camera.me.setTarget(Player.me);
            Camera.me.setTargetMode(0, V3D.Z);
            Camera.me.setMovementMode(0, true, Camera.me.fromPos().clone().sub(Player.me.pos).normalize().multiply(Camera.me.maxDist).add(Player.me.pos));
            // Reloading from the checkpoint after saving puts the world back into play with the
            // just-saved objects.
            Root.gotoCheckpoint(World.me.getCurrentMapData().name, World.me.getCurrentMapData().initialCheckpointName, Root.CHECKPOINT_LOAD_ABSOLUTE, null);
        }
    }

    /**
     * Returns the world to an editable state: StartResettable objects are reset, objects, world
     * and player get mask -1 (all bits set) so everything shows in every section, enemies,
     * dialogue, particles and overlay effects are removed, and player controls are turned off.
     */
    private void resetInstances() {
        for(Triplet<Placeable, Constructor<?>, Object[]> p : worldObjects) {
            if(p.a instanceof StartResettable) {
                ((StartResettable)p.a).reset();
            }
            // Every object is given all section bits, whether or not it was reset.
            p.a.setSectionMask(-1L);
        }
        AttackTarget.despawnEnemies();
        if(Dialogue.currentDialogue!=null)
            Dialogue.currentDialogue.destroy();
        for(Entity e : Scene.getInstances())
            if(e instanceof Particle)
                e.destroy();
        Overlay.me.removeAllMappings();
        Overlay.me.flashDashBar = false;
        Overlay.me.flashDodgeBar = false;
        Overlay.me.flashHealthBar = false;
        Overlay.me.flashStaminaBar = false;
        World.me.windManager.worldStopped();
        World.me.clearForcedSectionMasks();
        World.me.setSectionMask(-1L);
        Player.me.setSectionMask(-1L);
        Player.me.controls = false;
        // Selection is re-applied through notifySelect for every selected object after the reset.
        for(Integer selIndex : selectedIndices) {
            notifySelect(worldObjects.get(selIndex).a, true);
        }
        instancesStarted = false;
    }

    /**
     * Writes the name as the only line of res/defaultMap.txt, replacing its contents; failures are
     * printed and not thrown.
     */
    public static void saveDefaultMap(String name) {
        System.out.println("Setting default map: "+name);
        PrintWriter pw = null;
        try {
            File f = new File("res/defaultMap.txt");
            pw = new PrintWriter(f);
            pw.println(name);
        }catch(Exception e) {
            System.err.println("Error: Could not save default map");
            e.printStackTrace();
        }finally{
            try {
                if(pw!=null)
                    pw.close();
            }catch(Exception ex) {}
        }
    }

    /**
     * Returns the first line of res/defaultMap.txt, or "default" if the file cannot be opened or
     * read.
     */
    public static String loadDefaultMap() {
        BufferedReader br = null;
        String ret = "default";
        try {
            File f = new File("res/defaultMap.txt");
            br = new BufferedReader(new FileReader(f));
            // An empty file makes readLine return null, which is then returned.
            ret = br.readLine();
            System.out.println("Default map is: "+ret);
        }catch(Exception e) {
            System.out.println("Could not read default map, using: "+ret);
        }finally{
            try {
                if(br!=null)
                    br.close();
            }catch(Exception ex) {}
        }
        return ret;
    }

    /**
     * Same as the five-argument form, starting a new undo group.
     */
    public boolean execute(Operation op, Operation inverse, String message, boolean autoStoreState) {
        return execute(op, inverse, message, autoStoreState, false);
    }
    /**
     * Records op and its inverse at undoListPosition, applies op and advances. The selection
     * stored in that slot, by storeState here or by the caller beforehand, is what undo restores.
     * Once all 128 slots are used, every entry shifts down one and the oldest is lost. Slots above
     * the new position are cleared, so any new action drops the redo history.
     */
    public boolean execute(Operation op, Operation inverse, String message, boolean autoStoreState, boolean appendLastOperation) {
        StateInfo oldState = null;
        try {
            if(autoStoreState) {
                storeState();
            }
            assert stateList[undoListPosition] != null;
            oldState = stateList[undoListPosition];
            undoStringList[undoListPosition] = message;
            undoList[undoListPosition] = inverse;
            redoList[undoListPosition] = op;
            // Appending joins the previous slot's group by sharing and incrementing its counter; a
            // duplication followed by its link update leaves a count of 2 on both slots.
            if(appendLastOperation && undoListPosition>0) {
                undoCountList[undoListPosition] = undoCountList[undoListPosition-1];
                undoCountList[undoListPosition].value++;
            }else{
                undoCountList[undoListPosition] = new MutableInteger(1);
            }
            // If apply throws, the position is not advanced; the catch clears the slot and
            // restores the stored selection.
            op.apply(this);
            undoListPosition++;
            // When the array is full, everything shifts down by one slot and the position stays at
            // the last slot.
            if(undoListPosition >= MAX_UNDO_LIST_SIZE){
                for(int i=0; i<MAX_UNDO_LIST_SIZE-1; i++){
                    undoList[i] = undoList[i+1];
                    redoList[i] = redoList[i+1];
                    stateList[i] = stateList[i+1];
                    undoStringList[i] = undoStringList[i+1];
                    undoCountList[i] = undoCountList[i+1];
                }
                undoListPosition--;
            }else{
                undoList[undoListPosition] = null;
                redoList[undoListPosition] = null;
                undoStringList[undoListPosition] = null;
                undoCountList[undoListPosition] = null;
                // Clearing the next state slot marks that there is nothing to redo.
                if(undoListPosition < MAX_UNDO_LIST_SIZE-1){
                    stateList[undoListPosition+1] = null;
                }
            }
            editorUI.message(message);
            // The octree is rebuilt after every successful operation.
            World.me.buildOctree();
        }catch(OperationFailedException e) {
            // A failed operation leaves no undo entry, shows its message in the UI and returns
            // false.
            System.err.println("Could not complete the operation!");
            editorUI.message("Operation failed! "+e.getMessage());
            e.printStackTrace();
            undoList[undoListPosition] = null;
            redoList[undoListPosition] = null;
            undoStringList[undoListPosition] = null;
            applyState();
            return false;
        } finally {
            // The UI is told only when the selection differs from the one stored before the
            // operation; this also runs after a failure.
            if(oldState == null || !oldState.compareSet(selectedIndices))
                editorUI.selectionChanged(getPivotObject());
        }
        return true;
    }
    /**
     * Undoes the whole group that ends just below the current position, using its shared count.
     */
    private void undo() {
        if(undoListPosition>0 && undoCountList[undoListPosition-1]!=null)
            undo(undoCountList[undoListPosition-1].value);
    }
    /**
     * Each step stores the current selection in the current slot so redo can restore it, steps
     * back, applies the inverse and restores the selection recorded before that action; recursion
     * repeats for the rest of the group, so a count of 2 undoes a link update and the duplication
     * before it.
     */
    private void undo(int maxSteps) {
        // Taken before any change, so the UI is only told when undo actually changes the
        // selection.
        StateInfo oldState = new StateInfo(selectedIndices);
        try {
            endCurrentTransformation(true);
            if(undoListPosition <= 0){
                return;
            }else{
                storeState();
                undoListPosition--;
                undoList[undoListPosition].apply(this);
                applyState();
                editorUI.message("Undo: " + undoStringList[undoListPosition]);
                if(maxSteps>1) {
                    undo(maxSteps-1);
                }
            }
            if(oldState == null || !oldState.compareSet(selectedIndices))
                editorUI.selectionChanged(getPivotObject());
        } catch (OperationFailedException e) {
            System.err.println("Could not undo!");
            editorUI.message("Undo failed! "+e.getMessage());
            e.printStackTrace();
            // On failure the position moves forward again and the selection stored there is
            // restored.
            undoListPosition++;
            applyState();
            if(oldState == null || !oldState.compareSet(selectedIndices))
                editorUI.selectionChanged(getPivotObject());
        }
    }
    /**
     * The count stored in the slot at the position says how many steps to redo.
     */
    private void redo() {
        if(undoListPosition < MAX_UNDO_LIST_SIZE && undoCountList[undoListPosition]!=null) {
            redo(undoCountList[undoListPosition].value);
        }
    }
    private void redo(int maxSteps) {
        StateInfo oldState = stateList[undoListPosition];
        try {
            endCurrentTransformation(true);
            // Redo needs the operation, its inverse and the next slot's stored selection; execute
            // clears that next slot, so nothing can be redone after a new action.
            if(undoListPosition >= MAX_UNDO_LIST_SIZE-1 ||
                    undoList[undoListPosition] == null ||
                    redoList[undoListPosition] == null ||
                    stateList[undoListPosition+1] == null){
                return;
            }else{
                storeState();
                redoList[undoListPosition].apply(this);
                editorUI.message("Redo: " + undoStringList[undoListPosition]);
                undoListPosition++;
                applyState();
                if(maxSteps>1) {
                    redo(maxSteps-1);
                }
            }
        } catch (OperationFailedException e) {
            System.err.println("Could not redo!");
            editorUI.message("Redo failed! "+e.getMessage());
            e.printStackTrace();
            applyState();
        }finally {
            if(oldState == null || !oldState.compareSet(selectedIndices))
                editorUI.selectionChanged(getPivotObject());
        }
    }
    /**
     * Stores a copy of the selection at the current position.
     */
    private void storeState() {
        stateList[undoListPosition] = new StateInfo(selectedIndices);
    }
    /**
     * Needs a selection already stored at the current position.
     */
    private void applyState() {
        stateList[undoListPosition].apply(this);
    }

    /**
     * Highlights the object whose projected position is nearest the mouse, within 16 pixels.
     * Candidates must be on screen and, when the depth limit is on, within range unless already
     * selected.
     */
    private void chooseHighlightedObject() {
        if(IOH.isRelativeMouse()) {
            highlightedObject = null;
            return;
        }
        double minDist = Double.MAX_VALUE;
        Queue<Placeable> closest = new LinkedList<Placeable>();
        final V3D v = new V3D();
        for(Triplet<Placeable, Constructor<?>, Object[]> p : worldObjects) {
            Scene.particlePosition(p.a.getPosition(), v, 0f);
            // isSelected accepts the triplet itself, since indexOf unwraps triplets.
            if(Overlay.isInScreenBounds(v) && (!selectabilityLimit || isInDepthRange(v.z()) || isSelected(p))) {
                double d = Calc.dist(v.x(), v.y(), IOH.mouseX(), IOH.mouseY());
                if(d < minDist) {
                    minDist = d;
                    closest.clear();
                }
                // Objects at exactly the closest distance are all kept, to choose between below.
                if(d == minDist)
                    closest.add(p.a);
            }
        }
        // Nearest distances of 16 pixels or more highlight nothing.
        if(minDist<16d) {
            assert !closest.isEmpty();
            if(closest.size()==1) {
                highlightedObject = closest.poll();
            }else {
                // For objects at exactly the same distance, the first candidate wins when none is
                // selected; otherwise the choice compares IDs against the highest selected
                // candidate ID.
                Placeable candidates[] = new Placeable[closest.size()];
                closest.toArray(candidates);
                closest = null;
                long highestSelectedID = -1;
                for(Placeable p : candidates) {
                    if(isSelected(p) && p.getID() > highestSelectedID)
                        highestSelectedID = p.getID();
                }
                highlightedObject = candidates[0];
                if(highestSelectedID != -1) {
                    for(int i=1; i<candidates.length; i++) {
                        Placeable c = candidates[i];
                        if(highlightedObject.getID() > highestSelectedID) {
                            if(c.getID() < highlightedObject.getID()) {
                                highlightedObject = c;
                            }
                        }else {
                            if(c.getID() > highestSelectedID || c.getID() < highlightedObject.getID()) {
                                highlightedObject = c;
                            }
                        }
                    }
                }
            }
        }else {
            highlightedObject = null;
        }
    }

    /**
     * True only for selected objects while they are being placed or moved.
     */
    public boolean isBeingRepositioned(Object t) {
        if(isSelected(t) && (currentTransformation == Trans.INITIAL_PLACEMENT || currentTransformation == Trans.TRANSLATION))
            return true;
        return false;
    }

    public Placeable getHighlightedObject() {
        return highlightedObject;
    }

    /**
     * Determines if an object is selected.
     * It is compared to the selected thing by identity or by .equals().
     *
     * @param t	The object to attempt to find in the list
     * @return	Whether or not it was found
     */
    public boolean isSelected(Object t) {
        // Objects not in the list give -1 and count as not selected.
        int index = indexOf(t);
        if(index>=0)
            return selectedIndices.contains(index);
        return false;
    }

    /**
     * Finds the list index of a Placeable or of a triplet holding one, or returns -1. A cached
     * index is used if the list still holds that object there; otherwise the list's own indexOf is
     * tried with the argument as given, then each object is compared with equals.
     */
    private int indexOf(Object t) {
        Placeable p;
        if(t instanceof Placeable) {
            p = (Placeable) t;
        }else if(t instanceof Triplet && ((Triplet) t).a instanceof Placeable) {
            p = (Placeable) ((Triplet) t).a;
        }else {
            return -1;
        }
        // The cache is checked against the list before use, so entries left over from removals or
        // insertions fall through to the search.
        Integer cached = indexCache.get(p);
        if(cached!=null && cached < worldObjects.size() && worldObjects.get(cached).a == p)
            return cached;
        // Only the equals search below stores its result in the cache.
        int index = worldObjects.indexOf(t);
        if(index>=0) {
            return index;
        }else {
            //Check with .equals instead
            for(int i=0; i < worldObjects.size(); i++) {
                if(worldObjects.get(i).a.equals(t)) {
                    indexCache.put(p, i);
                    return i;
                }
            }
            //Failed both searches
            return -1;
        }
    }

    public boolean isEditingEnabled() {
        return editingEnabled;
    }

    public boolean isInstancesStarted() {
        return instancesStarted;
    }

    /**
     * Commits (cancel false) or abandons the running action, then always returns to NONE and
     * unlocks the parameter panel. For NONE it only does that reset, which is why callers call it
     * before starting anything.
     */
    public void endCurrentTransformation(boolean cancel) {
        assert currentTransformation != null;
        // Committing a link toggles it from a to b: an existing link is broken, otherwise one is
        // added. Bad targets, a pivot or highlighted object that cannot link, or linking an object
        // to itself, only show a message.
        if(currentTransformation == Trans.LINK) {
            if(!cancel) {
                try {
                    Placeable pivot = getPivotObject();
                    if(highlightedObject==null)
                        throw new IllegalArgumentException("No highlighted object");
                    if(!(pivot instanceof Linkable))
                        throw new IllegalArgumentException("Pivot object "+pivot+" does not support linking");
                    if(!(highlightedObject instanceof Linkable))
                        throw new IllegalArgumentException("Highlighted object "+highlightedObject+" does not support linking");
                    if(pivot == highlightedObject)
                        throw new IllegalArgumentException("Cannot link object to itself!");
                    Linkable a,b;
                    if(linkReverse) {
                        b = (Linkable)pivot;
                        a = (Linkable)highlightedObject;
                    }else {
                        a = (Linkable)pivot;
                        b = (Linkable)highlightedObject;
                    }
                    // invOp is built before the change and op after it, giving the before and
                    // after link states of a and b.
                    LinkOperation invOp = new LinkOperation(a, b);
                    boolean
                        breakLink;
                    Linkable[] existingLinks = a.getLinks();
                    if(existingLinks != null && Arrays.asList(existingLinks).contains(b)) {
                        breakLink = true;
                        a.breakLink(b);
                    }else {
                        breakLink = false;
                        a.addLink(b);
                    }
                    LinkOperation op = new LinkOperation(a, b);
                    execute(op, invOp, (breakLink ? "Broke link from " : "Linked ")+pivot+" to "+highlightedObject, true);
                }catch(IllegalArgumentException e) {
                    editorUI.message(e.getMessage());
                }
            }
        }else if(currentTransformation == Trans.BOXSELECT) {
            // Circle select uses the first corner as centre and the drag length as radius; box
            // select takes points strictly inside the rectangle, so points on its edges are left
            // out.
            if(!cancel) {
                Condition2D tester;
                if(boxSelectCircle) {
                    final double r = Calc.dist(mouseStartX, mouseStartY, IOH.mouseX(), IOH.mouseY());
                    tester = new Condition2D() {
                        @Override
                        public boolean test(double x, double y) {
                            if(Calc.dist(mouseStartX, mouseStartY, x, y) < r)
                                return true;
                            return false;
                        }
                    };
                }else {
                    final int
                        minX = Math.min(mouseStartX, IOH.mouseX()),
                        maxX = Math.max(mouseStartX, IOH.mouseX()),
                        minY = Math.min(mouseStartY, IOH.mouseY()),
                        maxY = Math.max(mouseStartY, IOH.mouseY());
                    tester = new Condition2D() {
                        @Override
                        public boolean test(double x, double y) {
                            if(x > minX && y > minY && x < maxX && y < maxY)
                                return true;
                            return false;
                        }
                    };
                }
                // Releasing button 2 or holding Alt deselects; Shift without deselecting replaces
                // the selection; otherwise objects are added to it.
                boolean
                    deselect = IOH.checkMouseReleased(MouseEvent.BUTTON2) || IOH.checkKey(KeyEvent.VK_ALT),
                    redefine = !deselect && IOH.checkKey(KeyEvent.VK_SHIFT);
                //Affected objects at IOH.mouseX/Y
                ArrayList<Integer> affectedIndices = new ArrayList<Integer>();
                for(int i=0; i < worldObjects.size(); i++) {
                    Placeable p = worldObjects.get(i).a;
                    // Only objects whose state could change are tested: unselected ones when
                    // adding, selected ones when deselecting, and all when replacing.
                    if((isSelected(p) ^ !deselect) || redefine) {
                        final V3D v = new V3D();
                        Scene.particlePosition(p.getPosition(), v, 0f);
                        if(Overlay.isInScreenBounds(v) && (isInDepthRange(v.z()) || isSelected(p) || !selectabilityLimit)) {
                            if(tester.test(v.x(), v.y())) {
                                affectedIndices.add(i);
                            }
                        }
                    }
                }
                // The selection before the change is stored and execute runs without auto-storing,
                // so undo restores it.
                storeState();
                if(redefine)
                    clearSelected();
                if(deselect) {
                    for(Integer deselIndex : affectedIndices) {
                        if(selectedIndices.remove(deselIndex))
                            notifySelect(worldObjects.get(deselIndex).a, false);
                    }
                }else {
                    for(Integer selIndex : affectedIndices) {
                        if(selectedIndices.add(selIndex))
                            notifySelect(worldObjects.get(selIndex).a, true);
                    }
                }
                // Recorded as a no-op undo entry so the selection change can be undone.
                execute(Operation.NO_OPERATION, Operation.NO_OPERATION, (redefine ? "Selected " : (deselect ? "Deselected " : "Expanded selection with ")) + affectedIndices.size() + " object(s)", false);
            }
        }else if(currentTransformation == Trans.INITIAL_PLACEMENT) {
            assert selectedIndices.size()==1;
            assert constructorOp != null;
            constructorOp.placementCompleted(worldObjects.get(extract(selectedIndices, 0)).a.getPosition());
            constructorOp = null;
            pivotParametersChanged((byte)0x01);
            editorUI.message("Placement completed");
        }else if(currentTransformation == Trans.ROTATION || currentTransformation == Trans.TRANSLATION || currentTransformation == Trans.SCALE || currentTransformation == Trans.METADATA || currentTransformation == Trans.DEPTH) {
            if(!cancel) {
                assert inverseTransformationOp != null;
                Integer selected[] = new Integer[selectedIndices.size()];
                selectedIndices.toArray(selected);
                Placeable objects[] = new Placeable[selectedIndices.size()];
                int c = 0;
                for(Integer selIndex : selectedIndices) {
                    objects[c] = worldObjects.get(selIndex).a;
                    c++;
                }
                // Reusing the snapshot's mask makes the stored operation record the same kinds of
                // data as its inverse.
                Transformation transformationOp = new Transformation(selected, objects, inverseTransformationOp.getMask());
                execute(transformationOp, inverseTransformationOp, "Transformation: " + currentTransformation, true);
            }else {
                // A cancel that cannot restore the snapshot is raised as a RuntimeException.
                try {
                    inverseTransformationOp.apply(this);
                    editorUI.message("Transformation cancelled");
                } catch (OperationFailedException e) {
                    throw new RuntimeException(e);
                }
            }
            inverseTransformationOp = null;
        }
        // Reached for every mode, so the editor is always back in NONE with the panel unlocked.
        currentTransformation = Trans.NONE;
        editorUI.setParamsLocked(false);
    }

    /**
     * Forwards the mask of changed data to the UI.
     */
    public void pivotParametersChanged(byte mask) {
        editorUI.pivotParametersChanged(mask);
    }
    /**
     * Compares every pair with equals, O(n²); empty and one-element lists count as having no
     * duplicates.
     */
    public <T> boolean noDuplicates(List<T> list) {
        for(int i=0; i<list.size()-1; i++) {
            T boy = list.get(i);
            for(int j=i+1; j<list.size(); j++) {
                T girl = list.get(j);
                if(boy.equals(girl))
                    return false;
            }
        }
        return true;
    }


    /**
     * Inserts a new object at createAtIndex, or appends with -1, and returns the index used.
     * Selected indices at or after the insertion point move up first: {2,5} with an insertion at 3
     * becomes {2,6}. Optionally makes the object the only selection, and when an invoker is given
     * it enters INITIAL_PLACEMENT following the 3D cursor.
     */
    public int objectCreated(Triplet<Placeable, Constructor<?>, Object[]> o, boolean setSelection, ConstructorInvoker constructorInvoker, int createAtIndex) {
        assert !o.a.isDestroyed();
        if(createAtIndex==-1) {
            createAtIndex = worldObjects.size();
        }else if(createAtIndex != worldObjects.size()){
            //Shift selection
            LinkedHashSet<Integer> old = new LinkedHashSet<Integer>(selectedIndices);
            selectedIndices.clear();
            for(Integer j : old) {
                if(j>=createAtIndex) {
                    selectedIndices.add(j+1);
                }else {
                    selectedIndices.add(j);
                }
            }
        }
        // The previous selection is cleared before the insert so the new object can be the only
        // one selected.
        if(setSelection)
            clearSelected();
        // Any running action is cancelled before the list changes.
        endCurrentTransformation(true);
        worldObjects.add(createAtIndex, o);
        if(setSelection) {
            int ind = indexOf(o);
            assert ind != -1;
            notifySelect(o.a, true);
            selectedIndices.add(ind);
        }
        // Placement starts with cursor following on, so the new object tracks the cursor from the
        // first step.
        if(constructorInvoker != null) {
            constructorOp = constructorInvoker;
            editorUI.setParamsLocked(true);
            currentTransformation = Trans.INITIAL_PLACEMENT;
            useDepthBuffer = true;
        }
        return createAtIndex;
    }

    /**
     * Synchronized with dequeueInstantiation so the constructor and arguments pass between threads
     * as one pair; only the latest request is kept.
     */
    public synchronized void enqueueInstantiation(Constructor<?> constructor, Object[] params) {
        nextInstantiation = new Pair<Constructor<?>, Object[]>(constructor, params);
    }

    /**
     * Takes and clears the pending request atomically.
     */
    private synchronized Pair<Constructor<?>, Object[]> dequeueInstantiation() {
        Pair<Constructor<?>, Object[]> val = nextInstantiation;
        nextInstantiation = null;
        return val;
    }

    /**
     * Returns the live list, so changes made through it affect the editor directly.
     */
    public ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> getSelectableObjects() {
        return worldObjects;
    }

    /**
     * Replaces the selection with newIndices, optionally cancelling the running action and
     * recording an undo entry with the previous selection.
     */
    public void setSelectedIndices(LinkedHashSet<Integer> newIndices, boolean endTransformation, boolean writeUndo) {
        if(writeUndo)
            storeState();
        if(endTransformation)
            endCurrentTransformation(true);
        clearSelected();
        for(Integer selIndex : newIndices) {
            Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
            notifySelect(t.a, true);
        }
        // The new indices are added in their own iteration order, which sets the first and last
        // selected.
        selectedIndices.addAll(newIndices);
        if(writeUndo)
            execute(Operation.NO_OPERATION, Operation.NO_OPERATION, "Select objects in list", false);
    }

    /**
     * Removes one entry and renumbers the selection so indices above it drop by one: with {1,4,7}
     * selected, removing index 4 leaves {1,6}. Unknown objects only print a warning.
     */
    public void removeSelectableObject(Triplet<Placeable, Constructor<?>, Object[]> p) {
        endCurrentTransformation(true);
        int index = indexOf(p);
        if(index == -1) {
            System.err.println("Warning: Attempting to remove unknown object "+p.a);
            return;
        }
        worldObjects.remove(index);
        if(selectedIndices.remove(new Integer(index)))
            notifySelect(p.a, false);
        LinkedHashSet<Integer> old = new LinkedHashSet<Integer>(selectedIndices);
        selectedIndices.clear();
        for(Integer selIndex : old) {
            selectedIndices.add(selIndex > index ? selIndex-1 : selIndex);
        }
    }

    /**
     * Removes each destroyed object from the list one at a time, renumbering the selection after
     * each removal, and returns the index each had when removed. The indices count earlier
     * removals: removing B then D from [A,B,C,D] returns 1 and 2.
     */
    public int[] objectsDestroyed(ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> destroyedObjects) {
        //Remove from selected indices
        //Pull the rest of the list over
        int indices[] = new int[destroyedObjects.size()];
        for(int j=0; j<destroyedObjects.size(); j++) {
            assert destroyedObjects.get(j).a.isDestroyed();
            Object removed = null;
            for(int i=0; i<worldObjects.size(); i++) {
                Placeable p = worldObjects.get(i).a;
                if(destroyedObjects.get(j).a == p) {
                    if(selectedIndices.contains(new Integer(i))) {
                        notifySelect(p, false);
                        selectedIndices.remove(new Integer(i));
                    }
                    removed = worldObjects.remove(i);
                    //Shift selection
                    LinkedHashSet<Integer> old = new LinkedHashSet<Integer>(selectedIndices);
                    selectedIndices.clear();
                    for(Integer selIndex : old) {
                        if(selIndex > i) {
                            selectedIndices.add(selIndex-1);
                        }else {
                            selectedIndices.add(selIndex);
                        }
                    }
                    indices[j] = i;
                    break;
                }
            }
            assert removed != null;
        }
        return indices;
    }

    /**
     * Reverses objectsDestroyed by reinserting from the last index back: D at 2 into [A,C] gives
     * [A,C,D], then B at 1 gives [A,B,C,D].
     */
    public void objectsRevived(ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> objects, int indices[], LinkData[] linkDatas) {
        assert indices.length == objects.size();
        //Go backwards so it can act like a stack
        for(int i=indices.length-1; i>=0; i--) {
            assert !objects.get(i).a.isDestroyed();
            worldObjects.add(indices[i], objects.get(i));
        }
        // Links are restored only after every object is back in place.
        for(LinkData l : linkDatas) {
            l.apply(this);
        }
    }

    /**
     * Takes a projected depth, rejects negative values, and accepts it when transformDepth gives
     * an eye-space distance below selectableDistance.
     */
    public boolean isInDepthRange(double z) {
        if(z>=0 && transformDepth((float)z) < selectableDistance)
            return true;
        return false;
    }

    /**
     * Converts a depth value in [0,1] to eye-space distance for a standard perspective projection:
     * it is mapped to [-1,1], then z_e = 2nf / (f + n − z_n(f − n)). With near 1 and far 100, 0
     * gives 1 and 1 gives 100.
     */
    public static float transformDepth(float z_b) {
        float z_n = 2f*z_b - 1f;
        float z_e = 2f*Camera.zNear*Camera.zFar / (Camera.zFar+Camera.zNear-z_n*(Camera.zFar-Camera.zNear));
        return z_e;
    }
    public boolean isSelectabilityLimitEnabled() {
        return selectabilityLimit;
    }
    public void setSelectabilityLimitEnabled(boolean value) {
        selectabilityLimit = value;
    }
    public int getSnapSize() {
        return snapSize;
    }
    /**
     * A value of 0 or less turns snapping off even when snap is enabled.
     */
    public void setSnapSize(int value) {
        snapSize = value;
    }
    public boolean isSnapEnabled() {
        return snap;
    }
    public void setSnapEnabled(boolean value) {
        snap = value;
    }
    public boolean isShiftRotationEnabled() {
        return shiftRotation;
    }
    public void setShiftRotationEnabled(boolean value) {
        shiftRotation = value;
    }
    public boolean isCursorPivotEnabled() {
        return cursorPivot;
    }
    public void setCursorPivotEnabled(boolean value) {
        cursorPivot = value;
    }
    public boolean isUnifiedMTLEnabled() {
        return unifiedModelMTL;
    }
    public void setUnifiedMTLEnabled(boolean value) {
        unifiedModelMTL = value;
    }
    public double getSelectableDistanceLimit() {
        return selectableDistance;
    }
    public void setSelectableDistanceLimit(double value) {
        selectableDistance = value;
    }
    /**
     * Refused during rotation, translation and scaling, whose pivot and snapshot were taken at
     * their start, and when the mode is unchanged. Only switches to or from FIRST_SELECTED notify
     * the UI, since every other mode uses the last selected object as pivot object.
     */
    public boolean setPivotMode(Pivot value) {
        if(currentTransformation == Trans.ROTATION || currentTransformation == Trans.TRANSLATION || currentTransformation == Trans.SCALE || pivotMode == value)
            return false;
        Pivot oldMode = pivotMode;
        pivotMode = value;
        if(oldMode == Pivot.FIRST_SELECTED || value == Pivot.FIRST_SELECTED) {
            editorUI.selectionChanged(getPivotObject());
        }
        return true;
    }
    public Pivot getPivotMode() {
        return pivotMode;
    }

    /**
     * The pivot object is the first selected in FIRST_SELECTED mode and the last selected
     * otherwise; null when nothing is selected.
     */
    public Placeable getPivotObject() {
        if(selectedIndices.isEmpty())
            return null;
        if(pivotMode == Pivot.FIRST_SELECTED) {
            return worldObjects.get(extract(selectedIndices, 0)).a;
        }
        return worldObjects.get(extract(selectedIndices, selectedIndices.size()-1)).a;
    }
    public void setAutoApplyScaleEnabled(boolean value) {
        autoApplyScale = value;
    }
    public boolean isAutoApplyScaleEnabled() {
        return autoApplyScale;
    }

    public void repaintUI() {
        editorUI.repaintUI();
    }

    /**
     * Synchronized with dequeueRunnable so runnables from other threads join the queue safely;
     * step runs them in order.
     */
    public synchronized void enqueueRunnable(Runnable runnable) {
        eventQueue.offer(runnable);
    }

    private synchronized Runnable dequeueRunnable() {
        return eventQueue.poll();
    }

    /**
     * Cancels any running action, then snapshots the selection's visual data; endVisualOperation
     * must follow to record the change.
     */
    public void startVisualOperation() {
        //Undo visual operations if something else is happening
        if(currentTransformation!=Trans.NONE)
            endCurrentTransformation(true);
        setInverseVisualOperation();
    }
    /**
     * Takes the selected indices and objects in selection order for the snapshot.
     */
    private void setInverseVisualOperation() {
        Integer selected[] = new Integer[selectedIndices.size()];
        selectedIndices.toArray(selected);
        Placeable objects[] = new Placeable[selectedIndices.size()];
        int c = 0;
        for(Integer selIndex : selectedIndices) {
            objects[c] = worldObjects.get(selIndex).a;
            c++;
        }
        inverseVisualOp = new VisualOperation(selected, objects);
    }
    /**
     * Captures the current visual data and records it with the snapshot as one undo entry, then
     * drops the snapshot.
     */
    public void endVisualOperation() {
        assert inverseVisualOp != null;
        Integer selected[] = new Integer[selectedIndices.size()];
        selectedIndices.toArray(selected);
        Placeable selectedObjects[] = new Placeable[selectedIndices.size()];
        int c = 0;
        for(Integer selIndex : selectedIndices) {
            selectedObjects[c] = worldObjects.get(selIndex).a;
            c++;
        }
        VisualOperation transformationOp = new VisualOperation(selected, selectedObjects);
        execute(transformationOp, inverseVisualOp, "Visual operation", true);
        inverseVisualOp = null;
    }
    /**
     * Returns the selected objects in selection order, the order used by snapshots and
     * duplication.
     */
    public Placeable[] getSelectedObjects() {
        Placeable objects[] = new Placeable[selectedIndices.size()];
        int c = 0;
        for(Integer selIndex : selectedIndices) {
            objects[c] = worldObjects.get(selIndex).a;
            c++;
        }
        return objects;
    }

    /**
     * Called when a map is entered: a new name clears the selection, a new name or forceReset
     * resets running instances, and a new map is loaded only if its file exists under res/maps.
     * Returns whether the name changed.
     */
    public static boolean spawnMap(String mapDataName, boolean forceReset) {
        boolean change = !Calc.equals(World.me.getCurrentMapData().name, mapDataName);
        if(change) {
            me.clearSelected();
        }
        if((forceReset || change) && me.instancesStarted) {
            me.resetInstances();
        }
        if(change && new File("res/maps/"+mapDataName+".dat").exists())
            loadMap(mapDataName, false);
        return change;
    }

    /**
     * Reports deselection for every selected object before clearing, so batched render units are
     * turned back on.
     */
    private void clearSelected() {
        for(Integer selIndex : selectedIndices) {
            Triplet<Placeable, Constructor<?>, Object[]> t = worldObjects.get(selIndex);
            notifySelect(t.a, false);
        }
        selectedIndices.clear();
    }

    /**
     * Selection is shown only for batched RenderUnitOwners, whose render units are turned off
     * while selected and on again when deselected; other objects and destroyed ones are ignored.
     */
    private void notifySelect(Placeable e, boolean select) {
        if(e.isDestroyed())
            return;
        if(e instanceof RenderUnitOwner && ((RenderUnitOwner)e).useBatchedRendering()) {
            for(RenderUnit u : ((RenderUnitOwner)e).getRenderUnits()) {
                assert u != null : "Bad RenderUnitOwner: "+e;
                u.setActive(!select);
            }
            return;
        }
    }

    /**
     * Prepares the world for play. Cave objects form a graph through their links; each region not
     * split by barriers gets its own section bit, and bit 0 covers regions with an entrance. Other
     * objects and the player then take masks from nearby cave objects, defaulting to bit 0, and
     * every StartResettable object is started.
     */
    public void startInstances() {
        //Preparation
        Player.me.canFly = true;
        // Player abilities and controls are turned on before any object starts.
        Player.me.canAttack = true;
        Player.me.controls = true;
        // Selected objects are shown normally during play.
        for(Integer selIndex : selectedIndices) {
            notifySelect(worldObjects.get(selIndex).a, false);
        }

        //Get some info on the non-cave objects
        System.out.print("Section analysis: ");
        GameStateManager.loadingScreen(0.70, "Analysis: Counting Cave Objects", true);
        ArrayList<CaveLinkable> caveObjects = new ArrayList<CaveLinkable>();
        ArrayList<Placeable> nonCaveObjects = new ArrayList<Placeable>();
        ArrayList<V3D> nonCaveObjectLocations = new ArrayList<V3D>();
        // Traversal flags are cleared and entrances are seeded with bit 0; SectionSeparators are
        // put at the front of the list so they are processed first.
        for(int i=0; i<worldObjects.size(); i++) {
            Triplet<Placeable, Constructor<?>, Object[]> p = worldObjects.get(i);
            if(p.a instanceof CaveLinkable) {
                CaveLinkable c = (CaveLinkable)p.a;
                c.setTraversed(false);
                if(!c.isTraversed()) {
                    c.setSectionMask(c.isEntrance() ? 1L : 0L);
                    if(c instanceof SectionSeparator) {
                        caveObjects.add(0, c);
                    }else {
                        caveObjects.add(c);
                    }
                }
            }else {
                nonCaveObjects.add(p.a);
                // Water is located by its centre rather than its position.
                if(p.a instanceof Water) {
                    //This selects the center of the water
                    Water w = (Water)p.a;
                    // Centre = position plus half of scale × repeat × size on x and y.
                    nonCaveObjectLocations.add(p.a.getPosition().clone().add(w.xScale/2*w.hRepeat*w.w, w.yScale/2*w.vRepeat*w.h, 0));
                }else {
                    nonCaveObjectLocations.add(p.a.getPosition());
                }
            }
        }
        System.out.print("Found "+caveObjects.size()+" cave objects and "+nonCaveObjects.size()+" non-cave objects. ");
        GameStateManager.loadingScreen(0.71, "Analysis: Cave Graph", true);

        // Get the union areas of the cave graph with masks
        int sectionCounter = 1; // Bit 0 is reserved for all surface areas
        Stack<CaveLinkable> sectionStack = new Stack<CaveLinkable>();
        Queue<CaveLinkable> sectionQueue = new LinkedList<CaveLinkable>();
        // Depth-first fill with an explicit stack. Every visited node, barriers included, is
        // queued to get the region's bit, but only non-barrier nodes are marked traversed and
        // spread to their links, so a barrier joins every region that reaches it and ends up with
        // several bits.
        for(CaveLinkable n : caveObjects) {
            //For every CaveLinkable object not already included, from the point to every reachable node
            // and mask them all together with the cumulative section counter
            CaveLinkable node = n;
            //The node may have been traversed from either being linked by a previous node or being a barrier
            if(!node.isTraversed() && !node.isBarrier()) {
                // Any entrance in the region makes it a surface region.
                boolean surface = false;
                sectionQueue.clear();
                sectionStack.clear();
                sectionStack.push(node);
                while(!sectionStack.isEmpty()) {
                    node = sectionStack.pop();
                    sectionQueue.offer(node);
                    if(!node.isBarrier()) {
                        surface |= node.isEntrance();
                        node.setTraversed(true);
                        for(Linkable l : node.getLinks()) {
                            if(l instanceof CaveLinkable && !((CaveLinkable)l).isTraversed()) {
                                sectionStack.push((CaveLinkable)l);
                            }
                        }
                    }
                }
                //Once the union area is established, mask it all together
                long mask;
                // Regions with an entrance share bit 0; each other region takes the next bit in
                // turn, starting at bit 1.
                if(surface) {
                    mask = 1L;
                }else {
                    mask = 1L << sectionCounter;
                    sectionCounter++;
                }
                // The bit is ORed into each queued node's existing mask, so entrances keep bit 0.
                while((node = sectionQueue.poll()) != null) {
                    node.setSectionMask(node.getSectionMask() | mask);
                }
            }
        }
        System.out.print("Discovered "+sectionCounter+" unique sections. ");
        // Use the mask to assign the masks to each of the other objects
        V3D[] nonCaveLocationsArray = new V3D[nonCaveObjectLocations.size()+1];
        // The last slot is left for the player, so the player gets a mask by the same rule as the
        // objects.
        nonCaveObjectLocations.toArray(nonCaveLocationsArray);
        System.out.print("Player is at: "+Player.me.pos+". ");
        nonCaveLocationsArray[nonCaveLocationsArray.length-1] = Player.me.pos;

        //Instantiate the masks of non-cave objects based on the cave objects near them
        GameStateManager.loadingScreen(0.72, "Analysis: Section Affilations", true);
        // getMasksFor fills fullMasks for every location; vetoMasks starts true everywhere and is
        // cleared for a location once a SectionSeparator gives it a non-zero mask.
        long fullMasks[] = new long[nonCaveLocationsArray.length];
        //Objects should use their new mask with the masks of section separators folded in if the object has no mask
        boolean vetoMasks[] = new boolean[nonCaveLocationsArray.length];
        Arrays.fill(vetoMasks, true);
        for(int i=0; i<caveObjects.size(); i++) {
            CaveLinkable n = caveObjects.get(i);
            n.getMasksFor(nonCaveLocationsArray, fullMasks, vetoMasks, 32);
            for(int j=0; j<nonCaveLocationsArray.length; j++) {
                if(vetoMasks[j] && n instanceof SectionSeparator && fullMasks[j]!=0L)
                    vetoMasks[j] = false;
            }
        }
        // A location no cave object reaches gets mask 1, the surface bit.
        for(int nci=0; nci<nonCaveLocationsArray.length; nci++) {
            long mask = fullMasks[nci];
            if(mask==0)
                mask = 1;
            if(nci==nonCaveLocationsArray.length-1) {
                Player.me.setSectionMask(mask);
            }else {
                nonCaveObjects.get(nci).setSectionMask(mask);
            }
        }
        System.out.println("Player mask: "+Long.toString(Player.me.getSectionMask(), 2)+". ");

        System.out.print("Starting instances... ");
        //Start all resettable objects
        for(int i=0; i<worldObjects.size(); i++) {
            Triplet<Placeable, Constructor<?>, Object[]> p = worldObjects.get(i);
            // Progress moves from 0.72 toward 0.99 as objects are started.
            GameStateManager.loadingScreen(0.72+0.27*i/worldObjects.size(), "Starting Objects", false);
            if(p.a instanceof StartResettable) {
                ((StartResettable)p.a).start();
            }
        }
        GameStateManager.loadingScreen(0.99, "Analysis: Octree", true);


        // The world uses the player's section mask from the start.
        World.me.clearForcedSectionMasks();
        World.me.setSectionMask(Player.me.getSectionMask());
        World.me.buildOctree();
        World.me.windManager.worldStarted();
        //Let all linkables send their initial messages
        for(Triplet<Placeable, Constructor<?>, Object[]> p : worldObjects) {
            // Initial messages are sent only after every object has started and the octree is
            // built.
            if(p.a instanceof Linkable) {
                ((Linkable)p.a).sendInitialMessage();
            }
        }
        instancesStarted = true;
        GameStateManager.loadingScreen(1, "", true);
        System.out.println("Done("+(System.currentTimeMillis()-Main.SYSTEM_START_TIME)+"ms since JVM started).");
    }

    /**
     * Rotates backups, then writes the map. backups[i] is only filled while the file before it
     * exists, so the chain stops at the first gap; a full chain loses its oldest copy, then each
     * file is renamed one slot up from the oldest down. With the map and .bak1 present, .bak1
     * becomes .bak2 and the map becomes .bak1.
     */
    public static void saveMap(String mapName) {
        OutputStream os = null;
        try {
            //File prepwork
            File backups[] = new File[NUM_BACKUPS+1];
            backups[0] = new File("res/maps/"+mapName+".dat");
            for(int i=1; i<backups.length && backups[i-1].exists(); i++) {
                backups[i] = new File("res/generated/"+mapName+".bak"+i);
            }

            // The oldest copy is deleted first so renaming into its slot can succeed.
            if(backups[backups.length-1] != null && backups[backups.length-1].exists() && !backups[backups.length-1].delete())
                System.err.println("There was a problem deleting oldest backup: "+backups[backups.length-1]);
            for(int i=backups.length-1; i>0; i--) {
                if(backups[i]!=null && !backups[i-1].renameTo(backups[i]))
                    System.err.println("There was a problem renaming backup: "+backups[i-1]+" to: "+backups[i]);
            }
            // Header: the byte 1, then the 11 characters of the version string one byte each;
            // loadMap skips the first byte and parses characters 8 to 10 as the version, here 5.
            os = new FileOutputStream("res/maps/"+mapName+".dat");
            String version = "VERSION_005";
            os.write(1);
            for(int i=0; i<version.length(); i++)
                os.write(version.charAt(i));
            System.out.print("Writing World Objects to "+mapName+".dat... ");
            Output objOut = new Output(os);
            // Always written with both compatible serializers, matching what loadMap uses for
            // version 5.
            Kryo kryo = getKryo(true, true);
            //First object is map data
            kryo.writeObject(objOut, World.me.getCurrentMapData());
            System.out.print("Size: "+me.worldObjects.size()+"... ");
            // The stream is the map data, then the object count, then each object's tagged records
            // in list order.
            kryo.writeObject(objOut, me.worldObjects.size());
            for(int i=0; i<me.worldObjects.size(); i++) {
                Triplet<Placeable, Constructor<?>, Object[]> p = me.worldObjects.get(i);
                System.out.print((p.a) + "... ");
                //Write object's instantiation data
                kryo.writeObject(objOut, CONSTRUCTOR_BEGIN_CHAR);
                // Constructor data is the class, the constructor's parameter types and the stored
                // arguments, which loadMap uses to find and call the same constructor.
                kryo.writeObject(objOut, p.a.getClass());
                kryo.writeObject(objOut, p.b.getParameterTypes());
                kryo.writeObject(objOut, p.c);
                //Write object's transformation data
                kryo.writeObject(objOut, TRANSFORMATION_BEGIN_STRING);
                // All transformation bits are written, so every kind of transformation data is
                // saved.
                kryo.writeObject(objOut, new Operation.Transformation.TransformationData(i, p.a, (byte)0xC7, false));
                //Write object's visual data if it has some
                if(p.a instanceof Placeable.VisualDataUser) {
                    // Visual, custom and link records are written only for objects of the matching
                    // kind.
                    kryo.writeObject(objOut, VISUAL_BEGIN_STRING);
                    kryo.writeObject(objOut, new Operation.VisualOperation.VisualData(i, p.a));
                }
                //Custom data
                if(p.a instanceof Customizable) {
                    kryo.writeObject(objOut, CUSTOM_BEGIN_STRING);
                    Enum[] params = ((Customizable)p.a).getParameterNames();
                    // The value count comes first and each value carries its class, since
                    // parameter types differ.
                    kryo.writeObject(objOut, params.length);
                    for(int j=0; j<params.length; j++) {
                        kryo.writeClassAndObject(objOut, ((Customizable)p.a).getParameterValue(params[j]));
                    }
                }
                //Link data
                if(p.a instanceof Linkable) {
                    // Link data lets loadMap restore links after all objects exist.
                    kryo.writeObject(objOut, LINK_BEGIN_STRING);
                    kryo.writeObject(objOut, new Operation.LinkOperation.LinkData((Linkable)p.a));
                }
            }
            System.out.println("Success.");
            if(me != null && me.editorUI != null)
                me.editorUI.message(mapName + " saved!");
            // Closing the Kryo output flushes buffered bytes to the file.
            objOut.close();
        }catch(IOException e) {
            System.err.println("Unexpected error while writing file.");
            e.printStackTrace();
        }finally {
            if(os!=null) {
                try {
                    os.close();
                }catch(IOException ex) {}
            }
        }
    }


    /**
     * Reads a map and either replaces the current objects or, with merge, appends to them. Every
     * record is parsed before any object is created, so a malformed file fails before the list
     * changes; then all objects are built, their data applied, and clashing names renamed. Returns
     * false after printing any error.
     */
    public static boolean loadMap(String name, boolean merge) {
        GameStateManager.loadingScreen(0, "Loading "+name, false);
        // The octree is destroyed for the load and rebuilt in the finally block whatever the
        // outcome.
        World.me.destroyOctree();
        InputStream is = null;
        try {
            is = new FileInputStream("res/maps/"+name+".dat");
            // The first header byte is skipped.
            is.read();
            char versionString[] = new char[11];//7+4
            for(int i=0; i<versionString.length; i++) {
                char c = (char)is.read();
                if(c>=(char)176)
                    c-=128;
                versionString[i] = c;
            }
            String version = new String(versionString);
            // Version number from characters 8 to 10; files before version 4 and 5 get the
            // non-compatible serializers.
            int versionIndex = Integer.parseInt(version.substring(8, 11));
            System.out.print(version+'('+versionIndex+')'+"... ");
            Kryo kryo = getKryo(versionIndex >= 4, versionIndex >= 5);
            System.out.print("Reading World Objects from "+is+"... ");
            Input objIn = new Input(is);
            // A missing map data or count means the file cannot be used and throws.
            MapData mapData = readKryoObject(kryo, objIn, MapData.class);
            if(mapData == null) {
                throw new IllegalArgumentException("Error: Could not locate the MapData");
            }
            Integer size = readKryoObject(kryo, objIn, int.class);
            if(size == null) {
                throw new IllegalArgumentException("Error: Could not locate the size of the instance list");
            }
            System.out.print("Expected size: "+size+"...");

            // The first tag must be the constructor tag; otherwise the loop reads no objects and
            // the count check fails.
            Character dataChar = readKryoObject(kryo, objIn, char.class);
            int count = 0;
            ConstructorInvoker consOps[] = new ConstructorInvoker[size];
            Operation.Transformation.TransformationData transOps[] = new Operation.Transformation.TransformationData[size];
            Operation.VisualOperation.VisualData visualOps[] = new Operation.VisualOperation.VisualData[size];
            Object customValues[][] = new Object[size][];
            Operation.LinkOperation.LinkData linkOps[] = new Operation.LinkOperation.LinkData[size];

            while(dataChar != null && dataChar.equals(CONSTRUCTOR_BEGIN_CHAR)) {
                GameStateManager.loadingScreen(0.15*count/size, "Loading "+name, false);
                // More records than the stored count are ignored with a warning.
                if(count>=size) {
                    System.err.println("Warning: Expected "+size+" object instances, but found more. They were ignored.");
                    break;
                }
                Class<?> cls = readKryoObject(kryo, objIn, Class.class);
                if(cls == null) {
                    throw new IllegalArgumentException("Error: could not parse the object's class at "+count);
                }
                Class[] types = readKryoObject(kryo, objIn, Class[].class);
                if(types == null) {
                    throw new IllegalArgumentException("Error: could not parse constructor parameter types at "+count+'('+cls+')');
                }
                Object[] params = readKryoObject(kryo, objIn, Object[].class);
                if(params == null) {
                    throw new IllegalArgumentException("Error: could not parse constructor parameter values at "+count+'('+cls+')');
                }
                //Backwards compatibility with StaticModel constructors
                if(cls == StaticModel.class) {
                    // Files naming StaticModel load as one of two classes, chosen by the type of
                    // its second constructor parameter.
                    cls = types[1] == HPRF.class ? FixedRotateableHPRF.class : FixedRotateableModel.class;
                }
                // If the constructor is missing, HPRF parameters are swapped for null Strings and
                // tried again; if that also fails a Dummy is created at the saved position when
                // the first argument is a V3D, or at the origin otherwise.
                try {
                    Constructor<?> c = cls.getConstructor(types);
                    consOps[count] = new ConstructorInvoker(c, params, true);
                }catch(Exception e) {
                    System.err.print("Could not find constructor for "+cls+" with types: "+Arrays.toString(types)+", ");
                    // tryAgain is set only when some parameter type is an HPRF type.
                    boolean tryAgain = false;
                    for(int ci=0; ci<types.length; ci++) {
                        if(HPRF.class.isAssignableFrom(types[ci])) {
                            types[ci] = String.class;
                            params[ci] = null;
                            tryAgain = true;
                        }
                    }
                    try {
                        if(tryAgain) {
                            System.err.print("Trying with null Strings for HPRFs... ");
                            Constructor<?> c = cls.getConstructor(types);
                            consOps[count] = new ConstructorInvoker(c, params, true);
                            System.err.println("... OK!");
                        }else throw e;
                    }catch(Exception e2) {
                        System.err.println("failed, using dummy.");
                        V3D p;
                        if(params[0] instanceof V3D) {
                            p = (V3D) params[0];
                        }else {
                            p = new V3D();
                        }
                        consOps[count] = new ConstructorInvoker(Dummy.class.getConstructor(V3D.class), new Object[]{p}, true);
                    }
                }

                // Reads tagged records until the next constructor tag or until the stream has no
                // bytes left.
                while((dataChar = readKryoObject(kryo, objIn, char.class))!=null && !dataChar.equals(CONSTRUCTOR_BEGIN_CHAR)) {
                    if(dataChar.equals(TRANSFORMATION_BEGIN_STRING)) {
                        Operation.Transformation.TransformationData trans;
                        // Files before version 2 store transformation data in an older form,
                        // converted here; visual data is converted the same way before version 3.
                        if(versionIndex < 2) {
                            trans = new Operation.Transformation.TransformationData(readKryoObject(kryo, objIn, Operation.Transformation.TDO.class));
                        }else {
                            trans = readKryoObject(kryo, objIn, Operation.Transformation.TransformationData.class);
                        }
                        if(trans == null) {
                            throw new IllegalArgumentException("Could not parse transformation data at "+count+'('+cls+')');
                        }
                        transOps[count] = trans;
                    }else if(dataChar.equals(VISUAL_BEGIN_STRING)) {
                        Operation.VisualOperation.VisualData visual;
                        if(versionIndex < 3) {
                            visual = new Operation.VisualOperation.VisualData(readKryoObject(kryo, objIn, Operation.VisualOperation.VDO.class));
                        }else{
                            visual = readKryoObject(kryo, objIn, Operation.VisualOperation.VisualData.class);
                        }
                        if(visual == null) {
                            throw new IllegalArgumentException("Could not parse visual data at "+count+'('+cls+')');
                        }
                        visualOps[count] = visual;
                    }else if(dataChar.equals(CUSTOM_BEGIN_STRING)) {
                        // Custom values are read with their classes, one per stored parameter.
                        Integer customLength = readKryoObject(kryo, objIn, int.class);
                        if(customLength == null) {
                            throw new IllegalArgumentException("Could not parse custom data list length at "+count+'('+cls+')');
                        }
                        customValues[count] = new Object[customLength];
                        for(int i=0; i<customLength; i++) {
                           customValues[count][i] = kryo.readClassAndObject(objIn);
                        }
                    }else if(dataChar.equals(LINK_BEGIN_STRING)) {
                        LinkData link = readKryoObject(kryo, objIn, LinkData.class);
                        if(link == null) {
                            throw new IllegalArgumentException("Could not parse link data length at "+count+'('+cls+')');
                        }
                        linkOps[count] = link;
                    }
                }
                System.out.print(cls.getSimpleName() + "... ");
                count++;
            }
            System.out.println("Success.");
            // A count mismatch throws, which the outer catch reports as a failed load.
            if(count != size) {
                throw new IllegalArgumentException("Warning: Expected "+size+" instances in list, but found "+count);
            }
            // The previous list is kept so a failed load can be rolled back.
            ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> oldInstances = me.worldObjects;
            int oldCount = oldInstances.size();
            if(!merge)
                me.worldObjects = new ArrayList<Triplet<Placeable, Constructor<?>, Object[]>>();
            MapData oldMapData = World.me.getCurrentMapData();
            try {
                //Queue the name setting to be done last
                Queue<Pair<Placeable, String>> objectsWithBadNames = new LinkedList<Pair<Placeable, String>>();
                // Height maps and water level are taken from the file only when replacing.
                if(!merge) {
                    World.me.rebuildHeightMaps(mapData, true);
                    World.me.setWaterZ(mapData.waterZ, false);
                }
                // On merge, names carrying the 0x40 bit that clash with existing objects are not
                // applied and get a unique name at the end.
                if(merge) {
                    for(int i=0; i<size; i++) {
                        if((transOps[i].mask & 0x40) != 0 && !me.isUniqueName(null, transOps[i].name)) {
                            System.err.println("Warning: Merged name is not unique: "+transOps[i].name+
                                    ", generating new name but cannot refactor scripts...");
                            transOps[i].skipApplyingName = true;
                        }
                    }
                }
                // Indices in the file start at 0, so merged data is shifted by the number of
                // existing objects.
                int offset;
                if(merge) {
                    offset = oldInstances.size();
                }else {
                    offset = 0;
                }
                // Every object is built before any data is applied, so link data can refer by
                // index to objects later in the file.
                for(int i=0; i<consOps.length; i++) {
                    GameStateManager.loadingScreen(0.3+i/(double)consOps.length*0.2, "Creating Objects", false);
                    consOps[i].apply(me, true);
                }
                // Failures in transformation or visual data are printed and loading goes on;
                // custom data on a non-Customizable object aborts the whole load.
                for(int i=0; i < size; i++) {
                    GameStateManager.loadingScreen(0.5+i/(double)consOps.length*0.2, "Configuring Objects", false);
                    try {
                        if(transOps[i] != null) {
                            transOps[i].offset(offset);
                            transOps[i].apply(me);
                            if(transOps[i].skipApplyingName)
                                objectsWithBadNames.add(new Pair<Placeable, String>(me.worldObjects.get(transOps[i].objectIndex).a, transOps[i].name));
                        }
                    }catch(Exception e) {
                        System.err.println("There was a problem applying: "+transOps[i]);
                        e.printStackTrace();
                    }
                    try {
                        if(visualOps[i] != null) {
                            visualOps[i].offset(offset);
                            visualOps[i].apply(me);
                        }
                    }catch(Exception e) {
                        System.err.println("There was a problem applying: "+visualOps[i]);
                        e.printStackTrace();
                    }
                    // The object for file record i sits at offset + i, since objects were appended
                    // in file order.
                    if(customValues[i] != null) {
                        Placeable p = me.worldObjects.get(offset+i).a;
                        if(!(p instanceof Customizable))
                            throw new OperationFailedException("Error: "+p+" has custom data but is not customizable");
                        Enum customNames[] = ((Customizable)p).getParameterNames();
                        if(customNames.length != customValues[i].length) {
                            System.err.println("Warning: "+p+" has "+customNames.length+" custom parameters, but the file contains "+customValues[i].length+" custom parameters");
                        }
                        // Only as many parameters as both sides have are applied; NullTuple values
                        // are skipped and type mismatches are printed.
                        for(int j=0; j<Math.min(customValues[i].length, customNames.length); j++) {
                            try{
                                if(!(customValues[i][j] instanceof NullTuple)) {
                                    ((Customizable)p).setParameterValue(customNames[j], customValues[i][j]);
                                }
                            }catch(ClassCastException e) {//Weird type mismatches using Kryo
                                System.err.println("Error: Could not assign custom parameter value from file: ");
                                e.printStackTrace();
                            }
                        }
                    }
                    // Link data is applied with the same offset as the other records.
                    if(linkOps[i] != null) {
                        linkOps[i].offset(offset);
                        linkOps[i].apply(me);
                    }
                }
                // Names are assigned last so uniqueness is checked against every loaded name.
                Pair<Placeable, String> objectWithBadName;
                while((objectWithBadName = objectsWithBadNames.poll())!=null)
                    objectWithBadName.a.setName(me.getUniqueName(objectWithBadName.a, objectWithBadName.b));
                //Destroy the old ones if we're replacing the map
                if(!merge) {
                    // When replacing, the old objects are destroyed only after the new ones loaded
                    // successfully.
                    for(Triplet<Placeable, Constructor<?>, Object[]> ps : oldInstances)
                        ps.a.destroy();
                }
            }catch(OperationFailedException e) {
                //If an operation fails to apply, destroy all the ones we created and keep the old ones.
                for(int i=me.worldObjects.size()-1; i>=(merge ? oldCount : 0); i--)
                    me.worldObjects.remove(i).a.destroy();
                // Rollback restores the previous list, height maps and water level, then rethrows
                // so the outer catch reports the load as failed.
                me.worldObjects = oldInstances;
                World.me.rebuildHeightMaps(oldMapData, false);
                World.me.setWaterZ(oldMapData.waterZ, false);
                throw new IllegalArgumentException("Could not complete the loaded operations... ", e);
            }
            // Reached only after a successful load.
            objIn.close();
            return true;
        }catch(Exception e) {
            // Any failure, including the rethrown rollback, shows a corrupt-map message and
            // returns false.
            System.err.println("Unexpected error while reading file.");
            if(me!=null && me.editorUI!=null)
                me.editorUI.message("MapData " + name + " is corrupt and could not be loaded.");
            e.printStackTrace();
            return false;
        }finally {
            // Rebuilt in every case, so the world always has an octree after loadMap returns.
            World.me.buildOctree();
            if(is!=null) {
                try {
                    is.close();
                }catch(IOException ex) {}
            }
        }
    }

    /**
     * Returns null when no bytes are left, which callers treat as the end of the data; Kryo errors
     * are rethrown with the stream position and the expected class.
     */
    private static <T> T readKryoObject(Kryo kryo, Input objIn, Class<T> type) throws IOException {
        // Null means no more data rather than a stored null.
        if(objIn.available()<=0)
            return null;
        try{
            return (T) kryo.readObject(objIn, type);
        }catch(KryoException e) {
            throw new KryoException("Kryo error at "+objIn.position()+" for class "+type.getSimpleName()+": "+e.getMessage(), e);
        }
    }

    public void mapDataChanged(MapData newData) {
        if(editorUI!=null)
            editorUI.mapDataChanged(newData);
    }

    /**
     * Makes a name unique among world objects. Characters other than letters, digits and
     * underscores are removed, leading characters that cannot start a Java identifier are dropped,
     * and an empty result becomes "object". If taken, a five-character suffix starting with an
     * underscore is stripped and _0001, _0002 and so on are tried: "Tree #2" becomes "Tree2", or
     * "Tree2_0001" if that is taken.
     */
    public String getUniqueName(Placeable src, String defaultName) {
        //Get java identifier -ish
        if(defaultName.length()>=5 && defaultName.charAt(defaultName.length()-5) == '.') {
            defaultName = defaultName.substring(0, defaultName.length()-5)+'.'+defaultName.substring(defaultName.length()-4);
        }
        // Underscores are kept, so a _NNNN suffix survives this step.
        defaultName = defaultName.replaceAll("[^A-Za-z0-9_]+", "");
        //If the first character is not a valid first character, remove it
        while(defaultName.length() > 0 && !Character.isJavaIdentifierStart(defaultName.charAt(0))) {
            defaultName = defaultName.substring(1);
        }
        // Names made only of removed characters fall back to "object".
        if(defaultName.isEmpty())
            defaultName = "object";
        if(isUniqueName(src, defaultName))
            return defaultName;
        // Stripping the old suffix keeps counting from the base name instead of adding a second
        // suffix.
        if(defaultName.length()>=5 && defaultName.charAt(defaultName.length()-5) == '_')
            defaultName = defaultName.substring(0, defaultName.length()-5);
        DecimalFormat f = new DecimalFormat("0000");
        int cnt = 1;
        while(!isUniqueName(src, defaultName + "_" + f.format(cnt))) {
            cnt++;
        }
        defaultName += "_" + f.format(cnt);
        return defaultName;
    }

    /**
     * Valid names follow Java identifier character rules; null and empty are invalid.
     */
    public static boolean isValidName(String name) {
        if(name == null || name.isEmpty())
            return false;
        if(Character.isJavaIdentifierStart(name.charAt(0))) {
            for(int i=1; i<name.length(); i++) {
                if(!Character.isJavaIdentifierPart(name.charAt(i)))
                    return false;
            }
        }else {
            return false;
        }
        return true;
    }

    /**
     * src is skipped so an object does not clash with its own name; with null every object is
     * compared, and objects without a name never clash.
     */
    public boolean isUniqueName(Placeable src, String name) {
        ArrayList<Triplet<Placeable, Constructor<?>, Object[]>> ps = getSelectableObjects();
        for(int i=0; i<ps.size(); i++) {
            Triplet<Placeable, Constructor<?>, Object[]> p = ps.get(i);
            if(p.a != src && p.a.getName() != null && p.a.getName().equals(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null until editing has been enabled once.
     */
    public ArrayList<Class<? extends Placeable>> getPlaceableClasses() {
        return placeableClasses;
    }
}
