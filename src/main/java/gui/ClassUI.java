/*
 * Builds a panel with one tab per public constructor of a Placeable class. Each tab holds an
 * editor per parameter and a button that queues creation of the class with the edited values. The
 * last parameter values and the selected tab are stored under res/generated/cons and read back
 * whenever setClass rebuilds the panel. setClass has to run before any other method, because it
 * creates constructorsPane and params, and the constructor calls it.
 */
package gui;

import gui.objectParamEditors.ModelExchangeableEditor;
import gui.typeEditors.StringConstantEditor;
import gui.typeEditors.TypeEditor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import mechanics.editor.Placeable;

import util.SP;
import util.V3D;

public class ClassUI extends JPanel {
	private static final long			serialVersionUID	= 6422531800015160704L;
	EditorUI							editorUI;
	JTabbedPane							constructorsPane;
	/**
	 * Sized to all constructors, but filled only for public ones, at indices 0 to count-1.
	 */
	JButton[]							newButton;
	/**
	 * One editor array per tab, in tab order; setClass replaces it after destroying the old
	 * editors.
	 */
	TypeEditor<?>[][]					params;

	public ClassUI(EditorUI editorUI, Class<? extends Placeable> initialClass) {
		super(new VerticalLayout(5, 3, 1));
		this.editorUI = editorUI;
		setClass(initialClass);
	}

