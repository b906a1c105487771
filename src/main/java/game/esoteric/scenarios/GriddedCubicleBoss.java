/*
 * Base for cave boss rooms made of a cube-shaped room holding a square grid of pillars.
 * createProps builds the room mesh and an N×N set of brick column blocks. spawn builds a matching
 * pathfinding Grid with the pillar cells blocked, adds a blocking curse cube and passes the grid
 * to the subclass's spawnBoss. Subclasses may override the scale and column count, and the
 * corridor count always stays one more than the column count. defeated despawns the curse cube.
 * Cave links are counted and capped at two.
 */
package game.esoteric.scenarios;

import game.BlockingCurseCube;
import game.Entity;
import game.environment.VolAxisBlock;
import game.environment.VolObjMesh;
import game.esoteric.ScenarioSpawner;

import graphics.GFX;

import java.util.ArrayList;

import mechanics.CaveLinkable;
import mechanics.Grid;
import mechanics.editor.Linkable;

import util.V3D;

public abstract class GriddedCubicleBoss implements ScenarioSpawner.CaveScenarioImpl {

	ScenarioSpawner spawner;

	public GriddedCubicleBoss(ScenarioSpawner scenarioSpawner) {
		spawner = scenarioSpawner;
	}

	/**
	 * Default scale 134. The column height later becomes scale*1094/134, which is 1094 at this
	 * default.
	 */
	int getScale() {
		return 134;
	}

	int getNumColumnsInRow() {
		return 4;
	}

	final int getNumCorridorsInRow() {
		return getNumColumnsInRow()+1;
	}

	/**
	 * Room half-width in mesh units. At scale 134 the room spans ±1072.
	 */
	final int UNSCALED_ROOM_RADIUS = 8;

	byte numCaveLinks = 0;
	BlockingCurseCube curseCube;
	VolObjMesh room;
	public VolAxisBlock[][] columns;

	@Override
	public void createProps(ArrayList<Entity> propObjects, V3D pos) {
		room = new VolObjMesh(pos.clone(), "roomCube.obj", "roomCube.obj", getScale(), VolObjMesh.TEXGEN.CAVE);
		columns = new VolAxisBlock[getNumColumnsInRow()][getNumColumnsInRow()];
		// At the defaults, fullHSize = 2144 and hScale = 2144/(4+5) ≈ 238.2. Corridors and columns
		// alternate, each hScale wide.
		float fullHSize = 2*UNSCALED_ROOM_RADIUS*getScale();
		float hScale = fullHSize/(getNumColumnsInRow()+getNumCorridorsInRow());
		float zScale = getScale()*1094f/134f;
		V3D cp = pos.clone().add(-UNSCALED_ROOM_RADIUS*getScale(), -UNSCALED_ROOM_RADIUS*getScale(), zScale);
		// The first column center sits 1.5 cells in from the corner: one corridor plus half a
		// column.
		cp.add(hScale*1.5, hScale*1.5, 0);
		double origX = cp.x();
		for (int y = 0; y < getNumColumnsInRow(); y++) {
			for (int x = 0; x < getNumColumnsInRow(); x++) {
				// Half-extents of hScale/2 make each column exactly one cell wide. Centers step by
				// 2*hScale so that a corridor cell lies between columns.
				VolAxisBlock b = new VolAxisBlock(cp.clone(), hScale/2, hScale/2, zScale);
				b.setColor(new float[] {0.2f, 0.2f, 0.2f, 1f});
				b.setTexture(0, GFX.tex("brick"), 0);
				b.setRepeat(0, 1.0f, 6.0f*2);
				columns[y][x] = b;
				cp.p[0] += 2*hScale;
				propObjects.add(b);
			}
			// Return to the first column's x before moving to the next row.
			cp.x(origX);
			cp.p[1] += 2*hScale;
		}
		propObjects.add(room);
	}

	@Override
	public void spawn(ArrayList<Entity> scenarioObjects, V3D pos) {
		// Same corner and cell size as the columns. With length 9 each cell is 2144/9, and odd
		// indices 1, 3, 5, 7 are exactly the four column positions per axis.
		V3D base = pos.clone().add(-getScale()*8, -getScale()*8, 0);
		int length = getNumCorridorsInRow()+getNumColumnsInRow();
		float scale = getScale()*8*2f/length;
		Grid grid = new Grid(base, scale, scale, 1, length, length);
		Grid.Square blocked = grid.new Square(Grid.SquareType.BLOCKED);

		for (int j = 1; j < length; j += 2) {
			for (int i = 1; i < length; i += 2) {
				grid.setSquare(i, j, blocked);
			}
		}

		// Curse cube half-size is the room radius plus 8, e.g. 1072+8 = 1080 at the defaults.
		curseCube = new BlockingCurseCube(pos, UNSCALED_ROOM_RADIUS*getScale()+UNSCALED_ROOM_RADIUS, false, true);
		scenarioObjects.add(curseCube);

		spawnBoss(scenarioObjects, pos, grid);
	}

	abstract void spawnBoss(ArrayList<Entity> scenarioObjects, V3D pos, Grid grid);

	@Override
	public void destroyingProps() {
		room.destroy();
	}

	@Override
	public void despawning() {
		curseCube = null;
	}

	/**
	 * Needs a live curseCube, so it must run after spawn and before despawning clears it.
	 */
	protected void defeated() {
		curseCube.despawn();
		curseCube = null;
	}

	@Override
	public void positionChanged(ArrayList<Entity> propObjects, V3D pos, V3D offset) {}

	@Override
	public boolean isBarrier() {
		return false;
	}

	@Override
	public boolean isEntrance() {
		// Counts as an entrance while it has fewer than two cave links.
		if (numCaveLinks < 2)
			return true;
		else
			return false;
	}

	@Override
	public boolean isInside(V3D position, double slack) {
		if (room != null && room.isInside(position, slack))
				return true;
		return false;
	}

	@Override
	public void getMasksFor(V3D[] positions, long[] buffer, boolean[] vetoMasks, double slack) {
		if (room != null)
			room.getMasksFor(positions, buffer, vetoMasks, slack);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException {
		// numCaveLinks changes only in linksChanged, so this limit uses the last recount.
		if (numCaveLinks >= 2)
			throw new IllegalArgumentException(this+" can only have 2 links in cave network");
		return true;
	}

	@Override
	public void setSectionMask(long mask) {
		// Columns are built in createProps together with room, so a non-null room means the column
		// array is filled.
		if (room != null) {
			room.setSectionMask(mask);
			for (int y = 0; y < getNumColumnsInRow(); y++) {
				for (int x = 0; x < getNumColumnsInRow(); x++) {
					columns[y][x].setSectionMask(mask);
				}
			}
		}
	}

	@Override
	public void linksChanged(Linkable.LinkState links) {
		numCaveLinks = 0;
		for (Linkable l : links) {
			if (l instanceof CaveLinkable)
				numCaveLinks++;
		}
	}

	@Override
	public ScenarioSpawner getSpawner() {
		return spawner;
	}
}
