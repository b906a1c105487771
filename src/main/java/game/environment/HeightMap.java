/*
 * Builds and serves one rectangular tile of terrain cut from a larger 16-bit ARGB height image.
 * genModels extracts the tile plus a one-pixel border, computes smoothed vertex normals, and fills
 * a full-resolution indexed mesh, or restores that mesh from a cached .ponymap file keyed by a
 * checksum. genLowPolyModel then builds a coarser mesh over the same vertex data, and render picks
 * one of the two by distance. The per-vertex flag array and the mesh's vertex data are shared by
 * the height, hole, colour and texture queries, so these need genModels (or replaceData) to have
 * run first.
 */
package game.environment;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import game.Entity;
import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.HPRI;
import graphics.HPRS;
import graphics.VertexF;
import graphics.VertexS;

import io.IOH;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import main.Main;

import mechanics.MapData;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.V3D;
import util.V3F;

public class HeightMap extends Entity implements RegisteredTerrain{
	/**
	 * Static switch for the .ponymap cache: when false, genModels neither computes a checksum nor
	 * reads or writes cache files.
	 */
	static boolean usePonyMapFiles = true;
	/**
	 * Four shorts per pixel in A, R, G, B order: non-zero alpha marks solid ground, red is height,
	 * green drives the texture layer and blue the brightness. genModels sets this to null once the
	 * tile is extracted.
	 */
	short[] fullImageARGB;
	String mapUUID;
	HPRI model;
	HPRI lowPolyModel;
	/**
	 * Skip power the low-poly mesh was last built with; -1 until genLowPolyModel first runs, and
	 * render rebuilds whenever it differs from the current setting.
	 */
	private int mySkipPower=-1;
	public float zScale;
	/**
	 * Full image size, and the tile's size and top-left offset inside it, in pixels; each tile
	 * pixel becomes one vertex.
	 */
	final int fullWidth, fullHeight, subW, subH, subX, subY;
	/**
	 * Texture repeat length in vertices along x and y, used only by the texture matrix in render
	 * when 3D textures are enabled.
	 */
	int hTexPeriod;
	int vTexPeriod;
	/**
	 * Per-vertex flags indexed y*subW+x: bit 1 is set when alpha is non-zero (not a hole), bit 2
	 * when red (height) is non-zero.
	 */
	byte[] inside;
	V3D c0 = new V3D();
	V3D c1 = new V3D();
	V3D c2 = new V3D();
	V3D c3 = new V3D();
	V3D c4 = new V3D();
	
	/**
	 * Stores the tile geometry and image, builds the meshes at once only if loadNow is set, and
	 * registers the tile with the world either way. Without loadNow, genModels must be called
	 * before any query or render.
	 */
	public HeightMap(V3D pos, boolean loadNow, short[] imageARGB, int fullWidth, int fullHeight, int subImageX, int subImageY, int subImageWidth, int subImageHeight, String mapUUID, float xSc, float ySc, float zSc, int hTexPeriod, int vTexPeriod){
		super(pos, 2147418111);
		this.hTexPeriod = hTexPeriod;
		this.vTexPeriod = vTexPeriod;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		this.subW = subImageWidth;
		this.subH = subImageHeight;
		this.subX = subImageX;
		this.subY = subImageY;
		this.xScale = xSc;
		this.yScale = ySc;
		this.zScale = zSc;
		this.fullImageARGB = imageARGB;
		this.mapUUID = mapUUID;
		if(loadNow){
			genModels();
		}
		World.me.addTerrain(this);
	}
	
