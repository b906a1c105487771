package game.environment;

import game.SphereEntity;
import game.rendering.OpaqueGeometryBatcher;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;
import graphics.MatrixStack;

import mechanics.MotionAxis;
import mechanics.RegisteredTerrain;
import mechanics.Sonancy;
import mechanics.editor.Colorable;
import mechanics.editor.Scaleable;
import mechanics.editor.Texturable;
import mechanics.editor.TexturableImpl;

import util.Calc;
import util.PN;
import util.V3D;

/**
 * Axis-aligned box terrain centred on pos. xScale, yScale and zScale are half extents. Texture
 * slot 0 is the walls and slot 1 is the caps, matching getTextureDescription.
 */
public class VolAxisBlock	extends TexturableImpl
							implements	RegisteredTerrain.MovableTerrain,
										Scaleable,
										Colorable,
										Texturable.ProportionalRepeatable,
										RegisteredTerrain.NoisyTerrain,
										RenderUnitOwner
{
	/**
	 * Scalar extent of the object along the z-axis.
	 */
	public float zScale;
	/**
	 * Whether Texture repeat is proportional to the object's size or set by the texGen value.<br>
	 * [0]=walls<br>
	 * [1]=caps
	 */
	private boolean[] proportionalRepeat = new boolean[2];
	private MotionAxis motionAxis;
	
	private boolean outdated = true;
	private RenderUnit[] renderUnits = new RenderUnit[2];
	
	/**
	* Construct a VolAxisBlock object.
	* @param	pos	The position of the center of the block.
	* @param	xScale	Half extent along the x-axis.
	* @param	yScale	Half extent along the y-axis.
	* @param	zScale	Half extent along the z-axis.
	* @param	motionAxis	The axis along which the block may be moved.
	*/
	public VolAxisBlock(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale, MotionAxis motionAxis)
	{
		super(pos, 2, 2147483636);
		this.motionAxis = motionAxis;
		this.xScale = xScale;
		this.yScale = yScale;
		this.zScale = zScale;
		
		// Registration happens inside the constructor, so each instance is live terrain as soon as
		// it exists.
		World.me.addTerrain(this);
	}
	
	public VolAxisBlock(V3D pos, @PN("xScale") float xScale, @PN("yScale") float yScale, @PN("zScale") float zScale)
	{
		this(pos, xScale, yScale, zScale, MotionAxis.NONE);
	}

	public VolAxisBlock(V3D pos, @PN("scale") float scale)
	{
		this(pos, scale, scale, scale);
	}
	
	public VolAxisBlock(V3D pos)
	{
		// A half extent of 32 gives a 64-unit cube.
		this(pos, 32);
	}
	
	/**
	 * Collides one sphere against the box, using the point of the box closest to the sphere's
	 * centre as the contact point.
	 */
	private void testCollision(final SphereEntity e, final byte passIndex)
	{
		// If the object is so far away that we're pretty sure he's not touching it...
		if(		Math.abs(e.pos.x() - pos.x()) > xScale + e.radius + 256
			||	Math.abs(e.pos.y() - pos.y()) > yScale + e.radius + 256
			||	Math.abs(e.pos.z() - pos.z()) > zScale + e.radius + 256)
		{
			return;
		}
			
		// Calc.limit receives this shared counter for all three axes, and its final value picks
		// the collision level below.
		final byte[] clamps = new byte[1];	// Which axes of the volume have we hit?
		final double x = Calc.limit(e.pos.x(), pos.x() - xScale, pos.x() + xScale, clamps, (byte)0);
		final double y = Calc.limit(e.pos.y(), pos.y() - yScale, pos.y() + yScale, clamps, (byte)0);
		final double z = Calc.limit(e.pos.z(), pos.z() - zScale, pos.z() + zScale, clamps, (byte)0);

		// A clamps value of 1 means a face, 2 an edge and 3 a corner. After the decrement below
		// these become levels 0, 1 and 2.
		if(clamps[0] == 0)	// If we aren't even touching the axis-aligned bounding box
			return;
		else if(clamps[0] > 0)	// We're touching a corner, around which slides are not nice to model
			clamps[0]--;			//  so we force the level to sticking rather than sliding
		e.collisionBall(this, new V3D(x, y, z), 0, speed, null, 0.6, 0, true, clamps[0], passIndex);
	}

	@Override
	public void step()
	{
		super.step();
	}

	/**
	 * Rebuilds when flagged outdated, and on every call while the block moves. Both render units
	 * share one model matrix.
	 */
	public void validateRenderUnits()
	{
		if(outdated || !speed.isZero())
		{
			final OpaqueGeometryBatcher otb = OpaqueGeometryBatcher.me;
			final MatrixStack modelMatrix = new MatrixStack(1, "TmpMatrixM" + this);
			if(speed.isZero())
				modelMatrix.translatef((float)pos.p[0], (float)pos.p[1], (float)pos.p[2]); // ok to loose precision
			else
			{
				// t blends lastPos into pos. For example, with lastPos.x 100, pos.x 120 and t
				// 0.25, x is 105.
				final float t = gameState.interp();
				modelMatrix.translatef(	(float) (pos.p[0] * t + lastPos.p[0] * (1 - t)),
										(float) (pos.p[1] * t + lastPos.p[1] * (1 - t)),
										(float) (pos.p[2] * t + lastPos.p[2] * (1 - t))); // ok to loose precision
			}
				
			modelMatrix.scalef(xScale, yScale, zScale);
			MatrixStack textureMatrix = new MatrixStack(1, "TmpMatrixT1" + this);
			// With proportional repeat the wall texture scales with the larger horizontal extent
			// and with the height, so tiles keep their size as the box is resized.
			if(proportionalRepeat[0])
				textureMatrix.scalef(Math.max(xScale, yScale) / Calc.signedMax(hRepeat[0], 1f), zScale / Calc.signedMax(vRepeat[0], 1f), 0); // ok to loose precision
			else
				textureMatrix.scalef(hRepeat[0], vRepeat[0], 0); // ok to loose precision
			// A null unit means none exists yet or transformationChanged dropped it for a texture
			// change. Otherwise the unit is updated in place.
			if(renderUnits[0] == null)
				renderUnits[0] = otb.putModel(	this,
												GFX.unitCubeWalls,
												textures[0],
												textureSubimages[0],
												color,
												modelMatrix,
												textureMatrix);
			else
				renderUnits[0].setTransformation(modelMatrix, textureMatrix, color);
			
			textureMatrix = new MatrixStack(1, "TmpMatrixT2" + this);
			if(proportionalRepeat[1])
				textureMatrix.scalef(xScale / Calc.signedMax(hRepeat[1], 1f), yScale / Calc.signedMax(vRepeat[1], 1f), 0); // ok to loose precision
			else
				textureMatrix.scalef(hRepeat[1], vRepeat[1], 0); // ok to loose precision
			if(renderUnits[1] == null)
				renderUnits[1] =  otb.putModel(	this,
												GFX.unitCubeCaps,
												textures[1],
												textureSubimages[1],
												color,
												modelMatrix,
												textureMatrix);
			else
				renderUnits[1].setTransformation(modelMatrix, textureMatrix, color);
			
			// Cleared only after both units are current.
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

	/**
	 * Returns the top face height for points strictly inside the x/y footprint and above the
	 * centre. Points on an edge get null.
	 */
	public Double getGround(final V3D position)
	{
		if(		position.x() > pos.x() - xScale
			&&	position.x() < pos.x() + xScale
			&&	position.y() > pos.y() - yScale
			&&	position.y() < pos.y() + yScale
			&&	position.z() > pos.z())
		{
			return (pos.p[2] + zScale );
		}
		return null;
	}

	/**
	 * Does not flag the render units. Resizing shows only after transformationChanged, or while
	 * the block is moving.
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
		// Any of the low four mask bits forces a rebuild. Units whose render parameters no longer
		// match the texture are destroyed so they are recreated with it.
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
		// Every index other than 0 reports as caps.
		if(i == 0)
			return "Walls";
		else
			return "Caps";
	}

	@Override
	public void setProportionalRepeat(final int i, final boolean b)
	{
		// Index 0 is the walls and 1 is the caps. Any other index throws.
		proportionalRepeat[i] = b;
	}
	
	@Override
	public boolean isProportionalRepeatEnabled(final int i)
	{
		return proportionalRepeat[i];
	}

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
		// 0.707 is about cos 45°. A unit normal within 45° of vertical hit a cap.
		if(Math.abs(normal.z()) > 0.707)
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
	 * Safe to call repeatedly. Setting outdated lets a later render rebuild the units.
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
