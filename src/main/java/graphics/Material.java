package graphics;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.environment.Water;

import java.util.Arrays;

import main.GameState;
import main.GameStateManager;

/**
 * <p>Title: Material</p>
 *
 * <p>Description: The colors, lighting settings and optional diffuse texture
 * of a surface.</p>
 *
 *
 */
public class Material {
    /**
     * The material library where the material is stored.
     */
    public String mtllib;
    /**
     * The name of the material in the file.
     */
    public String name;
    /**
     * The index of this material in the material file.
     */
    public int index;
    /**
     * Ka - The ambient color of this material. Null if the current color is used for it.
     */
    public float[] ambientColor;
    /**
     * Kd - The diffuseColor color of this material. Defaults to white.
     */
    public float[] diffuseColor;
    /**
     * Ks - The specular color of this material. Defaults to black.
     */
    public float[] specularColor;
    /**
     * Ke - The emission color of this material. Defaults to black.
     */
    public float[] emitColor;
    /**
     * Ns - The specular weight of this material. Defaults to 32.
     */
    public int specularWeight;
    /**
     * d/Tr - Whether the faces are transparent. This value does nothing except enable
     * alpha testing so that the faces can be see through. Defaults to false (solid).
     */
    public boolean transparentFaces = false;
    /**
     * sides - Whether the faces are double sided. Defaults to false (back face culling).
     */
    public boolean doubleSided = false;
    /**
     * norm - Whether specular values are extracted from the texture along with the diffuseColor color if
     * a texture is used. Defaults to false (only set the specular weight and color).
     */
    public boolean specularTexture = false;
    /**
     * illum - The illumination model to use. Model 9 without a texture uses the sky reflection map. Defaults to 1.
     */
    public int illum = 1;
    /**
     * The texture to apply to this material.
     */
    public Tex diffuseTex;

    /**
     * Default material: no own ambient color, white diffuse, black specular and emission,
     * shininess 32 and no texture.
     */
    public Material(String mtllib, String name, int index) {

        this.mtllib = mtllib;
        this.name = name;
        this.index = index;
        this.ambientColor = null;
        this.diffuseColor = GFX.WHITE;
        this.specularColor = GFX.BLACK;
        this.emitColor = GFX.BLACK;
        this.specularWeight = 32;
        this.diffuseTex = null;
    }

    /**
     * Creates a new material with the given properties.
     * @param mtllib The material library where the material is stored.
     * @param name The name of the material in the file.
     * @param index The index of this material in the material file.
     * @param ambientColor Ka - The ambient color of this material.
     * @param diffuseColor Kd - The diffuseColor color of this material.
     * @param emitColor Ke - The emission color of this material.
     * @param specularColor Ks - The specular color of this material.
     * @param specularWeight Ns - The specular weight of this material. The exponent of the specular light.
     * @param diffuseTextureName The name of the diffuseColor texture of this material.
     */
    public Material(String mtllib, String name, int index, float[] ambientColor, float[] diffuseColor, float[] emitColor, float[] specularColor, float specularWeight, String diffuseTextureName) {
        this.mtllib = mtllib;
        this.name = name;
        this.index = index;
        this.ambientColor = ambientColor;
        this.diffuseColor = diffuseColor;
        this.specularColor = specularColor;
        this.emitColor = emitColor;
        // Maps a 0–1000 weight onto GL's 0–128 shininess range, truncating: 1000 gives 128, 250
        // gives 32, 7 gives 0.
        this.specularWeight = (int)(specularWeight*128/1000f);
        // Find if there is a diffuseColor texture
        this.diffuseTex = GFX.tex(diffuseTextureName);
    }

    /**
     * Sets the alpha of this material (as such, its diffuse color).
     * @param newAlpha The alpha value to set.
     */
    public void setAlpha(float newAlpha) {

        this.diffuseColor = GFX.alpha(this.diffuseColor, newAlpha);
    }

    /**
     * @return The alpha component of this material.
     */
    public float getAlpha() {

        // Reads index 3, so the diffuse color must have four components.
        return this.diffuseColor[3];
    }

