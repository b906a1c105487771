/*
 * Singleton game state that keeps every live entity in a depth-ordered set, runs three step passes
 * over them each tick and draws them each frame. Entities report their creation, destruction and
 * depth changes so the sorted set stays consistent. Before each pass, step() copies the set into a
 * reusable array; entities created during a pass are appended and stepped in that same pass. The
 * class also builds the offscreen colour, depth and half-size bloom textures, plus an optional
 * framebuffer, sized to the canvas. It reloads the post-processing shader when the graphics
 * settings change and advances the per-step counters that rendering reads.
 */
package main;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES3;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.util.GLBuffers;

import game.Camera;
import game.Cursor3D;
import game.Entity;
import game.Root;
import game.WorldEditor;
import game.environment.World;
import game.rendering.RenderUnit;
import game.rendering.RenderUnitOwner;

import graphics.GFX;

import io.IOH;

import java.awt.event.KeyEvent;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeSet;

import mechanics.AABB;
import mechanics.AbstractWorld;
import mechanics.editor.Placeable;

import menu.MenuMan;
import menu.MenuScreen;
import menu.PauseScreen;

import settings.GraphicsEnums;
import settings.GraphicsEnums.Bloom;

import util.Asserter;
import util.Calc;
import util.Profiler;
import util.V3D;

public enum Scene implements GameState {
	
	me;
	
	public static boolean PROFILER = false;

	/**
	 * Depth bands run from the camera near Integer.MAX_VALUE down through terrain, sky, objects,
	 * characters and effects to overlays near Integer.MIN_VALUE. Each MIN constant starts a band
	 * and the constant just below it sits one under. ORTHOGRAPHIC_RANGE counts the depths from 0
	 * to CAMERA_DEPTH inclusive.
	 */
	public static final int	CAMERA_DEPTH			   =  Integer.MAX_VALUE-10,
							OPAQUE_TERRAIN_DEPTH	   =  CAMERA_DEPTH-1,
							MIN_TERRAIN_DEPTH 		   =  Integer.MAX_VALUE-65536,
							SKY_DEPTH				   =  MIN_TERRAIN_DEPTH-1,
							MIN_OBJECT_DEPTH 		   =  1073741823,
							/**
							 * Each term is halved before adding, because adding the two values
							 * directly would overflow int.
							 */
							MEAN_OBJECT_DEPTH		   =  MIN_OBJECT_DEPTH/2+SKY_DEPTH/2,
							SHADOW_DEPTH 			   =  MIN_OBJECT_DEPTH-1,
							MIN_CHARACTER_DEPTH  	   =  65536,
							WATER_DEPTH  			   =  MIN_CHARACTER_DEPTH-1,
							MIN_EFFECT_DEPTH 		   =  256,
							MAX_ORTHOGRAPHIC_DEPTH     =  0,
							OVERLAY_DEPTH			   =  Integer.MIN_VALUE+10,
							OVERLAY_END_DEPTH          =  Integer.MIN_VALUE,
							ORTHOGRAPHIC_RANGE         =  CAMERA_DEPTH-MAX_ORTHOGRAPHIC_DEPTH+1;
	
	/**
	 * Canvas surface size, refreshed by canvasResized(); the render texture dimensions stay -1
	 * until makeWorkTextures() first allocates.
	 */
	public static int		width=864, height=480,
							renderTextureWidth  = -1,
							renderTextureHeight = -1;
	
	/**
	 * These are boxed GL names, so null can mean "not allocated" and makeWorkTextures() knows what
	 * to delete.
	 */
	public static Integer renderTexture, halfTexture, depthTexture, framebuffer;
	
	/**
	 * A shaderprogram of 0 means no post-processing shader is loaded; the *Loc fields are uniform
	 * locations filled in by loadShader().
	 */
	public static int	shaderprogram = 0,
						renderSamplerLoc, bloomAlphaLoc,
						xMaxLoc, yMaxLoc, xUnitLoc, yUnitLoc,
						texAspectLoc, zFarLoc, zNearLoc,
						depthSamplerLoc;
	
	/**
	 * This task runs once on the next instate() and is then cleared.
	 */
	private static Runnable instationTask = null;
	
	public static int[] viewportMatrix = new int[4];
	public static boolean isRendering = false;
	
	public static float interp;
	public static float time=1.0f;
	public static long currentStep=0;
	/**
	 * Cycling counters advanced once per step(): blink cycles 0–1, fourstage 0–3 and sixtystage
	 * 0–59.
	 */
	public static byte blink=0, fourstage=0, sixtystage=0;
	
