/*
 * A Swing side window for the world editor. It offers a placeable-class picker, a parameter pane
 * for the current pivot object, a selectability row and a row of camera, pivot and snap options.
 * Edits made in the window are read on the Swing thread and handed to WorldEditor through
 * enqueueRunnable. Calls arriving from the game side change Swing components only through
 * SwingUtilities.invokeLater. enable shows and rebuilds the window and loads saved settings, while
 * disable saves the settings, hides the window and tears its contents down. While built, the
 * window is also registered with IOH so the comma and space keys act on it.
 */
package gui;

import game.Camera;
import game.WorldEditor;
import game.WorldEditor.Pivot;
import game.environment.VolAxisBlock;

import graphics.GFX;

import gui.typeEditors.BooleanEditor;
import gui.typeEditors.DoubleEditor;
import gui.typeEditors.EnumEditor;
import gui.typeEditors.IntegerEditor;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import main.GameState;
import main.Main;
import main.Scene;

import mechanics.MapData;
import mechanics.editor.Placeable;

import util.Calc;

/**
 * Registered as an IOH input listener at the end of rebuild and removed in clean, but only when
 * isBuilt is set, so each build registers it once.
 */
public class EditorUI implements IOHListener {

	protected WorldEditor worldEditor;

	public String[] textureStrings;
	public String[] objStrings;
	public String[] bvhStrings;

	protected JFrame editorFrame;
	/**
	 * Starts true and is flipped by the frame's show and hide callbacks and by enable. It is
	 * volatile so a read on another thread sees the latest write from the Swing side.
	 */
	protected volatile boolean frameClosed = true;
	protected JPanel editorTLP;
	protected JLabel topLabel;
	protected JLabel[] logLabels;
	/**
	 * Holds three log lines with the newest at index 0. It outlives clean, so a rebuild puts the
	 * last messages back into the fresh labels.
	 */
	protected String[] logStrings = new String[3];

	protected JComboBox<String> classBox;

	/**
	 * Raised while changeClass selects an entry in classBox from code. The box's action listener
	 * then calls changeClass again, and that nested call sees the flag and returns without
	 * switching twice.
	 */
	protected boolean ignoreClassBoxEvents = false;

	protected boolean isBuilt = false;

	protected EnumEditor<Pivot> pivotEditor;
	protected BooleanEditor shiftRotateEditor;
	protected BooleanEditor cursorPivotEditor;
	protected BooleanEditor limitSelectabilityEditor;
	protected DoubleEditor selectabilityLimitEditor;
	protected IntegerEditor snapSizeEditor;
	protected BooleanEditor snapEditor;

	protected ClassUI classUI;
	protected ObjectParamsPane paramsPane;
	protected TitledBorder paramsPaneBorder;// this border title follows the pivot object
	protected String[] classNames;

	protected Class<? extends Placeable> currentClass = VolAxisBlock.class;//default
	/**
	 * Written to the settings file by dumpUISettings, which runs on the caller's thread rather
	 * than the Swing thread, so the field is volatile.
	 */
	private volatile int selectedClassIndex = 0;//correlates to currentClass, see changeClass for more info

	/**
	 * The frame and its top-level panel are created once here. rebuild and clean only refill and
	 * empty editorTLP, and they never replace the frame.
	 */
	public EditorUI(WorldEditor worldEditor) {
		this.worldEditor = worldEditor;
		editorFrame = new JFrame();
		editorFrame.setMinimumSize(new Dimension(getMinWindowWidth(), getMinWindowHeight()));
		editorFrame.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				frameClosed = true;
			}

