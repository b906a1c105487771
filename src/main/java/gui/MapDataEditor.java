/*
 * A Swing panel for the current map's settings: heightmap file, blur, scale, texture periods,
 * north-west offset, water level and initial checkpoint. The fields are filled from World.me's
 * current MapData when the panel is built and again by resetFields. Each change becomes an
 * undoable pair of Operations (new value and old value). The pair runs later through a runnable
 * queued on WorldEditor.me. Load and Merge open a file popup on mouse press, mark the entry under
 * the cursor while dragging, and load it on release. Ctrl-S and F8 come in through IOH, so destroy
 * must be called to unregister the listener.
 */
package gui;

import game.WorldEditor;
import game.environment.HeightMap;
import game.environment.World;
import game.esoteric.Checkpoint;

import gui.typeEditors.BooleanEditor;
import gui.typeEditors.DoubleEditor;
import gui.typeEditors.EnumEditor;
import gui.typeEditors.FloatEditor;
import gui.typeEditors.IntegerEditor;
import gui.typeEditors.StringConstantEditor;
import gui.typeEditors.StringEditor;
import gui.typeEditors.V3DEditor;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import main.GameState;
import main.Scene;

import mechanics.MapData;
import mechanics.editor.Operation;
import mechanics.editor.Placeable;

import util.Triplet;
import util.V3D;

