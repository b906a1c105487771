/*
 * Builds a solid tower centred on pos with its base at pos.z: a central column of radius
 * innerRadius, a ramp slab that winds turns times around it between innerRadius and outerRadius,
 * and a half-ring platform on top. The constructor generates the ramp mesh with genModel, which
 * also fills the slope-derived collision offsets. It then builds the column and platform meshes
 * and registers the tower as terrain. testCollision pushes sphere entities against the ramp, then
 * the platform, then the column, and getGround returns a standing height. Both find the ramp
 * height at a point from its angle around the axis plus a whole number of turns.
 */
package game.environment;

import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.Tex;
import graphics.VertexF;

import mechanics.RegisteredTerrain;
import mechanics.editor.Colorable;
import mechanics.editor.Placeable;

import util.Calc;
import util.PN;
import util.V3D;

/**
 * Solid spiral tower structure.
 */
public class VolSpiralTower extends Entity implements RegisteredTerrain, Placeable, Colorable {

    /**
     * stairVerticalRadius is half the ramp slab's thickness: the slab reaches that far above and
     * below its centre line, so the structure's top is at height + stairVerticalRadius.
     */
    public final double innerRadius, outerRadius, height, stairVerticalRadius;

    /**
     * Filled by genModel from the ramp's slope at outerRadius: outerA is the slope angle, and the
     * two offsets are its cosine and sine. testCollision reads them, so genModel must have run
     * first.
     */
    private double hCollisionOffset, vCollisionOffset, outerA;

    /**
     * stepsPerTurn is fixed at 16 by the constructor and sets how many mesh segments make up one
     * turn.
     */
    public final int turns, stepsPerTurn;

    /**
     * Ramp mesh from genModel: separate triangle strips for its top, bottom and outer faces.
     */
    private HPRF model;

    private HPRF cylinderModel, halfCylinderModel;

    /**
     * tex (brick) is used for the column; tex2 (concrete) is used for the ramp and the top
     * platform.
     */
    private Tex tex2;

    public VolSpiralTower(V3D basePos, @PN("innerRadius") int innerRadius, @PN("outerRadius") int outerRadius, @PN("stairDepth") int stairDepth, @PN("height(-stairDepth)") int height, @PN("numTurns") int numTurns) {
        super(basePos, 2147418111);
        this.tex = GFX.tex("brick");
        this.tex2 = GFX.tex("concrete");
        this.height = height;
        this.turns = numTurns;
        this.stepsPerTurn = 16;
        this.color = GFX.GRAY;
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
        this.stairVerticalRadius = stairDepth;

        // genModel reads turns, stepsPerTurn, the radii and stairVerticalRadius, so it must follow
        // the assignments above.
        model = genModel();
        cylinderModel = GFX.genCylinder(GL2.GL_STATIC_DRAW, 16, 5, 3, 8f, (float) ((height + stairVerticalRadius) / stairVerticalRadius / 2), null, null, "SpiralTowerCylinder" + getID());
        // Half sweep (π) with the inner/outer radius ratio; render scales it by outerRadius, which
        // puts the hole at innerRadius to fit the column.
        halfCylinderModel = VolLimitedVCylinder.genModel(Math.PI, 9, 9, 1f, this.innerRadius / this.outerRadius, VolLimitedVCylinder.Faces.NOT_INNER_NOR_FIRST.bits, getID());

        World.me.addTerrain(this);
    }