			@Override
			public void componentShown(ComponentEvent e) {
				frameClosed = false;
			}
		});
		editorTLP = new JPanel(new GridBagLayout());
		editorFrame.add(editorTLP);
	}

	/**Loads the editor UI**/
	public void rebuild(Placeable pivot){

		// Saves the class and tab state of any previous build and removes its components and
		// listener registration first, so calling rebuild again does not stack a second copy of
		// the UI.
		clean();

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.gridx = 0;
		// -1 is GridBagConstraints.RELATIVE. With gridx fixed at 0, each add lands on the row
		// below the component added before it, which gives a single column.
		c.gridy = -1;
		c.weightx=1;
		c.weighty=0;

		textureStrings = GFX.getAllTextureNames(false);

		objStrings = Calc.filter(new File("res/models").list(), "(.*\\.obj)");
		Arrays.sort(objStrings);

		bvhStrings = Calc.filter(new File("res/armature").list(), "(.*\\.bvh)");
		Arrays.sort(bvhStrings);

		topLabel = new JLabel("dweeb");
		topLabel.setFocusable(true);
		// With traversal keys disabled, Tab and similar keys reach this label as key events
		// instead of moving focus.
		topLabel.setFocusTraversalKeysEnabled(false);
		editorTLP.add(topLabel, c);

		classNames = new String[worldEditor.getPlaceableClasses().size()];
		// Stays -1 unless currentClass is in getPlaceableClasses. In that case rebuild throws
		// rather than show a box with no valid selection.
		int currentClassIndex = -1;
		for(int i = 0; i < classNames.length; i ++){
			classNames[i] = worldEditor.getPlaceableClasses().get(i).getSimpleName();
			if(worldEditor.getPlaceableClasses().get(i).equals(currentClass))currentClassIndex = i;
		}
		if(currentClassIndex == -1) throw new RuntimeException("Class selected in editor no longer exists!?");
		selectedClassIndex = currentClassIndex;
		classBox = new JComboBox<String>(classNames);
		// The selection is set before the listener is attached, so it does not trigger
		// changeClass.
		classBox.setSelectedIndex(currentClassIndex);
		classBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeClass(classBox.getSelectedIndex(), false);
			}
		});
		editorTLP.add(classBox, c);

		if(classUI != null)classUI.destroy();
		classUI = new ClassUI(this, currentClass);
		editorTLP.add(classUI, c);

		if(paramsPane != null)paramsPane.destroy();
		paramsPane = new ObjectParamsPane(pivot, this);
		paramsPaneBorder = BorderFactory.createTitledBorder(pivot == null?
				"No Object" : pivot.toString());
		paramsPane.setBorder(paramsPaneBorder);
		// The parameter pane alone gets weighty 1 and fills both ways, so it takes all spare
		// height. weighty is reset afterwards so the rows below keep their preferred height.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		editorTLP.add(paramsPane, c);
		c.weighty = 0;

		// A fixed 8-pixel-high spacer between the parameter pane and the settings rows.
		editorTLP.add(new Box.Filler(
				new Dimension(1, 8),
				new Dimension(1, 8),
				new Dimension(1, 8)), c);

		c.weighty = 0;
		editorTLP.add(makeSelectabilityPanel(), c);

		editorTLP.add(makeUIConfigPanel(), c);

		logLabels = new JLabel[logStrings.length];
		for(int i=0;i < logStrings.length; i ++){
			JLabel l = new JLabel(" ");
			if(logStrings[i] != null)l.setText(logStrings[i]);
			l.setOpaque(true);
			l.setBackground(Color.BLACK);
			l.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
			// The green fades with age. With three log slots the labels get green 1.0, about 0.67
			// and about 0.33 for i = 0, 1 and 2.
			l.setForeground(new Color(0, 1 - (float)i/logStrings.length, 0));
			logLabels[i] = l;
			JPanel stretcher = new JPanel();
			stretcher.setLayout(new BorderLayout());
			stretcher.add(l, BorderLayout.CENTER);
			editorTLP.add(stretcher, c);//keeps the label immediately adjacent vertically
		}

		editorFrame.setSize(getMinWindowWidth(), getMinWindowHeight());

		IOH.addInputEventListener(this);

		isBuilt = true;

	}

	/**
	 * Builds one row: a label, an on/off editor and a distance editor, all sharing the same
	 * tooltip. Each listener copies the editor value into a final local on the Swing thread and
	 * queues the WorldEditor setter with it.
	 */
	private Component makeSelectabilityPanel(){
		String tip = 
				"<html><body>"
				+ "You can define a maximum distance from the camera where it is possible to select objects.<br/>"
				+ "This will also prevent objects outside the screen from being selected with the select all command.<br/>"
				+ "Note that this will not deselect objects that are already selected. Enter 0 for the maximum distance."
				+ "</body></html>";

		JPanel selectionLimitPanel = new JPanel();
		selectionLimitPanel.setLayout(new BoxLayout(selectionLimitPanel, BoxLayout.X_AXIS));
		JLabel l = new JLabel("Limit selectability:");
		l.setToolTipText(tip);
		selectionLimitPanel.add(l);
		limitSelectabilityEditor = new BooleanEditor(worldEditor.isSelectabilityLimitEnabled());
		limitSelectabilityEditor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final boolean val = limitSelectabilityEditor.getValue();
				worldEditor.enqueueRunnable(new Runnable() {
					@Override
					public void run() {
						worldEditor.setSelectabilityLimitEnabled(val);
					}
				});

			}
		});
		limitSelectabilityEditor.setToolTipText(tip);
		selectionLimitPanel.add(limitSelectabilityEditor);
		selectabilityLimitEditor = new DoubleEditor(worldEditor.getSelectableDistanceLimit(), 1);
		selectabilityLimitEditor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				double value = selectabilityLimitEditor.getValue();
				// Zero or a negative entry becomes Camera.zFar. The new value is shown back in the
				// field and is the one sent to WorldEditor, so entering 0 stores the camera's far
				// distance.
				if(value <= 0){
					value = Camera.zFar;
					selectabilityLimitEditor.setValue(value);
				}
				final double val = value;
				worldEditor.enqueueRunnable(new Runnable() {
					@Override
					public void run() {
						worldEditor.setSelectableDistanceLimit(val);
					}
				});
			}
		});
		selectabilityLimitEditor.setToolTipText(tip);
		selectionLimitPanel.add(selectabilityLimitEditor);

		selectionLimitPanel.setToolTipText(tip);

		return selectionLimitPanel;
	}

	/**
	 * Builds the pivot mode, shift-rotate, cursor-pivot and snap controls in one horizontal row.
	 * Each control starts from WorldEditor's current value and sends changes through
	 * enqueueRunnable.
	 */
	private Component makeUIConfigPanel(){

		JPanel uiConfigPanel = new JPanel();
		uiConfigPanel.setLayout(new BoxLayout(uiConfigPanel, BoxLayout.X_AXIS));

		String tip = "<html><body>"
				+ "Press the comma key(',') to switch when the game as focus.<br/>"
				+ "Define the central point for scaling and rotation.<br/>"
				+ "-For scaling, an object's spatial offset from the<br/>"
				+ " pivot will be scaled in addition to its size.<br/>"
				+ "-For rotation, an object's spatial offset from the<br/>"
				+ " pivot will be rotated as well as its axes.<br/>"
				+ "Using INDIVIDUAL_AXES eliminates this effect.<br/>"
				+ "Double tapping S or R will scale or rotate only the offset."
				+ "</body></html>";
		JLabel l = new JLabel("Pivot mode[,]:");
		l.setToolTipText(tip);
		uiConfigPanel.add(l);
		pivotEditor = new EnumEditor<Pivot>(worldEditor.getPivotMode());
		pivotEditor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final Pivot val = pivotEditor.getValue();
				worldEditor.enqueueRunnable(new Runnable() {
					@Override
					public void run() {
						// setPivotMode returns false when it refuses the change. The editor is
						// then set back, on the Swing thread, to the mode WorldEditor actually
						// kept, so the control does not show a mode that was not applied.
						if(!worldEditor.setPivotMode(val)){
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									pivotEditor.setValue(worldEditor.getPivotMode());
								}
							});
						}	
					}
				});
				
			}
		});
		pivotEditor.setToolTipText(tip);
		uiConfigPanel.add(pivotEditor);

		tip = "If selected, shift+MMB(or alt-shift-LMB) rotates the camera, and MMB(or alt-LMB) moves camera.";
		l = new JLabel("Hold shift to rotate:");
		l.setToolTipText(tip);
		uiConfigPanel.add(l);
		shiftRotateEditor = new BooleanEditor(worldEditor.isShiftRotationEnabled());
		shiftRotateEditor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final boolean val = shiftRotateEditor.getValue();
				worldEditor.enqueueRunnable(new Runnable() {
					@Override
					public void run() {
						worldEditor.setShiftRotationEnabled(val);
					}
				});
			}
		});
		shiftRotateEditor.setToolTipText(tip);
		uiConfigPanel.add(shiftRotateEditor);

		tip = "If selected, the camera will rotate around the unprojected mouse pointer.";
		l = new JLabel("Rotate around cursor:");
		l.setToolTipText(tip);
		uiConfigPanel.add(l);
		cursorPivotEditor = new BooleanEditor(worldEditor.isCursorPivotEnabled());
		cursorPivotEditor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final boolean val = cursorPivotEditor.getValue();
				worldEditor.enqueueRunnable(new Runnable() {
					@Override
					public void run() {
						worldEditor.setCursorPivotEnabled(val);
					}
				});
			}
		});
		cursorPivotEditor.setToolTipText(tip);
		uiConfigPanel.add(cursorPivotEditor);

		tip = "If enabled, object locations will be snapped to a grid with this block size.";
		l = new JLabel("Snap to:");
		l.setToolTipText(tip);
		uiConfigPanel.add(l);
		snapSizeEditor = new IntegerEditor(worldEditor.getSnapSize());
		snapSizeEditor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final int val = snapSizeEditor.getValue();
				worldEditor.enqueueRunnable(new Runnable() {
					@Override
					public void run() {
						worldEditor.setSnapSize(val);
					}
				});
			}
		});
		snapSizeEditor.setToolTipText(tip);
		uiConfigPanel.add(snapSizeEditor);
		// The snap on/off box sits right after the size field and shares its label and tooltip.
		snapEditor = new BooleanEditor(worldEditor.isSnapEnabled());
		snapEditor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final boolean val = snapEditor.getValue();
				worldEditor.enqueueRunnable(new Runnable() {
					@Override
					public void run() {
						worldEditor.setSnapEnabled(val);
					}
				});
			}
		});
		snapEditor.setToolTipText(tip);
		uiConfigPanel.add(snapEditor);

		return uiConfigPanel;
	}

	/**
	 * Saves the current class's parameters and tab index and the parameter pane's tab preferences
	 * before removing anything, because the pane and the class UI are destroyed below. The frame
	 * and editorTLP are kept for the next rebuild, and logStrings is kept as well.
	 */
	public void clean(){
		
		
		if(classUI != null)classUI.dumpParamsToFiles(currentClass);
		if(classUI != null)classUI.dumpTabIndexToFile(currentClass);
		if(paramsPane != null)
			paramsPane.dumpTabPreferencesToFile();
		
		editorTLP.removeAll();
		logLabels = null;
		textureStrings = null;
		objStrings = null;
		bvhStrings = null;
		topLabel = null;
		topLabel = null;
		classBox = null;
		if(paramsPane != null)paramsPane.destroy();
		paramsPane = null;
		pivotEditor = null;
		shiftRotateEditor = null;
		limitSelectabilityEditor = null;
		selectabilityLimitEditor = null;
		ignoreClassBoxEvents = false;
		if(classUI != null)classUI.destroy();
		classUI = null;
		// isBuilt guards the removal so that cleaning a UI that was never built does not touch
		// IOH's listeners.
		if(isBuilt)
			IOH.removeInputEventListener(this);
		isBuilt = false;
	}

	/**Switches the current class and synchronizes the classBox if changeBoxSelection
	 * @param selectedIndex Index with which to identify the new class; must correlate to value returned from getPlaceableClasses()
	 **/
	protected void changeClass(int selectedIndex, boolean changeBoxSelection){
		// Does nothing when the index already names currentClass, or when the call comes from the
		// box's listener during a programmatic selection. For example, changeClass(0, true) with
		// the box on 2 raises the flag, moves the box (the nested listener call is ignored), then
		// switches the class.
		if(!ignoreClassBoxEvents && !worldEditor.getPlaceableClasses().get(selectedIndex).equals(currentClass)){
			if(changeBoxSelection){
				ignoreClassBoxEvents = true;
				classBox.setSelectedIndex(selectedIndex);
				ignoreClassBoxEvents = false;
			}
			selectedClassIndex = selectedIndex;
			// The dumps must happen while currentClass still names the old class, because they are
			// keyed by the class passed in. After that, currentClass is replaced and handed to the
			// class UI.
			classUI.dumpParamsToFiles(currentClass);
			classUI.dumpTabIndexToFile(currentClass);
			currentClass = worldEditor.getPlaceableClasses().get(selectedIndex);
			classUI.setClass(currentClass);
		}
	}

	public void enable(final Placeable pivot){
		// Set before the frame is shown, so getFrame and isFrameClosed report the window as open
		// right away.
		frameClosed = false;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				rebuild(pivot);
				editorFrame.setLocation(getPreferredLocation());
				editorFrame.setVisible(true);
				editorFrame.requestFocus();
			}
		});
		// Runs on the caller's thread and applies the saved values to WorldEditor at once. Its own
		// invokeLater is queued after the rebuild task above, and Swing runs those tasks in order,
		// so the editors it sets already exist.
		readUISettings();
	}

	/**
	 * x is the main window's right edge, clamped so the frame does not run past the screen's right
	 * edge. y centers the frame on the main window, clamped at the screen bottom. For example, on
	 * a screen with x from 0 to 1920 and a main window at x=100 with width 1280, x is
	 * min(1920-683, 1380) = 1237.
	 */
	private Point getPreferredLocation() {
		return new Point(
				Math.min(Main.window.getScreenX() + Main.window.getScreenWidth() - editorFrame.getWidth(),Main.window.getX() + Main.window.getWidth()), 
				Math.min(Main.window.getScreenY() + Main.window.getScreenHeight() - editorFrame.getHeight(),Main.window.getY() + (Main.window.getHeight() - editorFrame.getHeight())/2));
	}

	public int getMinWindowWidth(){
		return 683;
	}
	public int getMinWindowHeight(){
		return 700;
	}

	public void disable(){
		// Settings are written on the caller's thread before hiding. The teardown is queued, so
		// the editors are cleared only after any Swing tasks already pending.
		dumpUISettings();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				editorFrame.setVisible(false);
				EditorUI.this.clean();
			}
		});
	}

	public boolean isFrameClosed(){
		return frameClosed;
	}

	public JFrame getFrame(){
		// Returns null while the window is hidden or not yet enabled, so callers must check for
		// null.
		if(frameClosed)return null;
		return editorFrame;
	}

	public void message(String message){
		pushMessageAt(0, message);
	}

	/**
	 * Shifts the entries from index onward down one slot, dropping the last, then stores the
	 * message at index. For example, ["a","b","c"] with pushMessageAt(1,"x") becomes
	 * ["a","x","b"]. index must be in 0..2. Null entries leave their label's text unchanged.
	 */
	public void pushMessageAt(final int index, final String message){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for(int i=logStrings.length-1;i > index;i--)logStrings[i] = logStrings[i-1];
				logStrings[index] = message;
				if(logLabels != null){
					for(int i=index;i < logStrings.length;i ++){
						if(logStrings[i] != null)logLabels[i].setText(logStrings[i]);
					}
				}
			}
		});
	}

	/**
	 * Overwrites the newest line in place without shifting the older ones.
	 */
	public void replaceMessage(final String newMessage){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				logStrings[0] = newMessage;
				if(logLabels != null){
					logLabels[0].setText(newMessage);
				}
			}
		});
	}

	@Override
	public void handle(IOHEvent evt) {
		// Only events whose eventType is 0 are acted on.
		if(evt.eventType == 0){
			if(evt.code == KeyEvent.VK_COMMA){
				Pivot[] modes = Pivot.values();
				int nVal = worldEditor.getPivotMode().ordinal();
				// Any modifier steps the mode backwards and no modifier steps it forwards,
				// wrapping at both ends. With N modes, forward from ordinal N-1 gives 0, and
				// backward from 0 gives N-1.
				if(evt.modifiers != 0){
					nVal --;
					if(nVal < 0)nVal = modes.length-1;
				}else{
					nVal ++;
					if(nVal >= modes.length)nVal = 0;
				}
				final Pivot newValue = modes[nVal];
				// Unlike the pivot editor, this path calls setPivotMode directly from the input
				// handler. The combo box is updated only if WorldEditor accepted the new mode, and
				// otherwise a message goes to log slot 1.
				if(worldEditor.setPivotMode(newValue))
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							pivotEditor.setValue(newValue);
						}
					});
				else pushMessageAt(1, "Cannot change pivot mode while transforming...");
			}else if(evt.code == KeyEvent.VK_SPACE){
				// Space clicks the "new" button of whichever constructor tab is selected in the
				// class UI, on the Swing thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						classUI.newButton[classUI.constructorsPane.getSelectedIndex()].doClick();
					}
				});
			}
		}
	}

	@Override
	public GameState getAffilation() {
		return Scene.me;
	}

	/**
	 * Reads a header line that is skipped, then nine lines in the exact order dumpUISettings
	 * writes them. Every line is parsed before any setter runs, so a missing or unparsable line
	 * leaves WorldEditor's current settings untouched. The catch only prints which kind of failure
	 * occurred.
	 */
	private void readUISettings(){
		File f = new File("res/generated/editorUISettings.txt");
		System.out.print("Reading: " + f + "... ");

		BufferedReader br = null;

		try{
			if(!f.exists())throw new FileNotFoundException("Could not editor settings file: " + f);
			br = new BufferedReader(new FileReader(f));
			br.readLine();

			boolean shiftRotation = Boolean.parseBoolean(br.readLine());
			boolean cursorPivot = Boolean.parseBoolean(br.readLine());
			boolean autoApplyScale = Boolean.parseBoolean(br.readLine());
			// An unknown name makes valueOf throw IllegalArgumentException. A line missing because
			// the file ended early (readLine returns null) makes it throw NullPointerException.
			// Both are caught below.
			Pivot pivotMode = Pivot.valueOf(br.readLine());
			if(pivotMode == null)throw new IllegalArgumentException("Cannot use pivot mode 'null'");
			double selectabilityLimit = Double.parseDouble(br.readLine());
			boolean limitSelectability = Boolean.parseBoolean(br.readLine());
			int snapSize = Integer.parseInt(br.readLine());
			boolean snap = Boolean.parseBoolean(br.readLine());
			final int readClassIndex = Integer.parseInt(br.readLine());


			worldEditor.setShiftRotationEnabled(shiftRotation);
			worldEditor.setCursorPivotEnabled(cursorPivot);
			worldEditor.setAutoApplyScaleEnabled(autoApplyScale);
			worldEditor.setPivotMode(pivotMode);
			worldEditor.setSelectableDistanceLimit(selectabilityLimit);
			worldEditor.setSelectabilityLimitEnabled(limitSelectability);
			worldEditor.setSnapSize(snapSize);
			worldEditor.setSnapEnabled(snap);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					shiftRotateEditor.setValue(shiftRotation);
					cursorPivotEditor.setValue(cursorPivot);
					pivotEditor.setValue(pivotMode);
					selectabilityLimitEditor.setValue(selectabilityLimit);
					limitSelectabilityEditor.setValue(limitSelectability);
					snapSizeEditor.setValue(snapSize);
					snapEditor.setValue(snap);

					// The saved class index is clamped to the box's range. For example, 7 with
					// five entries becomes 4, and -2 becomes 0. changeClass runs only when the
					// result differs from the current selection.
					int selectedClassIndex = readClassIndex;
					if(selectedClassIndex < 0)selectedClassIndex = 0;
					else if(selectedClassIndex >= classBox.getItemCount())
						selectedClassIndex = classBox.getItemCount() - 1;
					if(selectedClassIndex != classBox.getSelectedIndex())
						changeClass(selectedClassIndex, true);
				}
			});

			System.out.println("Success.");
		}catch(Exception e){
			if(e instanceof IllegalArgumentException){
				System.out.println(e.getMessage() + ", using defaults");
			}else if(e instanceof FileNotFoundException){
				System.out.println("File not found, using defaults");
			}else if(e instanceof NumberFormatException){
				System.out.println("Line was not a number, using defaults");
			}else{
				System.err.println(e.getMessage() + ", using defaults");
				e.printStackTrace();
			}
		}finally{
			try{
				if(br != null)br.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Creates res/generated if needed and writes the header and the nine values in the order
	 * readUISettings expects. The class index comes from selectedClassIndex rather than classBox,
	 * since this runs off the Swing thread.
	 */
	private void dumpUISettings(){

		File dir = new File("res/generated");
		if(!dir.exists())dir.mkdirs();

		File f = new File("res/generated/editorUISettings.txt");
		System.out.print("Writing: " + f + "... ");

		PrintWriter pw = null;

		try {
			pw = new PrintWriter(f);
			pw.println("Internal world editor user interface settings, do not touch");

			pw.println(worldEditor.isShiftRotationEnabled());
			pw.println(worldEditor.isCursorPivotEnabled());
			pw.println(worldEditor.isAutoApplyScaleEnabled());
			pw.println(worldEditor.getPivotMode().toString());
			pw.println(worldEditor.getSelectableDistanceLimit());
			pw.println(worldEditor.isSelectabilityLimitEnabled());
			pw.println(worldEditor.getSnapSize());
			pw.println(worldEditor.isSnapEnabled());
			pw.println(selectedClassIndex);
			System.out.println("Success.");
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if(pw != null)pw.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Retitles the parameter pane's border and points the pane at the new pivot, with null shown
	 * as "No Object".
	 */
	public void selectionChanged(final Placeable newPivot){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				paramsPaneBorder.setTitle(newPivot == null? "No Object" : newPivot.toString());
				paramsPane.setActiveObject(newPivot);
			}
		});
	}

	/**
	 * Passes the mask through to the parameter pane on the Swing thread.
	 */
	public void pivotParametersChanged(final byte mask){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				paramsPane.parametersChanged(mask);
			}
		});
	}

	/**
	 * true disables the parameter pane and false enables it again. A pane cleared by clean is
	 * skipped.
	 */
	public void setParamsLocked(final boolean en){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(paramsPane != null) paramsPane.setEnabled(!en);
			}
		});
	}

	public void repaintUI(){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				editorFrame.repaint();
			}
		});
	}

	/**
	 * Only resets the map data editor's fields, and only when both the pane and that editor
	 * currently exist.
	 */
	public void mapDataChanged(final MapData newData){
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(paramsPane != null && paramsPane.mapDataEditor != null)
					paramsPane.mapDataEditor.resetFields();
			}
		});
	}


}
