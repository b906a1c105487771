/*
 * Packs the geometry of every active render unit that shares one RenderParameters into one vertex
 * list and one index list, drawn through a single HPRF model. A unit's slice starts where the
 * summed sizes of the active units before it end, so the insertion order of activeRenderUnits is
 * the data layout. Changes only set the dirty flags, and render pushes them to the model on its
 * next call.
 */
package game.rendering;

import com.jogamp.opengl.GL2;

import graphics.GFX;
import graphics.HPRF;
import graphics.MatrixStack;
import graphics.Model;

import java.util.LinkedHashSet;

import util.FloatList;
import util.IntList;
import util.Pair;

public class RenderBatch {
	
	/**
	 * Floats per vertex: position first, then normal at 3, color at 6 and texture coordinates at
	 * 9, as render asserts.
	 */
	final int vStride = 12;
	public final RenderParameters params;
	
	HPRF model;
	LinkedHashSet<RenderUnit> allRenderUnits;
	LinkedHashSet<RenderUnit> activeRenderUnits;
	
	FloatList vData;
	IntList iData;
	boolean vOutdated;
	boolean iOutdated;
	
	public RenderBatch(RenderParameters params) {
		this.params = params;
		model = null;
		allRenderUnits = new LinkedHashSet<RenderUnit>();
		activeRenderUnits = new LinkedHashSet<RenderUnit>();
		// 48 floats is four vertices; 6 ints is two triangles.
		vData = new FloatList(12 * 4);
		iData = new IntList(3 * 2);
		vOutdated = true;
		iOutdated = true;
	}
	
	public void render() {
		if (model == null) {
			// Built on the first render around the lists' backing arrays; the render limit comes
			// from iData.length because the arrays may be longer than the part in use.
			model = GFX.genHPRF(GL2.GL_DYNAMIC_DRAW, GL2.GL_DYNAMIC_DRAW, 
					4, true, true, false, true, true, false, false, toString());
			model.setPrepackedVData(vData.data);
			model.setPrepackedIData(iData.data);
			model.setRenderLimit(iData.length);
			model.end();
			assert model.getVStride() == vStride;
			assert model.getNormalPointer() == 3;
			assert model.getColorPointer() == 6;
			assert model.getTexCoordPointer() == 9;
			vOutdated = false;
			iOutdated = false;
		} else {
			if (vOutdated) {
				model.requestVUpdate();
				vOutdated = false;
			}
			if (iOutdated) {
				model.setRenderLimit(iData.length);
				model.requestIUpdate();
				iOutdated = false;
			}
		}
		assert model.getVData() == vData.data && model.getIData() == iData.data;
		if (iData.length > 0) model.render();
	}
	
	@Override
	public String toString() {
		return "OpaqueBatch(" + params + ")";
	}

	public void remove(RenderUnit r) {
		if (!allRenderUnits.contains(r)) throw new IllegalAccessError(
				"Render unit " + r + " has already been removed or was never added "
				+ "to " + this);
		// The data is cut out first, while getOffsets can still find the unit among the active
		// ones.
		if (activeRenderUnits.contains(r)) deactivate(r);
		allRenderUnits.remove(r);
	}

	public void deactivate(RenderUnit r) {
		if (!activeRenderUnits.contains(r)) {
			System.err.println("Warning: Cannot deactivate " + r + " because it is not currently active");
			return; // this is just a warning, no need to crash
		}
		// Example: active A(36 floats, 3 indices), B(48, 6), C(36, 3); deactivating B gives
		// offsets (36, 3) and shunt 4, so C's indices move from slots 9–11 to 3–5 and each drops
		// by 4.
		Pair<Integer, Integer> offsets = r.getOffsets();
		vData.remove(offsets.a, r.vSize);
		vOutdated = true;
		assert r.vSize % vStride == 0;
		int shunt = r.vSize / vStride;
		int nInvalidElements = iData.length - (offsets.b + r.iSize);
		for (int i = 0; i < nInvalidElements; i++) {
			int dstIndex = offsets.b + i;
			int srcIndex = offsets.b + r.iSize + i;
			iData.data[dstIndex] = iData.data[srcIndex] - shunt;
		}
		iData.length -= r.iSize;
		iOutdated = true;
		activeRenderUnits.remove(r);
		r.removeNotify();
	}

	public void activate(RenderUnit r) {
		if (!r.enabled) new Throwable("Warning: Activating non-enabled render unit: " + r
				).printStackTrace();
		// The unit's convert(true) does the work; nothing here writes data or marks r active.
		r.convert(true);
	}

	public RenderUnit put(RenderUnitOwner owner, HPRF hprf, boolean enabled, 
			MatrixStack modelMatrix, MatrixStack textureMatrix, float[] defaultColor) {
		RenderUnit r = new HPRFUnit(this, owner, hprf, enabled, modelMatrix, textureMatrix, defaultColor);
		allRenderUnits.add(r);
		if (r.shouldActivate()) activate(r);
		return r;
	}
	
	public RenderUnit put(RenderUnitOwner owner, Model model, boolean enabled, 
			int startIndex, int endIndex, MatrixStack modelMatrix, MatrixStack textureMatrix, 
			float[] defaultColor) {
		RenderUnit r = new ModelUnit(this, owner, model, enabled,
				startIndex, endIndex, modelMatrix, textureMatrix, defaultColor);
		allRenderUnits.add(r);
		if (r.shouldActivate()) activate(r);
		return r;
	}
	
	public void worldMaskUpdated() {
		// Copied because deactivate changes the set being walked; walking from the back leaves
		// fewer trailing indices for deactivate to shift.
		RenderUnit[] activeUnits = activeRenderUnits.toArray(new RenderUnit[activeRenderUnits.size()]);
		for (int i = activeUnits.length - 1; i >= 0; i--) {
			RenderUnit r = activeUnits[i];
			if (!r.shouldActivate()) deactivate(r);
		}
		for (RenderUnit r : allRenderUnits) {
			if (r.shouldActivate() && !activeRenderUnits.contains(r)) activate(r);
		}
	}
	
}