public class MapDataEditor extends JPanel implements ActionListener,
		MouseListener, MouseMotionListener, IOHListener{
	private static final long serialVersionUID = -3393532565007786751L;
	/**
	 * This relative path resolves against the working directory. The same folder is scanned for
	 * .png/.bmp heightmaps in the constructor and for .dat map files in mousePressed.
	 */
	private static final File mapsDir = new File("res/maps");
	/**
	 * This placeholder becomes the only popup entry when no .dat files exist. mouseReleased
	 * compares against it so that choosing it loads nothing.
	 */
	private static final String NO_MAPS_STRING = "No map files found";
	
	final EditorUI editorUI;

	private final StringEditor nameEditor;
	private final JButton saveButton;
	private final JButton loadButton;
	private final JButton mergeButton;
	
	private final StringConstantEditor mapsEditor;
	/**
	 * This list is filled once in the constructor, so heightmap images added later do not show up
	 * in mapsEditor.
	 */
	private final String[] mapNames;
	private final EnumEditor<MapData.Blur> blurEditor;

	private final V3DEditor northWestEditor;
	private final FloatEditor xScaleEditor;
	private final FloatEditor yScaleEditor;
	private final FloatEditor zScaleEditor;
	private final IntegerEditor hTexPeriodEditor;
	private final IntegerEditor vTexPeriodEditor;
	private final JLabel gridLabel;
	private final BooleanEditor waterEnabledEditor;
	private final DoubleEditor waterZEditor;
	/**
	 * This field is not final because updateCheckpointList replaces it with a new editor.
	 * actionPerformed matches events by identity against the current instance only.
	 */
	private StringConstantEditor checkpointEditor;
	/**
	 * This holder panel keeps a fixed grid cell, so the checkpoint editor can be swapped without
	 * rebuilding the GridBag layout.
	 */
	private final JPanel checkpointEditorLoc;

	/**
	 * The menu is non-null only while a press-drag-release gesture is open. mousePressed,
	 * mouseDragged and mouseReleased use it as their shared flag.
	 */
	private JPopupMenu fileMenu;
	private String[] openableFiles;
	private JMenuItem[] openableFileRenderers;
	/**
	 * An index of -1 means no entry is under the cursor. Releasing with -1 loads nothing.
	 */
	private int selectedFileIndex;
	/**
	 * This is set on press and read later by the queued load runnable, so it chooses between a
	 * plain load and a merge.
	 */
	private boolean isMerging;

	/**
	 * This flag makes setActive apply pending edits only on a true-to-false change.
	 */
	private boolean activated = false;

	private final JButton applyButton;

	public MapDataEditor(final EditorUI editorUI){
		this.editorUI = editorUI;
		// listFiles returns null when the directory is missing or cannot be read. An empty array
		// then leaves mapNames empty.
		File[] heightMapFiles = mapsDir.listFiles();
		if(heightMapFiles == null) heightMapFiles = new File[0];
		ArrayList<String> mapList = new ArrayList<>();
		for (int i = 0; i < heightMapFiles.length; i++) {
			if (heightMapFiles[i].isDirectory()) {
				// do nothing
			}
			else {
				String name = heightMapFiles[i].getName();
				// The suffix check is case-sensitive, so a file named "A.PNG" is not listed.
				if (name.endsWith(".png") || name.endsWith(".bmp"))
					mapList.add(name);
			}
		}
		mapNames = new String[mapList.size()];
		mapList.toArray(mapNames);
		final MapData mapData = World.me.getCurrentMapData();
		// The panel is a five-column grid. Each row is started by incrementing gridy and resetting
		// gridx to 0.
		this.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		c.gridy = 0;
		c.gridheight = 1;
		c.weighty = 0;
		
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0;
		this.add(new JLabel("Map Name: "),c);
		
		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1;
		// A null map name is shown as the text "null". That text is what applyMapData later reads
		// back into the new MapData.
		this.nameEditor = new StringEditor(mapData.name == null ? "null" : mapData.name, null);
		this.add(nameEditor,c);
		
		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1;
		this.saveButton = new JButton("Save[Ctrl-S]");
		saveButton.addActionListener(this);
		this.add(saveButton,c);
		
		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1;
		this.loadButton = new JButton("Load");
		loadButton.addMouseListener(this);
		loadButton.addMouseMotionListener(this);
		this.add(loadButton,c);

		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1;
		this.mergeButton = new JButton("Merge");
		mergeButton.addMouseListener(this);
		mergeButton.addMouseMotionListener(this);
		this.add(mergeButton,c);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 5;
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		Dimension d = new Dimension(10, 10);
		this.add(sep,c);
		// The filler is added with the same constraints as the separator, so both share one cell
		// and the 10x10 filler keeps the row at least 10 pixels tall.
		this.add(new Box.Filler(d, d, d),c);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0;
		this.add(new JLabel("Heightmap: "),c);

		c.gridx++;
		c.gridwidth = 3;
		c.weightx = 1;
		this.mapsEditor = new StringConstantEditor(mapData.mapFileName, mapNames, true);
		this.add(mapsEditor,c);

		c.gridx+=3;
		c.gridwidth = 1;
		c.weightx = .5;
		this.blurEditor = new EnumEditor<MapData.Blur>(mapData.blurMap);
		this.add(blurEditor,c);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.weightx = 0;
		this.add(new JLabel("Scale: "),c);

		c.gridx+=2;
		c.gridwidth = 1;
		c.weightx = 1;
		this.xScaleEditor = new FloatEditor(mapData.xScale, 1.f);
		this.add(xScaleEditor,c);
		
		c.gridx++;
		this.yScaleEditor = new FloatEditor(mapData.yScale, 1.f);
		this.add(yScaleEditor,c);

		c.gridx++;
		this.zScaleEditor = new FloatEditor(mapData.zScale, 1.f);
		this.add(zScaleEditor,c);
		
		c.gridy++;
		c.gridx=0;
		c.weightx = 0;
		c.gridwidth = 1;
		this.gridLabel = new JLabel("__________");
		this.updateGridLabel();
		this.add(gridLabel,c);

		c.gridx++;
		c.gridwidth = 4;
		c.weightx = 1;
		this.applyButton = new JButton("Apply[F8]");
		applyButton.addActionListener(this);
		this.add(applyButton,c);

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 5;
		sep = new JSeparator(SwingConstants.HORIZONTAL);
		this.add(sep,c);
		this.add(new Box.Filler(d, d, d),c);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		c.weightx = 0;
		this.add(new JLabel("Inverse texture scale: "),c);

		c.gridx+=3;
		c.gridwidth = 1;
		c.weightx = 1;
		this.hTexPeriodEditor = new IntegerEditor(mapData.hTexPeriod);
		this.hTexPeriodEditor.addActionListener(this);
		this.add(hTexPeriodEditor, c);
		
		c.gridx++;
		this.vTexPeriodEditor = new IntegerEditor(mapData.vTexPeriod);
		this.vTexPeriodEditor.addActionListener(this);
		this.add(vTexPeriodEditor, c);
		
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0;
		this.add(new JLabel("NorthWest: "),c);
		
		c.gridx++;
		c.gridwidth = 4;
		c.weightx = 1;
		// The CENTER preset places the grid's centre at the origin using the first tile's size for
		// every tile. For example, a 2x3 grid of 256x256 tiles gives (-256, -384, 0). With no grid
		// loaded it returns a default V3D.
		northWestEditor = new V3DEditor(mapData.northWest, false, true, new V3DEditor.V3DPreset[]{new V3DEditor.V3DPreset(){
			@Override
			public V3D getV3D(V3D oldValue) {
				HeightMap[][] heightMapGrid = World.me.getCurrentHeightMapGrid();
				if(heightMapGrid == null) return new V3D();
				return new V3D(-World.me.getMapGridWidth()*heightMapGrid[0][0].getMapWidth()/2.0,-World.me.getMapGridHeight()*heightMapGrid[0][0].getMapHeight()/2.0,0);
			}
			@Override
			public String getName() {
				return "CENTER";
			}
		}});
		northWestEditor.addActionListener(this);
		this.add(northWestEditor,c);

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.weightx = 0;
		this.add(new JLabel("Water: "),c);
		
		c.gridx++;
		c.gridwidth = 1;
		c.weightx = 1;
		// A null waterZ in MapData means no water, so the checkbox starts ticked only when a level
		// exists.
		this.waterEnabledEditor = new BooleanEditor(mapData.waterZ != null);
		this.waterEnabledEditor.addActionListener(this);
		this.add(waterEnabledEditor,c);
		
		c.gridx++;
		c.gridwidth = 3;
		// With water off, the disabled Z editor shows 0 in place of the missing level.
		this.waterZEditor = new DoubleEditor(mapData.waterZ == null ?0:mapData.waterZ, 1.0);
		if(mapData.waterZ==null) this.waterZEditor.setEnabled(false);
		this.waterZEditor.addActionListener(this);
		this.add(waterZEditor,c);

		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.weightx = 0;
		this.add(new JLabel("Initial Checkpoint: "), c);
		
		c.gridx += 2;
		c.gridwidth = 3;
		c.weightx = 1;
		this.checkpointEditorLoc = new JPanel(new BorderLayout());
		// This call creates checkpointEditor. It must run before anything calls applyMapData or
		// resetFields, since both use that editor.
		updateCheckpointList();
		this.add(checkpointEditorLoc, c);
		
		
		// Registering here is undone only by destroy. Until then, key events reach handle even
		// when the panel is hidden.
		IOH.addInputEventListener(this);
	}

	private void updateGridLabel() {
		this.gridLabel.setText("Grid: "+World.me.getMapGridWidth()+"x"+World.me.getMapGridHeight());
	}
	
	/**
	 * This method builds a MapData from every field. If it equals the current data and force is
	 * false, it returns false and queues nothing. Otherwise it queues a full heightmap rebuild
	 * whose undo rebuilds from the old data, and returns true. The rebuild has not happened when
	 * the method returns.
	 */
	private boolean applyMapData(boolean force){
		final MapData oldData = World.me.getCurrentMapData();
		// When water is disabled, waterZ is passed as null, whatever value the Z editor holds.
		final MapData newData = new MapData(nameEditor.getValue(), mapsEditor.getValue(), checkpointEditor.getValue(), blurEditor.getValue(), northWestEditor.getValue(),
				xScaleEditor.getValue(), yScaleEditor.getValue(), zScaleEditor.getValue(), 
				hTexPeriodEditor.getValue(), vTexPeriodEditor.getValue(), (waterEnabledEditor.getValue() == false ? null : waterZEditor.getValue()));
		
		// A save or deactivation with no changes therefore does not trigger a rebuild or add an
		// undo entry.
		if(oldData.equals(newData) && !force) return false;
		// Both operations capture the MapData snapshots taken at this call, so undo restores the
		// data exactly as it was before this apply.
		Operation invOp = new Operation(){
			@Override
			public void apply(WorldEditor w)
					throws OperationFailedException {
				World.me.rebuildHeightMaps(oldData, false);
			}
		};
		Operation op = new Operation(){
			@Override
			public void apply(WorldEditor w)
					throws OperationFailedException {
				World.me.rebuildHeightMaps(newData, false);
			}
		};
		WorldEditor.me.enqueueRunnable(new Runnable(){
			@Override
			public void run() {
				WorldEditor.me.execute(op, invOp, "Changed Height Map Data", true);
			}
		});
		return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The single-property handlers below change one value through World.me without a full
		// heightmap rebuild. Each one reads its old value inside the queued runnable, so it
		// reflects any earlier queued operations.
		if(e.getSource() == hTexPeriodEditor || e.getSource() == vTexPeriodEditor){
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					final int oldH = World.me.getCurrentMapData().hTexPeriod;
					final int oldV = World.me.getCurrentMapData().vTexPeriod;
					Operation invOp = new Operation(){
						@Override
						public void apply(WorldEditor w)
								throws OperationFailedException {
							World.me.setTexPeriod(oldH, oldV, true);
						}
					};
					// The new values are read from the editors when the runnable runs, not when
					// the event fired.
					final int newH = hTexPeriodEditor.getValue();
					final int newV = vTexPeriodEditor.getValue();
					Operation op = new Operation(){
						@Override
						public void apply(WorldEditor w)
								throws OperationFailedException {
							World.me.setTexPeriod(newH, newV, true);
						}
					};
					WorldEditor.me.execute(op, invOp, "Changed HeightMap Location", true);
				}
			});
		}
		else if(e.getSource() == applyButton){
			// Apply forces a rebuild even when the fields match the current data.
			this.applyMapData(true);
		}
		else if (e.getSource() == saveButton){
			// The name is read before applying. The save is queued after any rebuild that
			// applyMapData queued.
			final String name = nameEditor.getValue();
			applyMapData(false);
			WorldEditor.me.enqueueRunnable(new Runnable(){
				@Override
				public void run() {
					WorldEditor.saveMap(name);
				}
			});
		}
		else if (e.getSource() == northWestEditor){
			WorldEditor.me.enqueueRunnable(new Runnable(){
				@Override
				public void run() {
					final V3D oldPos = World.me.getNorthWest();
					Operation invOp = new Operation(){
						@Override
						public void apply(WorldEditor w)
								throws OperationFailedException {
							World.me.setNorthWest(oldPos, true);
						}
					};
					final V3D newPos = northWestEditor.getValue();
					Operation op = new Operation(){
						@Override
						public void apply(WorldEditor w)
								throws OperationFailedException {
							World.me.setNorthWest(newPos,true);
						}
					};
					WorldEditor.me.execute(op, invOp, "Changed HeightMap Location", true);
				}
			});
		}
		else if (e.getSource() == waterEnabledEditor || e.getSource()==waterZEditor){
			// The Z field is enabled or disabled at once on the Swing side. The world change
			// itself waits in the queue.
			waterZEditor.setEnabled(waterEnabledEditor.getValue());
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					final Double oldZ = World.me.getWaterZ();
					Operation invOp = new Operation(){
						@Override
						public void apply(WorldEditor w)
								throws OperationFailedException {
							World.me.setWaterZ(oldZ,true);;
						}
					};
					// A null newZ removes the water. Undo restores oldZ, which may itself be null.
					final Double newZ = waterEnabledEditor.getValue() ? waterZEditor.getValue() : null;
					Operation op = new Operation(){
						@Override
						public void apply(WorldEditor w)
								throws OperationFailedException {
							World.me.setWaterZ(newZ,true);
						}
					};
					WorldEditor.me.execute(op, invOp, "Changed Water Z", true);
				}
			});
		}
		else if (e.getSource() == checkpointEditor){
			WorldEditor.me.enqueueRunnable(new Runnable() {
				@Override
				public void run() {
					final String oldCP = World.me.getCurrentMapData().initialCheckpointName;
					Operation invOp = new Operation(){
						@Override
						public void apply(WorldEditor w)
								throws OperationFailedException {
							World.me.setInitialCheckpoint(oldCP);
						}
					};
					final String newCP = checkpointEditor.getValue();
					Operation op = new Operation(){
						@Override
						public void apply(WorldEditor w)
								throws OperationFailedException {
							World.me.setInitialCheckpoint(newCP);
						}
					};
					WorldEditor.me.execute(op, invOp, "Changed Initial Checkpoint to "+newCP, true);
				};
			});
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mousePressed(MouseEvent e) {
		// A press while a menu is already open is ignored. Load and Merge share this handler, so
		// the open menu belongs to whichever button started it.
		if(fileMenu == null){
			JButton c;
			// The button is chosen by screen x: a press at or right of the Merge button's left
			// edge counts as Merge. This relies on Merge sitting right of Load in the layout.
			if(e.getXOnScreen()>=mergeButton.getLocationOnScreen().x){
				c = mergeButton;
				isMerging = true;
			}
			else {
				c = loadButton;
				isMerging = false;
			}
			
			fileMenu = new JPopupMenu();
			// nothing is selected until the cursor is dragged over an entry
			selectedFileIndex = -1;
	
			Point loc = c.getLocationOnScreen();
			// The menu is placed just below the pressed button.
			loc.translate(0, c.getHeight());
			
			ArrayList<String> filesList = new ArrayList<String>();
			File[] ffs = mapsDir.listFiles();
			if(ffs==null) ffs = new File[0];
			for (File f : ffs) {
				if (f.isDirectory()) {
					// do nothing
				} else {
					String name = f.getName();
					if(name.endsWith(".dat"))
						filesList.add(name.substring(0,name.length()-new String(".dat").length()));
				}
			}
	
			if (filesList.size() == 0) {
				openableFiles = new String[] { NO_MAPS_STRING };
			} else {
				openableFiles = new String[filesList.size()];
				filesList.toArray(openableFiles);
			}
	
			openableFileRenderers = new JMenuItem[openableFiles.length];
			
			for (int i = 0; i < openableFiles.length; i++) {
				String s = openableFiles[i];
				JMenuItem item = new JMenuItem(s);
				item.setOpaque(false);
				// Each entry gets the button's width, so the menu lines up under it.
				item.setPreferredSize(new Dimension(c.getWidth(),item.getPreferredSize().height));
				openableFileRenderers[i] = item;
				fileMenu.add(item);
			}
	
			fileMenu.setVisible(true);
			fileMenu.setLocation(loc);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (fileMenu != null){
			fileMenu.setVisible(false);
			fileMenu = null;
			// If the release happens with no entry under the cursor, the menu just closes.
			if(selectedFileIndex != -1){
				final String openFileName = openableFiles[selectedFileIndex];
				if (!openFileName.equals(NO_MAPS_STRING)){
					WorldEditor.me.enqueueRunnable(new Runnable(){
						@Override
						public void run() {
							WorldEditor.loadMap(openFileName, isMerging);
							// The loaded map may hold different checkpoints, so the list is
							// rebuilt afterwards on the Swing event thread.
							SwingUtilities.invokeLater(new Runnable(){
								@Override
								public void run() {
									updateCheckpointList();
								}
							});
						}
					});
				}
			}
		}
	}

	/**
	 * This copies the current MapData into every editor. It does not refresh the heightmap
	 * choices, and it does not refresh the checkpoint options, which only updateCheckpointList
	 * rebuilds.
	 */
	public void resetFields() {
		MapData data = World.me.getCurrentMapData();
		nameEditor.setValue(data.name == null ? "null" : data.name);
		mapsEditor.setValue(data.mapFileName);
		blurEditor.setValue(data.blurMap);
		northWestEditor.setValue(data.northWest);
		xScaleEditor.setValue(data.xScale);
		yScaleEditor.setValue(data.yScale);
		zScaleEditor.setValue(data.zScale);
		hTexPeriodEditor.setValue(data.hTexPeriod);
		vTexPeriodEditor.setValue(data.vTexPeriod);
		updateGridLabel();
		waterEnabledEditor.setValue(data.waterZ != null);
		waterZEditor.setEnabled(data.waterZ != null);
		waterZEditor.setValue(data.waterZ == null ? 0 : data.waterZ);
		checkpointEditor.setValue(data.initialCheckpointName);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (fileMenu != null) {
			int y = e.getLocationOnScreen().y
					- fileMenu.getLocationOnScreen().y;
			// The entry is found by dividing the menu height evenly among entries, which assumes
			// equal item heights. For example, with 4 entries, a 100-pixel menu and y = 60,
			// floor(240/100) = 2.
			selectedFileIndex = (int) Math.floor((double) (y * openableFiles.length) / fileMenu.getSize().height);
			if (selectedFileIndex < 0) selectedFileIndex = -1; // Cursor is over
																// files menu's
																// title, or
																// inputs will
																// be
																// interpreted
																// as negative
			if (selectedFileIndex >= openableFiles.length)
				selectedFileIndex = -1; // Cursor is below menu

			// Highlight colours come from the look-and-feel's list defaults because the menu items
			// are painted by hand here.
			UIDefaults defaults = UIManager.getDefaults();
			Color selBG = defaults.getColor("List.selectionBackground");
			Color selFG = defaults.getColor("List.selectionForeground");
			Color unFG = defaults.getColor("List.foreground");

			// Every item is restyled on each drag, so the previous highlight is cleared whenever
			// the cursor moves.
			for (int i = 0; i < openableFileRenderers.length; i++) {
				if (i == selectedFileIndex) {
					openableFileRenderers[i].setOpaque(true);
					openableFileRenderers[i].setBackground(selBG);
					openableFileRenderers[i].setForeground(selFG);
				} else {
					openableFileRenderers[i].setOpaque(false);
					openableFileRenderers[i].setForeground(unFG);
				}
			}
			fileMenu.repaint();
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {}

	@Override
	public void handle(IOHEvent e) {
		// The shortcuts call doClick, so they follow exactly the same actionPerformed path as a
		// real button press.
		if(e.eventType==0){
			if(e.code == KeyEvent.VK_S && e.isControlDown()){
				saveButton.doClick();
			}
			else if(e.code == KeyEvent.VK_F8){
				applyButton.doClick();
			}
		}
	}

	@Override
	public GameState getAffilation() {
		return Scene.me;
	}
	
	/**
	 * Turning the panel off applies any unforced pending edits once. Turning it on only sets the
	 * flag.
	 */
	public void setActive(boolean bool){
		if(bool){
			if(!activated){
				activated = true;
			}
		}
		else {
			if(activated){
				applyMapData(false);
				activated = false;
			}
		}
	}
	
	/**
	 * This undoes the IOH registration made in the constructor. Without it, the shortcuts keep
	 * firing for a discarded panel.
	 */
	public void destroy(){
		IOH.removeInputEventListener(this);
	}

	/**
	 * This collects the names of all Checkpoint placeables among WorldEditor's selectable objects
	 * and swaps in a new editor offering them. The old editor is dropped, and its events no longer
	 * match in actionPerformed.
	 */
	public void updateCheckpointList() {
		this.checkpointEditorLoc.removeAll();
		ArrayList<String> list = new ArrayList<String>();
		for(Triplet<Placeable, Constructor<?>, Object[]> p : WorldEditor.me.getSelectableObjects()){
			if(p.a instanceof Checkpoint){
				list.add(((Checkpoint)p.a).getName());
			}
		}
		
		String[] checkpoints = new String[list.size()];
		list.toArray(checkpoints);
		
		// The map's current initial checkpoint is preselected.
		checkpointEditor = new StringConstantEditor(World.me.getCurrentMapData().initialCheckpointName, checkpoints, true);
		checkpointEditor.addActionListener(this);
		this.checkpointEditorLoc.add(checkpointEditor, BorderLayout.CENTER);
		// Changing children of a visible panel needs revalidate and repaint before the new editor
		// is laid out and drawn.
		this.checkpointEditorLoc.revalidate();
		this.checkpointEditorLoc.repaint();
	}
}
