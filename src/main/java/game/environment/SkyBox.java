/*
 * Draws a textured cube centred on the camera as the sky background, cross-fading between the
 * world's current and next sky cube maps. The constructor builds the six faces once into a static
 * vertex buffer and registers the instance in the static field me. Each step moves the box to the
 * camera, and render draws it with depth writes, lighting and fog switched off, then restores
 * them.
 */
package game.environment;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.fixedfunc.GLLightingFunc;

import game.Camera;
import game.Entity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.HPRF;
import graphics.VertexF;

import util.V3D;

public class SkyBox extends Entity
{
	public static SkyBox me;

	HPRF cube;

	public SkyBox( V3D pos )
	{
		super( pos, 2147418110 );
		// The box is permanent and reachable as SkyBox.me; each new instance replaces the earlier
		// one there.
		isPermanent = true;
		me = this;
		// A quarter of the far plane, so even a corner at size·√3 ≈ 0.43·zFar stays inside the
		// view range.
		float size = Camera.zFar / 4;
		cube = GFX.genHPRF( GL.GL_STATIC_DRAW, 4, false, false, false, true, true, "SkyBox" );
		// left side
		cube.addVertex( new VertexF( new float[] { -size, -size, -size }, null, null,
				new float[] { -1, -1, -1 }, null ) );
		// Each vertex's fourth array repeats the signs of its corner, which equals the corner
		// position divided by size.
		cube.addVertex( new VertexF( new float[] { -size, -size, size }, null, null,
				new float[] { -1, -1, 1 }, null ) );
		cube.addVertex( new VertexF( new float[] { -size, size, -size }, null, null,
				new float[] { -1, 1, -1 }, null ) );
		cube.addVertex( new VertexF( new float[] { -size, size, size }, null, null, new float[] { -1, 1, 1 },
				null ) );
		// Each face adds four corners and closes them with quad; opposite faces pass opposite
		// flags.
		cube.quad( true );
		// right side
		cube.addVertex( new VertexF( new float[] { size, -size, -size }, null, null, new float[] { 1, -1, -1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { size, -size, size }, null, null, new float[] { 1, -1, 1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { size, size, -size }, null, null, new float[] { 1, 1, -1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { size, size, size }, null, null, new float[] { 1, 1, 1 }, null ) );
		cube.quad( false );
		// front
		cube.addVertex( new VertexF( new float[] { -size, -size, -size }, null, null,
				new float[] { -1, -1, -1 }, null ) );
		cube.addVertex( new VertexF( new float[] { -size, -size, size }, null, null,
				new float[] { -1, -1, 1 }, null ) );
		cube.addVertex( new VertexF( new float[] { size, -size, -size }, null, null, new float[] { 1, -1, -1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { size, -size, size }, null, null, new float[] { 1, -1, 1 },
				null ) );
		cube.quad( false );
		// back
		cube.addVertex( new VertexF( new float[] { -size, size, -size }, null, null, new float[] { -1, 1, -1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { -size, size, size }, null, null, new float[] { -1, 1, 1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { size, size, -size }, null, null, new float[] { 1, 1, -1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { size, size, size }, null, null, new float[] { 1, 1, 1 }, null ) );
		cube.quad( true );
		// bottom
		cube.addVertex( new VertexF( new float[] { -size, -size, size }, null, null, new float[] { -1, -1, 1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { size, -size, size }, null, null, new float[] { 1, -1, 1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { -size, size, size }, null, null, new float[] { -1, 1, 1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { size, size, size }, null, null, new float[] { 1, 1, 1 }, null ) );
		cube.quad( true );
		// top
		cube.addVertex( new VertexF( new float[] { -size, -size, -size }, null, null,
				new float[] { -1, -1, -1 }, null ) );
		cube.addVertex( new VertexF( new float[] { size, -size, -size }, null, null, new float[] { 1, -1, -1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { -size, size, -size }, null, null, new float[] { -1, 1, -1 },
				null ) );
		cube.addVertex( new VertexF( new float[] { size, size, -size }, null, null, new float[] { 1, 1, -1 },
				null ) );
		cube.quad( false );
		// done.
		cube.end();
	}

	@Override
	public void step()
	{
		// Keeps the box centred on the camera every step, so moving never brings the viewer closer
		// to any face.
		pos.set( Camera.me.fromPos() );
	}

	@Override
	public void render()
	{
		GL2 gl = GFX.gl;
		// Depth writes are off, so the box never hides geometry drawn after it.
		gl.glDepthMask( false );
		gl.glDisable( GLLightingFunc.GL_LIGHTING );
		gl.glEnable( GL.GL_TEXTURE_CUBE_MAP );
		gl.glDisable( GL2.GL_FOG );
		gl.glPushMatrix();
		// center on the camera and rotate the cube map into place
		gl.glTranslated( pos.x(), pos.y(), pos.z() );
		// The cube map is turned 90 degrees about x relative to the world axes.
		gl.glRotated( 90, 1, 0, 0 );
		float mood = World.me.getMoodProg();
		// Cross-fade: the first pass is drawn opaque, and the second pass is blended
		// premultiplied over it with alpha mood, leaving the first weighted by 1 - mood.
		if( mood > 0 )
		{
			// With mood 0.25, the second pass adds the next texel times 0.2 and keeps 0.75 of the
			// first pass.
			BlendMode.PREMULTIPLIED.set();
			gl.glColor4f( 0.8f, 0.8f, 0.8f, 1 );
			gl.glBindTexture( GL.GL_TEXTURE_CUBE_MAP, World.me.getCurrentSkyTexture() );
			cube.render();
			gl.glColor4f( 0.8f * mood, 0.8f * mood, 0.8f * mood, mood );
			gl.glBindTexture( GL.GL_TEXTURE_CUBE_MAP, World.me.getNextSkyTexture() );
			cube.render();
		}
		else
		{
			BlendMode.PREMULTIPLIED.set();
			gl.glColor4f( 0.8f, 0.8f, 0.8f, 1 );
			gl.glBindTexture( GL.GL_TEXTURE_CUBE_MAP, World.me.getCurrentSkyTexture() );
			cube.render();
		}
		// Restores the state changed above: unbinds the cube map, re-enables fog, lighting and
		// depth writes, and returns to normal blending.
		gl.glBindTexture( GL.GL_TEXTURE_CUBE_MAP, 0 );
		gl.glEnable( GL2.GL_FOG );
		gl.glDisable( GL.GL_TEXTURE_CUBE_MAP );
		gl.glEnable( GLLightingFunc.GL_LIGHTING );
		BlendMode.NORMAL.set();
		gl.glDepthMask( true );
		gl.glPopMatrix();
	}
}