    /**
     * Emits six vertices per ring position, one every 2π/16 radians and height/turns/16 higher,
     * for turns*16+1 positions so that the last ring closes the final segment. Offsets 0 and 1 are
     * the top edge at the inner and outer radius, 2 and 3 the bottom edge, and 4 and 5 the outer
     * wall's top and bottom with radial normals. Three passes then index them into strips.
     */
    private HPRF genModel() {
        HPRF model = GFX.genHPRF(GL2.GL_STATIC_DRAW, 5, true, false, false, true, false, "SpiralTowerStairs" + getID());

        // Example: height 1200 and turns 3 give da = π/8 and dz = 1200/3/16 = 25 per segment.
        double currA = 0, da = 2 * Math.PI / stepsPerTurn, cos, sin, currZ = 0, dz = height / turns / stepsPerTurn;

        double outerRing = 2 * Math.PI * outerRadius, innerRing = 2 * Math.PI * innerRadius, heightPerTurn = height / turns;
        double outerTurnLength = Calc.dist(outerRing, heightPerTurn), innerTurnLength = Calc.dist(innerRing, heightPerTurn);
        // A ring divided by the length of one slanted turn is the cosine of the slope at that
        // radius, used as the normal's z; the matching sine tilts the normal along the tangent.
        // Example: outerRadius 100 and 400 per turn give a ring of ≈628.3, a length of ≈744.8, z ≈
        // 0.844 and a multiplier of ≈0.537.
        double outerNormalZ = outerRing / outerTurnLength, innerNormalZ = innerRing / innerTurnLength;
        double outerNormalMult = Math.sqrt(1 - outerNormalZ * outerNormalZ), innerNormalMult = Math.sqrt(1 - innerNormalZ * innerNormalZ);
        // In that example outerA ≈ 0.567 rad, hCollisionOffset ≈ 0.844 and vCollisionOffset ≈
        // 0.537.
        outerA = Math.atan(heightPerTurn / outerRing);
        hCollisionOffset = Math.cos(outerA);
        vCollisionOffset = Math.sin(outerA);

        int i, index = 0, tc = 0;

        for (i = 0; i <= stepsPerTurn * turns; i++) {
            cos = Math.cos(currA);
            // The negated sine makes y fall as the angle grows, so seen from +z the ramp winds
            // clockwise as it rises.
            sin = -Math.sin(currA);

            // side
            // inner
            model.addVertex(new VertexF(new float[]{(float) (0 + cos * innerRadius), (float) (0 + sin * innerRadius), (float) (currZ + stairVerticalRadius)}, new float[]{(float) (-sin * innerNormalMult), (float) (+cos * innerNormalMult), (float) innerNormalZ}, null, new float[]{tc, 1f}, null));

            // outer
            model.addVertex(new VertexF(new float[]{(float) (0 + cos * outerRadius), (float) (0 + sin * outerRadius), (float) (currZ + stairVerticalRadius)}, new float[]{(float) (-sin * outerNormalMult), (float) (+cos * outerNormalMult), (float) outerNormalZ}, null, new float[]{tc, 0f}, null));

            // bottom
            // inner
            model.addVertex(new VertexF(new float[]{(float) (0 + cos * innerRadius), (float) (0 + sin * innerRadius), (float) (currZ - stairVerticalRadius)}, new float[]{(float) (+sin * innerNormalMult), (float) (-cos * innerNormalMult), (float) -innerNormalZ}, null, new float[]{tc, 0f}, null));

            // outer
            model.addVertex(new VertexF(new float[]{(float) (0 + cos * outerRadius), (float) (0 + sin * outerRadius), (float) (currZ - stairVerticalRadius)}, new float[]{(float) (+sin * outerNormalMult), (float) (-cos * outerNormalMult), (float) -outerNormalZ}, null, new float[]{tc, 1f}, null));

            // step
            // outer
            model.addVertex(new VertexF(new float[]{(float) (0 + cos * outerRadius), (float) (0 + sin * outerRadius), (float) (currZ + stairVerticalRadius)}, new float[]{(float) cos, (float) sin, 0f}, null, new float[]{tc, 0f}, null));

            model.addVertex(new VertexF(new float[]{(float) (0 + cos * outerRadius), (float) (0 + sin * outerRadius), (float) (currZ - stairVerticalRadius)}, new float[]{(float) cos, (float) sin, 0f}, null, new float[]{tc, 1f}, null));

            // The top strip takes outer then inner per ring; the bottom strip below uses the
            // reverse order, which flips the winding so that face looks down.
            model.addIndex(index + 1);
            model.addIndex(index);

            currZ += dz;
            currA += da;
            index += 6;
            // tc flips between 0 and 1 each segment, so u mirrors across neighbouring segments
            // instead of running along the whole ramp.
            tc = 1 - tc;
        }

        model.addSequence(GL2.GL_TRIANGLE_STRIP);

        for (index = 0, i = 0; i <= stepsPerTurn * turns; i++, index += 6) {
            model.addIndex(index + 2);
            model.addIndex(index + 3);
        }

        model.addSequence(GL2.GL_TRIANGLE_STRIP);

        // The outer wall strip pairs the bottom and top outer vertices, which carry radial
        // normals.
        for (index = 0, i = 0; i <= stepsPerTurn * turns; i++, index += 6) {
            model.addIndex(index + 5);
            model.addIndex(index + 4);
        }

        model.end();
        return model;
    }

