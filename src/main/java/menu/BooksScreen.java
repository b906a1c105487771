/*
 * Shows the books whose names are held as global keys in a grid of selectable cells, and lets the
 * player open one and page through it with arrow buttons beside a page counter. The screen has two
 * modes: browsing the grid while configuring is null, and viewing a book once configure has set
 * it. Built with a book key, as when a book is picked up, it first records the keys, queues the
 * newly gained pages on that book and opens it with sliding set, so input and normal stepping wait
 * until DecoratedBook.slide reports the animation done. Each selectable's left, right, up and down
 * links to its neighbours in bookGrid or to the side buttons, and the highlighted cell is
 * remembered for later.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import graphics.GFX;

import io.IOHEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import mechanics.GlobalKeys;
import mechanics.books.Book;
import mechanics.books.BookCollection;
import mechanics.books.Page;

public class BooksScreen extends MenuScreen<DecoratedBook> {

	/**
	 * Layout constants in a 640x360 space: gridWidth = 640 - 32 - 96 = 512 and gridHeight = 360 -
	 * 64 = 296. preferredX is static, so the remembered column carries over to later instances of
	 * this screen.
	 */
	private static int xOffset = 32;
	private static int yOffset = 32;
	private static int gridWidth = 640 - xOffset - 2 * 48;
	private static int gridHeight = 360 - 2 * yOffset;
	private static int preferredX = 0;

	/**
	 * Counts steps taken while no book is open.
	 */
	long time = 0;
	private ArrayList<ArrayList<Selectable<DecoratedBook>>> bookGrid;
	private Selectable<Object> leftButton;
	private Selectable<Object> counterButton;
	private Selectable<Object> rightButton;
	private int numColumns;

	private Selectable<Object> okButton;

	/**
	 * Cleared by destroy; volatile makes that write visible to other threads.
	 */
	volatile boolean isRunning = true;
	/**
	 * True while the animation for newly gained pages runs; it hides the blob count, blocks input
	 * and routes stepping to DecoratedBook.slide.
	 */
	private boolean sliding = false;

	/**
	 * Set when a book key is given; escape then returns straight to the game, and the ok button
	 * reads "Resume" instead of "Go Back".
	 */
	private boolean exitDirectlyToGame;

	public BooksScreen(final MenuMan menuMan) {
		this(menuMan, null, null);
	}

	public BooksScreen(final MenuMan menuMan, String bookKey, String pageKey) {
		super(menuMan);
		// The result of GlobalKeys.addKey is taken as whether the book was new to the player.
		this.exitDirectlyToGame = bookKey != null;
		boolean bookIsNew;
		if (bookKey != null) {
			bookIsNew = GlobalKeys.addKey(bookKey);
		} else {
			bookIsNew = false;
		}
		// A page key without a book key is rejected. A page key that was already recorded clears
		// both keys, so no book is opened, yet exitDirectlyToGame stays true.
		if (pageKey != null) {
			if (bookKey == null) {
				throw new IllegalArgumentException("Page key was " + pageKey
						+ " but book key was null!");
			} else if (!GlobalKeys.addKey(pageKey)) {
				System.err.println("Warning: Page " + pageKey
						+ " for book " + bookKey + " was already added!");
				pageKey = null;
				bookKey = null;
			}
		}
		final ArrayList<Book> collectedBooks = new ArrayList<Book>();
		for (final Book b : BookCollection.getBooks()) {
			if (GlobalKeys.hasKey(b.getName())) {
				collectedBooks.add(b);
			}
		}
		this.bookGrid = new ArrayList<ArrayList<Selectable<DecoratedBook>>>();
		int x = 0;
		int y = 0;
		// Rows = floor(sqrt(n)) and columns = ceil(n / rows); for example 5 books give 2 and 3, so
		// the rows hold 3 and 2 books. With no books the columns are set to 0 to avoid dividing by
		// zero rows.
		final int numRows = (int) Math.sqrt(collectedBooks.size());
		if (collectedBooks.size() == 0) {
			numColumns = 0;
		} else {
			numColumns = (int) Math.ceil(((double) collectedBooks.size()) / numRows);
		}
		ArrayList<Selectable<DecoratedBook>> row = null;
		// Fills row-major and starts a new row each time x wraps to 0, so only the last row can be
		// shorter. Each cell keeps the (x, y) it was built with.
		for (final Book b : collectedBooks) {
			if (x == 0) {
				row = new ArrayList<Selectable<DecoratedBook>>();
				bookGrid.add(row);
			}
			row.add(bookItem(x, y, b));
			x++;
			if (x >= numColumns) {
				x = 0;
				y++;
			}
		}
		// Tall button on the right edge; moving left from it goes to the end of the remembered
		// row, or to rightButton while a book is open.
		this.okButton = new Selectable<Object>(null, 576, yOffset, 32, gridHeight - 16) {
			@Override
			public Selectable<?> left() {
				if (configuring == null) {
					// no books to move to
					if (bookGrid.isEmpty()) {
						return null;
					}
					final ArrayList<Selectable<DecoratedBook>> prow = bookGrid
							.get(Math.min(bookGrid.size() - 1, getPreferredY()));
					return prow.get(prow.size() - 1);

				} else {
					return rightButton;
				}
			}

			@Override
			public boolean primaryRelease(final boolean mouse, boolean isStillHighlighted) {
				// A release after the pointer has left the button does nothing.
				if(!isStillHighlighted){return false;}
				escape(mouse);
				return true;
			}

			@Override
			public void highlight() {
				highlight = this;
			}
		};
		final int arrowButtonSize = 64;
		this.leftButton = new Selectable<Object>(null, xOffset, yOffset, arrowButtonSize, gridHeight - 16) {
			@Override
			public boolean primaryRelease(final boolean mouse, boolean isStillHighlighted) {
				if(!isStillHighlighted){return false;}
				if (configuring == null) {
					new Throwable("This cannot happen").printStackTrace();
					return false;
				}
				// Turns back one page unless already on the first, with the paper sound pitched
				// randomly between 0.95 and 1.05.
				if (configuring.currentPage > 0) {
					configuring.currentPage--;
					Audio.play("m_paper", null, 1.0, null,
							0.95 + 0.1 * Math.random());
					return true;
				}
				return false;
			}

			@Override
			public Selectable<?> right() {
				return counterButton;
			}

			@Override
			public void highlight() {
				highlight = this;
			}
		};
		// Its x works out to 32 + 512 - 32 - 64 = 448, just left of the ok button.
		this.rightButton = new Selectable<Object>(null,
				xOffset + gridWidth - xOffset - arrowButtonSize, yOffset, arrowButtonSize, gridHeight - 16) {
			@Override
			public boolean primaryRelease(final boolean mouse, boolean isStillHighlighted) {
				if(!isStillHighlighted){return false;}
				if (configuring == null) {
					new Throwable("This cannot happen").printStackTrace();
					return false;
				}
				if (configuring.currentPage < configuring.book.size() - 1) {
					configuring.currentPage++;
					Audio.play("m_paper", null, 1.0, null,
							0.95 + 0.1 * Math.random());
					return true;
				}
				return false;
			}

			@Override
			public Selectable<?> left() {
				return counterButton;
			}

			@Override
			public Selectable<?> right() {
				return okButton;
			}

			@Override
			public void highlight() {
				highlight = this;
			}
		};
		// Spans the gap between the arrows: x = 96, width = 32 + 512 - 192 = 352, full height 360.
		// Releasing it does nothing; it is the cell highlighted when a book opens.
		this.counterButton = new Selectable<Object>(null,
				xOffset + arrowButtonSize, 0, xOffset + gridWidth - 2 * (xOffset + arrowButtonSize),
				360) {
			@Override
			public boolean primaryRelease(final boolean mouse, boolean isStillHighlighted) {
				return false;
			}

			@Override
			public Selectable<?> left() {
				return leftButton;
			}

			@Override
			public Selectable<?> right() {
				return rightButton;
			}

			@Override
			public void highlight() {
				highlight = this;
			}
		};

		// For a new book, every page without a key plus the page whose key matches is queued; for
		// a book already owned, only the matching page is. Pages are walked from last to first, so
		// the queue holds them by descending index. The labelled continue then moves on to the
		// next row.
		if (bookKey != null) {
			DecoratedBook theBook = null;
			final Queue<Page> collectedPages = new LinkedList<>();
			coll: for (final ArrayList<Selectable<DecoratedBook>> r : bookGrid) {
				for (final Selectable<DecoratedBook> s : r) {
					final DecoratedBook b = s.thing;
					if (b.book.getName().equals(bookKey)) {
						theBook = b;
						for (int i = b.book.size() - 1; i >= 0; i--) {
							final Page p = b.book.getPage(i);
							final String pKey = p.getKey();
							if ((bookIsNew
									&& ((pKey == null) || pKey.equals(pageKey)))
									|| !bookIsNew && (pKey != null)
									&& pKey.equals(pageKey)) {
								collectedPages.add(p);
							}
						}
						continue coll;
					}

				}
			}
			if (collectedPages.size() == 0) {
				System.err.println("Warning: The addition of book key " + bookKey + ", page key " + pageKey +" produced 0 new pages!");
			}
			theBook.collectedPages = collectedPages;
			this.sliding = true;
			// sliding must be set before configure so the first step already runs the animation.
			configure(theBook);
		} else {
			highlightDefault();
		}
	}

	/**
	 * Clamps the remembered row and column to the current grid, so a position from a larger
	 * collection still lands on a cell; with no books the ok button is highlighted.
	 */
	private void highlightDefault() {
		if (bookGrid.size() > 0) {
			final ArrayList<Selectable<DecoratedBook>> prow = bookGrid
					.get(Math.min(bookGrid.size() - 1, getPreferredY()));
			highlight = prow.get(Math.min(prow.size() - 1, preferredX));
		} else {
			highlight = okButton;
		}
	}

	private Selectable<DecoratedBook> bookItem(final int x, final int y, final Book b) {
		final DecoratedBook db = new DecoratedBook(this, b);
		// Position and size come from the overridden x, y, width and height, worked out at each
		// call from numColumns and the grid's row count, so the constructor's coordinates are not
		// what is drawn.
		return new Selectable<DecoratedBook>(db, -1, -1, -1, -1) {
			@Override
			public Selectable<DecoratedBook> up() {
				// Moving up or down clamps the column to the target row's length: from column 2
				// into a row of two books it lands on column 1.
				if (y == 0) {
					return null;
				} else {
					final ArrayList<Selectable<DecoratedBook>> r = bookGrid
							.get(y - 1);
					return r.get(Math.min(x, r.size() - 1));
				}
			}

			@Override
			public Selectable<DecoratedBook> down() {
				if (y == (bookGrid.size() - 1)) {
					return null;
				} else {
					final ArrayList<Selectable<DecoratedBook>> r = bookGrid
							.get(y + 1);
					return r.get(Math.min(x, r.size() - 1));

				}
			}

			@Override
			public Selectable<?> left() {
				final ArrayList<Selectable<DecoratedBook>> r = bookGrid.get(y);
				if (x == 0) {
					return null;
				}
				return r.get(x - 1);
			}

			@Override
			public Selectable<?> right() {
				final ArrayList<Selectable<DecoratedBook>> r = bookGrid.get(y);
				// The last cell of a row leads to the ok button.
				if (x == (r.size() - 1)) {
					return okButton;
				}
				return r.get(x + 1);
			}

			@Override
			public int x() {
				return xOffset + x * (height() + 8);
			}

			@Override
			public int y() {
				return yOffset + y * (height() + 8);
			}

			@Override
			public int width() {
				return height();
			}

			@Override
			public int height() {
				// Square side = min(512 / columns, 296 / rows) - 8; with 5 books min(170, 148) - 8
				// = 140, and cells sit 148 apart, so column 1 starts at x = 180.
				return Math.min(gridWidth / numColumns,
						gridHeight / bookGrid.size()) - 8;
			}

			@Override
			public boolean primaryRelease(final boolean mouse, boolean isStillHighlighted) {
				if(!isStillHighlighted){return false;}
				configure(thing);
				// With a mouse, forceHighlightUpdate is set so the highlight follows the pointer
				// rather than staying on the counter that configure picks.
				if (mouse) {
					forceHighlightUpdate = true;
				}
				MenuMan.playConfirm();
				return true;
			}

			@Override
			public void highlight() {
				// Records the column and row so highlightDefault and the ok button's left link
				// return here.
				highlight = this;
				preferredX = x;
				setPreferredY(y);
			}

		};
	}

	@Override
	protected void stepWithoutConfiguration() {
		time++;
		super.stepWithoutConfiguration();
	}

	@Override
	public void stepConfiguration(final DecoratedBook configuring) {
		if (sliding) {

			// slide returns true once the animation ends; normal stepping starts on the next step.
			if (configuring.slide()) {
				sliding = false;
			}
		} else {
			stepWithoutConfiguration();
		}
	}

	@Override
	public void render(final GL2 gl, final float interp) {
		if (!this.sliding) {
			drawBlobCount(gl, xOffset);
		}
		MenuMan.drawButton(gl, okButton, highlight, mouseHover, false);
		gl.glColor3f(1, 1, 1);
		gl.glPushMatrix();
		// The back icon and label are drawn rotated 90 degrees to run down the tall ok button.
		gl.glTranslated(okButton.x() + (okButton.width() - 24) / 2 + 24, 0, 0);
		gl.glRotated(90, 0, 0, 1);
		MenuMan.drawIcon(gl, okButton.y() + okButton.height() - 24 - 4, 0, 24,
				24, GFX.tex("m_goback").tex[0]);
		gl.glPopMatrix();
		int tyOffset = kirsty48.getFont().getSize() / 5;
		gl.glPushMatrix();
		gl.glTranslated(okButton.x(), 0, 0);
		gl.glTranslatef(tyOffset, 9, 0);
		gl.glRotated(90, 0, 0, 1);
		gl.glScalef(1, -1, 0);
		kirsty48.setColor(1, 1, 1, 1);
		kirsty48.begin3DRendering();
		kirsty48.draw3D(exitDirectlyToGame ? "Resume" : "Go Back", okButton.y(), 0f, 0f, 0.5f);
		kirsty48.end3DRendering();
		gl.glPopMatrix();

		if (configuring != null) {

			MenuMan.drawButton(gl, leftButton, highlight, mouseHover, false);
			gl.glPushMatrix();
			gl.glTranslatef(leftButton.x() + leftButton.width() / 2,
					leftButton.y() + leftButton.height() / 2, 0);
			gl.glRotatef(90, 0, 0, 1);
			// Each arrow is greyed when no page lies in its direction.
			if (configuring.currentPage > 0) {
				gl.glColor3f(1, 1, 1);
			} else {
				gl.glColor3f(0.5f, 0.5f, 0.5f);
			}
			MenuMan.drawArrow(gl, 0, 0, 32, 16, 8);
			gl.glPopMatrix();
			MenuMan.drawButton(gl, rightButton, highlight, mouseHover, false);
			gl.glPushMatrix();
			gl.glTranslatef(rightButton.x() + rightButton.width() / 2,
					rightButton.y() + rightButton.height() / 2, 0);
			gl.glRotatef(-90, 0, 0, 1);
			if (configuring.currentPage < configuring.book.size() - 1) {
				gl.glColor3f(1, 1, 1);
			} else {
				gl.glColor3f(0.5f, 0.5f, 0.5f);
			}
			MenuMan.drawArrow(gl, 0, 0, 32, 16, 8);
			gl.glPopMatrix();
			MenuMan.drawButton(gl, counterButton, null, mouseHover,
					highlight == counterButton);
			final int size = 360;

			// During the slide the next page is drawn first, under the current one.
			if (sliding) {
				if (configuring.currentPage < configuring.book.size() - 1) {
					this.configuring.renderGraphic(configuring.currentPage + 1,
							true, 92, 0, size, size);
				}
			}
			this.configuring.renderGraphic(configuring.currentPage, true,
					92, 0, size, size);

			// The counter reads, for example, "3/7" and sits at the counter's bottom-right corner.
			// Its width is halved because draw3D uses a scale of 0.5.
			final TextRenderer font = GFX.gfx.polyglott32.rasterizer;
			final String str = (1 + configuring.currentPage) + "/"
					+ configuring.book.size();
			final int strW = (int) Math
					.ceil(font.getBounds(str).getWidth() / 2);
			final int strH = font.getFont().getSize() / 3;
			final int x0 = counterButton.x() + counterButton.width() - strW;
			final int y0 = counterButton.y() + counterButton.height();
			MenuMan.drawButton(gl, false, mouseHover,
					highlight == counterButton, x0 - 8, y0 - strH - 8,
					strW + 8, strH + 8);
			gl.glPushMatrix();
			gl.glTranslatef(x0 - 4, y0 - 4, 0);
			gl.glScalef(1, -1, 0);
			font.setColor(1, 1, 1, 1);
			font.begin3DRendering();
			font.draw3D(str, 0f, 0f, 0f, 0.5f);
			font.end3DRendering();
			gl.glPopMatrix();

		} else if (bookGrid.size() > 0) {

			for (final ArrayList<Selectable<DecoratedBook>> r : bookGrid) {
				for (int x = 0; x < r.size(); x++) {
					final Selectable<DecoratedBook> e = r.get(x);
					MenuMan.drawButton(gl, e, highlight, mouseHover, false);
				}
			}
			for (final ArrayList<Selectable<DecoratedBook>> r : bookGrid) {
				for (int x = 0; x < r.size(); x++) {
					final Selectable<DecoratedBook> e = r.get(x);
					e.thing.renderGraphic(0, highlight == e, e.x(), e.y(),
							e.width(), e.height());
				}

			}
		}
		// Only one message shows: an empty collection comes first, then the slide, then a missing
		// page in the open book.
		String str = null;
		if (bookGrid.isEmpty()) {
			str = "You have not collected any documents.";
		} else if (this.sliding) {
			str = "New document(s)!";
		} else if ((configuring != null)
				&& !configuring.hasPage(configuring.currentPage)) {
			str = "This page is missing...";
		}

		if (str != null) {
			tyOffset = kirsty48.getFont().getSize() / 5;
			final int tw = (int) (kirsty48.getBounds(str).getWidth() / 2);
			final int bh = 16;
			// The message centre moves 16 left while a book is open; the dark strip reaches 42
			// beyond half the text's scaled width on each side.
			final int midx = (configuring != null ? xOffset / 2
					: xOffset) + gridWidth / 2;
			final int midy = yOffset + gridHeight / 2;
			final int pad = 3 * 14;
			gl.glColor4f(0, 0, 0, 0.5f);
			gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2f(midx - tw / 2 - pad, midy - bh + tyOffset);
			gl.glVertex2f(midx - tw / 2 - pad, midy + bh + tyOffset);
			gl.glVertex2f(midx + tw / 2 + pad, midy - bh + tyOffset);
			gl.glVertex2f(midx + tw / 2 + pad, midy + bh + tyOffset);
			gl.glEnd();
			gl.glPushMatrix();
			gl.glTranslated(midx - tw / 2, midy + tyOffset, 0);
			gl.glTranslatef(0, tyOffset, 0);
			gl.glScalef(1, -1, 0);
			kirsty48.setColor(1, 1, 1, 1);
			kirsty48.begin3DRendering();
			kirsty48.draw3D(str, 0f, 0f, 0f, 0.5f);
			kirsty48.end3DRendering();
			gl.glPopMatrix();
		}
	}

	@Override
	public void handleConfiguration(final IOHEvent e, final DecoratedBook configuring) {
		// Input is dropped until the slide finishes.
		if (!this.sliding) {
			handleWithoutConfiguration(e);
		}
	}

	@Override
	public void configure(final DecoratedBook f) {
		super.configure(f);
		// Closing the book, with null, returns the highlight to the grid; opening one highlights
		// the page counter.
		if (f == null) {
			highlightDefault();
		} else {
			counterButton.highlight();
		}
	}

	@Override
	public void putSelectables(final ArrayList<Selectable<?>> buf) {
		// Lists only what the current mode shows; the ok button is listed in both modes.
		if (configuring == null) {
			for (final ArrayList<Selectable<DecoratedBook>> r : bookGrid) {
				for (int x = 0; x < r.size(); x++) {
					buf.add(r.get(x));
				}
			}
		} else {
			buf.add(leftButton);
			buf.add(rightButton);
			buf.add(counterButton);
		}
		buf.add(okButton);
	}

	@Override
	public void destroy() {
		// Releases each DecoratedBook in the grid.
		this.isRunning = false;
		for (final ArrayList<Selectable<DecoratedBook>> r : bookGrid) {
			for (final Selectable<DecoratedBook> b : r) {
				b.thing.destroy();
			}
		}
	}

	@Override
	protected void escape(boolean mouse) {
		// Leaving goes straight to the game when opened by a pickup, to the root menu from the
		// grid, and otherwise closes the book back to the grid.
		if(exitDirectlyToGame){
			menuMan.goBack(null);
		} else if (configuring == null) {
			menuMan.showMenu(menuMan.createRootMenu(), mouse);
		} else {
			configure(null);
			if (mouse) {
				forceHighlightUpdate = true;
			}
		}
		MenuMan.playBack();

	}
}
