/*
 * Simulates and draws a rope bridge: four wooden posts stand on the ground at the corners of a
 * rotated rectangle, two chains of mass points hang between them, and solid planks ride on the
 * pairs of chain links. The constructor arms alarm 0, and its handler builds the posts first and
 * then the chains and planks. Until then state stays NOT_INITIALIZED, and step, render, destroy
 * and setSectionMask skip the bridge parts. Each step in detail range runs the springs along and
 * across the ropes, pins the end links to the posts, moves the other links under gravity and
 * re-poses each plank from its pair. Planks pass sphere hits back into the link speeds, and the
 * summed rope strain drives a shared creak sound that at most one bridge plays at a time.
 */
package game.environment;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.Camera;
import game.Entity;
import game.SphereEntity;

import graphics.GFX;
import graphics.Tex;

import java.util.Random;

import main.Main;

import mechanics.MotionAxis;
import mechanics.editor.FixedRotateable;
import mechanics.editor.Placeable;
import mechanics.editor.Scaleable;

import util.Calc;
import util.V3D;

public class RopeBridge extends Entity implements Placeable, Scaleable, FixedRotateable
{
	/**
	 * Lifecycle: NOT_INITIALIZED until alarm 0 has built the posts and links, INITIALIZED while
	 * built but idle, and ACTIVE while simulated in detail range.
	 */
	private static final int NOT_INITIALIZED = 0;
	private static final int INITIALIZED = NOT_INITIALIZED + 1;
	private static final int ACTIVE = INITIALIZED + 1;

	private static String noise = "bridgeRopeStrain";
	/**
	 * Shared by all bridges; it is cleared after 30 quiet steps, when the owner leaves detail
	 * range, or when the owner is destroyed.
	 */
	private static RopeBridge noiseMaker = null;

	/**
	 * Number of link pairs at each rope end that carry no plank; with 22 links per rope, planks
	 * sit on pairs 2 to 19, 18 in all.
	 */
	static final int plankPadding = 2;
	/**
	 * Height of the rope knots above a post base; rodLocation also scales it by 32 and 64 for the
	 * ground probe.
	 */
	static final double knotElevation = 16;
	/**
	 * Link spacing used to count links; half of it (96 / 2 = 48) is the rest length of a rope
	 * segment in BridgeLink.simulate.
	 */
	static final int spacing = 96;
	/**
	 * Signs per post index: post 0 sits at +x -y, post 1 at -x -y, post 2 at -x +y and post 3 at
	 * +x +y, so rope 0 runs from post 1 to post 0 and rope 1 from post 2 to post 3.
	 */
	static final byte[] xDirs = new byte[] { 1, -1, -1, 1 };
	static final byte[] yDirs = new byte[] { -1, -1, 1, 1 };

	/**
	 * xScale is half the span and yScale half the gap between the ropes; setScale keeps all three
	 * scales non-negative.
	 */
	private float zScale;

	VolAxisCylinder[] rods;
	/**
	 * Horizontal unit axes derived from angle by updateDirectionVectors: x runs along the span and
	 * y across it.
	 */
	V3D x, y;
	/**
	 * links[0] and links[1] are the two ropes; the first and last index of each are pinned to
	 * posts, and the links between them move freely.
	 */
	BridgeLink[][] links;
	/**
	 * The plank for link pair i is blocks[i - plankPadding].
	 */
	VolBlock[] blocks;

	byte state;
	// noiseMaker refers to the one bridge playing the strain noise

	double lastStrain, strainDiff;
	/**
	 * Counts consecutive steps with little strain change while this bridge owns the sound; it
	 * fades the sound out and stops it after 30.
	 */
	int noStrainTimer;

	public RopeBridge( V3D pos )
	{
		super( pos );
		state = NOT_INITIALIZED;
		lastStrain = 0;
		strainDiff = 0;
		noStrainTimer = 0;
		xScale = 1024;
		yScale = 128;
		zScale = 1;
		angle = 0;
		x = V3D.X.clone();
		y = V3D.Y.clone();
		// Posts and links are built in alarmTriggered(0), not here, so state stays NOT_INITIALIZED
		// until that alarm fires.
		alarm[0] = 1;
	}

