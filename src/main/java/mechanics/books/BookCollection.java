/*
 * Loads books from subfolders of a root folder into a static, name-keyed map, and builds smaller
 * preview textures for their page images. scanForBooks passes each subfolder to addBook, which
 * finds a layout file, parses it line by line into Page objects and stores a Book under the
 * folder's name. generateAndLoadPreviews works only on a book already added and needs a current GL
 * context. It writes PNG previews to a "previews" subfolder, or reuses ones already there, and
 * registers each as a texture named by getPagePreviewTextureName. The map keeps insertion order,
 * so getBooks lists books in the order they were first added.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import graphics.GFX;
import graphics.Tex;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

import main.Main;

/**
 * Book collection class that reads books from the file system.
 */
public class BookCollection {

	/**
	 * Integer divisor for both preview dimensions, truncating; e.g. a 1024x770 page image gives a
	 * 256x192 preview.
	 */
	public static final int PREVIEW_DOWNSCALE = 4;
	
	/** Commonly used encodings for book files. */
	private static final String[] encodings = {
		"txt", "ISO-8859-1",
		"utf8", "UTF-8",
		"utf16", "UTF-16",
		"ascii", "US-ASCII",
	};

	/**
	 * Directives recognized only at the very start of a layout line; any other line after the
	 * first page is body text.
	 */
	private static final String
		PREFIX_PAGE     = "page:",
		PREFIX_RENDERER = "renderer:",
		PREFIX_AUX = "aux:",
		PREFIX_KEY      = "key:",
		PREFIX_TYPE     = "type:",
		PREFIX_SCALE    = "scale:";

	/**
	 * Shared by every static method here; a book added under an existing name replaces the earlier
	 * value.
	 */
	private static LinkedHashMap<String, Book> books = new LinkedHashMap<String, Book>();

	/** Scan the given folder for book folders, and load each individually. */
	public static void scanForBooks(final File folder) {
		// Short-circuits, so mkdirs runs only when the path is missing; an existing plain file is
		// caught by the next check instead.
		if(!folder.exists() && !folder.mkdirs()) {
			System.err.println("Warning: Book folder \""+folder+"\" did not exist and could not be created!");
			return;
		}
		if(!folder.isDirectory()) {
			System.err.println("Warning: Book folder \""+folder+"\" exists, but is not a directory!");
			return;
		}
		// listFiles returns null on an I/O error rather than throwing.
		final File[] files = folder.listFiles();
		if(files == null) {
			System.err.println("Warning: Could not list files in book folder \""+folder+"\"!");
			return;
		}
		// Only subfolders become books; plain files in the root are ignored.
		for (final File file : files) {
			if (file.isDirectory()) {
				addBook(file);
			}
		}
	}
	
	/** Return the Book with the given name, or null if that doesn't exist. */
	public static Book getBook(final String name) {
		return books.get(name);
	}
	
	/** Return the list of all books. */
	public static Book[] getBooks() {
		// A snapshot array, so books added later do not appear in it.
		return books.values().toArray(new Book[books.size()]);
	}

