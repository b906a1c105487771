/*
 * Draws an editor-placeable static mesh with two level-of-detail slots: slot 0 holds the required
 * high-poly model and slot 1 an optional low-poly one. render chooses between them by whether the
 * world reports the position as inside its detail range. Each slot either draws the model's own
 * material library or, when its material name is null (shown to the editor as "Plain"), draws
 * without materials using the single texture slot and its horizontal and vertical repeat. Models
 * are obtained by name with StaticModel.procureStaticModel and handed back with
 * releaseStaticModel; the names are kept so revive can procure them again.
 */
package game;

import com.jogamp.opengl.GL2;

import game.environment.World;

import graphics.GFX;
import graphics.Model;
import graphics.Tex;

import mechanics.editor.Colorable;
import mechanics.editor.FreeRotateable;
import mechanics.editor.FreeRotateableImpl;
import mechanics.editor.ModelExchangeable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;

import util.PN;
import util.SP;
import util.V3D;

/**
 * A simple textured static model.
 */
public class FreeRotateableStaticModel extends FreeRotateableImpl implements Placeable, Scaleable, FreeRotateable, ModelExchangeable, Colorable, Texturable.TextureRepeatable {
    
    /**
     * Editor-facing name for "no material": setModel stores it as a null material name, and getMTL
     * turns null back into it.
     */
    protected static final String PLAIN_MATERIAL = "Plain";

    /**
     * Depth scale; the x and y scales are inherited. render applies all three after the placement
     * matrix, so scaling happens along the model's local axes.
     */
    protected float zScale;
    /**
     * Texture coordinate multipliers for the plain-material texture, both 1 by default. Any other
     * value makes render scale the GL texture matrix; for example, 2 and 3 stretch coordinates
     * 0..1 to 0..2 and 0..3.
     */
    protected float hRepeat, vRepeat;

    /**
     * Indexed by slot, with 0 for high-poly and 1 for low-poly; the three arrays have length 2 and
     * are kept parallel. If slot 1 is null, nothing is drawn while the position is outside the
     * detail range.
     */
    protected Model[] model;
    protected String[] modelName;
    /**
     * Per-slot material library name; null selects plain drawing with the texture instead of the
     * model's materials.
     */
    protected String[] materialName;