    /**
     * Skips entities outside a box 256 units beyond the tower on every side. It then tests at most
     * three contacts: the ramp, the platform unless the ramp was hit, and the column unless the
     * entity stands on the platform.
     */
    private void testCollision(SphereEntity e, byte passIndex) {
        if (!(Math.abs(e.pos.x() - pos.x()) > outerRadius + e.radius + 256)
                && !(Math.abs(e.pos.y() - pos.y()) > outerRadius + e.radius + 256)
                && !(Math.abs(e.pos.z() - (pos.z() + (height + stairVerticalRadius) / 2)) > (height + stairVerticalRadius) / 2 + e.radius + 256)) {
            double h = e.pos.p[0] - pos.p[0], v = e.pos.p[1] - pos.p[1], dz, d, dir, baseZ, x, y;
            // dz is the entity's height clamped to the column's extent; it is used for the column
            // contact at the end.
            dz = Calc.limit(e.pos.p[2], pos.p[2], pos.p[2] + height + stairVerticalRadius);

            boolean isOnSpiral = false;

            d = Calc.dist(h, v);

            // spiral
            if (d <= outerRadius) {
                // The ramp contact keeps the entity's own x/y inside outerRadius; outside it, the
                // point is pulled onto the rim.
                x = pos.p[0] + h;
                y = pos.p[1] + v;
            } else {
                x = pos.p[0] + outerRadius * h / d;
                y = pos.p[1] + outerRadius * v / d;
            }

            // stairs
            dir = Calc.dir(0, 0, h, v);
            // baseZ is the ramp centre height at the entity's angle within the first turn. levels
            // rounds the height above it to a whole turn. Example: 400 per turn and dir = π/2 give
            // baseZ = pos.z+100; an entity at pos.z+520 gives 420/400+0.5 = 1.55, so level 1 and a
            // centre at pos.z+500.
            baseZ = pos.p[2] + height / turns * dir / Math.PI / 2;
            int levels = (int) (0.5 + (e.pos.p[2] - baseZ) / (height / turns));

            if (levels < turns) {
                double nearestStairCenterZ = Calc.limit(baseZ + levels * height / turns, pos.p[2], pos.p[2] + height), dz2, stairOffsetZ, entityDistVZ;

                entityDistVZ = e.pos.p[2] - nearestStairCenterZ;

                // Splits the vertical offset: the part within ±stairVerticalRadius stays inside
                // the slab (stairOffsetZ), and the rest is how far the entity is beyond the top or
                // bottom face. Example: radius 20 and offset 50 give 20 and 30.
                if (entityDistVZ > stairVerticalRadius) {
                    stairOffsetZ = stairVerticalRadius;
                    entityDistVZ -= stairVerticalRadius;
                } else if (entityDistVZ < -stairVerticalRadius) {
                    stairOffsetZ = -stairVerticalRadius;
                    entityDistVZ += stairVerticalRadius;
                } else {
                    stairOffsetZ = entityDistVZ;
                    entityDistVZ = 0;
                }

                // Moves from the face point to the foot of the perpendicular on the sloped face: a
                // remainder e rises by e·sin²a and moves along the tangent by e·sin a·cos a. With
                // a ≈ 0.567 and e = 30 that is ≈8.6 up and ≈13.6 sideways.
                dz2 = entityDistVZ * vCollisionOffset;
                nearestStairCenterZ += stairOffsetZ + vCollisionOffset * dz2;

                // Contact points at or above the tower's top are left to the platform test.
                if (nearestStairCenterZ < pos.p[2] + height + stairVerticalRadius) {
                    // (v/d, −h/d) is the horizontal tangent in the direction of growing angle,
                    // which is uphill, so an entity above the slab shifts uphill.
                    x += v / d * hCollisionOffset * dz2;
                    y += -h / d * hCollisionOffset * dz2;
                    // The level byte is 1 only when the entity lies both outside outerRadius and
                    // beyond the slab's thickness; otherwise it is 0.
                    isOnSpiral = e.collisionBall(this, new V3D(x, y, nearestStairCenterZ), 0, speed, null, 0.6, 0, true, d > outerRadius && Math.abs(stairOffsetZ) >= stairVerticalRadius ? (byte) 1 : (byte) 0, passIndex);
                }
            }

            boolean isOnTopCylinderTop = false;

            // cylinder top
            if (!isOnSpiral && e.pos.z() + e.radius * 2 > pos.z() + height - stairVerticalRadius) {
                // The entity counts as standing on the platform only if its centre is above
                // pos.z+height and none of the clamps below apply.
                isOnTopCylinderTop = e.pos.z() > pos.z() + height;

                double h2 = e.pos.p[0] - pos.p[0], v2 = e.pos.p[1] - pos.p[1], d2, x2, y2, z2;
                byte[] coll = new byte[1];

                // The platform covers only the v ≤ 0 half, matching getGround's y < pos.y test;
                // entities on the other side are clamped to the straight edge, and that clamp is
                // counted.
                if (v2 > 0) {
                    coll[0]++;
                    v2 = 0;
                    isOnTopCylinderTop = false;
                }

                d2 = Calc.dist(h2, v2);

                // Within innerRadius there is no platform contact; the column test below covers
                // that area.
                if (d2 > innerRadius) {
                    // Clamps z into the platform slab, height ± stairVerticalRadius; the counter
                    // array is passed to Calc.limit as well.
                    z2 = Calc.limit(e.pos.p[2], pos.p[2] + height - stairVerticalRadius, pos.p[2] + height + stairVerticalRadius, coll, (byte) 0);

                    if (d2 <= outerRadius) {
                        x2 = pos.p[0] + h2;
                        y2 = pos.p[1] + v2;
                    } else {
                        x2 = pos.p[0] + outerRadius * h2 / d2;
                        y2 = pos.p[1] + outerRadius * v2 / d2;
                        coll[0]++;
                        isOnTopCylinderTop = false;
                    }

                    // coll counts the clamps applied; reduced by one, it becomes the level byte
                    // for the contact.
                    if (coll[0] > 0) {
                        coll[0]--;
                    }

                    e.collisionBall(this, new V3D(x2, y2, z2), 0, V3D.ZERO, null, 0.6, 0, true, coll[0], passIndex);
                } else {
                    isOnTopCylinderTop = false;
                }
            }

            // Skipped while the entity stands on the platform, so the column does not add a second
            // contact there.
            if (!isOnTopCylinderTop) {
                // innere seite
                if (d <= innerRadius) {
                    x = pos.p[0] + h;
                    y = pos.p[1] + v;
                } else {
                    x = pos.p[0] + innerRadius * h / d;
                    y = pos.p[1] + innerRadius * v / d;
                }

                e.collisionBall(this, new V3D(x, y, dz), 0, V3D.ZERO, null, 0.6, 0, true, (byte) 0, passIndex);
            }
        }
    }