	@Override
	public void alarmTriggered( int index )
	{
		if( index == 0 )
		{
			Tex woodTexture = GFX.tex( "woodDead" );
			// The posts must exist before respawnLinks runs, because it reads their positions as
			// rope anchors.
			rods = new VolAxisCylinder[ 4 ];

			for( int i = 0; i < 4; i++ )
			{
				rods[ i ] = new VolAxisCylinder( rodLocation( null, i ), VolAxisCylinder.Axis.ALONG_Z,
						14f, 14f, 24f );
				rods[ i ].setSectionMask( getSectionMask() );

				rods[ i ].setTexture( 0, woodTexture, 0 );
				rods[ i ].setRepeat( 0, 1, 2 );

				rods[ i ].setTexture( 1, woodTexture, 0 );
			}

			// Called while state is still NOT_INITIALIZED, so respawnLinks does not try to destroy
			// planks that do not exist yet.
			respawnLinks();

			state = INITIALIZED;
		}
	}

	/**
	 * Fills vec, or a new vector when vec is null, with the base of post i: the corner offset by
	 * ±xScale along x and ±yScale along y, placed 16 above the ground found there. The ground is
	 * queried from 512 above pos.z (pos.z - 512 + 1024); when the query returns -Double.MAX_VALUE
	 * or lower, pos.z is used instead.
	 */
	private V3D rodLocation( V3D vec, int i )
	{
		if( vec == null )
			vec = new V3D();
		vec.set( pos ).add( x, xScale * xDirs[ i ] ).add( y, yScale * yDirs[ i ] );
		vec.p[ 2 ] -= knotElevation * 32;
		double gnd = World.me.getGround( vec.x(), vec.y(), vec.z() + knotElevation * 64 );
		if( gnd <= -Double.MAX_VALUE )
			gnd = pos.z();
		vec.z( gnd + knotElevation );
		return vec;
	}

	@Override
	public double getRotation()
	{
		return angle;
	}

	@Override
	public void setRotation( double rotation )
	{
		angle = ( float ) rotation;
	}

	/**
	 * Rotates about z: angle 0 gives x along +X and y along +Y, and the two vectors stay
	 * perpendicular and horizontal.
	 */
	private void updateDirectionVectors()
	{
		float xx = Calc.fastCos( angle );
		float yy = Calc.fastSin( angle );
		x.set( xx, -yy, 0 );
		y.set( yy, xx, 0 );
	}

	/**
	 * Moves each post in place by rewriting its own position vector, then tells the post that its
	 * transform changed.
	 */
	private void updateRodLocations()
	{
		for( int i = 0; i < 4; i++ )
		{
			rodLocation( rods[ i ].getPosition(), i );
			rods[ i ].transformationChanged( ( byte ) 1 );
		}
	}

