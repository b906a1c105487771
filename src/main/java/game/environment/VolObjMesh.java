/*
 * Represents a piece of world terrain built from a triangle mesh. It loads a main model and an
 * optional low-poly model by file name, bakes the orientation axes and per-axis scale into each
 * model's transformed vertex and normal arrays, and caches pos-relative bounds and one face normal
 * per triangle of the main model. Those cached bounds and normals drive the point-in-volume test
 * (getMasksFor), the ground-height query (getGround) and the sphere collision pass
 * (testCollisions), which uses an octree of triangle boxes only for large meshes. Texture
 * coordinates come either from the models' own materials or from cave or terrain generators.
 * Render units are built lazily through OpaqueGeometryBatcher and refreshed whenever
 * transformationChanged or step marks them outdated.
 */
package game.environment;

import game.Entity;
import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.MatrixStack;
import graphics.Model;
import graphics.Tex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import main.Main;

import mechanics.AABB;
import mechanics.MotionAxis;
import mechanics.Octree;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.ThreePassCollisionListener;
import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.Calc;
import util.IterableIterator;
import util.PN;
import util.Pair;
import util.SP;
import util.V3D;

/**
 * A terrain entity made of a triangle mesh loaded from a Wavefront .obj file,
 * with an optional low-poly model. Collision and ground queries work on the
 * transformed triangles; large meshes use an octree for collision lookups.
 * Geometry is rendered through the OpaqueGeometryBatcher, either batched
 * or immediately.
 */