	/** Add a single book. */
	public static void addBook(final File folder) {
		// The folder name is both the book's name and its key in the map.
		final String bookName = folder.getName();
		File layout = null;
		String encoding = null;

		// encodings holds extension/charset pairs, tried in order; if both layout.txt and
		// layout.utf8 exist, layout.txt wins and is read as ISO-8859-1.
		for (int i = 0; i < encodings.length; i += 2) {
			layout = new File(folder, "layout."+encodings[i]);
			if (layout.exists()) {
				encoding = encodings[i+1];
				break;
			}
		}
		// Without a layout file the book is skipped and never reaches the map.
		if(encoding == null) {
			System.err.println("Warning: Book layout file for book "+bookName+" is missing!");
			return;
		}
		BufferedReader br = null;
		try {
			Reader rd = new InputStreamReader(new FileInputStream(layout), Charset.forName(encoding));
			br = new BufferedReader(rd);
			ArrayList<Page> pages = new ArrayList<Page>();
			Page currentPage = null;
			StringBuilder pageText = null;
			String line;
			
			while((line = br.readLine()) != null) {
				if (line.startsWith(PREFIX_PAGE)) {
					// Closes off the previous page; a page with no body lines keeps a null text
					// rather than an empty string.
					if (currentPage != null && pageText.length() != 0) {
						currentPage.text = pageText.toString();
					}
					currentPage = new Page();
					// Pages are numbered from 0 in file order.
					currentPage.index = pages.size();
					String image = line.substring(PREFIX_PAGE.length());
					// The word null after the prefix, ignoring surrounding spaces, means no image;
					// any other value is stored untrimmed.
					if (!image.trim().equals("null"))
						currentPage.image = image;
					pages.add(currentPage);
					pageText = new StringBuilder();
				} else if (currentPage == null) {
					// Lines before the first page directive are reported and dropped.
					System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" is said \""+line+"\" before the first page!");
				} else if (line.startsWith(PREFIX_KEY)) {
					currentPage.key = line.substring(PREFIX_KEY.length());
				} else if (line.startsWith(PREFIX_AUX)) {
					currentPage.aux = line.substring(PREFIX_AUX.length());
				} else if (line.startsWith(PREFIX_RENDERER)) {
					// Must be a fully qualified class name, and it is not trimmed.
					String className = line.substring(PREFIX_RENDERER.length());
					try {
						Class<?> type = Class.forName(className);
						Class<? extends PageRenderer> prType = type.asSubclass(PageRenderer.class);
						// On any failure below, the page keeps the default renderer it was created
						// with.
						currentPage.renderer = PageRenderer.instance(prType);
					} catch (ClassNotFoundException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - the class \""+className+"\" could not be found!");
						e.printStackTrace();
					} catch (ClassCastException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - \""+className+"\" is not a subclass of "+PageRenderer.class.getName()+"!");
						e.printStackTrace();
					} catch (InstantiationException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - Failed to invoke the no-args constructor for \""+className+"\"!");
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - Failed to invoke the no-args constructor for \""+className+"\"!");
						e.printStackTrace();
					}
				} else if (line.startsWith(PREFIX_SCALE)) {
					String scaleStr = line.substring(PREFIX_SCALE.length());
					try {
						currentPage.scale = Float.parseFloat(scaleStr);
					} catch (NumberFormatException e) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - "+scaleStr+" is not a floating point number!");
					}
				} else if (line.startsWith(PREFIX_TYPE)) {
					// Matched case-sensitively against enum constant names; an unknown name leaves
					// the page's default type.
					String typeStr = line.substring(PREFIX_TYPE.length()).trim();
					boolean found = false;
					for(Page.Type pt : Page.Type.values()) {
						if(typeStr.equals(pt.name())) {
							currentPage.type = pt;
							found = true;
							break;
						}
					}
					if(!found) {
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - "+typeStr+" is not a valid paper type!");
					}
				} else {
					// Each body line keeps its own newline, so stored text always ends with '\n'.
					pageText.append(line);
					pageText.append('\n');
				}
			}
			// The last page has no following page directive to store its text, so that is done
			// here.
			if (currentPage != null && pageText.length() != 0) {
				currentPage.text = pageText.toString();
			}
			Book book = new Book(folder, bookName, pages.toArray(new Page[pages.size()]));
			books.put(bookName, book);
			
		} catch (IOException e) {
			// An unreadable layout leaves the book out of the map.
			e.printStackTrace();
			return;
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds the texture name as book name, underscore, image file name; e.g. book "atlas" and
	 * image "p1.png" give "atlas_p1.png".
	 */
	public static String getPagePreviewTextureName(Book b, Page p) {
		return b.getName() + "_" + p.getImage();
	}


	public static void generateAndLoadPreviews(GL2 gl, String bookKey) {
		Book book = getBook(bookKey);
		if(book == null) {
			new Throwable("Warning: " + bookKey + " book does not exist!").printStackTrace();
			return;
		}
		File previewDir = new File(book.folder, "previews");
		if(!previewDir.exists()) {
			if(!previewDir.mkdir()) {
				new Throwable("Could not create page preview directory " + previewDir).printStackTrace();
				return;
			}
		}
		
		// Each page with an image gets a new texture handle on every call.
		for(int i = 0; i < book.size(); i++) {
			Page page = book.getPage(i);
			if(page.image != null) {
				try {
					File preview = new File(previewDir, page.image);
					BufferedImage previewImage;
					// An existing preview file is reused as is, even if the original image has
					// changed since.
					if(!preview.exists()) {
						File original = new File(book.folder, page.image);
						// Reading through the page's renderer lets a renderer subclass supply its
						// own image loading.
						BufferedImage origImage = page.getPageRenderer().readImage(original);
						Image tmp = origImage.getScaledInstance(origImage.getWidth() / PREVIEW_DOWNSCALE, origImage.getHeight() / PREVIEW_DOWNSCALE, Image.SCALE_AREA_AVERAGING);
						// getScaledInstance usually returns an Image that is not a BufferedImage,
						// so it is copied into one.
						if(tmp instanceof BufferedImage) {
							previewImage = (BufferedImage) tmp;
						} else {
							previewImage = GFX.make4ByteCopy(tmp);
						}
						ImageIO.write(previewImage, "PNG", preview);
					} else {
						previewImage = ImageIO.read(preview);
					}
					String name = getPagePreviewTextureName(book, page);
					// The image may be replaced by a converted copy, so both formats are taken
					// from the result.
					previewImage = GFX.ensureSupported(name, previewImage);
					
					int format = GFX.getGLTransferFormat(name, previewImage);
					int internalFormat = GFX.getGLInternalFormat(name, previewImage);

					int components = GLBuffers.componentCount(format);
					
					int width = previewImage.getWidth(), height = previewImage.getHeight();
					// One byte per component; e.g. a 256x192 image with 4 components needs 196608
					// bytes.
					byte[] bytes = new byte[width * height * components];
					previewImage.getRaster().getDataElements(0, 0, width, height, bytes);

					ByteBuffer buf = ByteBuffer.wrap(bytes);
					
					int[] ints = new int[1];
					gl.glGenTextures(1, ints, 0); /* Create 1 texture handle */
					gl.glBindTexture(GL2.GL_TEXTURE_2D, ints[0]);
					gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, internalFormat, width, height, 0 /* border */, format, GL2.GL_UNSIGNED_BYTE, buf);
										
					// Filtering follows the global bilinear setting at the time the preview is
					// loaded.
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, Main.gfxSettings.bilinear ? GL2.GL_LINEAR : GL2.GL_NEAREST);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, Main.gfxSettings.bilinear ? GL2.GL_LINEAR : GL2.GL_NEAREST);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
					Tex previewTexture = new Tex(name, ints, GL2.GL_TEXTURE_2D, width, height, 1);
					GFX.registerTexture(previewTexture);
				} catch (IOException e) {
					System.err.println("Could not generate or load preview for page " + page + " in book " + book);
					e.printStackTrace();
				}
			}
		}
	}
	
}