	@Override
	public void step()
	{
		// Radius for the sound is the half-span plus 128, for example 1152 for the default xScale
		// of 1024.
		float MAX_DIST = xScale + ( float ) spacing * 4 / 3;
		float MAX_DIST_SQ = MAX_DIST * MAX_DIST;
		if( state != NOT_INITIALIZED && World.me.isInDetailRange( pos ) )
		{
			state = ACTIVE;
			double strain = 0;
			// Runs from the last link down to 1 because link 0 has no prev. Each segment pulls on
			// its predecessor, and each pair of links gets a cross tie.
			for( int i = links[ 0 ].length - 1; i > 0; i-- )
			{
				strain += links[ 0 ][ i ].simulate();
				strain += links[ 1 ][ i ].simulate();
				links[ 0 ][ i ].connect( links[ 1 ][ i ] );
			}

			// Accumulates the change in strain; it is cut to 7/8 every step below, so it tracks
			// recent motion rather than total strain.
			strainDiff += strain - lastStrain;
			// start noise
			if( noiseMaker == null && Math.abs( strainDiff ) > 0.5 && pos.sqDistance( Camera.me.pos ) < MAX_DIST_SQ )
			{
				// Only a bridge near the camera with enough recent strain change can claim the
				// sound, and only while no other bridge holds it.
				strainDiff = 0;
				noiseMaker = this;
				Audio.loop( noise, null, 1, null, 1 );
				noStrainTimer = 0;
			}

			if( noiseMaker == this )
			{
				// The level is clamp(1 - d/MAX_DIST, 0, 0.5) times 1.5 times the larger of this
				// step's strain change and an eighth of strainDiff, clamped to 0.5, then faded
				// linearly by the quiet-step count. For example, the camera at distance 0 and a
				// strain change of 0.4 give 1.5·0.5·0.4 = 0.3.
				Audio.position( noise,
						null,
						( 1 - ( ( float ) noStrainTimer ) / 30 )
								* Calc.limit( 1.5
										* Calc.limit( 1 - pos.distance( Camera.me.pos ) / MAX_DIST, 0, 0.5 )
										* Math.max( Math.abs( strain - lastStrain ), 0.125 * Math.abs( strainDiff ) ),
										0, 0.5 ) );
				// The playback rate stays within 0.9 to 1.1; a strainDiff of 12 gives 1 - min(0.5,
				// 0.1) = 0.9.
				Audio.speed( noise, null, 1 - Calc.limit( strainDiff / 24, -0.1, 0.1 ) );
				// Quiet or out-of-range steps raise the count, and any stronger step resets it to
				// 0. The 31st such step in a row frees the sound for other bridges.
				if( Math.abs( strain - lastStrain ) < 0.05 || pos.sqDistance( Camera.me.pos ) > MAX_DIST_SQ )
				{
					noStrainTimer++;
					// stop noise
					if( noStrainTimer > 30 )
					{
						noiseMaker = null;
						Audio.stop( noise );
					}
				}
				else
					noStrainTimer = 0;
			}
			strainDiff = strainDiff * 7 / 8;
			lastStrain = strain;
			// Pins both rope ends 16 above their posts with zero speed, after the springs have
			// run, so any spring impulse given to an end link is discarded.
			links[ 0 ][ 0 ].bPos.set( rods[ 1 ].pos ).add( 0, 0, knotElevation );
			links[ 0 ][ 0 ].bSpeed.set( V3D.ZERO );
			links[ 1 ][ 0 ].bPos.set( rods[ 2 ].pos ).add( 0, 0, knotElevation );
			links[ 1 ][ 0 ].bSpeed.set( V3D.ZERO );

			links[ 0 ][ links[ 0 ].length - 1 ].bPos.set( rods[ 0 ].pos ).add( 0, 0, knotElevation );
			links[ 0 ][ links[ 0 ].length - 1 ].bSpeed.set( V3D.ZERO );
			links[ 1 ][ links[ 0 ].length - 1 ].bPos.set( rods[ 3 ].pos ).add( 0, 0, knotElevation );
			links[ 1 ][ links[ 0 ].length - 1 ].bSpeed.set( V3D.ZERO );

			// Interior links first advance by their speed and then gain gravity; the end links
			// were pinned above.
			for( int i = 1; i < links[ 0 ].length - 1; i++ )
			{
				links[ 0 ][ i ].bPos.add( links[ 0 ][ i ].bSpeed );
				links[ 0 ][ i ].bSpeed.add( Main.gravity );
				links[ 1 ][ i ].bPos.add( links[ 1 ][ i ].bSpeed );
				links[ 1 ][ i ].bSpeed.add( Main.gravity );

				// Blocks
				if( i >= plankPadding && i < links[ 0 ].length - plankPadding )
				{
					// set plank data
					VolBlock p = blocks[ i - plankPadding ];
					// The plank's centre and speed are the mean of its two links.
					p.pos.set( links[ 0 ][ i ].bPos ).add( links[ 1 ][ i ].bPos ).multiply( 0.5 );
					p.speed.set( links[ 0 ][ i ].bSpeed ).add( links[ 1 ][ i ].bSpeed ).multiply( 0.5 );
					// set rotation
					V3D cs = links[ 1 ][ i ].bPos.clone().sub( links[ 0 ][ i ].bPos ).normalize();
					// The plank's y axis points from rope 0 to rope 1, and its x axis runs between
					// the midpoints of the neighbouring pairs. Those neighbours always exist,
					// because planks are only placed where i - 1 and i + 1 are links. The z axis
					// is the cross product of x and y.
					p.getYVector().set( cs );
					V3D nx = links[ 0 ][ i + 1 ].bPos.clone().add( links[ 1 ][ i + 1 ].bPos ).multiply( 0.5 );
					V3D pv = links[ 0 ][ i - 1 ].bPos.clone().add( links[ 1 ][ i - 1 ].bPos ).multiply( 0.5 );
					V3D fw = nx.clone().sub( pv ).normalize();
					p.getXVector().set( fw );
					p.getZVector().setCross( fw, cs );
					// apply changes
					p.transformationChanged( ( byte ) 4 );
				}
			}
		}
		else if( state == ACTIVE )
		{
			// After leaving detail range the planks stop, the links freeze until the bridge comes
			// back into range, and the sound is released.
			for( VolBlock b : blocks )
				b.speed.set( V3D.ZERO );
			state = INITIALIZED;
			if( noiseMaker == this )
			{
				noiseMaker = null;
				Audio.stop( noise );
			}
		}
		super.step();
	}