	public void dumpTabIndexToFile(Class<? extends Placeable> currentClass) {
		final int tabIndex = getCurrentTabIndex();
		File dir = new File("res/generated/cons");
		if (!dir.exists())
			dir.mkdirs();
		File f = new File("res/generated/cons/" + currentClass.getCanonicalName() + "_tab" + ".dat");
		FileWriter pw = null;
		try {
			pw = new FileWriter(f);
			// write(int) stores the index as a single character, which getDefaultTabIndex reads
			// back with read().
			pw.write(tabIndex);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (pw != null) pw.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * The current tab index
	 * 
	 * @return What tab the constructor pane is at currently
	 */
	public int getCurrentTabIndex() {
		return constructorsPane.getSelectedIndex();
	}

	/**
	 * Writes one text file per tab: the editor count on the first line, then each editor's value
	 * string on its own line, which is the layout getDefaultParamValues parses.
	 */
	public void dumpParamsToFiles(Class<? extends Placeable> currentClass) {
		File dir = new File("res/generated/cons");
		if (!dir.exists())
			dir.mkdirs();
		if (params == null) {
			System.err.println("Warning: Attempting to dump null params");
			return;
		}
		for (int i = 0; i < params.length; i++) {
			File f = new File("res/generated/cons/" + currentClass.getCanonicalName() + "_" + i + ".txt");
			PrintWriter pw = null;
			try {
				pw = new PrintWriter(f);
				pw.println(params[i].length);
				for (int j = 0; j < params[i].length; j++) {
					pw.println(params[i][j].getValueString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (pw != null) pw.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Rebuilds the whole panel for currentClass. For each public constructor it lays out
	 * label/editor rows in a grid, seeded from the stored parameter file, then adds the new button
	 * and a filler that takes the remaining height.
	 */
	public void setClass(Class<? extends Placeable> currentClass) {
		removeAll();
		JPanel constructorsPanel = new JPanel(new VerticalLayout(5, 3, 1));
		constructorsPanel.setBorder(BorderFactory.createTitledBorder("Constructors"));
		Constructor<?>[] constructors = currentClass.getConstructors();
		newButton = new JButton[constructors.length];
		constructorsPane = new JTabbedPane();
		ArrayList<TypeEditor<?>[]> editorsInAllTabs = new ArrayList<>();
		int count = 0;
		for (int i = 0; i < constructors.length; i++) {
			final Constructor<?> cons = constructors[i];
			if (!Modifier.isPublic(cons.getModifiers())) continue;
			JPanel cPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTH;
			final Class<?>[] types = cons.getParameterTypes();
			Annotation[][] annotations = cons.getParameterAnnotations();
			int start;
			// A leading V3D parameter gets no editor: for a constructor (V3D, int, String), start
			// is 1 and the tab has two editors.
			if (types.length != 0 && types[0].equals(V3D.class))
				start = 1;
			else
				start = 0;
			TypeEditor<?>[] editorsInThisTab = new TypeEditor[types.length - start];
			editorsInAllTabs.add(editorsInThisTab);
			c.gridwidth = 1;
			// Stored values are looked up by the constructor's position i in getConstructors,
			// which counts non-public constructors too.
			String[] paramValues = getDefaultParamValues(currentClass, i, types.length - start);
			for (int j = start; j < types.length; j++) {
				c.gridx = 0;
				c.weightx = 0.0;
				String pName = types[j].toString();
				final SP modifiers = new SP(annotations[j]);
				// Annotations read through SP can rename the label; otherwise the type's toString
				// is shown, such as "int" or "class java.lang.String".
				if (modifiers.getParameterName() != null) pName = modifiers.getParameterName();
				cPanel.add(new JLabel(pName), c);
				c.gridx = 1;
				c.weightx = 1.0;
				String lockedValue = modifiers.getLockedValue();
				if (lockedValue != null) {
					// A locked value overrides the stored one, and its editor is made read-only
					// below.
					paramValues[j - start] = lockedValue;
				}
				final TypeEditor<?> ed = TypeEditor.parseAndGetEditor(types[j], paramValues[j - start], modifiers, editorUI);
				if (lockedValue != null) ed.disableEditability();
				editorsInThisTab[j - start] = ed;
				// An OBJ model parameter followed by a low-poly parameter keeps the low-poly choice in sync
				if (ed instanceof StringConstantEditor && annotations.length > j + 1
						&& pName.toLowerCase().contains("obj") && pName.toLowerCase().contains("model")) {
					String nextPName = new SP(annotations[j + 1]).getParameterName();
					if (nextPName.toLowerCase().contains("lowpoly")) {
						final int nextEditorIndex = j - start + 1;
						ed.addActionListener(new ActionListener() {

							@Override
							public void actionPerformed(ActionEvent e) {
								// Picks the low-poly entry for the chosen model from
								// editorUI.objStrings. If none is found (-1) and the low-poly
								// editor already holds a value, the model editor's own selected
								// index is used instead.
								int index = ModelExchangeableEditor.getLowPolyModelIndex(((StringConstantEditor) ed).getValue(), editorUI.objStrings);
								if (!(editorsInThisTab[nextEditorIndex] instanceof StringConstantEditor)) return;
								StringConstantEditor lpe = (StringConstantEditor) editorsInThisTab[nextEditorIndex];
								if (index == -1 && lpe.getValue() != null) {
									index = ((StringConstantEditor) ed).getSelectedIndex();
								}
								if (index > -1) {
									lpe.setValue(editorUI.objStrings[index]);
								}
							}
						});
					}
				}
				if (ed != null) cPanel.add(ed, c);
				c.gridy++;
			}
			c.gridwidth = 2;
			c.weightx = 1.0;
			c.gridx = 0;
			newButton[count] = new JButton("new " + currentClass.getSimpleName() + "[Space]");
			// Final copies of the loop values, so the listener keeps the values from this
			// iteration.
			final int index = i;
			final int start_f = start;
			newButton[count].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Covers every constructor parameter, with slot 0 holding a fresh V3D when
					// start is 1. Editor values are read at click time, not at build time.
					Object[] values = new Object[types.length];
					if (start_f == 1) {
						values[0] = new V3D();
					}
					for (int i = start_f; i < types.length; i++) {
						values[i] = params[index][i - start_f].getValue();
					}
					// Creation is queued on the world editor rather than done here.
					editorUI.worldEditor.enqueueInstantiation(cons, values);
				}
			});

			c.weighty = 0.0;
			cPanel.add(newButton[count], c);
			c.gridy++;
			c.weighty = 1.0;
			Dimension d = new Dimension(1, 1);
			cPanel.add(new Box.Filler(d, d, d), c);

			// Tabs are titled 1, 2, 3… by count, so skipped non-public constructors leave no gaps.
			constructorsPane.addTab(String.valueOf(count + 1), cPanel);

			count++;
		}
		// The old editors are destroyed only after the new tabs are built.
		if (this.params != null)
			for (TypeEditor<?>[] ps : this.params)
				for (TypeEditor<?> p : ps)
					p.destroy();
		this.params = new TypeEditor[editorsInAllTabs.size()][];
		editorsInAllTabs.toArray(this.params);
		editorsInAllTabs = null;
		// Restores the saved tab, capped at the last tab.
		constructorsPane.setSelectedIndex(getDefaultTabIndex(currentClass, count));
		constructorsPanel.add(constructorsPane);
		add(constructorsPanel);
		// Needed because the children were swapped on a panel that may already be on screen.
		revalidate();
		repaint();
	}

	/**
	 * <li>Read in the default tab for the current class, first.
	 * <li>If file exists and can be read, use that.
	 * <li>If anything goes wrong (file not found, read error)
	 * <li><b>STRINGENTLY</b> use default value of 0.
	 */
	private int getDefaultTabIndex(Class<? extends Placeable> currentClass, int max) {
		// The file holds one character, and read returns its code, or -1 on an empty file. Only
		// the upper bound is checked, so -1 passes through, and max 0 also gives -1.
		File f = new File("res/generated/cons/" + currentClass.getCanonicalName() + "_tab" + ".dat");
		System.out.print("Reading: " + f + "... ");
		FileReader br = null;
		try {
			int tabIndex;
			if (!f.exists()) throw new FileNotFoundException("Could not locate default tab file: " + f);
			br = new FileReader(f);
			tabIndex = br.read();
			if (tabIndex >= max) tabIndex = max - 1;
			System.out.println("Success.");
			return tabIndex;
		} catch (Exception e) {
			// Every failure, including a missing file, yields tab 0. A missing file prints a short
			// note, while other errors print a stack trace.
			if (e instanceof FileNotFoundException)
				System.out.println("File not found, using tab 0");
			else {
				System.err.println(e.getMessage() + ", using tab 0");
				e.printStackTrace();
			}
			return 0;
		} finally {
			try {
				if (br != null) br.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * <li/>Read in the last set of parameters for a constructor <i>i</i> of <i>currentClass</i>.
	 * <li/>If file exists and is formatted correctly, use that.
	 * <li/>If anything goes wrong (file not found, improper length)
	 * <li/><b>STRINGENTLY</b> use default values, which is <i>new String[expectedLength]</i> (all
	 * null).
	 */
	private String[] getDefaultParamValues(Class<? extends Placeable> currentClass, int i, int expectedLength) {
		File f = new File("res/generated/cons/" + currentClass.getCanonicalName() + "_" + i + ".txt");
		System.out.print("Reading: " + f + "... ");
		BufferedReader br = null;
		try {
			if (!f.exists()) throw new FileNotFoundException("Could not locate constructor parameter file: " + f);
			br = new BufferedReader(new FileReader(f));
			// If the file is empty, readLine returns null, and parseInt(null) throws
			// NumberFormatException, which the catch below reports.
			int len = Integer.parseInt(br.readLine());
			if (len != expectedLength) throw new IllegalArgumentException("Length does not match - Found: " + len + ", expected: " + expectedLength);
			String[] result = new String[len];
			for (int j = 0; j < len; j++) {
				result[j] = br.readLine();
				if (result[j] == null) {
					// The reader is closed here and again in finally; closing twice has no further
					// effect.
					br.close();
					throw new EOFException("Expected " + (len + 1) + " lines in file, end of file after " + j);
				}
			}
			System.out.println("Success.");
			return result;
		} catch (Exception e) {
			// NumberFormatException is a subclass of IllegalArgumentException, so a non-numeric
			// first line is handled by this branch and printed with its own message.
			if (e instanceof IllegalArgumentException) {
				System.out.println(e.getMessage() + ", using defaults");
			} else if (e instanceof FileNotFoundException)
				System.out.println("File not found, using defaults");
			else if (e instanceof NumberFormatException)
				System.out.println("First line was not a number, using defaults");
			else {
				System.err.println(e.getMessage() + ", using defaults");
				e.printStackTrace();
			}
			// The fallback has exactly expectedLength entries, all null, so setClass can index it
			// by parameter position and let each editor choose its default.
			return new String[expectedLength];
		} finally {
			try {
				if (br != null) br.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Relies on params having been set by setClass, which the constructor guarantees.
	 */
	public void destroy() {
		for (TypeEditor<?>[] ps : this.params)
			for (TypeEditor<?> p : ps)
				p.destroy();
	}

}