    /**
     * Draws the column with tex, centred at mid-height and scaled by innerRadius and half the
     * total height, then draws the ramp and platform with tex2. The platform's transform has no
     * pop of its own; the outer pop restores the matrix.
     */
    @Override
    public void render() {
        GL2 gl = GFX.gl;
        gl.glColor3fv(color, 0);
        tex.enable(0);
        gl.glPushMatrix();
        gl.glTranslated(pos.x(), pos.y(), pos.z());
        { // cylinder
            gl.glPushMatrix();
            gl.glTranslated(0, 0, (height + stairVerticalRadius) / 2);
            gl.glScaled(innerRadius, innerRadius, (height + stairVerticalRadius) / 2);
            cylinderModel.render();
            gl.glPopMatrix();
        }

        tex2.enable(0);
        { // spiral
            model.render();
        }
        { // top cylinder
            // The platform is centred at height and scaled by stairVerticalRadius, the same slab
            // range that the collision test clamps to.
            gl.glTranslated(0, 0, height);
            gl.glScaled(outerRadius, outerRadius, stairVerticalRadius);
            halfCylinderModel.render();
        }
        gl.glPopMatrix();
        GFX.texDisable();
    }

    /**
     * Returns the standing height for a point inside the square footprint and above the base, or
     * null otherwise. The platform top applies over the column, or over the platform half above
     * height−stairVerticalRadius. Elsewhere the ramp top of the nearest level at or below is used,
     * with 0.1 turn of tolerance: at 400 per turn, a point up to 40 units below a level still gets
     * that level.
     */
    @Override
    public Double getGround(V3D position) {
        if (position.x() > pos.x() - outerRadius && position.x() < pos.x() + outerRadius && position.y() > pos.y() - outerRadius && position.y() < pos.y() + outerRadius && position.z() > pos.z()) {
            double d = Calc.dist(position.p[0], position.p[1], pos.p[0], pos.p[1]);

            if (d < innerRadius || (d < outerRadius && position.y() < pos.y() && position.z() > pos.z() + height - stairVerticalRadius)) {
                return pos.z() + height + stairVerticalRadius;
            } else if (d < outerRadius) {
                double dir = Calc.dir(pos.x(), pos.y(), position.x(), position.y()), baseZ;
                int levels;
                baseZ = pos.p[2] + height / turns * dir / Math.PI / 2;
                levels = (int) Math.floor(0.1 + (position.p[2] - baseZ) / (height / turns));

                // Points below the first level or above the last turn get no ground from the ramp.
                if (levels < turns && levels >= 0) {
                    return baseZ + levels * height / turns + stairVerticalRadius;
                }
            }
        }

        return null;
    }

    /**
     * Tests each entity on its own, passing the same passIndex.
     */
    @Override
    public void testCollisions(SphereEntity[] entities, byte passIndex) {
        @SuppressWarnings("UnusedAssignment") SphereEntity e;
        for (int i = 0; i < entities.length; i++) {
            e = entities[i];
            testCollision(e, passIndex);
        }
    }

    /**
     * Rebuilds nothing: the meshes and collision offsets stay as built in the constructor.
     */
    @Override
    public void transformationChanged(byte mask) {
    }

    /**
     * Bounds are a square of outerRadius around pos, from the base up to height +
     * stairVerticalRadius.
     */
    @Override
    public Double getMinimumX() {
        return pos.x() - outerRadius;
    }

    @Override
    public Double getMinimumY() {
        return pos.y() - outerRadius;
    }

    @Override
    public Double getMinimumZ() {
        return pos.z();
    }

    @Override
    public Double getMaximumX() {
        return pos.x() + outerRadius;
    }

    @Override
    public Double getMaximumY() {
        return pos.y() + outerRadius;
    }

    @Override
    public Double getMaximumZ() {
        return pos.z() + (height + stairVerticalRadius);
    }
}