public class VolObjMesh extends Entity
        implements RegisteredTerrain.MovableTerrain, Scaleable, RegisteredTerrain.NoisyTerrain,
        FreeRotateable, ModelExchangeable, Colorable, Texturable.TextureRepeatable,
        Texturable.TextureAnimatable, RenderUnitOwner {
    /**
     * Texture coordinate source for each model slot. OFF and PLAIN restore the model's own
     * coordinates, but PLAIN turns materials off so the entity texture is drawn instead. CAVE and
     * TERRAIN replace the coordinates with generated ones and draw with a shared world texture.
     */
    public static enum TEXGEN {
        OFF,
        CAVE,
        TERRAIN,
        PLAIN
    }

    /**
     * Bit flags that select which model slot loadModels and genTexCoords act on; MASK_ALL has
     * every bit set, so both slots are handled.
     */
    public static int MASK_MODEL = 1;
    public static int MASK_LOWPOLYMODEL = 2;
    public static int MASK_ALL = 0xFFFFFFFF;

    // Mesh model and auxiliary models
    protected Model model, lowPolyModel;

    // Orientation axes and spin rotation
    protected V3D x, y, z, spinAxis;
    /**
     * Angle used with spinAxis to build spinMatrix. When nonzero, step rotates the three axes by
     * spinMatrix each tick, and testCollisions uses the same matrix to give each triangle corner a
     * rotational velocity.
     */
    protected float spin;
    /**
     * Null whenever spinAxis is null; it is rebuilt only in setSpin.
     */
    protected float[][] spinMatrix;
    /**
     * Third scale factor beside the inherited xScale and yScale; all three are applied only when
     * transformModel runs.
     */
    protected float zScale;

    // Motion axis
    protected MotionAxis motionAxis;

    /**
     * Null until validateRenderUnits obtains units from the batcher, and set back to null when
     * they are destroyed, so the next validation requests new ones.
     */
    private RenderUnit renderUnits[];
    /**
     * Set whenever position, transformation or texture state changes; validateRenderUnits clears
     * it after pushing the current matrices into the units.
     */
    private boolean outdated = true;

    /**
     * Two entries: index 0 for the main model and index 1 for the low-poly model, matching the
     * slot numbers used by setModel, getMTL and texGenTexture.
     */
    protected TEXGEN texgen[];

    // Only valid for texgen mode
    protected Tex texGenTexture[] = new Tex[2];

    /**
     * Texture repeat factors. They are used only when slot 0 is PLAIN with a texture, where any
     * value other than 1 adds a scaling texture matrix.
     */
    protected float hRepeat = 1, vRepeat = 1;

    // Internals
    protected String objName, lowPolyObjName, mtl, lowPolyMTL;
    /**
     * Bounds of the main model's transformed vertices relative to pos. optimize recomputes them,
     * and every world-space test adds pos to them first.
     */
    protected float minX, minY, minZ, maxX, maxY, maxZ;
    /**
     * Scratch vectors shared by optimize, getMasksFor, getGround and testCollisions, so each of
     * these overwrites whatever the others left in them.
     */
    protected V3D c0 = new V3D(), c1 = new V3D(), c2 = new V3D();
    /**
     * c3 to c5 receive copies of c0 to c2 for each collisionTriangle call, so the vectors handed
     * out are not the scratch vectors the loop keeps reusing.
     */
    protected V3D c3 = new V3D(), c4 = new V3D(), c5 = new V3D();
    /**
     * One unit face normal per triangle of the main model, filled by optimize. The sign of its z
     * decides whether a triangle counts as a floor or a ceiling in getMasksFor and getGround.
     */
    protected V3D normals[];

    // Used for large meshes
    protected Octree<AABBTriangle> octree;

    /**
     * Fixed at construction. When false, render draws the units immediately each frame instead of
     * leaving them to the batcher.
     */
    protected final boolean batchedRendering;

    /**
     * Uses MotionAxis.NONE and, through the next constructor, batched rendering.
     */
    public VolObjMesh(V3D pos, @PN("obj model")@SP.OBJ@SP.NonNull String objName, @PN("lowpoly model")@SP.OBJ String lowPolyObjName, @PN("scale") double scale, @PN("texgen") TEXGEN texgen) {
        this(pos, objName, lowPolyObjName, scale, texgen, MotionAxis.NONE);
    }

    /**
     * Defaults to batched rendering.
     */
    public VolObjMesh(V3D pos, @PN("obj model")@SP.OBJ@SP.NonNull String objName, @PN("lowpoly model")@SP.OBJ String lowPolyObjName, @PN("scale") double scale, @PN("texgen") TEXGEN texgen, @PN("Motion Axis") MotionAxis motionAxis) {
        this(pos, objName, lowPolyObjName, scale, texgen, motionAxis, true);
    }

    /**
     * A null texgen falls back to OFF, and the single scale is copied to all three axes. Loading
     * and texture generation run last, after the name fields are set, because loadModels reads
     * objName and lowPolyObjName.
     */
    public VolObjMesh(V3D pos, @PN("obj model")@SP.OBJ@SP.NonNull String objName, @PN("lowpoly model")@SP.OBJ String lowPolyObjName, @PN("scale") double scale, @PN("texgen") TEXGEN texgen, @PN("Motion Axis") MotionAxis motionAxis, @PN("Batch Render") boolean batchedRendering) {
        super(pos, 2147483636);
        this.batchedRendering = batchedRendering;
        if(texgen == null)
            texgen = TEXGEN.OFF;
        this.x = V3D.X.clone();
        this.y = V3D.Y.clone();
        this.z = V3D.Z.clone();
        this.spinAxis = null;
        this.spin = 0;
        this.motionAxis = motionAxis;
        this.xScale = (float)scale;
        this.yScale = (float)scale;
        this.zScale = (float)scale;
        // Both slots start with the same mode; setModel can change each one separately afterwards.
        this.texgen = new TEXGEN[2];
        Arrays.fill(this.texgen, texgen);
        // The entity is registered before loadModels runs, so at this point model, bounds and
        // normals are still unset.
        World.me.addTerrain(this);

        this.objName = objName;
        this.lowPolyObjName = lowPolyObjName;
        // loadModels has to precede genTexCoords, which reads model and lowPolyModel.
        loadModels(MASK_ALL);
        genTexCoords(MASK_ALL);
    }

    /**
     * For each slot selected in mask, resolves the named model, switches to a fresh unused
     * instance when the resolved model differs from the current one, and bakes the current axes
     * and scale into it. Only the main model is followed by optimize, so bounds, normals and
     * octree always describe slot 0.
     */
    private void loadModels(int mask) {
        if((mask & MASK_MODEL) != 0) {
            Model newModel = Model.get(objName, null, mtl);
            // A missing main model is replaced by tetrahedron.obj and objName is rewritten to
            // match, so slot 0 is not left null by a bad name.
            if(newModel == null) {
                System.err.println("Warning: The model " + objName + " does not exist!");
                objName = "tetrahedron.obj";
                newModel = Model.get(objName, null, mtl);
                assert newModel != null : "ERROR: tetrahedron.obj must exist!";
            }

            // Models are compared by Model.id, so reloading the same file keeps the current
            // instance. A replaced instance is handed back by clearing isInUse before an unused
            // copy is taken.
            if(Model.id(model) != Model.id(newModel)) {
                if(model != null)
                    model.isInUse = false;

                model = Model.getUnusedInstance(newModel, null, mtl, true);
                assert model != null : "ERROR: Copy of non-null model became null!";
            }

            // Runs even when the instance did not change, because axes or scale may differ from
            // when it was last baked.
            transformModel(model);
            optimize();
        }

        // A null lowPolyObjName empties the slot. Whatever Model.get returned is then passed to
        // getUnusedInstance, and the null check below covers the case where no low-poly model
        // results.
        if((mask & MASK_LOWPOLYMODEL) != 0) {
            Model oldModel = lowPolyModel;
            if(lowPolyObjName == null)
                lowPolyModel = null;
            else
                lowPolyModel = Model.get(lowPolyObjName, null, lowPolyMTL);

            if(oldModel != lowPolyModel) {
                if(oldModel != null)
                    oldModel.isInUse = false;

                lowPolyModel = Model.getUnusedInstance(lowPolyModel, null, lowPolyMTL, true);
            }

            if(lowPolyModel != null)
                transformModel(lowPolyModel);
        }
    }

    /**
     * Wraps one triangle index as a box for the octree. Each bound is read live from the main
     * model's transformed vertices, so boxes are relative to pos and follow whatever the model
     * currently holds. Vertex v's coordinates sit at vertices[v*3..v*3+2], and triangle t's vertex
     * indices sit at triangles[t*3..t*3+2].
     */
    private class AABBTriangle implements AABB {
        final int triangleIndex;

        public AABBTriangle(int i) {
            triangleIndex = i;
        }

        @Override
        public Double getMinimumX() {
            float vertices[] = model.getTransformedVertices();
            int triangles[] = model.getTriangleIndices();
            // Example: for triangleIndex 2 with indices {7, 8, 9} at triangles[6..8], this takes
            // the minimum of vertices[21], vertices[24] and vertices[27].
            return (double)Calc.min(vertices[triangles[triangleIndex*3+0]*3],
                    vertices[triangles[triangleIndex*3+1]*3],
                    vertices[triangles[triangleIndex*3+2]*3]);
        }

        @Override
        public Double getMinimumY() {
            float vertices[] = model.getTransformedVertices();
            int triangles[] = model.getTriangleIndices();
            // The offset +1 selects each corner's y coordinate; the z getters use +2.
            return (double)Calc.min(vertices[triangles[triangleIndex*3+0]*3+1],
                    vertices[triangles[triangleIndex*3+1]*3+1],
                    vertices[triangles[triangleIndex*3+2]*3+1]);
        }

        @Override
        public Double getMinimumZ() {
            float vertices[] = model.getTransformedVertices();
            int triangles[] = model.getTriangleIndices();
            return (double)Calc.min(vertices[triangles[triangleIndex*3+0]*3+2],
                    vertices[triangles[triangleIndex*3+1]*3+2],
                    vertices[triangles[triangleIndex*3+2]*3+2]);
        }

        @Override
        public Double getMaximumX() {
            float vertices[] = model.getTransformedVertices();
            int triangles[] = model.getTriangleIndices();
            return (double)Calc.max(vertices[triangles[triangleIndex*3+0]*3],
                    vertices[triangles[triangleIndex*3+1]*3],
                    vertices[triangles[triangleIndex*3+2]*3]);
        }

        @Override
        public Double getMaximumY() {
            float vertices[] = model.getTransformedVertices();
            int triangles[] = model.getTriangleIndices();
            return (double)Calc.max(vertices[triangles[triangleIndex*3+0]*3+1],
                    vertices[triangles[triangleIndex*3+1]*3+1],
                    vertices[triangles[triangleIndex*3+2]*3+1]);
        }

        @Override
        public Double getMaximumZ() {
            float vertices[] = model.getTransformedVertices();
            int triangles[] = model.getTriangleIndices();
            return (double)Calc.max(vertices[triangles[triangleIndex*3+0]*3+2],
                    vertices[triangles[triangleIndex*3+1]*3+2],
                    vertices[triangles[triangleIndex*3+2]*3+2]);
        }
    }

    /**
     * Recomputes the pos-relative bounds over every transformed vertex of the main model, one face
     * normal per triangle and, for large meshes, the octree. It must run after any re-transform of
     * the main model so that these three stay in step with the vertex data.
     */
    private void optimize() {
        // Compute bounds
        minX = Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        minZ = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
        maxZ = -Float.MAX_VALUE;
        // One normal slot per triangle, since each triangle takes three indices.
        normals = new V3D[model.getTriangleIndices().length / 3];

        float vertices[] = model.getTransformedVertices();
        for(int i = 0; i < vertices.length; i += 3) {
            if(vertices[i + 0] < minX)
                minX = vertices[i + 0];
            if(vertices[i + 1] < minY)
                minY = vertices[i + 1];
            if(vertices[i + 2] < minZ)
                minZ = vertices[i + 2];
            if(vertices[i + 0] > maxX)
                maxX = vertices[i + 0];
            if(vertices[i + 1] > maxY)
                maxY = vertices[i + 1];
            if(vertices[i + 2] > maxZ)
                maxZ = vertices[i + 2];
        }

        ArrayList<AABBTriangle> aabbs;
        // The octree is built only when the summed extents exceed 4096. For example, a 3000 by
        // 1000 by 200 mesh sums to 4200 and gets one, while 2000 by 1000 by 500 sums to 3500 and
        // does not, which leaves testCollisions scanning every triangle.
        if(maxX - minX + (maxY - minY) + (maxZ - minZ) > 4096)
            aabbs = new ArrayList<AABBTriangle>();
        else
            aabbs = null;

        int triangles[] = model.getTriangleIndices();
        int nTriangles = triangles.length / 3;
        for(int i = 0; i < nTriangles; i++) {
            // pos is added here, but the normal depends only on differences between corners, so
            // the offset does not affect it.
            c0.set(pos.p[0] + vertices[triangles[i*3+0]*3+0],
                    pos.p[1] + vertices[triangles[i*3+0]*3+1],
                    pos.p[2] + vertices[triangles[i*3+0]*3+2]);
            c1.set(pos.p[0] + vertices[triangles[i*3+1]*3+0],
                    pos.p[1] + vertices[triangles[i*3+1]*3+1],
                    pos.p[2] + vertices[triangles[i*3+1]*3+2]);
            c2.set(pos.p[0] + vertices[triangles[i*3+2]*3+0],
                    pos.p[1] + vertices[triangles[i*3+2]*3+1],
                    pos.p[2] + vertices[triangles[i*3+2]*3+2]);
            // The normal is the normalized cross product of the edges c1-c0 and c2-c0, so its
            // direction follows winding order. For example, corners (0,0,0), (1,0,0) and (0,1,0)
            // give a unit normal along the z axis.
            normals[i] = c1.clone().sub(c0).setCross(c2.clone().sub(c0)).normalize();

            if(aabbs != null)
                aabbs.add(new AABBTriangle(i));
        }

        if(aabbs != null)
            octree = new Octree<AABBTriangle>(aabbs, new V3D(minX + maxX, minY + maxY, minZ + maxZ).multiply(0.5), new V3D(maxX - minX, maxY - minY, maxZ - minZ).multiply(0.5), 4);
        else
            octree = null;
    }

    /**
     * Returns both instances to the pool by clearing isInUse and drops the face normals. revive
     * reloads the models, and that reload recomputes normals, bounds and octree.
     */
    private void freeModels() {
        if(model != null)
            model.isInUse = false;
        model = null;

        if(lowPolyModel != null)
            lowPolyModel.isInUse = false;
        lowPolyModel = null;

        normals = null;
    }

    /**
     * For each selected slot, either restores the model's own coordinates and material (OFF,
     * PLAIN) or generates coordinates (CAVE, TERRAIN). It also records in texGenTexture which
     * shared texture that slot is drawn with. Slot 1 model work is skipped when there is no
     * low-poly name, but texGenTexture[1] is still set.
     */
    protected void genTexCoords(int mask) {
        if((mask & MASK_MODEL) != 0) {
            if(texgen[0] == TEXGEN.OFF || texgen[0] == TEXGEN.PLAIN) {
                model.restoreTexCoords();

                // A null mtl means the model's default material library is used.
                if(mtl == null)
                    model.setMaterial(model.getDefaultMTLLib());
                else
                    model.setMaterial(mtl);

                // PLAIN keeps the restored coordinates but turns materials off, so the entity
                // texture chosen in validateRenderUnits is drawn instead.
                model.useMaterials = texgen[0] == TEXGEN.OFF;
                texGenTexture[0] = null;
            } else if(texgen[0] == TEXGEN.CAVE) {
                genCaveTexCoords(model);
                texGenTexture[0] = World.caveTexture;
            } else if(texgen[0] == TEXGEN.TERRAIN) {
                genTerrainTexCoords(model, pos);
                texGenTexture[0] = World.terrainTexture;
            } else {
                System.err.println("Texgen " + texgen + " not implemented...");
            }
        }

        if((mask & MASK_LOWPOLYMODEL) != 0) {
            if(texgen[1] == TEXGEN.OFF || texgen[1] == TEXGEN.PLAIN) {
                if(lowPolyObjName != null) {
                    lowPolyModel.restoreTexCoords();
                    if(lowPolyMTL == null)
                        lowPolyModel.setMaterial(lowPolyModel.getDefaultMTLLib());
                    else
                        lowPolyModel.setMaterial(lowPolyMTL);
                    lowPolyModel.useMaterials = texgen[1] == TEXGEN.OFF;
                }
                texGenTexture[1] = null;
            } else if(texgen[1] == TEXGEN.CAVE) {
                if(lowPolyObjName != null)
                    genCaveTexCoords(lowPolyModel);
                texGenTexture[1] = World.caveTexture;
            } else if(texgen[1] == TEXGEN.TERRAIN) {
                if(lowPolyObjName != null)
                    genTerrainTexCoords(lowPolyModel, pos);
                texGenTexture[1] = World.terrainTexture;
            } else {
                System.err.println("Texgen " + texgen + " not implemented...");
            }
        }
    }

    /**
     * Builds per-vertex coordinates from transformed positions and normals. The last coordinate is
     * a shade value driven by the averaged normal z of all vertices at exactly the same position,
     * and it is forced to 0 for vertices in a group named end (case-insensitive). With 3D
     * textures, the first two coordinates are planar. The averaging compares every pair of
     * vertices, so its cost grows with the square of the vertex count.
     */
    public static void genCaveTexCoords(Model model) {
        float vertices[] = model.getTransformedVertices();
        float vertexNormals[] = model.getTransformedNormals();
        // One coordinate per vertex without 3D textures and three with them; the array holds
        // nTexCoords floats per vertex.
        int nTexCoords = Main.gfxSettings.use3DTextures ? 3 : 1;
        float vertexTexCoords[] = new float[nTexCoords * vertices.length / 3];
        // Stays -1 when no vertex group is named end.
        int endGroupIndex = -1;
        for(int i = 0; i < model.getVertexGroups().length; i++)
            if (model.getVertexGroups()[i].toLowerCase().equals("end")) {
                endGroupIndex = i;
                break;
            }
        for(int i = 0; i < vertices.length / 3; i++) {
            float accuNormal = 0;
            int nNormals = 0;
            // Matching uses exact float equality, so vertices duplicated across split faces share
            // one averaged normal z. nNormals is at least 1 because each vertex matches itself.
            for(int j = 0; j < vertices.length / 3; j++)
                if(vertices[j*3] == vertices[i*3] &&
                        vertices[j*3+1] == vertices[i*3+1] &&
                        vertices[j*3+2] == vertices[i*3+2]) {
                    accuNormal += vertexNormals[j*3+2];
                    nNormals++;
                }
            accuNormal /= nNormals;
            boolean isEnd = false;
            int vGroups[] = model.getVertexGroupMemberships()[i];
            for(int j = 0; j < vGroups.length; j++)
                if(vGroups[j] == endGroupIndex) {
                    isEnd = true;
                    break;
                }

            float texZ;
            if(isEnd)
                texZ = 0f;
            else
                texZ = 0.25f + 0.75f * (float)(0.5 - Math.cos((0.5 - accuNormal / 2) * Math.PI) / 2);
            if(nTexCoords == 3) {
                // The z term is added to both planar coordinates. For example, a vertex at (352,
                // 0, 1080) gets the pair (2, 1).
                vertexTexCoords[i*3+0] = vertices[i*3+0]*1f/352 + vertices[i*3+2]/1080f*1;
                vertexTexCoords[i*3+1] = vertices[i*3+1]*1f/352 + vertices[i*3+2]/1080f*1;
                vertexTexCoords[i*3+2] = texZ;
            } else
                vertexTexCoords[i] = texZ;
        }
        model.setTexCoords(vertexTexCoords, nTexCoords);
        model.useMaterials = false;
    }

    /**
     * Asks the world for coordinates at each vertex's world position (pos plus the transformed
     * vertex), passing the vertex normal z and the entity's x and y, and copies the first
     * nTexCoords values. Vertices in the end group get their last coordinate overwritten with 0.6.
     * Because pos is an input, the result changes when the entity moves.
     */
    public static void genTerrainTexCoords(Model model, V3D pos) {
        float vertices[] = model.getTransformedVertices();
        float normals[] = model.getTransformedNormals();
        int nTexCoords = Main.gfxSettings.use3DTextures ? 3 : 1;
        float vertexTexCoords[] = new float[nTexCoords * vertices.length / 3];
        int endGroupIndex = -1;
        for(int i = 0; i < model.getVertexGroups().length; i++)
            if (model.getVertexGroups()[i].toLowerCase().equals("end")) {
                endGroupIndex = i;
                break;
            }
        for(int i = 0; i < vertices.length / 3; i++) {
            boolean isEnd = false;
            if(endGroupIndex != -1) {
                int vGroups[] = model.getVertexGroupMemberships()[i];
                for(int j = 0; j < vGroups.length; j++)
                    if(vGroups[j] == endGroupIndex)
                        isEnd = true;
            }
            // getMapTexGen has to return at least nTexCoords values, since they are copied
            // straight into the vertex's slot at i*nTexCoords.
            float tex[] = World.me.getMapTexGen(pos.p[0] + vertices[i*3+0], pos.p[1] + vertices[i*3+1], pos.p[2] + vertices[i*3+2], normals[i*3+2], pos.x(), pos.y());
            if(isEnd)
                tex[nTexCoords-1] = 0.6f;
            System.arraycopy(tex, 0, vertexTexCoords, i*nTexCoords, nTexCoords);
        }
        model.setTexCoords(vertexTexCoords, nTexCoords);
        model.useMaterials = false;
    }

    /**
     * Runs once per tick. A PLAIN slot with a moving multi-frame texture raises bit 8, so render
     * units are rebuilt with the new frame. Any speed marks the units outdated, so their
     * translation is refreshed. A spin rotates the three axes by spinMatrix and then raises bit 4,
     * which re-bakes the models, regenerates texture coordinates and recomputes bounds, normals
     * and octree. Spin advances only while this entity's section mask overlaps the world's.
     */
    @Override
    public void step() {
        super.step();
        if(texgen[0] == TEXGEN.PLAIN && imageSpeed != 0 &&
                tex != null && tex.length > 1)
            transformationChanged((byte) 8);
        if(!speed.isZero())
            outdated = true;
        if(spin != 0 && (getSectionMask() & World.me.getSectionMask()) != 0) {
            x.postMultiply(spinMatrix);
            y.postMultiply(spinMatrix);
            z.postMultiply(spinMatrix);
            transformationChanged((byte) 4);
        }
    }

    /**
     * Copies the axis instead of keeping the caller's vector, reusing the existing copy when there
     * is one. The matrix is built once, here, from the axis and -spin, so a new spin value must
     * come through this method to affect rotation.
     */
    public void setSpin(V3D axis, float spin) {
        if(axis == null)
            spinAxis = null;
        else if(spinAxis == null)
            spinAxis = axis.clone();
        else
            spinAxis.set(axis);
        this.spin = spin;
        if(spinAxis == null)
            spinMatrix = null;
        else
            spinMatrix = Calc.makeEulerMatrix(spinAxis.toFloat(), -spin);
    }

    public V3D getSpinAxis() {
        return spinAxis;
    }

    public float getSpin() {
        return spin;
    }

    /**
     * Single-point form of getMasksFor with the veto flag set; any nonzero mask bit counts as
     * inside.
     */
    public boolean isInside(V3D position, double slack) {
        long b[] = new long[1];
        getMasksFor(new V3D[] { position }, b, new boolean[] { true }, slack);
        if(b[0] != 0)
            return true;
        else
            return false;
    }

    /**
     * ORs the new masks into buffer, so results from several terrains can accumulate; buffer must
     * be at least as long as positions.
     */
    public void getMasksFor(V3D positions[], long buffer[], boolean vetoMasks[], double slack) {
        long result[] = getMasksFor(positions, vetoMasks, slack);
        for(int i = 0; i < positions.length; i++)
            buffer[i] |= result[i];
    }

    /**
     * Decides for each position whether it lies inside the closed volume of the mesh. First, each
     * triangle is projected onto the xy plane, and for every position over it the surface height
     * there and whether the position lies on the triangle's inner side are recorded. Then the
     * encounters are sorted by height, and the nearest surfaces below and above decide the result.
     */
    @SuppressWarnings("unchecked")
    public long[] getMasksFor(V3D positions[], boolean vetoMasks[], double slack) {
        long result[] = new long[positions.length];

        ArrayList<Pair<Double, Boolean>> allEncounters[];
        allEncounters = new ArrayList[positions.length];
        boolean anyGood = false;

        for(int i = 0; i < positions.length; i++) {
            // Positions whose vetoMasks entry is false, or that lie outside the x/y bounds widened
            // by slack, get 0 at once. Only x and y are range-checked, because the vertical
            // decision comes from the encounter list.
            if(!vetoMasks[i] ||
                    positions[i].x() < pos.x() + minX - slack || positions[i].y() < pos.y() + minY - slack ||
                    positions[i].x() > pos.x() + maxX + slack || positions[i].y() > pos.y() + maxY + slack) {
                result[i] = 0;
                allEncounters[i] = null;
                continue;
            } else {
                result[i] = sectionMask;
                anyGood = true;
            }
            allEncounters[i] = new ArrayList<Pair<Double, Boolean>>();
        }

        // Returns early when no position needs the triangle pass.
        if(!anyGood)
            return result;

        float vertices[] = model.getTransformedVertices();
        int triangles[] = model.getTriangleIndices();
        int nTriangles = triangles.length / 3;
        for(int t = 0; t < nTriangles; t++) {
            c0.set(pos.p[0] + vertices[triangles[t*3+0]*3+0], pos.p[1] + vertices[triangles[t*3+0]*3+1], pos.p[2] + vertices[triangles[t*3+0]*3+2]);
            c1.set(pos.p[0] + vertices[triangles[t*3+1]*3+0], pos.p[1] + vertices[triangles[t*3+1]*3+1], pos.p[2] + vertices[triangles[t*3+1]*3+2]);
            c2.set(pos.p[0] + vertices[triangles[t*3+2]*3+0], pos.p[1] + vertices[triangles[t*3+2]*3+1], pos.p[2] + vertices[triangles[t*3+2]*3+2]);
            // Two-dimensional barycentric setup in the xy plane, with c0 as origin, v0 = c2 - c0
            // and v1 = c1 - c0. invDenom depends only on the triangle, so it is computed once per
            // triangle and reused for every position; it divides by zero for triangles with no
            // area in xy.
            double v0x, v0y, v1x, v1y, dot00, dot01, dot11, invDenom;
            v0x = c2.x() - c0.x();
            v0y = c2.y() - c0.y();
            v1x = c1.x() - c0.x();
            v1y = c1.y() - c0.y();
            dot00 = v0x*v0x + v0y*v0y;
            dot01 = v0x*v1x + v0y*v1y;
            dot11 = v1x*v1x + v1y*v1y;
            invDenom = 1 / (dot00*dot11 - dot01*dot01);
            for(int i = 0; i < positions.length; i++) {
                if(result[i] == 0)
                    continue;

                double v2x, v2y, dot02, dot12, u, v, z;
                v2x = positions[i].x() - c0.x();
                v2y = positions[i].y() - c0.y();
                dot02 = v0x*v2x + v0y*v2y;
                dot12 = v1x*v2x + v1y*v2y;
                // u weights the c2 edge and v the c1 edge. Example: c0 = (0,0), c1 = (0,10), c2 =
                // (10,0) and the point (2,3) give dot00 = 100, dot01 = 0, dot11 = 100, dot02 = 20
                // and dot12 = 30, so u = 0.2 and v = 0.3.
                u = (dot11*dot02 - dot01*dot12) * invDenom;
                v = (dot00*dot12 - dot01*dot02) * invDenom;
                // Turns the world-space slack into barycentric units by dividing it by a third of
                // the triangle's xy perimeter. For example, slack 2 on a perimeter of 60 allows u
                // and v down to -0.1 and u + v up to 1.1.
                final double tSlack = slack * 3 / (Calc.dist(v0x, v0y) +
                        Calc.dist(v1x, v1y) +
                        Calc.dist(c2.x() - c1.x(), c2.y() - c1.y()));
                if(!(u >= -tSlack && v >= -tSlack && u + v <= 1 + tSlack))
                    continue;

                // Interpolates the corner heights with the same weights. In the example above,
                // with heights 0, 10 and 20 at c0, c1 and c2, this gives 0 + 0.3 * 10 + 0.2 * 20 =
                // 7.
                z = c0.z() + v * (c1.z() - c0.z()) + u * (c2.z() - c0.z());

                boolean inside;
                // An upward-facing triangle is a floor, so the inner side is at or above it (less
                // slack). Any other triangle is treated as a ceiling with the inner side below it,
                // including one whose normal z is exactly 0.
                if(normals[t].z() > 0)
                    inside = positions[i].z() >= z - slack;
                else
                    inside = positions[i].z() <= z + slack;
                allEncounters[i].add(new Pair<Double, Boolean>(z, inside));
            }
        }

        for(int i = 0; i < positions.length; i++) {
            if(result[i] == 0)
                continue;
            ArrayList<Pair<Double, Boolean>> encounters = allEncounters[i];
            // A position with no triangle above or below it in xy is outside.
            if(encounters.size() == 0) {
                result[i] = 0;
                continue;
            }
            // Sorts encounters by ascending height; equal heights compare as 0.
            Collections.sort(encounters, new Comparator<Pair<Double, Boolean>>() {
                @Override
                public int compare(Pair<Double, Boolean> boy, Pair<Double, Boolean> girl) {
                    return (int) Math.signum(boy.a - girl.a);
                }
            });
            // upwardsTest ends as the inside flag of the highest surface at or below the position,
            // and downwardsTest as that of the lowest surface above it; each stays false when no
            // such surface exists. internal is true only when surfaces lie both below and above.
            boolean upwardsTest = false, downwardsTest = false;
            boolean internal = false;
            for(int t = 0; t < encounters.size(); t++) {
                if(encounters.get(t).a <= positions[i].z()) {
                    upwardsTest = encounters.get(t).b;
                } else {
                    internal = t != 0;
                    break;
                }
            }
            for(int t = encounters.size()-1; t >= 0; t--)
                if(encounters.get(t).a > positions[i].z())
                    downwardsTest = encounters.get(t).b;
                else
                    break;
            // With zero slack, both neighbours must report inside, and inconsistent meshes are
            // reported. With nonzero slack, either neighbour is enough. Example: at z 5, a floor
            // at 0 and a ceiling at 10 both report inside, so the mask is kept; with only the
            // floor, downwardsTest stays false and zero slack clears the mask.
            if(slack == 0) {
                if(upwardsTest != downwardsTest && internal)
                    System.err.println("Warning: Cave mesh " + this + " is not vertically consistent at " + positions[i] + "(" + getInverse(positions[i]) + "): " + upwardsTest + " vs " + downwardsTest);
                else if(!internal && upwardsTest)
                    System.err.println("Warning: Cave mesh " + this + " is not vertically concave at " + positions[i] + "(" + getInverse(positions[i]) + ")");
                if(!upwardsTest || !downwardsTest)
                    result[i] = 0;
            } else if(!upwardsTest && !downwardsTest)
                result[i] = 0;
        }
        return result;
    }

    /**
     * Maps a world position back into the model's own frame: it subtracts pos, then applies the
     * inverse of the matrix whose columns are the scaled x, y and z axes, the same matrix
     * transformModel applies. Only the warning messages above use it.
     */
    private V3D getInverse(V3D position) {
        V3D tmp = position.clone().add(pos, -1);
        float[] inverse = new float[] { (float)x.p[0] * xScale, (float)y.p[0] * yScale, (float)z.p[0] * zScale,
                                        (float)x.p[1] * xScale, (float)y.p[1] * yScale, (float)z.p[1] * zScale,
                                        (float)x.p[2] * xScale, (float)y.p[2] * yScale, (float)z.p[2] * zScale };
        MatrixStack.invert3x3f(inverse);
        float v[] = tmp.toFloat();
        Calc.rotationMatrixPostMultiplyOpt(inverse, v);
        return tmp.set(v);
    }

    /**
     * Returns the height of the highest upward-facing triangle over the position's x/y whose
     * surface lies less than 64 above the position's z. It returns null when no triangle qualifies
     * or the position is more than 256 outside the x/y bounds. Example: at z 50, floors at 10 and
     * 100 give 100, since 100 < 114, while floors at 10 and 150 give 10.
     */
    @Override
    public Double getGround(V3D position) {
        if(position.x() < pos.x() + minX - 256 || position.y() < pos.y() + minY - 256 ||
           position.x() > pos.x() + maxX + 256 || position.y() > pos.y() + maxY + 256)
            return null;
        if(model == null)
            System.err.println("ERROR " + isDestroyed());
        float vertices[] = model.getTransformedVertices();
        int triangles[] = model.getTriangleIndices();
        int nTriangles = triangles.length / 3;
        Double height = null;
        for(int i = 0; i < nTriangles; i++) {
            // Skips ceilings and vertical faces by their cached face normal.
            if(!(normals[i].z() > 0))
                continue;
            c0.set(pos.p[0] + vertices[triangles[i*3+0]*3+0], pos.p[1] + vertices[triangles[i*3+0]*3+1], pos.p[2] + vertices[triangles[i*3+0]*3+2]);
            c1.set(pos.p[0] + vertices[triangles[i*3+1]*3+0], pos.p[1] + vertices[triangles[i*3+1]*3+1], pos.p[2] + vertices[triangles[i*3+1]*3+2]);
            c2.set(pos.p[0] + vertices[triangles[i*3+2]*3+0], pos.p[1] + vertices[triangles[i*3+2]*3+1], pos.p[2] + vertices[triangles[i*3+2]*3+2]);
            double v0x, v0y, v1x, v1y, v2x, v2y, dot00, dot01, dot02, dot11, dot12, invDenom, u, v, z;
            v0x = c2.x() - c0.x();
            v0y = c2.y() - c0.y();
            v1x = c1.x() - c0.x();
            v1y = c1.y() - c0.y();
            v2x = position.x() - c0.x();
            v2y = position.y() - c0.y();
            dot00 = v0x*v0x + v0y*v0y;
            dot01 = v0x*v1x + v0y*v1y;
            dot02 = v0x*v2x + v0y*v2y;
            dot11 = v1x*v1x + v1y*v1y;
            dot12 = v1x*v2x + v1y*v2y;
            invDenom = 1 / (dot00*dot11 - dot01*dot01);
            u = (dot11*dot02 - dot01*dot12) * invDenom;
            v = (dot00*dot12 - dot01*dot02) * invDenom;
            // Only exact containment counts here, with no slack; points on an edge pass because
            // the comparisons are inclusive.
            if(!(u >= 0 && v >= 0 && u + v <= 1))
                continue;
            z = c0.z() + v * (c1.z() - c0.z()) + u * (c2.z() - c0.z());
            if(!(z < position.z() + 64))
                continue;
            if(height == null || z > height)
                height = z;
        }
        return height;
    }

    /**
     * Does nothing unless outdated is set. It chooses the texture override, builds the matrices,
     * and then either updates existing units in place or asks the batcher for new ones. OFF models
     * may yield several units; every other mode yields exactly one, carrying the override texture,
     * sub-image and color. Texture and sub-image are therefore read only when units are created.
     */
    private void validateRenderUnits() {
        if(outdated) {
            OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
            Tex textureOverride;
            if(texgen[0] == TEXGEN.PLAIN)
                textureOverride = tex;
            else if(texGenTexture[0] != null)
                textureOverride = texGenTexture[0];
            else
                textureOverride = null;
            // A translation to pos is all that is needed here, because axes and scale are already
            // baked into the transformed vertices by transformModel.
            MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
            modelMatrix.translated(pos.x(), pos.y(), pos.z());
            MatrixStack textureMatrix;
            if(texgen[0] == TEXGEN.PLAIN && tex != null && (hRepeat != 1 || vRepeat != 1)) {
                textureMatrix = new MatrixStack(1, "TmpMatrixT" + this);
                textureMatrix.scalef(hRepeat, vRepeat, 0);
            } else
                textureMatrix = null;
            if(renderUnits != null) {
                for(RenderUnit r : renderUnits)
                    r.setTransformation(modelMatrix, textureMatrix, texgen[0] == TEXGEN.OFF ? null : color);
            } else {
                if(texgen[0] == TEXGEN.OFF)
                    renderUnits = otb.putModel(this, model, batchedRendering, modelMatrix, textureMatrix);
                else
                    renderUnits = new RenderUnit[] { otb.putModel(this, model, batchedRendering, textureOverride, (int)image, color, modelMatrix, textureMatrix) };
            }
            outdated = false;
        }
    }

    /**
     * Non-batched units are drawn here each frame; batched ones are only brought up to date.
     */
    @Override
    public void render() {
        validateRenderUnits();

        if(!batchedRendering)
            for(RenderUnit r : renderUnits)
                r.renderImmediate();
    }

    @Override
    public boolean useBatchedRendering() {
        return batchedRendering;
    }

    /**
     * Validates first, so callers never receive units with stale matrices.
     */
    @Override
    public RenderUnit[] getRenderUnits() {
        validateRenderUnits();
        return renderUnits;
    }

    /**
     * Every call marks the units outdated, whatever the mask. The re-baking branch also re-runs
     * optimize, so bounds, normals and octree follow the new axes and scale. step raises bit 4 for
     * spin and bit 8 for texture animation.
     */
    @Override
    public void transformationChanged(byte mask) {
        // Bits 4 and 2 require re-transforming the models, bit 1 only terrain texture coordinates
        if((mask & 4) != 0 ||
           (mask & 2) != 0) {
            transformModels();
            genTexCoords(MASK_ALL);
        } else if((mask & 1) != 0 && texgen[0] == TEXGEN.TERRAIN || texgen[1] == TEXGEN.TERRAIN) {
            genTexCoords(MASK_ALL);
        }

        // Bits 8 and 16 require rebuilding the render units
        if((mask & 0x18) != 0 && renderUnits != null) {
            for(RenderUnit r : renderUnits)
                r.destroy();
            renderUnits = null;
        }

        outdated = true;
    }

    /**
     * The low-poly model is re-baked too, but optimize reads only the main model.
     */
    private void transformModels() {
        transformModel(model);
        if(lowPolyModel != null)
            transformModel(lowPolyModel);
        optimize();
    }

    /**
     * Copies the untransformed vertices and normals back into the model's transformed arrays
     * before applying axes and scale, so repeated calls do not compound. With any non-standard
     * axis, each vertex becomes x*vx*xScale + y*vy*yScale + z*vz*zScale. With standard axes, only
     * the scale applies; for example, scale 2 turns (1,2,3) into (2,4,6). update is called last so
     * the model sees the new arrays.
     */
    private void transformModel(Model model) {
        float vertices[], normals[];

        normals = model.getTransformedNormals();
        vertices = model.getTransformedVertices();
        System.arraycopy(model.getVertices(), 0, vertices, 0, vertices.length);
        System.arraycopy(model.getNormals(), 0, normals, 0, normals.length);

        if(!x.equals(V3D.X) || !y.equals(V3D.Y) || !z.equals(V3D.Z)) {
            // TODO: Could be optimized...
            V3D vertex = new V3D();
            for(int i = 0; i < vertices.length; i += 3) {
                vertex.set(0, 0, 0);
                vertex.add(x, vertices[i + 0] * xScale)
                      .add(y, vertices[i + 1] * yScale)
                      .add(z, vertices[i + 2] * zScale);
                vertex.toFloat(vertices, i);
                vertex.set(0, 0, 0);
                // Normals are rotated by the same axes but not scaled.
                vertex.add(x, normals[i + 0])
                      .add(y, normals[i + 1])
                      .add(z, normals[i + 2]);
                vertex.toFloat(normals, i);
            }
        } else if(xScale != 1 || yScale != 1 || zScale != 1)
            for(int i = 0; i < vertices.length; i += 3) {
                vertices[i + 0] *= xScale;
                vertices[i + 1] *= yScale;
                vertices[i + 2] *= zScale;
            }
        model.update();
    }

    /**
     * Only stores the factors. They take effect the next time the models are transformed, for
     * example through transformationChanged with bit 2 or 4.
     */
    @Override
    public void setScale(float xScale, float yScale, float zScale) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.zScale = zScale;
    }

    @Override
    public float getXScale() {
        return xScale;
    }

    @Override
    public float getYScale() {
        return yScale;
    }

    @Override
    public float getZScale() {
        return zScale;
    }

    /**
     * Offers each triangle near a sphere entity to that entity's collisionTriangle, together with
     * per-corner velocities and the face normal. An entity is first skipped if it lies outside the
     * mesh bounds widened by pad; for example, a speed manLen of 3 and a radius of 8 give a pad of
     * 12. Large meshes query the octree around the entity; small ones test every triangle against
     * every remaining candidate.
     */
    @Override
    public void testCollisions(SphereEntity[] entities, byte passIndex) {
        if(octree != null) {
            float vertices[] = model.getTransformedVertices();
            int triangles[] = model.getTriangleIndices();
            for(SphereEntity e : entities) {
                double pad = e.speed.manLen() + e.radius + 1;
                if(e.isDestroyed() ||
                        e.pos.x() < pos.x() + minX - pad || e.pos.y() < pos.y() + minY - pad ||
                        e.pos.z() < pos.z() + minZ - pad ||
                        e.pos.x() > pos.x() + maxX + pad || e.pos.y() > pos.y() + maxY + pad ||
                        e.pos.z() > pos.z() + maxZ + pad)
                    continue;
                // The octree holds pos-relative boxes, so the query point is shifted by -pos.
                IterableIterator<AABBTriangle> it = octree.getIterator(e.pos.clone().sub(pos), pad);
                while(it.hasNext()) {
                    int t = it.next().triangleIndex;
                    c0.set(vertices[triangles[t*3+0]*3+0], vertices[triangles[t*3+0]*3+1], vertices[triangles[t*3+0]*3+2]);
                    c1.set(vertices[triangles[t*3+1]*3+0], vertices[triangles[t*3+1]*3+1], vertices[triangles[t*3+1]*3+2]);
                    c2.set(vertices[triangles[t*3+2]*3+0], vertices[triangles[t*3+2]*3+1], vertices[triangles[t*3+2]*3+2]);
                    V3D s0, s1, s2;
                    // Without spin, every corner moves with the entity speed. With spin, each
                    // corner's velocity is the displacement one spinMatrix step gives its
                    // pos-relative position, so rotation is about pos, plus speed.
                    if(spin == 0) {
                        s0 = speed;
                        s1 = speed;
                        s2 = speed;
                    } else {
                        s0 = c0.clone().postMultiply(spinMatrix).sub(c0).add(speed);
                        s1 = c1.clone().postMultiply(spinMatrix).sub(c1).add(speed);
                        s2 = c2.clone().postMultiply(spinMatrix).sub(c2).add(speed);
                    }
                    // Corners are moved to world space only after the spin velocities have been
                    // taken from their pos-relative values.
                    c0.add(pos);
                    c1.add(pos);
                    c2.add(pos);
                    boolean doubleSided;
                    // A face can be double-sided only in OFF mode, through its material. The
                    // one-sided argument is true on passes after 1, or for entities that are not
                    // ThreePassCollisionListener, unless the face is double-sided.
                    if(texgen[0] == TEXGEN.OFF)
                        doubleSided = model.getMaterialForFace(t).doubleSided;
                    else
                        doubleSided = false;
                    double minX = Calc.min(c0.p[0], c1.p[0], c2.p[0]);
                    double minY = Calc.min(c0.p[1], c1.p[1], c2.p[1]);
                    double minZ = Calc.min(c0.p[2], c1.p[2], c2.p[2]);
                    double maxX = Calc.max(c0.p[0], c1.p[0], c2.p[0]);
                    double maxY = Calc.max(c0.p[1], c1.p[1], c2.p[1]);
                    double maxZ = Calc.max(c0.p[2], c1.p[2], c2.p[2]);
                    // Per-triangle box test: the entity must lie within the triangle's own bounds
                    // widened by the same pad.
                    if (e.pos.x() > minX - pad && e.pos.y() > minY - pad &&
                        e.pos.z() > minZ - pad &&
                        e.pos.x() < maxX + pad && e.pos.y() < maxY + pad &&
                        e.pos.z() < maxZ + pad)
                        e.collisionTriangle(this, c3.set(c0), s0,
                                c4.set(c1), s1, c5.set(c2), s2,
                                normals[t], (passIndex > 1 || !(e instanceof ThreePassCollisionListener)) && !doubleSided, 0.6, t, spinAxis, spin, true, passIndex);
                }
            }
        } else {
            float vertices[] = model.getTransformedVertices();
            int triangles[] = model.getTriangleIndices();
            int nTriangles = triangles.length / 3;
            // Candidates and their paddings are collected first, so the triangle loop builds each
            // triangle's corners once and then tests every candidate against it.
            LinkedList<SphereEntity> candidates = new LinkedList<SphereEntity>();
            ArrayList<Double> candidatePaddings = new ArrayList<Double>();
            for(SphereEntity e : entities) {
                double pad = e.speed.manLen() + e.radius + 1;
                if(e.pos.x() < pos.x() + minX - pad || e.pos.y() < pos.y() + minY - pad ||
                        e.pos.z() < pos.z() + minZ - pad ||
                        e.pos.x() > pos.x() + maxX + pad || e.pos.y() > pos.y() + maxY + pad ||
                        e.pos.z() > pos.z() + maxZ + pad)
                    continue;
                candidates.add(e);
                candidatePaddings.add(pad);
            }
            if(candidates.isEmpty())
                return;
            // Paddings are unboxed into an array in the same order as cands, so index j pairs
            // them.
            SphereEntity cands[] = new SphereEntity[candidates.size()];
            candidates.toArray(cands);
            double pads[] = new double[candidates.size()];
            for(int i = 0; i < pads.length; i++)
                pads[i] = candidatePaddings.get(i);
            for(int i = 0; i < nTriangles; i++) {
                c0.set(vertices[triangles[i*3+0]*3+0], vertices[triangles[i*3+0]*3+1], vertices[triangles[i*3+0]*3+2]);
                c1.set(vertices[triangles[i*3+1]*3+0], vertices[triangles[i*3+1]*3+1], vertices[triangles[i*3+1]*3+2]);
                c2.set(vertices[triangles[i*3+2]*3+0], vertices[triangles[i*3+2]*3+1], vertices[triangles[i*3+2]*3+2]);
                V3D s0, s1, s2;
                if(spin == 0) {
                    s0 = speed;
                    s1 = speed;
                    s2 = speed;
                } else {
                    s0 = c0.clone().postMultiply(spinMatrix).sub(c0).add(speed);
                    s1 = c1.clone().postMultiply(spinMatrix).sub(c1).add(speed);
                    s2 = c2.clone().postMultiply(spinMatrix).sub(c2).add(speed);
                }
                c0.add(pos);
                c1.add(pos);
                c2.add(pos);
                boolean doubleSided;
                if(texgen[0] == TEXGEN.OFF)
                    doubleSided = model.getMaterialForFace(i).doubleSided;
                else
                    doubleSided = false;
                double minX = Calc.min(c0.p[0], c1.p[0], c2.p[0]);
                double minY = Calc.min(c0.p[1], c1.p[1], c2.p[1]);
                double minZ = Calc.min(c0.p[2], c1.p[2], c2.p[2]);
                double maxX = Calc.max(c0.p[0], c1.p[0], c2.p[0]);
                double maxY = Calc.max(c0.p[1], c1.p[1], c2.p[1]);
                double maxZ = Calc.max(c0.p[2], c1.p[2], c2.p[2]);
                for(int j = 0; j < cands.length; j++) {
                    SphereEntity e = cands[j];
                    // Here destroyed entities are checked per triangle, whereas the octree branch
                    // drops them before querying.
                    if(e.isDestroyed() ||
                       e.pos.x() <= minX - pads[j] || e.pos.y() <= minY - pads[j] ||
                       e.pos.z() <= minZ - pads[j] ||
                       e.pos.x() >= maxX + pads[j] || e.pos.y() >= maxY + pads[j] ||
                       e.pos.z() >= maxZ + pads[j])
                        continue;
                    e.collisionTriangle(this, c3.set(c0), s0,
                            c4.set(c1), s1, c5.set(c2), s2,
                            normals[i], (passIndex > 1 || !(e instanceof ThreePassCollisionListener)) && !doubleSided, 0.6, i, spinAxis, spin, true, passIndex);
                }
            }
        }
    }

    /**
     * Render units go first, then the model instances are returned to the pool, before the base
     * class is told.
     */
    @Override
    public void destroy() {
        destroyRenderUnits();
        freeModels();
        super.destroy();
    }

    /**
     * Drops the units whatever their state and sets outdated, so the next render or getRenderUnits
     * call asks the batcher again.
     */
    public void destroyRenderUnits() {
        if(renderUnits != null) {
            for(RenderUnit r : renderUnits)
                r.destroy();
            renderUnits = null;
        }
        outdated = true;
    }

    /**
     * Reloads both slots and regenerates texture coordinates before the base class revives, so
     * models, normals and bounds exist again; render units are rebuilt lazily.
     */
    @Override
    public void revive() {
        loadModels(MASK_ALL);
        genTexCoords(MASK_ALL);

        super.revive();
    }

    @Override
    public V3D getXVector() {
        return x;
    }

    @Override
    public V3D getYVector() {
        return y;
    }

    @Override
    public V3D getZVector() {
        return z;
    }

    /**
     * The material override doubles as a texgen selector. The strings from getSpecialMTLs switch
     * the slot to CAVE, TERRAIN or PLAIN and are not kept as material names. Any other value,
     * including null, selects OFF and is stored as the slot's material. Only the affected slot is
     * reloaded and retextured.
     */
    @Override
    public void setModel(int slot, String newModelName, String mtllibOverride) {
        if(mtllibOverride != null && mtllibOverride.equals(TEXGEN.CAVE.toString())) {
            texgen[slot] = TEXGEN.CAVE;
            mtllibOverride = null;
        } else if(mtllibOverride != null && mtllibOverride.equals(TEXGEN.TERRAIN.toString())) {
            texgen[slot] = TEXGEN.TERRAIN;
            mtllibOverride = null;
        } else if(mtllibOverride != null && mtllibOverride.equals(TEXGEN.PLAIN.toString())) {
            texgen[slot] = TEXGEN.PLAIN;
            mtllibOverride = null;
        } else {
            texgen[slot] = TEXGEN.OFF;
        }
        if(slot == 0) {
            mtl = mtllibOverride;
            objName = newModelName;
        } else {
            lowPolyMTL = mtllibOverride;
            lowPolyObjName = newModelName;
        }
        // Slot 0 maps to MASK_MODEL, and every other slot maps to MASK_LOWPOLYMODEL.
        loadModels(slot == 0 ? MASK_MODEL : MASK_LOWPOLYMODEL);
        genTexCoords(slot == 0 ? MASK_MODEL : MASK_LOWPOLYMODEL);
    }

    @Override
    public Model getModel(int slot) {
        if(slot == 0)
            return model;
        else
            return lowPolyModel;
    }

    /**
     * Slot 0 may not be empty, because loadModels substitutes a fallback model for it and the
     * collision, ground and volume code read it directly.
     */
    @Override
    public boolean allowModelNull(int slot) {
        if(slot == 0)
            return false;
        else
            return true;
    }

    /**
     * Matches the two entries of texgen and texGenTexture.
     */
    @Override
    public int getNumModelSlots() {
        return 2;
    }

    @Override
    public String getModelFilter() {
        return null;
    }

    /**
     * The inverse of setModel: it reports the special texgen string for a non-OFF slot, and
     * otherwise the explicit material, falling back to the model's default library. For slot 1,
     * this is null when there is no low-poly model.
     */
    @Override
    public String getMTL(int slot) {
        if(slot == 0)
            return texgen[slot] == TEXGEN.OFF ? (mtl == null ? model.getDefaultMTLLib() : mtl) : texgen[slot].toString();
        else
            return texgen[slot] == TEXGEN.OFF ? (lowPolyMTL == null ? (lowPolyModel == null ? null : lowPolyModel.getDefaultMTLLib()) : lowPolyMTL) : texgen[slot].toString();
    }

    @Override
    public String[] getSpecialMTLs() {
        return new String[] { TEXGEN.CAVE.toString(), TEXGEN.TERRAIN.toString(), TEXGEN.PLAIN.toString() };
    }

    @Override
    public String getModelDescription(int slot) {
        if(slot == 0)
            return "Highpoly";
        else
            return "Lowpoly";
    }

    /**
     * There is a single texture, so slot is ignored. It is drawn only in PLAIN mode, and
     * validateRenderUnits reads it only when creating new units.
     */
    @Override
    public void setTexture(int slot, Tex newTexture, int subImage) {
        tex = newTexture;
        image = subImage;
    }

    @Override
    public Tex getTexture(int slot) {
        return tex;
    }

    /**
     * image is cast to int here, dropping any fractional frame.
     */
    @Override
    public int getSubImage(int slot) {
        return (int)image;
    }

    @Override
    public boolean allowTextureNull(int slot) {
        return true;
    }

    @Override
    public String getTextureDescription(int slot) {
        return "Plain material texture";
    }

    /**
     * One texture serves both model slots.
     */
    @Override
    public int getNumTextureSlots() {
        return 1;
    }

    @Override
    public String getTextureFilter() {
        return null;
    }

    /**
     * Slot is ignored. The repeat matrix is built during validation while slot 0 is PLAIN and a
     * texture is set.
     */
    @Override
    public void setRepeat(int slot, float hRepeat, float vRepeat) {
        this.hRepeat = hRepeat;
        this.vRepeat = vRepeat;
    }

    @Override
    public float getHRepeat(int slot) {
        return hRepeat;
    }

    @Override
    public float getVRepeat(int slot) {
        return vRepeat;
    }

    /**
     * The bounds getters return world-space values by adding pos to the pos-relative bounds kept
     * by optimize.
     */
    @Override
    public Double getMinimumX() {
        return pos.x() + minX;
    }

    @Override
    public Double getMinimumY() {
        return pos.y() + minY;
    }

    @Override
    public Double getMinimumZ() {
        return pos.z() + minZ;
    }

    @Override
    public Double getMaximumX() {
        return pos.x() + maxX;
    }

    @Override
    public Double getMaximumY() {
        return pos.y() + maxY;
    }

    @Override
    public Double getMaximumZ() {
        return pos.z() + maxZ;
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
     * A nonzero speed with a multi-frame texture in PLAIN mode makes step rebuild the render units
     * every tick.
     */
    @Override
    public void setImageSpeed(int slot, float imageSpeed) {
        this.imageSpeed = imageSpeed;
    }

    @Override
    public float getImageSpeed(int slot) {
        return imageSpeed;
    }

    /**
     * Picks a sound from slot 0's mode: Rock for caves, Dirt for terrain, the face material's
     * diffuse texture in OFF mode (aux serves as the face index) and the entity texture in PLAIN
     * mode. normal is not used.
     */
    @Override
    public Sonancy getNoise(V3D normal, int aux) {
        if (texgen[0] == TEXGEN.CAVE) {
            return Sonancy.Rock;
        } else if(texgen[0] == TEXGEN.OFF) {
            return Sonancy.getSonancyFor(model.getMaterialForFace(aux).diffuseTex);
        } else if(texgen[0] == TEXGEN.PLAIN) {
            return Sonancy.getSonancyFor(tex);
        } else if(texgen[0] == TEXGEN.TERRAIN) {
            return Sonancy.Dirt;
        }
        return Sonancy.Default;
    }
}
