/*
 * Runs a launcher window that loads window, graphics and audio settings from text files. It shows
 * an overview tab with start, quit and compatibility-reset buttons, plus one generated editor tab
 * per settings object. Each SettingsEditor instance reflects over a Writable's public, non-static,
 * non-transient fields and wraps each one in a DecoratedField. It then builds a label and widget
 * for each: a checkbox for boolean, a combo box for enums, a text field for unranged numbers and a
 * painted slider for ranged numbers. Values travel as doubles through the DecoratedField. After
 * boolean or enum changes, updateDependencies enables or disables rows by whether each field's
 * dependency is met. Settings are written to disk only when the game is started.
 */
package gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import settings.AudioSettings;
import settings.DecoratedField;
import settings.GraphicsSettings;
import settings.WindowSettings;
import settings.Writable;

/**
 * Easy (ish) thing to add to a panel.
 */
public class SettingsEditor  {
	/**
	 * The overview buttons and newEditors share these statics. When the compatibility button swaps
	 * in fresh objects, the existing editor tabs still belong to the old objects, so they are
	 * rebuilt.
	 */
	private static WindowSettings ws;
	private static GraphicsSettings gs;
	private static AudioSettings as;
	
	public static void main(String[] args) {
		// Standalone entry shows the crash message; the start action still saves all three
		// settings before exiting.
		showSettingsEditor(true, new Runnable() {
			public void run() {
				System.exit(0);
			}
		});
	}
	
	
	public static void showSettingsEditor(boolean crashed, Runnable startAction) {
		final JFrame f = new JFrame();
		// Closing the window exits the JVM without saving and without running startAction.
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		ws = (WindowSettings) WindowSettings.serializer.read("window.txt");
		gs = (GraphicsSettings) GraphicsSettings.serializer.read("graphics.txt");
		as = (AudioSettings) AudioSettings.serializer.read("audio.txt");
		
		final JTabbedPane tabs = createSettingsView(f, crashed, startAction);
		f.add(tabs);
		
		f.pack();
		Dimension mins = f.getSize();
		// Keeps the packed width as the minimum but lets the height shrink to 256, since each
		// settings tab scrolls vertically.
		mins.height = 256;
		f.setMinimumSize(mins);
		
		f.setLocationRelativeTo(null);
		f.setVisible(true);
	}
	
