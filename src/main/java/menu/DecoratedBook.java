package menu;

import audio.Audio;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import graphics.GFX;
import graphics.Tex;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Queue;

import mechanics.GlobalKeys;
import mechanics.books.Book;
import mechanics.books.Page;

/**
 * Page images are read on a loader thread. GL textures are then built in renderGraphic, on the
 * render thread, once state reaches 1.
 */
class DecoratedBook implements Configurable{
	private final BooksScreen booksScreen;
	
	final Book book;
	
	Thread loader;
	//0	: being loaded
	//1	: loaded, awaiting texture
	//2	: done
	volatile byte state = 0;
	
	BufferedImage[] img;
	Tex[] textures = null;
	/** Which non-sliding page is currently displayed */
	int currentPage = 0;
	/** List of extra (buffered) page turns that will happen after the current sliding animation */
	Queue<Page> collectedPages = null;
	/** The current page-turn anim progress */
	float slideProg = 0;
	/** Current sliding page (or null if none is being scrolled) */
	Page slidePage = null;
	
	public DecoratedBook(BooksScreen booksScreen, Book b){
		this.booksScreen = booksScreen;
		this.book = b;
		loader = new Thread(){
			public void run(){
				// renderGraphic takes the same lock, so textures are never built while img is
				// still being filled.
				synchronized(DecoratedBook.this){
					img = new BufferedImage[book.size()];
					// Stops early when the screen stops running. The remaining img entries stay
					// null and are treated as pages without images.
					for(int index = 0; booksScreen.isRunning && index < book.size(); index++){
						String fname = book.getPage(index).getImage();
						//no image OK
						if(fname != null)
							try{img[index] = book.getPage(index).getPageRenderer().readImage(new File(book.getFolder(), fname));}
							catch(Exception e){
								System.err.println("Cannot read book image "+fname+":");
								e.printStackTrace();
							}
					}
					// Set last, after img is complete. Because state is volatile, the render
					// thread sees a full array.
					state = 1;
				}
			}
		};
		loader.start();
	}
	
	public void renderGraphic(int page, boolean highlighted, int x, int y, int w, int h){
		if(book.size()==0)
			System.err.println("Warning: Book "+book+" has 0 pages...");
		Page p = book.getPage(page);
		
		GL2 gl = GFX.gl;
		
		// Runs once, since state becomes 2 at the end.
		if(state==1){
			synchronized(DecoratedBook.this){
				//Now "finish loading"
				textures = new Tex[img.length];
				loader = null;
				for(int i = 0; i < img.length; i++) 
					if(img[i] != null){
						//We must receive 4-byte images only
						//TODO: Ensure max size too?
						if(img[i].getType() != BufferedImage.TYPE_4BYTE_ABGR){
							System.out.println("Input image "+book.getPage(i).getImage()+" was of type "+GFX.getBufferedImageTypeString(img[i].getType())+", converting to 4-Byte RGBA");
							img[i] = GFX.make4ByteCopy(img[i]);
						}
						
						//create texture
						int[] b=new int[1];
						gl.glGenTextures(1,b,0);
						gl.glBindTexture(GL.GL_TEXTURE_2D,b[0]);
						gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP_TO_EDGE);
						gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP_TO_EDGE);
						gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER,GL.GL_LINEAR);//NEAREST for pixels
						gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER,GL.GL_LINEAR);

						// For now, we are expecting embedded alpha, so use RGBA (which may not match internal native layout...)
						final int imgW = img[i].getWidth();
						final int imgH = img[i].getHeight();
						byte[] pixels = new byte[GLBuffers.sizeof(gl, new int[1], GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, imgW, imgH, 1, false)];
						img[i].getRaster().getDataElements(0, 0, imgW, imgH, pixels);
						// Texture is allocated at power-of-2 size; the image fills its top-left corner
						final int texW = GLBuffers.getNextPowerOf2(imgW);
						final int texH = GLBuffers.getNextPowerOf2(imgH);
						// For example, imgW=600 gives texW=1024 and tx=599.5/1024, about 0.585.
						final float tx = (imgW-0.5f)/(texW);//Added -0.5 to avoid edge wrap :P
						final float ty = (imgH-0.5f)/(texH);
						// Allocates the power-of-2 texture empty, then uploads only the image area
						// into it.
						gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, texW, texH, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, null);
						gl.glTexSubImage2D(GL.GL_TEXTURE_2D, 0, 0, 0, imgW, imgH, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
						
						textures[i] = new Tex(book.getPage(i).getImage(), b, GL.GL_TEXTURE_2D, imgW,imgH,1);
						textures[i].xMult = tx;
						textures[i].yMult = ty;
					}
				gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
					
				img = null;
				state = 2;
			}
		}
		
		gl.glPushMatrix();
		if(p == slidePage)
			y += (1-slideProg)*360;
		gl.glTranslatef(x, y, 0);
		
		boolean hasPage = hasPage(page);
		p.getPageRenderer().renderPage(gl, p, textures==null ? null : textures[page], 1, textures!=null, hasPage, highlighted, w,h, booksScreen.time);
		
		gl.glPopMatrix();
	}
	
	/**
	 * Out-of-range pages are logged and report false. A page with no key is always available.
	 */
	public boolean hasPage(int page){
		if(page < 0 || page >= book.size()){
			//Log & ignore
			new Throwable("Warning: page out of bounds: "+page+"/"+book.size()).printStackTrace();
			return false;
		}
		String pKey = book.getPage(page).getKey();
		return (pKey==null || GlobalKeys.hasKey(pKey));
	}
	
	void destroy(){
		if(textures != null){
			for(int i = 0; i < textures.length; i++)
				if(textures[i] != null)
					textures[i].destroy();
		}
	}
	
	/** Slide one step and return true iff done */
	boolean slide(){
		// collectedPages must be non-null here. currentPage changes when a turn starts, not when
		// it ends.
		if(slidePage==null){
			slideProg = 0;
			slidePage = collectedPages.poll();
			if(slidePage==null)
				return true;
			
			Audio.play("m_paper", null, 1, null, 0.95+0.1*Math.random());
			currentPage = slidePage.getIndex();
		}
		// 2/30 per step makes one page turn last 15 steps.
		slideProg += 2/30f;
		if(slideProg>=1)
			slidePage = null;
		return false;
	}
}