	/**
	 * Rebuilds both ropes and all planks from the current post positions, so the posts must
	 * already be placed. Old planks are destroyed first, except on the very first build. The fixed
	 * seed gives the same plank textures on every rebuild.
	 */
	private void respawnLinks()
	{
		if( state != NOT_INITIALIZED )
			for( VolBlock b : blocks )
				b.destroy();
		Random r = new Random( 232452 );
		Tex woodTexture = GFX.tex( "woodDead" );

		// Links per rope are 2·xScale/96, rounded down, plus one; xScale 1024 gives 21 + 1 = 22
		// links and 22 - 4 = 18 planks.
		int num = ( int ) ( 2 * xScale / spacing ) + 1;
		BridgeLink pl = null;
		BridgeLink pr = null;
		links = new BridgeLink[ 2 ][ num ];
		blocks = new VolBlock[ Math.max( 0, num - 2 * plankPadding ) ];

		V3D dl = rods[ 0 ].pos.clone().sub( rods[ 1 ].pos );
		V3D dr = rods[ 3 ].pos.clone().sub( rods[ 2 ].pos );

		for( int i = 0; i < num; i++ )
		{
			// mid runs from -1 at the rope start to 1 at its end. The sag az = (mid² - 1)·xScale/5
			// is 0 at the posts and approaches -xScale/5 (-204.8 for an xScale of 1024) at the
			// centre.
			double mid = 2 * ( double ) i / ( ( double ) ( num - 1 ) ) - 1;
			// parabola from -1 to 1
			double az = -1 + Math.pow( mid, 2 );
			az = az * ( xScale / 5 );
			// Each link lies on the straight line from post 1 toward post 0 (or from post 2 toward
			// post 3) at fraction i/(num-1), lowered by the sag. Passing the previous link chains
			// the links in both directions.
			BridgeLink b = new BridgeLink( rods[ 1 ].pos.clone().add( 0, 0, knotElevation + az )
					.add( dl, ( ( double ) i ) / ( ( double ) ( num - 1 ) ) ), pl, mid );
			links[ 0 ][ i ] = b;
			pl = b;
			b = new BridgeLink( rods[ 2 ].pos.clone().add( 0, 0, knotElevation + az )
					.add( dr, ( ( double ) i ) / ( ( double ) ( num - 1 ) ) ), pr, mid );
			links[ 1 ][ i ] = b;
			pr = b;

			// do not place blocks on the first two / last two positions
			if( i >= plankPadding && i < links[ 0 ].length - plankPadding )
			{
				// Captured for the collision code, which feeds the impact speed into this plank's
				// two links.
				final int index = i;
				VolBlock p = new VolBlock( pl.bPos.clone().add( pr.bPos ).multiply( 0.5 ), 47.04f,
						yScale, 8f, MotionAxis.XYZ )
				{
					@Override
					protected byte testCollision( SphereEntity e, byte passIndex )
					{
						// Reports no hit (0) when the early bounds test rejects the sphere.
						if( earlyTest( e.pos, e.radius ) )
							return 0;
						byte[] clamps = new byte[ 1 ];
						// Finds the point of the plank box closest to the sphere centre by
						// projecting onto the plank axes and clamping each coordinate to the
						// plank's extents.
						c0.set( e.pos ).sub( pos );
						double xx = Calc.limit( c0.dot( getXVector() ), -xScale, xScale, clamps, ( byte ) 0 );
						double yy = Calc.limit( c0.dot( getYVector() ), -yScale, yScale, clamps, ( byte ) 0 );
						double zz = Calc.limit( c0.dot( getZVector() ), -zScale, zScale, clamps, ( byte ) 0 );
						if( clamps[ 0 ] > 0 )
							clamps[ 0 ]--;
						V3D cloc = pos.clone().add( getXVector(), xx ).add( getYVector(), yy ).add( getZVector(), zz );
						// The first collisionBall call passes the flag false. Only when it reports
						// contact is the plank and link response computed, followed by a second
						// call with the flag true.
						boolean r = e.collisionBall( this, cloc, 0, speed, null, 0.6, 0, false, clamps[ 0 ], passIndex );
						if( r )
						{
							// where on the length of the plank it hits
							double ltor = 0.5 + yy / ( yScale * 2 );
							// direction of the relative speed
							V3D referenceSpeed = e.speed.clone().sub( speed ).normalize();
							// normal to the actual sphere center
							V3D normal = e.pos.clone().sub( cloc ).normalize();
							// ltor maps yy from -yScale..yScale to 0..1 across the plank, with 0
							// at rope 0. approach is positive only when the sphere is moving into
							// the plank.
							double approach = -normal.dot( referenceSpeed );
							if( approach > 0 )
							{
								// Share of the sphere's speed given to the plank: 1 for mass 0,
								// approach·(1 - 0.5/mass) from mass 1 up (mass 2 with approach 0.8
								// gives 0.6), and 0.5·approach·mass otherwise.
								double factor;
								if( e.mass == 0 )
									factor = 1;
								else if( e.mass >= 1 )
									factor = approach * ( 1 - ( 0.5 / e.mass ) );
								else
									factor = 0.5 * approach * e.mass;

								// The plank and both its links move toward the sphere's speed, and
								// ltor gives the larger share to the link nearer the hit.
								speed.makeAverage( e.speed, factor );
								links[ 0 ][ index ].bSpeed.makeAverage( e.speed, factor * ( 1 - ltor ) );
								links[ 1 ][ index ].bSpeed.makeAverage( e.speed, factor * ltor );
							}

							r = e.collisionBall( this, cloc, 0, speed, null, 0.6, 0, true, clamps[ 0 ], passIndex );
							// Returns -1 only when the second call reports a hit; every other path
							// returns 0.
							if( r )
								return -1;
						}
						return 0;
					}
				};
				p.setSectionMask( getSectionMask() );
				p.getXVector().set( x );
				p.getYVector().set( y );
				p.transformationChanged( ( byte ) 4 );
				p.setTexture( 0, woodTexture, 0 );
				p.setTexture( 1, woodTexture, 0 );
				// put some variation
				if( r.nextFloat() < 0.5 )
				{
					// Half the planks get one set of texture repeats and the rest get mirrored
					// ones, with random sizes.
					p.setRepeat( 1, 1 + r.nextFloat(), 2 );
					p.setRepeat( 0, -( 2 + r.nextFloat() ), 0.5f + r.nextFloat() );
				}
				else
				{
					p.setRepeat( 1, -1, -( 2 + r.nextFloat() ) );
					p.setRepeat( 0, 2 + r.nextFloat(), -( 0.5f + r.nextFloat() ) );
				}
				blocks[ i - plankPadding ] = p;
			}
		}
	}