	/**
	 * A TreeSet cannot re-sort an element in place, so any depth change must be bracketed by
	 * preDepthChange/postDepthChange.
	 */
	public TreeSet<Entity> instances=new TreeSet<Entity>(Entity.COMPARATOR);
	
	/**
	 * The work textures and shader are set up before Root is constructed.
	 */
	public void init(){
		GameStateManager.loadingScreen(0, "Initializing Game World", true);
		canvasResized();
		loadShader();
		new Root(new V3D(0, 0, 0));
	}
	
	/**
	 * Frees any previous framebuffer and textures, then reallocates them for the current size and
	 * settings. With a zero-size canvas it returns before freeing, so the old objects are kept.
	 */
	private void makeWorkTextures(){
		if(width==0 || height==0)return;
		GL2 gl = GFX.gl;
		if(framebuffer!=null){
			gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
			gl.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
		}
		framebuffer=null;
		
		if(renderTexture!=null)gl.glDeleteTextures(1, new int[]{renderTexture}, 0);
		renderTexture=null;
		
		if(halfTexture!=null)gl.glDeleteTextures(1, new int[]{halfTexture}, 0);
		halfTexture=null;
		
		if(depthTexture!=null)gl.glDeleteTextures(1, new int[]{depthTexture}, 0);
		depthTexture=null;
		
		// Rounds up to powers of two, e.g. 864x480 gives a 1024x512 render texture.
		int w=GLBuffers.getNextPowerOf2(width);
		int h=GLBuffers.getNextPowerOf2(height);
		
		int[] t=new int[1];
		
		//Make the renderTexture
		gl.glGenTextures(1, t, 0);
		renderTextureWidth  = w;
		renderTextureHeight = h;
		renderTexture=t[0];
		gl.glBindTexture(GL.GL_TEXTURE_2D, t[0]);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB8, w, h, 0, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, ByteBuffer.allocate(w*h*4));
		
		int format=-1, type=-1;
		
