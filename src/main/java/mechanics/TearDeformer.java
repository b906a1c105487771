package mechanics;

import game.Pony;
import game.particles.Tear;

import graphics.Armature;
import graphics.Model;

import java.util.Arrays;

import util.Calc;
import util.V3D;

/**
 * Deforms a tear model and spawns tear particles from it.
 */
public class TearDeformer {
	
	public static final String Y_GROUP_NAME = "Tear.Y";
	public static final String Z_GROUP_NAME = "Tear.Z";
	
	public final Model tearModel;
	
	/**
	 * Indexed by [y][z][side]: the indices of the two mirrored vertices at each y (0-6) and z (0-3) position,
	 * or -1 where there is none.
	 */
	int[][][] verts;
	
	public TearDeformer(Model tearModel) {
		tearModel.useMaterials = false;
		this.tearModel = tearModel;
		
		/* Extract the vertex groups */
		String[] groupNames = tearModel.getVertexGroups();
		int zGroup = -1, yGroup = -1;
		for (int i = 0; i < groupNames.length; i ++) {
			if (yGroup == -1 && groupNames[i].equals(Y_GROUP_NAME)) {
				yGroup = i;
				if (zGroup >= 0)
					break;
			}
			if (zGroup == -1 && groupNames[i].equals(Z_GROUP_NAME)) {
				zGroup = i;
				if (yGroup >= 0)
					break;
			}
		}
		if (zGroup == -1 || yGroup == -1)
			throw new RuntimeException("Error: " + tearModel + " is not a valid tear model because it does " +
					"not contain the indexing vertex groups: " + Y_GROUP_NAME + "=" + yGroup + ", " + Z_GROUP_NAME + "=" + zGroup);
		
		/* Put all of the vertices into a 3D array so that we can conveniently index them */
		verts = new int[7][4][2];
		for (int i = 0; i < verts.length; i ++) {
			for (int j = 0; j < verts[i].length; j ++) {
				Arrays.fill(verts[i][j], -1);
			}
		}
		int[][] memberships = tearModel.getVertexGroupMemberships();
		float[][] influences = tearModel.getVertexGroupInfluences();
		for (int i = 1; i < memberships.length; i ++) {
			int y = -1, z = -1;
			for (int j = 0; j < memberships[i].length; j ++) {
				if (memberships[i][j] == yGroup) {
					// An influence of 0 to 1 maps onto rows 0 to 6; for example 0.5 rounds to row
					// 3.
					y = Math.round(influences[i][j] * 6);
					if (z >= 0)
						break;
				}
				if (memberships[i][j] == zGroup) {
					// An influence of 0 to 1 maps onto rings 0 to 3; for example 0.66 rounds to
					// ring 2.
					z = Math.round(influences[i][j] * 3);
					if (y >= 0)
						break;
				}
			}
			// A vertex outside a group lands at index 0 on that axis.
			if (y == -1) y = 0;
			if (z == -1) z = 0;
			// The first vertex found for a slot takes side 0 and the second takes side 1.
			if (verts[y][z][0] == -1)
				verts[y][z][0] = i;
			else {
				assert verts[y][z][1] == -1 : "More than two mirrored vertices at: y=" + y + ", z=" + z + ": " + Arrays.deepToString(verts);
				verts[y][z][1] = i;
			}
		}
		// The end rows need only their ring-0 pair. Every inner row needs all four ring pairs,
		// because update and spawnTear read them.
		assert verts[0][0][0] >= 0;
		assert verts[0][0][1] >= 0;
		assert verts[verts.length-1][0][0] >= 0;
		assert verts[verts.length-1][0][1] >= 0;
		for (int i = 1; i < verts.length-1; i ++) {
			for (int j = 0; j < 4; j ++) {
				for (int k = 0; k < 2; k ++) {
					assert verts[i][j][k] >= 0;
				}
			}
		}
	}
	
	public TearDeformer(String modelName, Armature armature) {
		this(Model.getUnusedInstance(modelName, armature, null, true));
	}
	
	
	
	
	
	
	/**
	 * Updates the tear model to its armature and applies the squeeze deformation.
	 * @param phase      The phase of the squeeze wave (one full cycle per unit).
	 * @param size       Multiplies into the squeeze strength of the deformed vertices.
	 */
	public void update(float phase, float size) {
		// Deformation starts from freshly posed vertices each frame, so the squeeze never builds
		// up across frames.
		tearModel.updateToArmature(false);
		float[] vertices = tearModel.getTransformedVertices();
		for (int i = 1; i < verts.length-1; i ++) {
			// Each row is shifted by a third of a cycle, so the squeeze travels along the tear.
			float a = 2 * (float) Math.PI * (phase + i/3F);
			// Ranges from 1.0 to 1.66 times size.
			float mult = (1.33F + Calc.fastSin(a)*0.33F) * size;
			// Each vertex is pushed away from the ring-1 vertex on its side. Ring 1 therefore
			// stays put, and ring 0 and the end rows are never moved.
			for (int j = 1; j < 4; j ++) {
				for (int k = 0; k < 2; k ++) {
					int index = verts[i][j][k] * 3;
					int index1 = verts[i][1][k] * 3;
					vertices[index  ] = vertices[index1  ] + mult * (vertices[index  ] - vertices[index1  ]);
					vertices[index+1] = vertices[index1+1] + mult * (vertices[index+1] - vertices[index1+1]);
					vertices[index+2] = vertices[index1+2] + mult * (vertices[index+2] - vertices[index1+2]);
				}
			}
		}
		tearModel.update();
	}
	
	public void spawnTear(Pony pony) {
		float[] vertices = tearModel.getTransformedVertices();
		// Picks an inner row from 1 to 5, the only rows where ring 2 is guaranteed.
		int y = 1 + Math.round((verts.length-3)*Calc.random());
		int side = (int)(Calc.random()*2);
		int index = verts[y][2][side] * 3;
		Tear tear = new Tear(new V3D(vertices, index).multiply(pony.scale).add(pony.pos), .5F);
		tear.speed.set(pony.speed);
	}
	
}