	/**
	 * Tears down the posts and planks and cancels alarm 0 only when they were built; it releases
	 * the shared sound whenever this bridge holds it.
	 */
	@Override
	public void destroy()
	{
		if( state != NOT_INITIALIZED )
		{
			for( VolAxisCylinder c : rods )
				c.destroy();
			for( VolBlock b : blocks )
				b.destroy();
			alarm[ 0 ] = 0;
			rods = null;
			blocks = null;
			links = null;
			state = NOT_INITIALIZED;
		}

		if( noiseMaker == this )
		{
			noiseMaker = null;
			Audio.stop( noise );
		}
		super.destroy();
	}

	@Override
	public void revive()
	{
		// Re-arms alarm 0 so the posts and links are rebuilt after destroy cleared them.
		super.revive();
		alarm[ 0 ] = 1;
	}

	/**
	 * The only rotation axis is z, which matches updateDirectionVectors.
	 */
	@Override
	public double getAxisX()
	{
		return 0;
	}

	@Override
	public double getAxisY()
	{
		return 0;
	}

	@Override
	public double getAxisZ()
	{
		return 1;
	}

	/**
	 * Stores absolute values only; transformationChanged rebuilds the bridge from them.
	 */
	@Override
	public void setScale( float xScale, float yScale, float zScale )
	{
		this.xScale = Math.abs( xScale );
		this.yScale = Math.abs( yScale );
		this.zScale = Math.abs( zScale );
	}

	@Override
	public float getZScale()
	{
		return zScale;
	}

	@Override
	public void transformationChanged( byte mask )
	{
		// Direction vectors are updated even before the bridge is built, so alarm 0 places the
		// posts at the current angle. Once built, the posts move first, because respawnLinks
		// anchors the ropes to them.
		updateDirectionVectors();
		if( state != NOT_INITIALIZED )
		{
			updateRodLocations();
			respawnLinks();
		}
	}