		//Make the depth texture
		if(Main.gfxSettings.useFBO){
			format=GL2ES3.GL_DEPTH_STENCIL;
			type=GL2ES3.GL_UNSIGNED_INT_24_8;
		}else if(Main.gfxSettings.bloom==GraphicsEnums.Bloom.SSSAO_GLSL){
			format=GL2ES3.GL_DEPTH_COMPONENT;
			type=GL2ES3.GL_UNSIGNED_INT;
		}
		if(format!=-1){
			gl.glGenTextures(1, t, 0);
			depthTexture=t[0];
			gl.glBindTexture(GL.GL_TEXTURE_2D, t[0]);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, w, h, 0, format, type, null);
		}
		
		format=-1; type=-1;
		
		//Make the bloom texture
		if(Main.gfxSettings.bloom==Bloom.FFP){
			// The half texture is half the canvas plus 8, rounded up to a power of two: 864x480
			// gives 440x248, which becomes 512x256.
			w=(int)Math.pow(2, Math.ceil(Calc.log2(width/2+8 )));
			h=(int)Math.pow(2, Math.ceil(Calc.log2(height/2+8)));
			format=GL.GL_RGB;
			type=GL.GL_UNSIGNED_BYTE;
		}
		if(format!=-1){
			gl.glGenTextures(1, t, 0);
			halfTexture=t[0];
			gl.glBindTexture(GL.GL_TEXTURE_2D, t[0]);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
			gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, w, h, 0, format, type, null);
		}

		//Make the framebuffer if it will be used
		if(Main.gfxSettings.useFBO){
			int[] r=new int[1];
			gl.glGenFramebuffers(1, r, 0);
			framebuffer=r[0];
			gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, framebuffer);
			gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, renderTexture, 0);
			gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL2ES3.GL_DEPTH_STENCIL_ATTACHMENT, GL.GL_TEXTURE_2D, depthTexture, 0);
			// An incomplete framebuffer aborts with a GLException carrying the status code.
			int status=gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER);
			if(status!=GL.GL_FRAMEBUFFER_COMPLETE)throw new GLException("Framebuffer status error code: "+status);
		}
			
		// Unbinding leaves the default framebuffer and no texture bound for later drawing.
		gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
	}
	
	/**
	 * Deletes any previous program first. A program is built only for the two GLSL bloom modes, so
	 * every other mode leaves shaderprogram at 0.
	 */
	private static void loadShader(){
		if(shaderprogram!=0){
			GFX.gl.glDeleteProgram(shaderprogram);
			shaderprogram=0;
		}
		if(Main.gfxSettings.bloom==Bloom.GLSL || Main.gfxSettings.bloom==Bloom.SSSAO_GLSL){
			String fFname="res/shaders/"+(Main.gfxSettings.bloom==Bloom.SSSAO_GLSL ? "sssao" : "bloom")+".frag";
			shaderprogram=GFX.loadShader("res/shaders/default.vert", fFname);
			GL2 gl = GFX.gl;
			gl.glUseProgram(shaderprogram);
			renderSamplerLoc=gl.glGetUniformLocation(shaderprogram, "renderSampler");
			bloomAlphaLoc   =gl.glGetUniformLocation(shaderprogram, "bloomAlpha");
			texAspectLoc    =gl.glGetUniformLocation(shaderprogram, "texAspect");
			xMaxLoc 		=gl.glGetUniformLocation(shaderprogram, "xMax");
			yMaxLoc 		=gl.glGetUniformLocation(shaderprogram, "yMax");
			xUnitLoc		=gl.glGetUniformLocation(shaderprogram, "xUnit");
			yUnitLoc		=gl.glGetUniformLocation(shaderprogram, "yUnit");
			// The depth and z-range uniforms exist only in the SSSAO shader; in other modes these
			// locations keep their old values.
			if(Main.gfxSettings.bloom==Bloom.SSSAO_GLSL){
				depthSamplerLoc=gl.glGetUniformLocation(shaderprogram,  "depthSampler");
				zFarLoc        =gl.glGetUniformLocation(shaderprogram, "zFar");
				zNearLoc       =gl.glGetUniformLocation(shaderprogram, "zNear");
			}
			gl.glUseProgram(0);
		}
	}
	
	/**
	 * This is a snapshot of instances for the current step pass. A size of -1 means no step is
	 * running.
	 */
	private Entity[] stepQueue=new Entity[0];
	private int stepQueueSize=-1;
	
	/**
	 * During a step, a new entity is also appended to the snapshot, so it is stepped later in the
	 * current pass. The array grows by 64 slots when full.
	 */
	public void instanceCreated(Entity e){
		Asserter.check(instances.add(e));
		if(stepQueueSize!=-1){
			if(stepQueueSize>=stepQueue.length)stepQueue=Arrays.copyOf(stepQueue, stepQueue.length+64);
			stepQueue[stepQueueSize]=e;
			stepQueueSize++;
		}
	}
	public void instanceDestroyed(Entity e){
		Asserter.check(instances.remove(e));
	}
	/**
	 * The entity is removed under its old depth and re-added under its new one. Destroyed entities
	 * are skipped because they are already gone from the set.
	 */
	public void preDepthChange(Entity e){
		if(!e.isDestroyed())Asserter.check(instances.remove(e));
	}
	public void postDepthChange(Entity e){
		if(!e.isDestroyed())Asserter.check(instances.add(e));
	}
	
	/**
	 * The viewport is set even for a zero-size canvas; drawing is skipped in that case.
	 */
	public void render(float interp){
		GFX.gl.glViewport(viewportMatrix[0], viewportMatrix[1], viewportMatrix[2], viewportMatrix[3]);
		if(width==0 || height==0)return;
		isRendering = true;
		
		Profiler<Class<?>> profiler = null;
		
		profiler = new Profiler<>("\tRendering", Profiler.classToString);
		
		Scene.interp=interp;
		if(!WorldEditor.me.isEditingEnabled()){
			for(Entity e:me.instances){
				// Drawn only if visible, sharing a section bit with the world, and, for AABB
				// entities, on screen.
				if(e.visible && (e.getSectionMask() & World.me.getSectionMask())!=0
						&& (!(e instanceof AABB) || Camera.me.isOnScreen((AABB)e)))
					e.render();
				if(PROFILER)
					profiler.accumulate(e.getClass());
			}
		}else{
			for(Entity e:instances){
				if(e.visible && (e.getSectionMask() & World.me.getSectionMask())!=0
						&& (!(e instanceof AABB) || Camera.me.isOnScreen((AABB)e))){
					// Selected placeables being moved are handed to Cursor3D instead of drawn.
					// Others are drawn with only green writable on 2 of every 6 steps
					// (sixtystage%6 of 0 or 1), which makes them flash.
					if(e instanceof Placeable && WorldEditor.me.isSelected((Placeable)e)){
						if(WorldEditor.me.isBeingRepositioned((Placeable)e)){
							Cursor3D.me.enqueueRepositioningPlaceable(e);
						}else{
							if(sixtystage%6 <= 1)
								GFX.gl.glColorMask(false, true, false, false);
							if(e instanceof RenderUnitOwner && ((RenderUnitOwner)e).useBatchedRendering())for(RenderUnit u:((RenderUnitOwner)e).getRenderUnits())u.renderImmediate();
							else									e.render();
							// The full colour mask is restored so the entities after this one draw
							// normally.
							GFX.gl.glColorMask(true, true, true, true);
						}
					}else{
						e.render();
					}
				}
				if(PROFILER)
					profiler.accumulate(e.getClass());
			}
		}
		if(PROFILER)
			profiler.print();
		isRendering = false;
	}

	/**
	 * Order: pause input, settings sync, the beginStep, step and endStep passes, counter updates,
	 * then a debug cull-face toggle.
	 */
	public void step(){
		if((IOH.isPressing(IOH.controls.pause)||IOH.checkKeyPressed(KeyEvent.VK_ESCAPE)) && !WorldEditor.me.isEditingEnabled()){
			Audio.play("pause", null, 1, null, 1);
			// The pause menu is pushed only when no game-state stack operations are pending.
			if(GameStateManager.isStackOpsEmpty()){
				GameStateManager.pushGameState(new MenuMan(true, new MenuMan.MenuSpawner() {
					public MenuScreen<?> createMenu(MenuMan m) {
						return new PauseScreen(m);
					}
				}));
			}
		}
		if(Main.audioSettings.musicVolume!=Main.writableAudioSettings.musicVolume){
			Main.audioSettings.musicVolume=Main.writableAudioSettings.musicVolume;
			updateMusicVolume();
		}
		// A bloom change reloads the shader and rebuilds the textures, while an FBO-only change
		// rebuilds just the textures. F11 reloads the shader only when neither setting changed.
		boolean bloomChanged=Main.gfxSettings.bloom!=Main.writableGFXSettings.bloom;
		if(bloomChanged || Main.gfxSettings.useFBO!=Main.writableGFXSettings.useFBO){
			System.out.println("Post processing change detected, reconfiguring...");
			Main.gfxSettings.bloom=Main.writableGFXSettings.bloom;
			Main.gfxSettings.useFBO=Main.writableGFXSettings.useFBO;
			if(bloomChanged)loadShader();
			makeWorkTextures();
		}else if(IOH.checkKeyPressed(KeyEvent.VK_F11)){
			System.out.println("Shader Reload");
			loadShader();
		}
		
		Profiler<Class<?>> prof = null;
		
		// The snapshot is retaken before each pass, so the next pass sees entities added or
		// removed by the previous one.
		enqueue();
		if(PROFILER)
			prof = new Profiler<Class<?>>("\tBegin Step", Profiler.classToString);
		for(int i=0; i<stepQueueSize; i++){
			Entity e=stepQueue[i];
			// Entities destroyed earlier in this pass are skipped. Those flagged stepOnlyInSection
			// also need a section bit shared with the world.
			if(!e.isDestroyed() && (!e.stepOnlyInSection || (e.getSectionMask() & World.me.getSectionMask())!=0)){
				e.beginStep();
				if(PROFILER)
					prof.accumulate(e.getClass());
			}
		}
		
		if(PROFILER)
			prof.print();
		
		enqueue();
		if(PROFILER)
			prof = new Profiler<Class<?>>("\tStep", Profiler.classToString);
		for(int i=0; i<stepQueueSize; i++){
			Entity e=stepQueue[i];
			if(!e.isDestroyed() && (!e.stepOnlyInSection || (e.getSectionMask() & World.me.getSectionMask())!=0)){
				e.step();
				if(PROFILER)
					prof.accumulate(e.getClass());
			}
		}
		
		if(PROFILER)
			prof.print();
		
		enqueue();
		if(PROFILER)
			prof = new Profiler<Class<?>>("\tEnd Step", Profiler.classToString);
		for(int i=0; i<stepQueueSize; i++){
			Entity e=stepQueue[i];
			if(!e.isDestroyed() && (!e.stepOnlyInSection || (e.getSectionMask() & World.me.getSectionMask())!=0)){
				e.endStep();
				if(PROFILER)
					prof.accumulate(e.getClass());
			}
		}
		sixtystage=(byte)((sixtystage+1)%60);
		fourstage=(byte)((fourstage+1)%4);
		blink=(byte)((blink+1)%2);
		currentStep++;
		
		if(PROFILER)
			prof.print();
		
		if(IOH.checkKey(KeyEvent.VK_CONTROL) && IOH.checkKey(KeyEvent.VK_SHIFT) && IOH.checkKeyPressed(KeyEvent.VK_F)) {
			System.out.println("Scene: Cull face Swap!");
			GFX.swapCullFace();
		}
		
		// Back to -1 so that entities created outside step() are not appended to the snapshot.
		stepQueueSize=-1;
		assert V3D.testStandardVectors();
	}
	
	/**
	 * The array grows to exactly the set size and never shrinks. When it is larger, toArray nulls
	 * the slot after the last element, and the passes read only up to stepQueueSize.
	 */
	private void enqueue(){
		if(stepQueue.length<instances.size())stepQueue=new Entity[instances.size()];
		instances.toArray(stepQueue);
		stepQueueSize=instances.size();
	}
	
	/**
	 * Textures are rebuilt for the new surface size and the viewport is set to cover it.
	 */
	public void canvasResized(){
		width=Main.canvas.getSurfaceWidth();
		height=Main.canvas.getSurfaceHeight();
		makeWorkTextures();
		
		viewportMatrix[0] = 0;
		viewportMatrix[1] = 0;
		viewportMatrix[2] = width;
		viewportMatrix[3] = height;
	}
	
	public void dispose(){
	}
	
	////Scene Accessor Methods\\\\
	
	public static <T> ArrayList<T> getList(Class<T> c){
		// Returns a fresh list of the entities of type c, in set order; it is empty when none
		// match.
		ArrayList<T> list = new ArrayList<T>();
		for(Entity e:me.instances)
			if(c.isInstance(e)){
				@SuppressWarnings("unchecked")
				T t=(T)e;
				list.add(t);
			}
		return list;
	}
	
	public static Entity[] getInstances(){
		// Returns a fresh array copy, so callers may iterate it while entities are created or
		// destroyed.
		Entity[] r=new Entity[me.instances.size()];
		me.instances.toArray(r);
		return r;
	}
	
	public static void destroyAll(){
		// Entities are copied to a queue first so destroy() can change instances without
		// disturbing the loop.
		Queue<Entity> q=new LinkedList<Entity>();
		for(Entity e:me.instances)
			q.offer(e);
		while(!q.isEmpty())
			q.poll().destroy();
	}
	
	public static void particlePosition(V3D pos, V3D windowPos, float zBufferOffset){
		float[] window = new float[3];
		GFX.glu.gluProject(	(float)pos.p[0], (float)pos.p[1], (float)pos.p[2], 
							Camera.me.cameraMatrix.getArray(), 0, Camera.me.projectionMatrix.getArray(), 0, viewportMatrix, 0, window, 0);
		// GLU puts y=0 at the bottom; flipping against height measures y from the top.
		window[1]=height-window[1];
		
		// Offset the depth, clamping to 0 if the offset would flip its sign
		float zAdd = zBufferOffset*(1f-Math.abs(window[2]));
		if(Math.signum(window[2]+zAdd)!=Math.signum(window[2]))window[2]=0;
		else window[2] += zAdd;
		
		windowPos.set(window);
	}
	
	public float interp(){
		return interp;
	}
	
	public float timeMod(){
		return time;
	}

	public long getCurrentStep() {
		return currentStep;
	}
	
	public byte getBlink(){
		return blink;
	}
	public byte getFourstage(){
		return fourstage;
	}
	public byte getSixtystage(){
		return sixtystage;
	}
	
	public AbstractWorld getWorld(){
		return World.me;
	}
	
	public float[] getCameraMatrix() {
		return Camera.me.cameraMatrix.getArray();
	}
	
	public void instate(){
		Audio.loop("wind" , null, 0, null, 1);
		Audio.loop("water", null, 0, null, 1);
		updateMusicVolume();
		
		// The pending task runs once and is cleared so it will not run again on the next
		// instate().
		if(instationTask!=null){
			instationTask.run();
			instationTask=null;
		}
	}
	
	private void updateMusicVolume(){
		Audio.musicVolume = Main.audioSettings.musicVolume;
	}
	
	/**
	 * Replaces any task still pending.
	 */
	public static void setInstationTask(Runnable task){
		instationTask=task;
	}
}