	private static JTabbedPane createSettingsView(final JFrame f, boolean crashed, final Runnable startAction) {
		final JTabbedPane tabs = new JTabbedPane();
		
		JPanel panel = new JPanel();
		// One column with as many rows as components, so the message and the button box get equal
		// heights.
		panel.setLayout(new GridLayout(0, 1, 0, 0));
		JLabel textLabel;
		{
			String html;
			if (crashed) html = 
				"<html><br>&nbsp It looks like the game <font color = #c00000>crashed</font> the last time it was started.<br>"
				+ "&nbsp If you believe this is a mistake, please <font color = #608a2f>start the game</font>.<br>"
				+ "&nbsp If it happens again, please try loading the <font color = #2f5b8a>compatibility settings</font>.<br>"
				+ "&nbsp You can also configure the settings manually in the other tabs.<br>"
				+ "&nbsp Try <font color = #608a2f>starting the game</font> when you have looked over the settings.</html>";
			else html = 
				"<html><br>&nbsp Welcome to the configuration screen.<br>"
				+ "&nbsp Here you may configure the settings before <font color = #608a2f>starting the game</font>.</html>";
				
			textLabel = new JLabel(
				html
			);
			
			textLabel.setAlignmentY(0f);
			textLabel.setVerticalAlignment(SwingConstants.TOP);
		}
		
		final Font font = new Font("Dialog", Font.BOLD, 16);
		
		JButton defaultsButton = new JButton("Load Compatibility Settings");
		defaultsButton.setFont(font);
		defaultsButton.setBackground(new Color(0x8FBBEA));
		defaultsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int result = JOptionPane.showConfirmDialog(
						panel, 
						"This will replace your current settings with the\n"
							+ "most compatible settings. This decreases the chances\n"
							+ "of the game crashing, but may cause the game to look\n"
							+ "and sound less good.",
						"Load Compatbility Settings",
						JOptionPane.OK_CANCEL_OPTION
				);
				
				if (result == JOptionPane.OK_OPTION) {
					// The fresh instances take whatever their constructors set; nothing is saved
					// until Start Game is pressed.
					ws = new WindowSettings();
					gs = new GraphicsSettings();
					as = new AudioSettings();
					
					// Removes every tab except index 0, the overview, counting down so removing a
					// tab never shifts the ones still to be visited. newEditors then appends
					// Window, Graphics and Audio again.
					for (int i = tabs.getTabCount() - 1; i >= 1; i--) {
						tabs.removeTabAt(i);
					}

					newEditors(tabs);
				}
			}
		});
		
		JButton startButton = new JButton("Start Game");
		startButton.setFont(font);
		startButton.setBackground(new Color(0xC0EA8F));
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The window is disposed before saving, and startAction runs only after all three
				// saves return.
				f.setVisible(false);
				f.dispose();

				System.out.println("Writing settings to disk");
				ws.save();
				gs.save();
				as.save();
				
				startAction.run();
			}
		});
		
		JButton quitButton = new JButton("Quit");
		quitButton.setFont(font);
		quitButton.setBackground(new Color(0xEA9C8F));
		quitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				f.setVisible(false);
				f.dispose();
				System.exit(0);
			}
		});
			
		panel.add(textLabel);
		JPanel vbox = new JPanel(new VerticalLayout(0, 3, 2));
		vbox.add(defaultsButton);
		
		JPanel hbox = new JPanel();
		hbox.setLayout(new GridLayout(1, 2));
		hbox.add(startButton);
		hbox.add(quitButton);
		vbox.add(hbox);
		
		panel.add(vbox);
		
		
		
		tabs.add("Overview", panel);
		
		newEditors(tabs);

		return tabs;
	}
	
	/**
	 * Builds editors from the current ws, gs and as and appends them after any existing tabs.
	 */
	private static void newEditors(JTabbedPane tabs) {
		SettingsEditor wed = new SettingsEditor("Window Settings", ws);
		tabs.add("Window", wed.getPanel());
		SettingsEditor ged = new SettingsEditor("Graphics Settings", gs);
		tabs.add("Graphics", ged.getPanel());
		SettingsEditor aed = new SettingsEditor("Audio Settings", as);
		tabs.add("Audio", aed.getPanel());
	}
	
	
	
	/*
	 * Internal implementation
	 */
	
	private static class Editor {
		DecoratedField field;
		JComponent label, editor;
		/**
		 * Every Editor created in this class passes no extra components, so this array is empty
		 * but still looped over by updateDependencies.
		 */
		JComponent[] otherComponents;
		
		Editor(DecoratedField field, JComponent label, JComponent editor, JComponent... otherComponents) {
			this.field = field;
			this.label = label;
			this.editor = editor;
			this.otherComponents = otherComponents;
		}
	}
	
	private JScrollPane root;
	private JLabel header;
	private JPanel content;
	private JPanel verticalAligner;
	
	private ArrayList<Editor> editors = new ArrayList<Editor>();
	
	public SettingsEditor(String title, Writable settings) {
		content = new JPanel();
		content.setLayout(new GridLayout(0, 2));
		
		
		// getFields yields public fields only, including inherited ones; static and transient ones
		// are not shown.
		for(Field f : settings.getClass().getFields()) {
			if(!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
				
				DecoratedField d = new DecoratedField(settings, settings, f, true);
				
				Editor editor = createEditor(d);
				
				// createEditor returns null for unsupported types; skipping both label and widget
				// keeps the two-column grid paired.
				if(editor != null) {
					editors.add(editor);
					content.add(editor.label); content.add(editor.editor);
				}
			}
		}
		
		verticalAligner = new JPanel(new VerticalLayout(0, 3, 1));
		
		header = new JLabel(title);
		header.setFont(new Font("Dialog", Font.BOLD, 16));
		verticalAligner.add(header);
		{
			JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
			sep.setPreferredSize(new Dimension(1, 16));
			verticalAligner.add(sep);
		}
		verticalAligner.add(content);
		
		verticalAligner.setAlignmentX(1);
		
		root = new JScrollPane(verticalAligner, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Keeps the natural width but asks for a height of 400 so long setting lists scroll
		// instead of stretching the window.
		root.setPreferredSize(new Dimension(root.getPreferredSize().width, 400));
		
		// Sets the initial enabled state of every row from the loaded values.
		updateDependencies();
	}
	
	public JComponent getPanel() {
		return root;
	}
	
	/**
	 * Creates the component that allows you to edit the value.
	 */
	private Editor createEditor(final DecoratedField d) {
		if(d.type == boolean.class) {
			// Booleans are carried as doubles; any nonzero value counts as true and is written
			// back as 1.0 or 0.0.
			boolean val = d.getWritableDouble() != 0;
			final JCheckBox box = new JCheckBox(val ? "Yes" : "No", val);
			box.setToolTipText(d.comment);
			box.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					d.setDoubleValue(box.isSelected() ? 1.0 : 0.0);
					box.setText(box.isSelected() ? "Yes" : "No");
					
					updateDependencies();
				}
			});
			
			return new Editor(d, createLabel(d), box);
		}
		if(d.type.isEnum()) {
			final JComboBox box = new JComboBox(d.type.getEnumConstants());
			box.setToolTipText(d.comment);
			// The stored double is used as the index into the enum's constants, and a selection
			// writes the index back.
			box.setSelectedIndex((int)d.getWritableDouble());
			
			box.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					d.setDoubleValue(box.getSelectedIndex());
					
					updateDependencies();
				}
			});
			
			return new Editor(d, createLabel(d), box);
		}
		if(d.getWritableValue() instanceof Number) {
			if(!d.hasRange()) {
				// Parses on Enter or focus loss and clamps to the field's bounds. With min 0 and
				// max 10, typing 15 stores 10 and the text becomes "10.0".
				final JTextField area = new JTextField(String.valueOf(d.getWritableDouble())) {
					private static final long serialVersionUID = 11111111111111116L;
			
					{
						addFocusListener(new FocusAdapter() {
							public void focusLost(FocusEvent e) {
								parseNow();
							};
						});
						addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								parseNow();
							};
						});
					}
					
					void parseNow() {
						try {
							double val = Double.parseDouble(getText());
								if(val<d.min) val = d.min;
								if(val>d.max) val = d.max;

							d.setDoubleValue(val);
						} catch(IllegalArgumentException ex) {}
						setText(String.valueOf(d.getWritableDouble()));
					}
				};
				
				area.setToolTipText(d.comment);
				return new Editor(d, createLabel(d), area);
			}
			else {
				JPanel slider = new JPanel() {
					// Holds the raw, unsnapped mouse position while a drag is in progress and null
					// otherwise, so painting follows the pointer even when the stored value snaps
					// to a suggestion.
					Double dragTmp = null;
					
					private static final long serialVersionUID = 3934099359889576200L;

					{
						addMouseListener(new MouseAdapter() {
							@Override
							public void mousePressed(MouseEvent e) {
								if(!isEnabled()) return;
								dragTmp = drag(e.getX());
								requestFocusInWindow();
								repaint();
							}
							
							@Override
							public void mouseReleased(MouseEvent e) {
								if(isEnabled()) drag(e.getX());
								dragTmp = null;
								repaint();
							}
						});
						
						addMouseMotionListener(new MouseAdapter() {
							@Override
							public void mouseDragged(MouseEvent e) {
								if(!isEnabled()) return;
								dragTmp = drag(e.getX());
								repaint();
							}
						});
						
						addKeyListener(new KeyAdapter() {
							@Override
							public void keyPressed(KeyEvent e) {
								if(e.getID() == KeyEvent.KEY_PRESSED) {
									double range = d.max - d.min;
									
									if(e.getKeyCode() == KeyEvent.VK_LEFT) {
										// Scanning from the end picks the largest suggestion below
										// the current value when the suggestions are ascending; if
										// none is smaller, nothing changes.
										if (d.suggestions != null) {
											double value = d.getWritableDouble();
											
											for (int i = d.suggestions.length - 1; i >= 0; i--) {
												if (d.suggestions[i] < value) {
													d.setDoubleValue(d.suggestions[i]);
													break;
												}
											}
										}
										else {
											double oVal = d.getWritableDouble();
											double nVal;
											
											// Floating types step by five percent of the range, so
											// a 0 to 2 range steps by 0.1; other types step by 1.
											// The result is clamped at min.
											if(d.type == float.class || d.type == Float.class || d.type == double.class || d.type == Double.class) {
												nVal = Math.max(d.min, oVal - 0.05 * range);
											} else {
												nVal = Math.max(d.min, oVal - 1);
											}
											
											if(nVal != oVal) d.setDoubleValue(nVal);
										}
										
										repaint();
									} else if(e.getKeyCode() == KeyEvent.VK_RIGHT) {
										if (d.suggestions != null) {
											double value = d.getWritableDouble();
											
											// Mirrors the left key: it takes the first suggestion
											// above the current value, or steps up by the same
											// amount, clamped at max.
											for (int i = 0; i <  d.suggestions.length; i++) {
												if (d.suggestions[i] > value) {
													d.setDoubleValue(d.suggestions[i]);
													break;
												}
											}
										}
										else {
											double oVal = d.getWritableDouble();
											double nVal;
											
											if(d.type == float.class || d.type == Float.class || d.type == double.class || d.type == Double.class) {
												nVal = Math.min(d.max, oVal + 0.05 * range);
											} else {
												nVal = Math.min(d.max, oVal + 1);
											}
											
											if(nVal != oVal) d.setDoubleValue(nVal);
										}
										
										repaint();
									}
								}
							}
						});
						
						// Focusability lets the arrow keys reach this panel; mousePressed requests
						// focus so a click enables keyboard control.
						setFocusable(true);
						
						
						addFocusListener(new FocusAdapter() {
							@Override
							public void focusGained(FocusEvent e) {
								repaint();
							}
							
							@Override
							public void focusLost(FocusEvent e) {
								repaint();
							}
						});
					}
					
					private double drag(int x) {
						// Maps x linearly across the width and clamps, so drags past either edge
						// stop at min or max. With min 0, max 100 and width 200, x = 50 gives 25.
						double r = Math.max(d.min, Math.min(d.max, d.min + (d.max-d.min) * x/getWidth()));
						
						double val = r;
						
						// Snaps to the nearest suggestion, with the earlier one winning ties
						// because of the strict comparison. With suggestions 30 and 60, r = 25
						// stores 30. The unsnapped r is returned for painting.
						if (d.suggestions != null) {
							double smallestDist = Double.MAX_VALUE;
							int bestMatch = -1;
							
							for (int i = 0; i < d.suggestions.length; i++) {
								double dist = Math.abs(d.suggestions[i] - val);

								if (dist < smallestDist) {
									bestMatch = i;
									smallestDist = dist;
								}
							}
							
							if (bestMatch != -1) {
								val = d.suggestions[bestMatch];
							}
						}
						
						d.setDoubleValue(val);
						return r;
					}
					
					@Override
					protected void paintComponent(Graphics g) {
						if(isEnabled()) g.setColor(new Color(63, 63, 63, 255)); else g.setColor(new Color(127, 127, 127, 255));
						g.fillRect(0, 0, getWidth(), getHeight());
						
						// Fraction of the range filled: 0 at min, 1 at max. It uses the drag
						// position while dragging.
						double frac = ((dragTmp == null ? d.getWritableDouble() : dragTmp) - d.min)/(d.max - d.min);
						if(isEnabled()) g.setColor(new Color(0, 255, 255, 127)); else g.setColor(new Color(192, 192, 192, 127));
						g.fillRect(2, 2, (int)((getWidth() - 4) * frac), getHeight() - 4);
						
						if(dragTmp != null) {
							g.setColor(Color.WHITE);
							g.fillRect((int)(1 + (getWidth() - 4) * frac), 1, 2, getHeight() - 2);
						}
						
						if(isEnabled()) g.setColor(Color.WHITE); else g.setColor(Color.LIGHT_GRAY);
						Font font = g.getFont();
						
						g.setFont(new Font("Dialog", Font.BOLD, 12));
						String str = d.writableValueString();
						Rectangle2D bounds = g.getFontMetrics().getStringBounds(str, g);
						// Centres the text horizontally from its width. Because the bounds' y is
						// negative, subtracting it places the baseline so the glyphs sit
						// vertically centred.
						g.drawString(
								str, 
								(int)(getWidth()  - bounds.getX() - bounds.getWidth())/2,
								(int)(getHeight() - bounds.getY()                    )/2
						);
						
						// Restores the original font so later painting with the same Graphics is
						// unaffected.
						g.setFont(font);
						
						//Focus indicator
						if(this.isFocusOwner()) {
							g.setColor(new Color(128, 255, 255, 127));
							g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
						}
					}
				};
				
				slider.setToolTipText(d.comment);
				return new Editor(d, createLabel(d), slider);
			}
			
		}
		return null;
	}
	
	private JComponent createLabel(DecoratedField d) {
		JLabel lab = new JLabel(d.name);
		lab.setToolTipText(d.comment);
		return lab;
	}
	
	/**
	 * Runs at construction and after each checkbox or combo box change, enabling the label, widget
	 * and extras of a row only while its field's dependency is met.
	 */
	private void updateDependencies() {
		for(Editor e : editors) {
			boolean en = e.field.isDependencyMet();
			
			e.label.setEnabled(en);
			e.editor.setEnabled(en);
			for(JComponent c : e.otherComponents) c.setEnabled(en);
		}
	}
}