	/**
	 * Builds a coarse mesh that reuses the full-resolution vertex data, sampling every skip-th row
	 * and column inside a border ring of width skip. Around that core it keeps every edge vertex
	 * and fans each one in to the coarse ring. It reads inside, so it must run after the vertex
	 * flags are filled.
	 */
	@SuppressWarnings("PointlessBooleanExpression")
	private void genLowPolyModel() {
		if(lowPolyModel != null)
			lowPolyModel.dispose(GFX.gl);
		// Stored so render can detect a changed setting and rebuild.
		mySkipPower = Main.gfxSettings.heightMapSkipPower;
		int skip = 1<<Main.gfxSettings.heightMapSkipPower;
		// Both (subW-1) and (subH-1) must be multiples of skip so the coarse grid lands exactly on
		// the last row and column; for example subW=129 works with skip 1 through 128, while
		// subW=100 and skip 4 throws.
		if((subW-1)%skip!= 0)
			throw new RuntimeException("Invalid image width for heightmap: "+subW+" with skip: "+skip);
		if((subH-1)%skip!= 0)
			throw new RuntimeException("Invalid image height for heightmap: "+subH+" with skip: "+skip);
		// The low-poly mesh shares the vertex buffer of model, so model must already be built and
		// of the matching short or float type.
		if(model instanceof HPRS)
			lowPolyModel = GFX.genHPRSFrom((HPRS) model, 5, toString()+"L");
		else
			lowPolyModel = GFX.genHPRFFrom((HPRF)model, 5, toString()+"L");
		// Rows are walked in a serpentine: even passes go left to right and odd passes right to
		// left, starting from the column where the previous pass ended.
		boolean odd = false;
		int lastX=-1;
		// Main center of map.
		for(int j=skip;j+skip<subH-skip;j+=skip){
			int zeroCount=0;
			// The leading single index repeats the first vertex of the pass, which joins this row
			// pair to the previous one.
			if(odd){
				lowPolyModel.addIndex(j*subW+lastX);
				for(int i=lastX;i>=skip;i-=skip){
					// Because & binds tighter than |, this tests row j's full flags combined with
					// only the height bit of row j+skip. After two consecutive zero columns, each
					// further one removes the previous pair before adding its own, so a run of
					// zero columns keeps only its first two pairs and its latest pair.
					if((inside[j*subW+i]|inside[(j+skip)*subW+i]&2) == 0){
						zeroCount++;
						if(zeroCount>2){
							lowPolyModel.removeIndex();
							lowPolyModel.removeIndex();
						}
					}else
						zeroCount=0;
					lowPolyModel.addIndex(j*subW+i);
					lowPolyModel.addIndex((j+skip)*subW+i);
				}
			}else{
				// Mirror of the odd branch; lastX records the last column reached so the next,
				// right-to-left pass can start there.
				lowPolyModel.addIndex(j*subW+skip);
				for(int i=skip;i<subW-skip;i+=skip){
					if((inside[j*subW+i]|inside[(j+skip)*subW+i]&2) == 0){
						zeroCount++;
						if(zeroCount>2){
							lowPolyModel.removeIndex();
							lowPolyModel.removeIndex();
						}
					}else
						zeroCount=0;
					lowPolyModel.addIndex(j*subW+i);
					lowPolyModel.addIndex((j+skip)*subW+i);
					lastX = i;
				}
			}
			odd=!odd;
		}
		// Edge corners:
		lowPolyModel.addSequence(4);
		// Top and bottom border: for each full-resolution edge segment i..i+1 a triangle reaches
		// to the coarse vertex on row skip (or subH-1-skip) at the next coarse column. Within skip
		// of either end this is clamped to the corner coarse vertex.
		for(int i=0;i<subW-1;i++){
			if(i<skip){
				lowPolyModel.triangle(i, i+1, skip*subW+skip);
				lowPolyModel.triangle((subH-1)*subW+i, (subH-1-skip)*subW+skip, (subH-1)*subW+i+1);
			}else if(i>=subW-1-skip){
				lowPolyModel.triangle(i, i+1, skip*subW+subW-1-skip);
				lowPolyModel.triangle((subH-1)*subW+i, (subH-1-skip)*subW+subW-1-skip, (subH-1)*subW+i+1);
			}else{
				// At each coarse column an extra triangle joins two neighbouring coarse ring
				// vertices to the edge vertex between them, closing the gap between consecutive
				// fans.
				if(i%skip==0){
					lowPolyModel.triangle(skip*subW+i, i, skip*subW+i+skip);
					lowPolyModel.triangle((subH-1-skip)*subW+i, (subH-1-skip)*subW+i+skip, (subH-1)*subW+i);
				}
				// skip*(i/skip+1) is the next coarse column at or after i+1; with skip=4 and i=5
				// this gives column 8, so edge vertices 5 and 6 both fan to inner vertex 8.
				lowPolyModel.triangle(i,i+1,skip*subW+skip*(i/skip+1));
				lowPolyModel.triangle((subH-1)*subW+i+1,(subH-1)*subW+i, (subH-1-skip)*subW+skip*(i/skip+1));
			}
		}
		// Left and right border, built the same way as the top and bottom with rows and columns
		// swapped.
		for(int j=0;j<subH-1;j++){
			if(j<skip){
				lowPolyModel.triangle(j*subW, skip*subW+skip, (j+1)*subW);
				lowPolyModel.triangle(j*subW+subW-1, (j+1)*subW+subW-1, skip*subW+subW-1-skip);
			}else if(j>=subH-1-skip){
				lowPolyModel.triangle(j*subW, (subH-1-skip)*subW+skip, (j+1)*subW);
				lowPolyModel.triangle(j*subW+subW-1, (j+1)*subW+subW-1, (subH-1-skip)*subW+subW-1-skip);
			}else{
				if(j%skip==0){
					lowPolyModel.triangle(j*subW+skip, (j+skip)*subW+skip, j*subW);
					lowPolyModel.triangle(j*subW+subW-1, (j+skip)*subW+subW-1-skip, j*subW+subW-1-skip);
				}
				lowPolyModel.triangle(j*subW,skip*(j/skip+1)*subW+skip, (j+1)*subW);
				lowPolyModel.triangle(j*subW+subW-1, (j+1)*subW+subW-1, skip*(j/skip+1)*subW+subW-1-skip);
			}
		}
		lowPolyModel.end();
	}
	