    /**
     * Builds a new textured static model from the specified models.
     * Creates static model instances internally.
     */
    public FreeRotateableStaticModel(V3D pos,
            @PN("Obj Model") @SP.OBJ @SP.NonNull String objName,
            @PN("Lowpoly Model") @SP.OBJ String lowPolyObjName,
            @PN("Scale") float scale,
            @PN("Use Material") boolean useMaterial){
        super(pos);
        // One scale value is applied to all three axes. Repeat starts at 1, so the texture matrix
        // is left alone until setRepeat changes it.
        this.xScale = scale;
        this.yScale = scale;
        this.zScale = scale;
        hRepeat = 1;
        vRepeat = 1;
        model = new Model[2];
        modelName = new String[2];
        materialName = new String[2];
        this.model[0] = StaticModel.procureStaticModel(objName);
        modelName[0] = objName;
        // Without useMaterial the material names stay null, so both slots start in plain mode.
        if (useMaterial)
            this.materialName[0] = model[0].getDefaultMTLLib();
        // The low-poly model is optional. Its name is stored even when null, so setModel and
        // revive treat the slot as empty.
        if (lowPolyObjName == null)
            this.model[1] = null;
        else {
            this.model[1] = StaticModel.procureStaticModel(lowPolyObjName);
            if (useMaterial)
                this.materialName[1] = model[1].getDefaultMTLLib();
        }
        modelName[1] = lowPolyObjName;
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

    /**
     * No extra state depends on the transformation, because render reads transformationMatrix
     * directly on each call.
     */
    @Override
    protected void transformationChangedExt(byte upMask) {
    }

    @Override
    public void render() {
        // Level 0 inside the detail range and 1 outside it. If the chosen slot is empty, the whole
        // draw is skipped.
        int lod = (World.me.isInDetailRange(pos)) ? 0 : 1;
        if (model[lod] != null) {
            GL2 gl = GFX.gl;
            gl.glColor4fv(color, 0);
            gl.glPushMatrix();
            // The placement matrix is multiplied in before the scale, so vertices are scaled in
            // model space and then rotated and positioned.
            gl.glMultMatrixf(transformationMatrix, 0);
            gl.glScaled(xScale, yScale, zScale);
            if (materialName[lod] == null) {
                if (tex != null) {
                    // The texture matrix is pushed only for a non-default repeat, and the pop
                    // after drawing repeats the same test. The two stay paired only while hRepeat
                    // and vRepeat are unchanged between them.
                    if (hRepeat != 1 || vRepeat != 1) {
                        gl.glMatrixMode(GL2.GL_TEXTURE);
                        gl.glPushMatrix();
                        gl.glScalef(hRepeat, vRepeat, 0);
                    }
                    tex.enable((int)image);
                }
                // The flag lives on the Model object, so it is set on every draw to match this
                // slot's mode.
                model[lod].useMaterials = false;
            } else {
                model[lod].useMaterials = true;
                // setMaterial is called only when the model's current material differs from this
                // slot's, avoiding a switch on every draw.
                if (!model[lod].getMaterial().equals(materialName[lod]))
                    model[lod].setMaterial(materialName[lod]);
            }
            model[lod].render();
            // Undoes only the texture state set up above: the texture matrix is popped, the mode
            // returns to modelview, and texturing is turned off. The model matrix pop comes last.
            if (materialName[lod] == null && tex != null) {
                if(hRepeat != 1 || vRepeat != 1){
                    gl.glPopMatrix();
                    gl.glMatrixMode(GL2.GL_MODELVIEW);
                }
                GFX.texDisable();
            }
            gl.glPopMatrix();
        }
    }

    @Override
    public void setTexture(int slot, Tex newTexture, int subImage) {
        this.tex = newTexture;
        this.image = subImage;
    }

    @Override
    public Tex getTexture(int slot) {
        return tex;
    }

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

    @Override
    public int getNumTextureSlots() {
        return 1;
    }

    @Override
    public String getTextureFilter() {
        return null;
    }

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

    @Override
    public void setModel(int slot, String newModelName, String mtllibOverride) {
        // There are three cases. Filling an empty slot procures the new model. Passing null for a
        // filled slot releases it and clears it. A name whose Model.id differs from the current
        // one releases the old model and procures the new. A null name for an empty slot, or a
        // name resolving to the same id, leaves the model untouched.
        if (modelName[slot] == null && newModelName != null) {
            modelName[slot] = newModelName;
            model[slot] = StaticModel.procureStaticModel(newModelName);
        } else if (newModelName == null && modelName[slot] != null) {
            StaticModel.releaseStaticModel(model[slot]);
            modelName[slot] = null;
            model[slot] = null;
        } else if (modelName[slot] != null
                && Model.id(model[slot]) != Model.id(Model.get(newModelName, null, null))) {
            StaticModel.releaseStaticModel(model[slot]);
            modelName[slot] = newModelName;
            model[slot] = StaticModel.procureStaticModel(newModelName);
        }
        // The material is updated in every case, with PLAIN_MATERIAL stored as null.
        if (PLAIN_MATERIAL.equals(mtllibOverride))
            materialName[slot] = null;
        else
            materialName[slot] = mtllibOverride;
    }

    @Override
    public Model getModel(int slot) {
        return model[slot];
    }

    @Override
    public String getMTL(int slot) {
        return materialName[slot] == null ? PLAIN_MATERIAL : materialName[slot];
    }

    @Override
    public String[] getSpecialMTLs() {
        return new String[] { PLAIN_MATERIAL };
    }
    
    @Override
    public boolean allowModelNull(int slot) {
        // Only the low-poly slot may be emptied, matching the non-null high-poly argument of the
        // constructor.
        if (slot == 1)
            return true;
        return false;
    }

    @Override
    public String getModelDescription(int slot) {
        if (slot == 0)
            return "Highpoly";
        else
            return "Lowpoly";
    }

    @Override
    public int getNumModelSlots() {
        return 2;
    }

    @Override
    public String getModelFilter() {
        return null;
    }
    
	@Override
	public void destroy(){
		super.destroy();
        // Each procured model is released once and its reference cleared. modelName is kept so
        // revive can rebuild the slots.
        for(int i = 0; i < getNumModelSlots(); i++)
            if(model[i] != null){
                StaticModel.releaseStaticModel(model[i]);
                model[i] = null;
            }
	}
	
    @Override
    public void revive(){
        // Models are procured again from the kept names before the superclass revives.
        for(int i = 0; i < getNumModelSlots(); i++)
            if(modelName[i] != null)
                model[i] = StaticModel.procureStaticModel(modelName[i]);
        super.revive();
    }
    
}
