/*
 * An ellipse-section cylinder whose length runs along the world x, y or z axis acts as both
 * terrain and scenery. The constructor registers it with the world. Collisions find the nearest
 * surface point for each sphere entity, and getGround gives the top height under a point.
 * Rendering fills two batched render units, walls in slot 0 and caps in slot 1. Those units are
 * rebuilt only when the outdated flag is set or while the cylinder moves. transformationChanged
 * and destroyRenderUnits drop units so that the next render recreates them.
 */
package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.HPRF;
import graphics.MatrixStack;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Scaleable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.EllipseUtil;
import util.PN;
import util.V3D;

public class VolAxisCylinder	extends TexturableImpl
								implements	RegisteredTerrain.MovableTerrain,
											Scaleable,
											Colorable,
											RegisteredTerrain.NoisyTerrain,
											RenderUnitOwner
{
	/**
	 * Each constant carries the byte that is stored in axisOrientation and used as a row index
	 * into AXES and LONGITUDAL.
	 */
	public enum Axis
	{
		ALONG_X(X_AXIS),
		ALONG_Y(Y_AXIS),
		ALONG_Z(Z_AXIS);
		
		public final byte index;
		
		private Axis(final byte index)
		{
			this.index = index;
		}
	}
	
	public static final byte X_AXIS = 0;
	public static final byte Y_AXIS = 1;
	public static final byte Z_AXIS = 2;
	/**
	 * Each row lists the longitudinal axis first, then the two cross-section axes; for example
	 * ALONG_Y gives {1,0,2}, so y is the length and x and z span the ellipse.
	 */
	public static final byte [][] AXES = 	{
											{(byte)0,(byte)1,(byte)2},
											{(byte)1,(byte)0,(byte)2},
											{(byte)2,(byte)0,(byte)1},
											};
	/**
	 * Each row is a unit vector along the cylinder's length; getNoise takes the absolute value of
	 * its dot product, so the sign of a row does not change the result.
	 */
	public static final byte [][] LONGITUDAL = 	{
												{(byte)1, 0, 0},
												{0, (byte)-1, 0},
												{0, 0, (byte)1},
												};
	
    /**
     * Scalar extent of the object along the z-axis.
     */
    public float zScale;
    /**
     * Holds Axis.index, 0 to 2, and is read by collision, ground, rendering, detail and noise
     * code.
     */
    public final byte axisOrientation;
    
    /**
     * These are set by setDetailLevel; transformationChanged compares them by reference to decide
     * whether the render units must be rebuilt.
     */
    public HPRF capModel;
    public HPRF wallModel;
    private RenderUnit[] renderUnits = new RenderUnit[2];
    /**
     * Starts true so the first render builds both units even when the cylinder is still.
     */
    private boolean outdated = true;
    private MotionAxis motionAxis;

    /**
     * Constructs a VolAxisCylinder object.
     * @param pos		The position of the center of the cylinder.
     * @param axisOrientation	The axis along which the cylinder is aligned.
     * @param xScale	The scalar extend along the x-axis.
     * @param yScale	The scalar extend along the y-axis.
     * @param zScale	The scalar extend along the z-axis.
     * @param motionAxis	The axis along which the cylinder may be moved.
     */
	public VolAxisCylinder(	final V3D pos,
							final Axis axisOrientation,
							@PN("xScale") final float xScale,
							@PN("yScale") final float yScale,
							@PN("zScale") final float zScale,
							final MotionAxis motionAxis)
	{
		super(pos, 2, 2147483636);
		this.motionAxis = motionAxis;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		
		// Set after the super call, so it replaces any default colour the base class gives.
		color = GFX.GRAY;
		
		World.me.addTerrain(this);
		// This must be assigned before setDetailLevel, which branches on it.
		this.axisOrientation = axisOrientation.index;
		
		setDetailLevel();
	}
	
	public VolAxisCylinder(	final V3D pos,
							final Axis axisOrientation,
							@PN("xScale") final float xScale,
							@PN("yScale") final float yScale,
							@PN("zScale") final float zScale )
	{
		this(pos, axisOrientation, xScale, yScale, zScale, MotionAxis.NONE);
	}

	@Override
	public void step()
	{
		super.step();
	}
	
	// Picks the cylinder models by mean radius
	private void setDetailLevel()
	{
		// The mean of the two cross-section scales picks the mesh; for example a z-axis cylinder
		// with xScale 50 and yScale 100 gives 75, which selects the level-2 models (72 ≤ 75 <
		// 768).
		double meanRadius;
		if(axisOrientation == X_AXIS)
			meanRadius = (yScale + zScale)/2;
		else if(axisOrientation == Y_AXIS)
			meanRadius = (xScale + zScale)/2;
		else // Z_AXIS
			meanRadius = (yScale + xScale)/2;
		
		if(meanRadius < 72)
		{
			capModel = GFX.unitCylinderCaps1;
			wallModel = GFX.unitCylinderOpen1;
		}
		else if(meanRadius < 768)
		{
			capModel = GFX.unitCylinderCaps2;
			wallModel = GFX.unitCylinderOpen2;
		}
		else
		{
			capModel = GFX.unitCylinderCaps3;
			wallModel = GFX.unitCylinderOpen3;
		}
	}
	
	private void testCollision(final SphereEntity e, final byte passIndex)
	{
		// If the object is so far away that we're pretty sure he's not touching it...
		if(		Math.abs(e.pos.x() - pos.x()) > xScale + e.radius + 256
			||	Math.abs(e.pos.y() - pos.y()) > yScale + e.radius + 256
			||	Math.abs(e.pos.z() - pos.z()) > zScale + e.radius + 256)
		{
			return;
		}
		
		// The scales are put in an array so the AXES indices can pick them per orientation.
		final double [] scale = {xScale, yScale, zScale};
		final V3D surface = new V3D();
		final int longitudal = AXES[axisOrientation][0];
		final int lateral = AXES[axisOrientation][1];
		final int bilateral = AXES[axisOrientation][2];
		byte level = 0;
		
		// Find the point on the cylinder's axis closest to the entity's center
		// then find the closest point on the cylinder's face to the entity's center
		surface.p[longitudal] = e.pos.p[longitudal] - pos.p[longitudal];
		if(surface.p[longitudal] < -scale[longitudal])
		{
			surface.p[longitudal] = -scale[longitudal];
			level ++;
		}
		else if(surface.p[longitudal] > scale[longitudal])
		{
			surface.p[longitudal] = scale[longitudal];
			level ++;
		}
		// Normalized radial distance, at least 1 (>1=outside)
		final double r = Math.max(1, Calc.dist( (e.pos.p[lateral]-pos.p[lateral])/scale[lateral],
												(e.pos.p[bilateral]-pos.p[bilateral])/scale[bilateral] ));
		if(r > 1)
			level ++;
		surface.p[lateral] = (e.pos.p[lateral]-pos.p[lateral])/r;
		surface.p[bilateral] = (e.pos.p[bilateral]-pos.p[bilateral])/r;
		
		// For an ellipse, radial scaling is not the nearest point, so EllipseUtil refines the
		// lateral and bilateral coordinates with a .02 tolerance.
		if(scale[lateral] != scale[bilateral])	// Need to take elliptical interpolation one more step
		{
			final double lOff = e.pos.p[lateral]-pos.p[lateral];
			final double bOff = e.pos.p[bilateral]-pos.p[bilateral];
			EllipseUtil.improveEstimate(surface.p, lateral, bilateral, lOff, bOff, scale[lateral], scale[bilateral], .02);
		}
		// The point was built relative to the centre; adding pos makes it a world position.
		surface.add(pos);
		// Integer division maps level 0 or 1 to 0 and level 2 to 1, so only rim contacts (past an
		// end and outside radially) get the nonzero level.
		level /= 2;	// lateral and bilateral cases combined

		e.collisionBall(this, surface, 0, speed, null, 0.6, 0, true, level, passIndex);
	}
	
	/**
	 * Creates or updates the render units for the walls and caps of this cylinder.
	 */
	private void validateRenderUnits()
	{
		// A moving cylinder is rebuilt every frame because its drawn position is interpolated; a
		// still one is rebuilt only when outdated.
		if(outdated || !speed.isZero())
		{
			final OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
			
			final MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
			if(speed.isZero())
				modelMatrix.translatef((float)pos.p[0], (float)pos.p[1], (float)pos.p[2]); // ok to loose precision
			else
			{
				// t blends lastPos toward pos; for example t = 0.25 draws the cylinder a quarter
				// of the way from the last position to the current one.
				final float t = gameState.interp();
				modelMatrix.translatef(	(float) (pos.p[0] * t + lastPos.p[0] * (1 - t)),
										(float) (pos.p[1] * t + lastPos.p[1] * (1 - t)),
										(float) (pos.p[2] * t + lastPos.p[2] * (1 - t))); // ok to loose precision
			}
			modelMatrix.scalef(xScale, yScale, zScale);	// ok to loose precision
			// The z orientation gets no rotation, so the unit models run along z; x and y turn
			// them by a quarter turn.
			if(axisOrientation == X_AXIS)
				modelMatrix.rotatef((float)(0.5 * Math.PI), 0,1,0); // ok to loose precision
			else if(axisOrientation == Y_AXIS)
				modelMatrix.rotatef((float)(0.5 * Math.PI), 1,0,0); // ok to loose precision
			
			MatrixStack textureMatrix = new MatrixStack(1, "TmpMatrixT1" + this);
			// Texture repeat here is the raw hRepeat and vRepeat values, with no scaling by size.
			textureMatrix.scalef(hRepeat[0], vRepeat[0], 0); // ok to loose precision
			// The unit is created once; later passes only update its matrices and colour.
			if(renderUnits[0] == null)
				renderUnits[0] = otb.putModel(	this,
												wallModel,
												textures[0],
												textureSubimages[0],
												color,
												modelMatrix,
												textureMatrix);
			else
				renderUnits[0].setTransformation(modelMatrix, textureMatrix, color);
			
			textureMatrix = new MatrixStack(1, "TmpMatrixT2" + this);
			textureMatrix.scalef(hRepeat[1], vRepeat[1], 0); // ok to loose precision
			if(renderUnits[1] == null)
				renderUnits[1] = otb.putModel(	this,
												capModel,
												textures[1],
												textureSubimages[1],
												color,
												modelMatrix,
												textureMatrix);
			else
				renderUnits[1].setTransformation(modelMatrix, textureMatrix, color);
			
			outdated = false;
		}
	}
	
	@Override
	public void render()
	{
		validateRenderUnits();
	}
	
	@Override
	public boolean useBatchedRendering()
	{
		return true;
	}
	
	@Override
	public RenderUnit[] getRenderUnits()
	{
		validateRenderUnits();
		return renderUnits;
	}
	
	public Double getGround(final V3D position)
	{
		// Upright cylinder: any point above the bottom and inside the ellipse stands on the top
		// cap.
		if(axisOrientation == Z_AXIS)
		{
			if(position.z() > pos.z() - zScale)
				if(Calc.dist((pos.x() - position.x())/xScale, (pos.y() - position.y())/yScale) < 1)
					return (pos.z() + zScale );
		}
		else
		{
			// For a lying cylinder, dh is measured along the length and dr across it. The top
			// height follows the ellipse profile: with zScale 10, mr 10 and dr 6, dz =
			// 10·√(1−0.36) = 8.
			final double dh, dr, mh, mr;
			if(axisOrientation == X_AXIS)
			{
				dr = Math.abs(position.y() - pos.y());
				mr = yScale;
				dh = Math.abs(position.x() - pos.x());
				mh = xScale;
			}
			else
			{
				dh = Math.abs(position.y() - pos.y());
				mh = yScale;
				dr = Math.abs(position.x() - pos.x());
				mr = xScale;
			}
		
			// The strict limits keep dr/mr below 1, so the square root's argument stays positive.
			if(dh < mh && dr < mr)
			{
				final double dz = zScale * Math.sqrt(1.0 - Math.pow(dr/mr, 2));
				if(position.z() > pos.z() - dz)
					return (pos.z() + dz);
			}
		}
		return null;
	}

	/**
	 * Only the scales change here; the mesh choice and render units are refreshed in
	 * transformationChanged.
	 */
	public void setScale(final float xScale, final float yScale, final float zScale)
	{
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
	}

	public float getZScale()
	{
		return zScale;
	}

	@Override
	public void transformationChanged(final byte mask)
	{
		// When bit 0x2 is set the detail level is recomputed. A changed mesh forces both units to
		// be rebuilt, because existing units keep their model.
		if((mask & 0x00000002) != 0)
		{
			final HPRF oldWall = wallModel;
			final HPRF oldCap = capModel;
			setDetailLevel();
			if(wallModel != oldWall || capModel != oldCap)
				destroyRenderUnits();
		}
		// A unit whose render parameters no longer match its texture is destroyed so it gets
		// recreated; outdated makes the rest update their matrices.
		if((mask & 0x0000000f) != 0)
		{
			if(renderUnits[0] != null && !renderUnits[0].getRenderParams().matches(texture(0)))
			{
				renderUnits[0].destroy();
				renderUnits[0] = null;
			}
			if(renderUnits[1] != null && !renderUnits[1].getRenderParams().matches(texture(1)))
			{
				renderUnits[1].destroy();
				renderUnits[1] = null;
			}
			outdated = true;
		}
	}

	public void testCollisions(final SphereEntity [] nibs, final byte passIndex)
	{
		for(int i = 0; i < nibs.length; i++)
		{
			final SphereEntity nib = nibs[i];
			testCollision(nib, passIndex);
		}
	}
	
	@Override
	public String getTextureDescription(final int i)
	{
		// Index 0 is the walls; any other index is described as the caps.
		if(i == 0)
			return "Walls";
		else
			return "Caps";
	}

	/**
	 * These bounds use the three scales directly, which form the cylinder's axis-aligned box in
	 * every orientation.
	 */
	public Double getMinimumX()
	{
		return pos.x() - xScale;
	}

	public Double getMinimumY()
	{
		return pos.y() - yScale;
	}
	
	public Double getMinimumZ()
	{
		return pos.z() - zScale;
	}

	public Double getMaximumX()
	{
		return pos.x() + xScale;
	}

	public Double getMaximumY()
	{
		return pos.y() + yScale;
	}
	
	public Double getMaximumZ()
	{
		return pos.z() + zScale;
	}

	@Override
	public void setMotionAxis(final MotionAxis newMotionAxis)
	{
		motionAxis = newMotionAxis;
	}
	
	@Override
	public MotionAxis getMotionAxis()
	{
		return motionAxis;
	}
	
	@Override
	public Sonancy getNoise(final V3D normal, final int aux)
	{
		// A normal within about 45° of the length axis (0.707 ≈ cos 45°) counts as a cap hit and
		// uses the cap texture's sound.
		if(Math.abs(normal.dot(new V3D(LONGITUDAL[axisOrientation], 0))) > 0.707)
			return Sonancy.getSonancyFor(textures[1]);
		else
			return Sonancy.getSonancyFor(textures[0]);
	}

	@Override
	public void destroy()
	{
		super.destroy();
		destroyRenderUnits();
	}
	
	/**
	 * Both slots are released and nulled, and outdated is set, so the next render builds fresh
	 * units.
	 */
	public void destroyRenderUnits()
	{
		if(renderUnits[0] != null)
		{
			renderUnits[0].destroy();
			renderUnits[0] = null;
		}
		if(renderUnits[1] != null)
		{
			renderUnits[1].destroy();
			renderUnits[1] = null;
		}
		outdated = true;
	}
}