	/**
	 * Copies a pw by ph rectangle of 4-short pixels starting at (tx, ty) into a new packed array.
	 * The rectangle must lie inside the source, or arraycopy throws.
	 */
	protected static short[] getSubimage(short[] srcImage, int srcWidth, int tx, int ty, int pw, int ph) {
		short[] subImage = new short[pw*ph*4];
		for(int y = 0; y < ph; y++)
			System.arraycopy(srcImage, ((ty + y)*srcWidth + tx)*4, subImage, y*pw*4, pw*4);
		return subImage;
	}
	/**
	 * Builds the full-resolution mesh, the vertex flags and then the low-poly mesh from the stored
	 * image. It may be called only once per image, since it releases the image; replaceData
	 * supplies a new one. If a matching cache file loads, it returns early with both meshes built
	 * by readFile.
	 */
	public void genModels(){
		if(fullImageARGB == null){
			throw new IllegalStateException("Cannot genModels() for "+this+" because it has no image data anymore(likely a duplicate call)");
		}
		// extend image data:
		byte hasLeftPixel = (byte) (subX > 0 ? 1 : 0);
		// Each flag is 1 when the full image has pixels on that side of the tile. The extra border
		// pixels are sampled only so the face normals at the tile's edge include the neighbouring
		// faces; they produce no vertices.
		byte hasTopPixel = (byte) (subY > 0 ? 1 : 0);
		byte hasRightPixel = (byte) (subX+subW+1 < fullWidth ? 1 : 0);
		byte hasBottomPixel = (byte) (subY+subH+1 < fullHeight ? 1 : 0);
		// x & y position in full image for generation.
		int realSubX = subX-hasLeftPixel;
		// realSub* describe the extracted rectangle including the border, and x/y loops below run
		// in its coordinates; x-hasLeftPixel and y-hasTopPixel convert back to tile coordinates.
		int realSubY = subY-hasTopPixel;
		// w & h for normal generation
		int realSubW = subW+hasLeftPixel+hasRightPixel;
		int realSubH = subH+hasTopPixel+hasBottomPixel;
		// now generate the actual image:
		short[] subImageARGB = getSubimage(fullImageARGB, fullWidth, realSubX, realSubY, realSubW, realSubH);
		// After this, a second genModels call throws unless replaceData has set a new image.
		fullImageARGB = null; // free some memory.
		
		// Fresh flags; genModels below sets only the bits whose channel is non-zero.
		inside = new byte[subW*subH];
		String imageChecksum = null;
		File dir = new File("res/generated/maps");
		dir.mkdirs();
		File f = new File(dir, mapUUID+".ponymap");
		if(usePonyMapFiles){
			ByteBuffer buf = ByteBuffer.allocate(realSubW*realSubH*4*2);
			buf.asShortBuffer().put(subImageARGB);
			try {
				// The cache key is the SHA of the raw tile bytes plus the three scales and the
				// texture and short/float settings, so changing any of them forces a rebuild.
				// Without SHA the key stays null and the cache is neither read nor written.
				imageChecksum = Calc.SHAsum(buf.array())+'('+xScale+','+yScale+','+zScale+')'
										+(Main.gfxSettings.use3DTextures ? "1" : "0")
										+(Main.gfxSettings.useShort() ? "S" : "F");
			} catch (NoSuchAlgorithmException e1) {
				System.err.println("No SHA-1 algorithm available.");
			}
			// A failed or mismatching read returns false and falls through to full generation,
			// which then overwrites the file.
			if(imageChecksum != null && f.exists()){
				if(readFile(f, imageChecksum)) // successfully loaded
					return;
			}
		}
		// Face normals of the two triangles of each quad; the diagonal alternates in a checkerboard pattern.
		V3F normalU[][] = new V3F[realSubW-1][realSubH-1];
		V3F normalD[][] = new V3F[realSubW-1][realSubH-1];
		for(int y=0;y<realSubH-1;y++){
			for(int x=0;x<realSubW-1;x++){
				// The non-short-circuit & evaluates all four alpha reads; a cell gets normals only
				// when all four corners are solid.
				if(	(subImageARGB[(x+ y*realSubW)*4+0]!=0 &
					 subImageARGB[(x+1+y*realSubW)*4+0]!=0 &
					 subImageARGB[(x+(y+1)*realSubW)*4+0]!=0 &
					 subImageARGB[(x+1+(y+1)*realSubW)*4+0]!=0)){
					// Diagonal choice by tile-relative checkerboard parity, the same test the
					// index loop applies with wx and wy, so the normals match the triangles
					// actually drawn. Each normal is (-dh/dx, -dh/dy, 1/zScale) from red-channel
					// differences along the two triangle edges, then normalized.
					if((((x-hasLeftPixel)%2==0)^((y-hasTopPixel)%2==0))){
						normalU[x][y] = new V3F(-(subImageARGB[1 + 4*(x+1+realSubW*(y  ))]
								- subImageARGB[1 + 4*(x+realSubW*(y  ))])/xScale,
								-(subImageARGB[1 + 4*(x+realSubW*(y+1))]
								- subImageARGB[1 + 4*(x+realSubW*(y  ))])/yScale,
								1/zScale);
						normalU[x][y].normalize();
						normalD[x][y] = new V3F(-(subImageARGB[1 + 4*(x+1+realSubW*(y+1))]
								- subImageARGB[1 + 4*(x+realSubW*(y+1))])/xScale,
								-(subImageARGB[1 + 4*(x+1+realSubW*(y+1))]
								- subImageARGB[1 + 4*(x+1+realSubW*(y  ))])/yScale,
								1/zScale);
						normalD[x][y].normalize();
					}else{
						normalU[x][y] = new V3F(-(subImageARGB[1 + 4*(x+1+realSubW*(y  ))]
								- subImageARGB[1 + 4*(x+realSubW*(y  ))])/xScale,
								-(subImageARGB[1 + 4*(x+1+realSubW*(y+1))]
								- subImageARGB[1 + 4*(x+1+realSubW*(y  ))])/yScale,
								1/zScale);
						normalU[x][y].normalize();
						normalD[x][y] = new V3F(-(subImageARGB[1 + 4*(x+1+realSubW*(y+1))]
								- subImageARGB[1 + 4*(x+realSubW*(y+1))])/xScale,
								-(subImageARGB[1 + 4*(x+realSubW*(y+1))]
								- subImageARGB[1 + 4*(x+realSubW*(y  ))])/yScale,
								1/zScale);
						normalD[x][y].normalize();
					}
				}else{
					// Null normals are skipped by addAllowNull when vertex normals are summed.
					normalU[x][y]=normalD[x][y]=null;
				}
			}
		}
		if(model != null)
			model.dispose(GFX.gl);
		// Vertex attributes are packed as shorts or floats depending on the graphics setting;
		// every later query casts model to HPRS or HPRF to match.
		if(Main.gfxSettings.useShort())
			model = GFX.genHPRS(GL.GL_STATIC_DRAW, 4, true, true, false, true, true, toString());
		else
			model = GFX.genHPRF(GL.GL_STATIC_DRAW, 4, true, true, false, true, true, toString());
		V3F t = new V3F();
		// Only tile pixels become vertices, so vertex index wy*subW+wx is the same numbering the
		// index and low-poly code use.
		for(int y=hasTopPixel;y<hasTopPixel+subH;y++){
			for(int x=hasLeftPixel;x<hasLeftPixel+subW;x++){
				t.set(0,0,0);
				// A vertex at an odd checkerboard position lies on no diagonal and touches one
				// triangle of each of its four surrounding cells. At an even position every
				// diagonal meets it, so both triangles of each cell are summed; the bounds checks
				// drop cells outside the extended rectangle.
				if((((x-hasLeftPixel)%2==0)^((y-hasTopPixel)%2==0))){
					if(x<realSubW-1 && y<realSubH-1)
						t.addAllowNull(normalU[x][y]);
					if(x>0 && y>0)
						t.addAllowNull(normalD[x-1][y-1]);
					if(x>0 && y<realSubH-1)
						t.addAllowNull(normalU[x-1][y]);
					if(x<realSubW-1 && y>0)
						t.addAllowNull(normalD[x][y-1]);
				}else{
					if(x<realSubW-1 && y<realSubH-1)
						t.addAllowNull(normalD[x][y]).addAllowNull(normalU[x][y]);
					if(x>0 && y>0)
						t.addAllowNull(normalD[x-1][y-1]).addAllowNull(normalU[x-1][y-1]);
					if(x>0 && y<realSubH-1)
						t.addAllowNull(normalD[x-1][y]).addAllowNull(normalU[x-1][y]);
					if(x<realSubW-1 && y>0)
						t.addAllowNull(normalD[x][y-1]).addAllowNull(normalU[x][y-1]);
				}
				int colorIndex = (x+y*realSubW)*4;
				int wx = x-hasLeftPixel;
				int wy = y-hasTopPixel;
				// Flags are written before the vertex so its height can be zeroed at holes by
				// (inside&1).
				if(subImageARGB[colorIndex+0]!=0)
					inside[subW*wy+wx]=1;
				if(subImageARGB[colorIndex+1]!=0)
					inside[subW*wy+wx]|=2;
				t.normalize();
				short red = subImageARGB[colorIndex+1];
				// Blue read as unsigned and square-rooted: 16384 gives 0.25 and then 0.5, which is
				// used as a grey for all three colour components.
				float rampedBlue = (float)Math.sqrt(((short)subImageARGB[colorIndex+3]&0xFFFF)/65535f);
				// Unsigned green halved into 0..32767, then shifted toward a steep-slope value by
				// texGenZ.
				int uGreen = ((short)subImageARGB[colorIndex+2]&0xFFFF)/2;
				short texZ = texGenZ(uGreen,t.z());
				// Short positions are stored as wx*xScale-32768 to use the signed range; render
				// adds 32768 back in its translation. Normals are scaled to 32767 and, without 3D
				// textures, only the first texture coordinate carries texZ.
				if(model instanceof HPRS){
					short blue = (short) (65535f*rampedBlue);
					short[] texCoord;
					if(Main.gfxSettings.use3DTextures){
						texCoord = new short[]{(short)wx, (short)wy, texZ};
					}else{
						short[] texCoordS = new short[3];
						texCoordS[0]=texZ;
						texCoord = texCoordS;
					}
					((HPRS) model).addVertex(new VertexS(new short[]{
									(short)(wx*xScale-32768f), (short)(wy*yScale-32768f), 
									(short)((inside[subW*wy+wx]&1)*(zScale*red))},
							t.multiply(32767f).toShort(), new short[]{
									blue, blue, blue}, texCoord,null));
				}else{
					float blue = rampedBlue;
					float[] texCoord;
					if(Main.gfxSettings.use3DTextures){
						texCoord = new float[]{wx, wy, texZ};
					}else{
						texCoord = new float[]{texZ, 0, 0};
					}
					((HPRF) model).addVertex(new VertexF(new float[]{
									wx*xScale, wy*yScale, (inside[subW*wy+wx]&1)*(red*zScale)},
							t.toFloat(), new float[]{blue, blue, blue},
							texCoord,null));
				}
				// Indices are emitted only for cells whose four corners are solid, two triangles
				// per cell, so holes produce no faces.
				if(wy<subH-1 && wx<subW-1 && subImageARGB[(x+y*realSubW)*4+0]!=0 &
						subImageARGB[(x+1+y*realSubW)*4+0]!=0 &
						subImageARGB[(x+(y+1)*realSubW)*4+0]!=0 &
						subImageARGB[(x+1+(y+1)*realSubW)*4+0]!=0){
					// Diagonal alternates by parity; getHeight interpolates with the same split,
					// so queried heights match the rendered surface.
					if((wx%2==0)^(wy%2==0)){
						model.addIndex((wy+1)*subW+wx);
						model.addIndex(wy*subW+wx);
						model.addIndex(wy*subW+wx+1);
			
						model.addIndex((wy+1)*subW+wx);
						model.addIndex(wy*subW+wx+1);
						model.addIndex((wy+1)*subW+wx+1);
					}else{
						model.addIndex((wy+1)*subW+wx);
						model.addIndex(wy*subW+wx);
						model.addIndex((wy+1)*subW+wx+1);
			
						model.addIndex(wy*subW+wx);
						model.addIndex(wy*subW+wx+1);
						model.addIndex((wy+1)*subW+wx+1);
					}
				}
			}
		}
		model.end();// finalize and send to accelerator cards
		// The low-poly mesh depends on both the finished vertex data and the flags, so it is built
		// only after model.end().
		this.genLowPolyModel();
		if(imageChecksum != null && usePonyMapFiles){
			writeFile(f, imageChecksum);
		}
	}
	/**
	 * Restores inside and the full mesh from a cache file and builds the low-poly mesh, returning
	 * true. A checksum mismatch, short file, extra trailing bytes or any exception returns false.
	 * The layout is exactly what writeFile produces.
	 */
	private boolean readFile(File f, String imageChecksum){
		System.out.println("Reading ponymap: "+f.getName());
		byte[] checksumBytes = imageChecksum.getBytes();
		FileInputStream stream = null;
		try{
			int bytesRead=0;
			stream = new FileInputStream(f);
			{
				byte array[] = new byte[checksumBytes.length];
				bytesRead+=stream.read(array, 0, checksumBytes.length);
				if(!Arrays.equals(array, checksumBytes))
					return false;
			}
			int vertexDataSize;
			int hpIndexDataSize;
			int hpFaceModeIndicesSize;
			int hpFaceModesSize;
			{
				byte[] array = new byte[4];
				// The first int is the vertex stride written by writeFile; it is read only to skip
				// it, since the next read overwrites the array.
				bytesRead+=stream.read(array, 0, 4);
				// The four sizes are element counts, not byte counts, in the order vertex data,
				// indices, face-mode end indices and face modes.
				bytesRead+=stream.read(array, 0, 4);
				vertexDataSize=Calc.BytesToInt(array);
				bytesRead+=stream.read(array, 0, 4);
				hpIndexDataSize = Calc.BytesToInt(array);
				bytesRead+=stream.read(array, 0, 4);
				hpFaceModeIndicesSize = Calc.BytesToInt(array);
				bytesRead+=stream.read(array, 0, 4);
				hpFaceModesSize = Calc.BytesToInt(array);
			}
			{
				// readFully throws at a truncated file, which the catch turns into false; a partly
				// written file therefore forces regeneration.
				byte[] array = new byte[inside.length];
				new DataInputStream(stream).readFully(array);
				bytesRead+=array.length;
				for(int i=0;i<inside.length;i++)
					inside[i]=array[i];
			}
			ByteBuffer buf;
			short[] vDataS = null;
			float[] vDataF = null;
			{
				// Element width follows the current short setting; the checksum ends in S or F, so
				// a file written in the other mode never gets this far.
				byte[] array = new byte[vertexDataSize*(Main.gfxSettings.useShort() ? 2 : 4)];
				new DataInputStream(stream).readFully(array);
				bytesRead+=array.length;
				buf = ByteBuffer.wrap(array);
				if(Main.gfxSettings.useShort()){
					vDataS = new short[array.length/(2)];
					for(int i=0;i<vDataS.length;i++){
						vDataS[i]=buf.getShort();
					}
				}else{
					vDataF = new float[array.length/(4)];
					for(int i=0;i<vDataF.length;i++){
						vDataF[i]=buf.getFloat();
					}
				}
			}
			int hpIndexData[];
			{
				byte[] array = new byte[hpIndexDataSize*4];
				new DataInputStream(stream).readFully(array);
				bytesRead+=array.length;
				buf = ByteBuffer.wrap(array);
				hpIndexData = new int[array.length/4];
				for(int i=0;i<hpIndexData.length;i++){
					hpIndexData[i]=buf.getInt();
				}
			}
			int hpFaceModeIndices[];
			{
				byte[] array = new byte[hpFaceModeIndicesSize*4];
				new DataInputStream(stream).readFully(array);
				bytesRead+=array.length;
				buf = ByteBuffer.wrap(array);
				hpFaceModeIndices = new int[array.length/4];
				for(int i=0;i<hpFaceModeIndices.length;i++){
					hpFaceModeIndices[i]=buf.getInt();
				}
			}
			int hpFaceModes[];
			{
				byte[] array = new byte[hpFaceModesSize*4];
				new DataInputStream(stream).readFully(array);
				bytesRead+=array.length;
				buf = ByteBuffer.wrap(array);
				hpFaceModes = new int[array.length/4];
				for(int i=0;i<hpFaceModes.length;i++){
					hpFaceModes[i]=buf.getInt();
				}
			}
			// Any byte left over means the sizes do not describe the file, so it is rejected.
			if(stream.read()!=-1)
				throw new RuntimeException("Should be end of map file, but wasn't: Bytes read: "+bytesRead+" file: "+f.getName());
			if(model != null)
				model.dispose(GFX.gl);
			model = null;
			if(Main.gfxSettings.useShort()){
				model = GFX.genHPRS(GL.GL_STATIC_DRAW, 4, true, true, false, true, true, toString());
				((HPRS)model).setPrepackedVData(vDataS);
			}else{
				model = GFX.genHPRF(GL.GL_STATIC_DRAW, 4, true, true, false, true, true, toString());
				((HPRF)model).setPrepackedVData(vDataF);
			}
			model.setPrepackedIData(hpIndexData);
			// Pairs end index i with mode i+1 and so feeds length-1 sequences to the model, using
			// the arrays exactly as getFaceModeEndIndices and getFaceModes returned them.
			for(int i=0;i<hpFaceModes.length-1;i++){
				model.addSequence(hpFaceModeIndices[i], hpFaceModes[i+1]);
			}
			model.end();
			this.genLowPolyModel();
			return true;
		}catch(Exception e){
			System.err.println("Fast map reader failed: "+e.getMessage());
			e.printStackTrace();
			return false;
		}finally{
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					System.err.println("Couldn't close map reader input stream");
				}
			}
		}
	}

	/**
	 * Writes the cache in the order readFile expects: checksum bytes, stride, four element counts,
	 * the flag bytes, then vertex data, indices, face-mode end indices and face modes. Both sides
	 * use ByteBuffer's default byte order. Failures are only logged, and a file cut short is
	 * rejected on the next read.
	 */
	private void writeFile(File f, String imageChecksum){
		System.out.println("Writing ponymap: "+f.getName());
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(f);
			stream.write(imageChecksum.getBytes());
			// Written only to keep the layout; readFile reads past it.
			stream.write(Calc.IntToBytes(model.getVStride()));
			short[] vertexDataS = null;
			float[] vertexDataF = null;
			if(model instanceof HPRS){
				vertexDataS = ((HPRS)model).getVData();
				stream.write(Calc.IntToBytes(vertexDataS.length));
			}else{
				vertexDataF = ((HPRF)model).getVData();
				stream.write(Calc.IntToBytes(vertexDataF.length));
			}
			int[] hpIndexData = model.getIData();
			stream.write(Calc.IntToBytes(hpIndexData.length));
			int[] hpFaceModeIndices = model.getFaceModeEndIndices();
			stream.write(Calc.IntToBytes(hpFaceModeIndices.length));
			int[] hpFaceModes = model.getFaceModes();
			stream.write(Calc.IntToBytes(hpFaceModes.length));
			// One byte per vertex, subW*subH bytes, so readFile can size this block from the tile
			// dimensions without a count.
			stream.write(inside);
			// Write data of each of the arrays to the file in order:
			// Vertex Data:
			byte[] array;
			ByteBuffer buf;
			if(model instanceof HPRS){
				array = new byte[vertexDataS.length*2];
				buf = ByteBuffer.wrap(array);
				buf.asShortBuffer().put(vertexDataS);
			}else{
				array = new byte[vertexDataF.length*4];
				buf = ByteBuffer.wrap(array);
				buf.asFloatBuffer().put(vertexDataF);
			}
			stream.write(array);
			// Indices:
			array = new byte[hpIndexData.length*4];
			buf = ByteBuffer.wrap(array);
			buf.asIntBuffer().put(hpIndexData);
			stream.write(array);
			// Face Mode indices:
			array = new byte[hpFaceModeIndices.length*4];
			buf = ByteBuffer.wrap(array);
			buf.asIntBuffer().put(hpFaceModeIndices);
			stream.write(array);
			// Face Modes:
			array = new byte[hpFaceModes.length*4];
			buf = ByteBuffer.wrap(array);
			buf.asIntBuffer().put(hpFaceModes);
			stream.write(array);
		} catch (Exception e1) {
			System.err.println("Fast map saver failed, continuing.");
			e1.printStackTrace();
		}finally{
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					System.err.println("Couldn't close map saver output stream");
				}
			}
		}
	}
	/**
	 * Swaps in a new full image of the same size and a new cache key, then rebuilds both meshes;
	 * tile offset, size and scales stay unchanged.
	 */
	public void replaceData(short[] imageARGB, int fullWidth, int fullHeight, String mapUUID) throws IllegalArgumentException{
		if(fullWidth == this.fullWidth && fullHeight == this.fullHeight){
			this.fullImageARGB = imageARGB;
			this.mapUUID = mapUUID;
			this.genModels();
		}else{
			throw new IllegalArgumentException("Could not use heightmap with size: "+fullWidth+", "+fullHeight+". Expected size: "+this.fullWidth+","+this.fullHeight+".");
		}
	}
	/**
	 * Cache key for the tile at offset (dx, dy) of the given map; genModels names the .ponymap
	 * file after it.
	 */
	public static String getUUID(MapData d, int dx, int dy){
		return d.toString()+'('+dx+','+dy+')';
	}
	/**
	 * Returns the interpolated surface height, or null when the point is outside the footprint,
	 * over a hole, or more than 352 units below the surface.
	 */
	@Override
	public Double getGround(V3D position){
		if(!isValidPosition(position.p[0], position.p[1]))
			return null;
		Double height = getHeight(position.p[0], position.p[1]);
		if(height == null) throw new RuntimeException("Height value on Map cannot be null!!");
		// Positions further below the surface than this do not count as standing on this map.
		int oceanDepth = 352;
		if(position.p[2] < height-oceanDepth)
			return null;
		return height;
	}
	/**
	 * True only inside the footprint [0, (subW-1)*xScale) by [0, (subH-1)*yScale) and not over a
	 * hole; coordinates are world space.
	 */
	public boolean isValidPosition(double x, double y){
		x = x-pos.x();
		y = y-pos.y();
		if(x < 0 || y < 0 || x >= (subW-1)*xScale || y >= (subH-1)*yScale)
			return false;
		return isNotInHole(x+pos.x(),y+pos.y());
	}
	public boolean isInBounds(double x, double y){
		x = x-pos.x();
		y = y-pos.y();
		if(x >= 0 && y >= 0 && x < (subW-1)*xScale && y < (subH-1)*yScale)
			return true;
		return false;
	}
	/**
	 * Tests the bit-1 flag of all four corners of the cell containing the world point; a single
	 * hole corner makes the whole cell a hole.
	 */
	public boolean isNotInHole(double x, double y){
		x=x-pos.x();
		y=y-pos.y();
		int x0 = (int)(x/xScale), x1 = x0+1, y0 = (int)(y/yScale), y1 = y0+1;
		// Out-of-range cells are clamped to the nearest edge vertex, so points outside the tile
		// test that vertex alone.
		if(x0<0){x0=x1=0;};
		if(y0<0){y0=y1=0;};
		if(x1>subW-1){x0=x1=subW-1;};
		if(y1>subH-1){y0=y1=subH-1;};
		return ((inside[subW*y0+x0]&inside[subW*y1+x0]&inside[subW*y0+x1]&
				 inside[subW*y1+x1]&1)!=0);
	}
	/**
	 * Interpolates the stored vertex z inside the triangle containing the point, using the same
	 * alternating diagonal as the index buffer, and returns -Double.MAX_VALUE outside the
	 * footprint.
	 */
	public double getHeight(double x, double y){
		x = x-pos.x();
		y = y-pos.y();
		if(x < 0 || y < 0 || x >= (subW-1)*xScale || y >= (subH-1)*yScale)
			return -Double.MAX_VALUE;
		// xx, yy pick the cell; fx, fy in [0,1) are the position inside it.
		int xx=(int) (x/xScale);
		int yy=(int) ((y/yScale));
		double fx=x/xScale-xx;
		double fy=y/yScale-yy;
		if(model instanceof HPRS){
			short data[] = ((HPRS)model).getVData();
			// Parity as in genModels: this split runs from (xx+1,yy) to (xx,yy+1). With fx=0.2 and
			// fy=0.3, fx+fy<1 picks the upper-left triangle with weights 0.2, 0.3 and 0.5 on
			// (xx+1,yy), (xx,yy+1) and (xx,yy).
			if((xx % 2 == 0) ^ (yy % 2 == 0)){
				if(fx + fy < 1){
					return pos.z()+(fx*data[((xx+1)+(yy  )*subW)*model.getVStride()+2] +
							 fy*data[(xx+  (yy+1)*subW)*model.getVStride()+2] +
							(1-fx-fy)*data[(xx+  (yy  )*subW)*model.getVStride()+2]);
				}else{
					return pos.z()+((1-fy)*data[(xx+1+(yy  )*subW)*model.getVStride()+2] +
							 (1-fx)*data[(xx+  (yy+1)*subW)*model.getVStride()+2] +
							(fx+fy-1)*data[(xx+1+(yy+1)*subW)*model.getVStride()+2]);
				}
			}else{
				// Here the diagonal runs from (xx,yy) to (xx+1,yy+1); fy<fx selects the triangle
				// above it.
				if(fy < fx){
					return pos.z()+((1-fx)*data[(xx+  (yy  )*subW)*model.getVStride()+2] +
							 fy*data[(xx+1+(yy+1)*subW)*model.getVStride()+2] +
							(fx-fy)*data[(xx+1+(yy  )*subW)*model.getVStride()+2]);
				}else{
					return pos.z()+((1-fy)*data[(xx  + yy  *subW)*model.getVStride()+2] +
							 fx*data[(xx+1+((yy+1))*subW)*model.getVStride()+2] +
							(fy-fx)*data[(xx+ ((yy+1))*subW)*model.getVStride()+2]);
				}
			}
		}else{
			float data[] = ((HPRF)model).getVData();
			if((xx % 2 == 0) ^ (yy % 2 == 0)){
				if(fx + fy < 1){
					return pos.z()+(fx*data[((xx+1)+(yy  )*subW)*model.getVStride()+2] +
							 fy*data[(xx+  (yy+1)*subW)*model.getVStride()+2] +
							(1-fx-fy)*data[(xx+  (yy  )*subW)*model.getVStride()+2]);
				}else{
					return pos.z()+((1-fy)*data[(xx+1+(yy  )*subW)*model.getVStride()+2] +
							 (1-fx)*data[(xx+  (yy+1)*subW)*model.getVStride()+2] +
							(fx+fy-1)*data[(xx+1+(yy+1)*subW)*model.getVStride()+2]);
				}
			}else{
				if(fy < fx){
					return pos.z()+((1-fx)*data[(xx+  (yy  )*subW)*model.getVStride()+2] +
							 fy*data[(xx+1+(yy+1)*subW)*model.getVStride()+2] +
							(fx-fy)*data[(xx+1+(yy  )*subW)*model.getVStride()+2]);
				}else{
					return pos.z()+((1-fy)*data[(xx  + yy  *subW)*model.getVStride()+2] +
							 fx*data[(xx+1+((yy+1))*subW)*model.getVStride()+2] +
							(fy-fx)*data[(xx+ ((yy+1))*subW)*model.getVStride()+2]);
				}
			}
		}
	}
	/**
	 * Exact stored height of a tile vertex plus the tile's z; throws for coordinates outside the
	 * tile.
	 */
	public double getHeightOnImage(int xx, int yy){
		if(xx < 0 || yy < 0 || xx >= subW || yy >= subH)
			throw new ArrayIndexOutOfBoundsException("Invalid subimage position: ("+xx+", "+yy+") / ("+subW+", "+subH+")");
		if(model instanceof HPRS){
			short data[] = ((HPRS)model).getVData();
			return pos.z()+data[(xx+yy*subW)*model.getVStride()+2];
		}else{
			float data[] = ((HPRF)model).getVData();
			return pos.z()+data[(xx+yy*subW)*model.getVStride()+2];
		}
	}
	/**
	 * Brightness in 0..1 of the cell's top-left vertex (no interpolation), or 0 outside the
	 * footprint; the short path reads the colour as unsigned to undo the wrap of 65535.
	 */
	public float getColorValue(double x, double y){
		x=x-pos.x();
		y=y-pos.y();
		if(x < 0 || y < 0 || x >= (subW-1)*xScale || y >= (subH-1)*yScale)
			return 0f;
		int xx=(int) (x/xScale);
		int yy=(int) ((y/yScale));
		int ind = (yy*subW + xx)*model.getVStride()+model.getColorPointer();
		if(model instanceof HPRS){
			return (0xFFFF & ((HPRS)model).getVData()[ind])/65535f;
		}else{
			return ((HPRF)model).getVData()[ind];
		}
	}
	/**
	 * Returns texZ divided by 32767, read from the third texture coordinate with 3D textures or
	 * the first without, at the cell's top-left vertex, or 0 outside the footprint.
	 */
	public float getTexZValue(double x, double y){
		x=x-pos.x();
		y=y-pos.y();
		if(x < 0 || y < 0 || x >= (subW-1)*xScale || y >= (subH-1)*yScale)
			return 0f;
		int xx=(int) (x/xScale);
		int yy=(int) ((y/yScale));
		int ind = (yy*subW + xx)*model.getVStride()+model.getTexCoordPointer()+
				(Main.gfxSettings.use3DTextures ? 2 : 0);
		if(model instanceof HPRS){
			return ((HPRS)model).getVData()[ind]/32767f;
		}else{
			return ((HPRF)model).getVData()[ind]/32767f;
		}
	}
	/**
	 * Rebuilds the low-poly mesh if the skip setting changed, then draws with a scaled texture
	 * matrix. The texture-matrix push and pop must happen while GL_TEXTURE is current, and the
	 * mode is restored to modelview before the modelview pop.
	 */
	@Override
	public void render() {
		if(mySkipPower!=Main.gfxSettings.heightMapSkipPower)
			this.genLowPolyModel();
		GL2 gl = GFX.gl;
		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glPushMatrix();
		// The extra 32768 undoes the offset baked into short vertex positions.
		if(this.model instanceof HPRF)
			gl.glTranslated(pos.x(), pos.y(),pos.z());
		else
			gl.glTranslated(pos.x()+32768, pos.y()+32768,pos.z());
		World.terrainTexture.enable(0);
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
			// Maps stored texture coordinates to texture space: with 3D textures x and y repeat
			// every hTexPeriod and vTexPeriod vertices and texZ spans 0..32767; otherwise every
			// coordinate is scaled by 1/32767.
			if(Main.gfxSettings.use3DTextures)
				gl.glScalef(1/(float)hTexPeriod, 1/(float)vTexPeriod, 1/32767f);
			else
				gl.glScalef(1/32767f, 1/32767f, 1/32767f);
			// key code 8 (backspace) forces the low-poly model
			if(World.me.isInDetailRange(pos.x()+subW*xScale/2, pos.y()+subH*yScale/2, pos.z())
					&& !IOH.checkKey(8)){
				model.render();
			}else{
				lowPolyModel.render();
			}
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		World.terrainTexture.disable();
		gl.glPopMatrix();
	}
	/**
	 * Intentionally empty: collisions with this terrain go through getGround and the other
	 * RegisteredTerrain queries.
	 */
	@Override
	public void testCollisions(SphereEntity[] entities, byte passIndex) {}
	/**
	 * Blends the green-derived value toward 0.6875*32768 (22528) as the slope steepens, then maps
	 * it to 10%..90% of 32767. With uz=10000 and normalZ=0.8, uz becomes 8000+4505.6, truncated to
	 * 12505, and the result is 3276.7+10004, stored as 13280.
	 */
	public static short texGenZ(int uz, float normalZ){
		if(normalZ>1.1){
			System.err.println("Non-normalized normal passed to texGenZ: "+normalZ);
		}

		float sqGradient;
		// 0 for flat ground and 1 for vertical or downward-facing normals, which fully replaces
		// uz.
		if(normalZ > 0)
			sqGradient=1-normalZ;
		else
			sqGradient=1;
		uz = (int)(uz*(1-sqGradient)+(sqGradient*0.6875f*32768));
		return (short) Calc.limit(0.1f*32767+0.8f*uz,0,32767);
	}
	@Override
	public Double getMinimumX() {
		return pos.x();
	}
	@Override
	public Double getMinimumY() {
		return pos.y();
	}
	@Override
	public Double getMinimumZ() {
		return pos.z();
	}
	@Override
	public Double getMaximumX() {
		return pos.x()+getMapWidth();
	}
	@Override
	public Double getMaximumY() {
		return pos.y()+getMapHeight();
	}
	/**
	 * Upper bound from the largest unsigned 16-bit height times zScale.
	 */
	@Override
	public Double getMaximumZ() {
		return pos.z()+zScale*65535f;
	}
	/**
	 * A tile of subW vertices spans subW-1 cells; subW=129 with xScale=2 gives 256.
	 */
	public double getMapWidth() {
		return (subW-1)*xScale;
	}
	public double getMapHeight() {
		return (subH-1)*yScale;
	}
}