    /**
     * Prepares GFX to use this GLMaterial.
     * @param texSubImage The texture subimage to use.
     */
    public void enable(int texSubImage) {

        GL2 gl = GFX.gl;
        // Every state changed here is undone in disable() under the same conditions, so the flags
        // and colors must not change between the two calls.
        if (this.transparentFaces) {
            gl.glEnable(GL2.GL_ALPHA_TEST);
        }
        if (this.doubleSided) {
            gl.glDisable(GL.GL_CULL_FACE);
        }
        gl.glEnable(GL2.GL_LIGHTING);
        if (this.ambientColor == null) {
            // No separate ambient color: just set the current color.
            gl.glColor4fv(this.diffuseColor, 0);
        } else {
            // glColor drives the diffuse color; the ambient color is set separately
            gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
            // The color-material target is switched to diffuse before glColor, so that glColor no
            // longer feeds the ambient value set below.
            gl.glColor4fv(this.diffuseColor, 0);
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, this.ambientColor, 0);
        }
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, this.emitColor, 0);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, this.specularColor, 0);
        gl.glMateriali(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, this.specularWeight);

        if (this.specularTexture) {

            // Uses single-color mode while this material is on. disable() returns to separate
            // specular color.
            gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SINGLE_COLOR);
        }
        if (this.diffuseTex != null) {
            this.diffuseTex.enable(texSubImage);
        } else if (this.illum == 9) {
          GameState gs = GameStateManager.getCurrent();
          Water.enableReflectionMap(gs.getCameraMatrix(), gs.getWorld().getCurrentSkyTexture());
        }
    }

    /**
     * Disables GFX to not use this material and instead reset all of its settings to the defaults.
     */
    public void disable() {
        GL2 gl = GFX.gl;
        if (this.transparentFaces) {
            gl.glDisable(GL2.GL_ALPHA_TEST);
        }
        if (this.doubleSided) {
            gl.glEnable(GL.GL_CULL_FACE);
        }

        if (this.diffuseTex != null) {
            this.diffuseTex.disable();
        } else if (this.illum == 9) {
          Water.disableReflectionMap();
        }

        if (this.specularTexture) {
            gl.glLightModeli(GL2.GL_LIGHT_MODEL_COLOR_CONTROL, GL2.GL_SEPARATE_SPECULAR_COLOR);
        }

        // Resets to GFX's colors and shininess 32, the same value the default constructor uses.
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_EMISSION, GFX.emitColor, 0);
        gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, GFX.specularColor, 0);
        gl.glMateriali(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 32);
        
        // Toggle back to the standard lit/unlit color
        if (this.ambientColor != null) {
            // This is undone only when enable() changed the color-material target, which happens
            // when an ambient color is set.
            gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, GFX.WHITE, 0);
            gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
        }

        gl.glColor4fv(GFX.WHITE, 0);
    }

    public int hashCode() {

        return Arrays.deepHashCode(new Object[] {System.identityHashCode(this.diffuseTex), this.diffuseColor,
                this.ambientColor, this.specularColor, this.emitColor, this.specularWeight, this.transparentFaces,
                this.doubleSided, this.specularTexture, this.illum});
    }

    public boolean equals(Object obj) {
        // Equality compares render settings only. Library, name and index are ignored, color
        // arrays are compared by content and the texture by reference.
        if (obj instanceof Material) {
            Material other = (Material)obj;
            if (this.diffuseTex != other.diffuseTex) {
                return false;
            }else if (!Arrays.equals(this.diffuseColor, other.diffuseColor)) {
                return false;
            }else if (!Arrays.equals(this.ambientColor, other.ambientColor)) {
                return false;
            }else if (!Arrays.equals(this.specularColor, other.specularColor)) {
                return false;
            }else if (!Arrays.equals(this.emitColor, other.emitColor)) {
                return false;
            }else if (this.specularWeight != other.specularWeight) {
                return false;
            }else if (this.transparentFaces != other.transparentFaces) {
                return false;
            }else if (this.doubleSided != other.doubleSided) {
                return false;
            }else if (this.specularTexture != other.specularTexture) {
                return false;
            }else if (this.illum != other.illum) {
                return false;
            }else {
                return true;
            }
        }else {
            return false;
        }
    }
}