	@Override
	public void setSectionMask( long mask )
	{
		super.setSectionMask( mask );
		// Passes the mask on to the posts and planks once they exist.
		if( state != NOT_INITIALIZED )
		{
			for( VolAxisCylinder c : rods )
				c.setSectionMask( mask );
			for( VolBlock b : blocks )
				b.setSectionMask( mask );
		}
	}

	@Override
	public void render()
	{
		if( state != NOT_INITIALIZED && World.me.isInDetailRange( pos ) )
		{
			GL2 gl = GFX.gl;
			// Draws each rope as a flat black ribbon 6 wide, offset 6 to 12 along y for rope 0 and
			// -6 to -12 for rope 1. Face culling is off so the ribbon shows from both sides.
			gl.glColor3f( 0, 0, 0 );
			gl.glDisable( GL.GL_CULL_FACE );
			float width = 6;
			gl.glBegin( GL.GL_TRIANGLE_STRIP );
			for( BridgeLink b : links[ 0 ] )
			{
				gl.glVertex3d( b.bPos.x() + y.x() * width, b.bPos.y() + y.y() * width, b.bPos.z() + y.z() * width );
				gl.glVertex3d( b.bPos.x() + y.x() * width * 2, b.bPos.y() + y.y() * width * 2,
						b.bPos.z() + y.z() * width * 2 );
			}
			gl.glEnd();

			width *= -1;
			gl.glBegin( GL.GL_TRIANGLE_STRIP );
			for( BridgeLink b : links[ 1 ] )
			{
				gl.glVertex3d( b.bPos.x() + y.x() * width, b.bPos.y() + y.y() * width, b.bPos.z() + y.z() * width );
				gl.glVertex3d( b.bPos.x() + y.x() * width * 2, b.bPos.y() + y.y() * width * 2,
						b.bPos.z() + y.z() * width * 2 );
			}
			gl.glEnd();
			gl.glEnable( GL.GL_CULL_FACE );
		}
	}

	/**
	 * One mass point of a rope, linked both ways to its neighbours in the same rope.
	 */
	class BridgeLink
	{
		V3D bPos, bSpeed;
		double midness;
		BridgeLink prev, next;

		public BridgeLink( V3D position, BridgeLink pl, double mid )
		{
			midness = mid;
			bPos = position;
			bSpeed = new V3D();
			prev = pl;
			if( prev != null )
				prev.next = this;
		}

		public double simulate()
		{

			// Spring toward a rest length of 48: the impulse is the unnormalized offset times
			// clamp(strain·0.001, ±0.5), so a segment 60 long (strain 12) changes each speed by
			// 0.012·60 = 0.72. Both speeds then move 25% toward their mean. The result is negative
			// when the segment is slack, and prev must be set, so link 0 is never simulated.
			double maxDist = spacing / 2;
			double strain = bPos.distance( prev.bPos ) - maxDist;
			V3D dir = bPos.clone().sub( prev.bPos );
			double nsp = Calc.limit( strain * 0.001, -0.5, 0.5 );
			bSpeed.add( dir, -nsp );
			prev.bSpeed.add( dir, nsp );
			double asp = 0.25;
			V3D avg = bSpeed.clone().add( prev.bSpeed ).multiply( 0.5 );
			bSpeed.makeAverage( avg, asp );
			prev.bSpeed.makeAverage( avg, asp );
			return strain;
		}

		public void connect( BridgeLink prev )
		{
			// Uses the same spring scheme across the ropes, where prev is the paired link of the
			// other rope. The rest length 2·yScale equals the post gap, with weaker stiffness
			// (0.0001) and damping (0.001).
			double maxDist = yScale * 2;
			double strain = bPos.distance( prev.bPos ) - maxDist;
			V3D dir = bPos.clone().sub( prev.bPos );
			double nsp = Calc.limit( strain * 0.0001, -0.5, 0.5 );
			bSpeed.add( dir, -nsp );
			prev.bSpeed.add( dir, nsp );
			double asp = 0.001;
			V3D avg = bSpeed.clone().add( prev.bSpeed ).multiply( 0.5 );
			bSpeed.makeAverage( avg, asp );
			prev.bSpeed.makeAverage( avg, asp );
		}
	}

}
