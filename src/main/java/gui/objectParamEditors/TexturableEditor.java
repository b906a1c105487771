/*
 * Builds a Swing panel that edits the texture slots of a Texturable, one tab per slot, with
 * controls for texture name, subimage, animation speed, H/V repeat and proportional repeat. Every
 * control's action goes through applyValues, which queues a runnable on WorldEditor.me; that
 * runnable writes only the changed group of values to each selected object of exactly the target's
 * class. It also copies them to the other slots ticked in the "Apply to" row. The applications
 * table keeps one such row per source tab, and the toggles are reloaded whenever the tab changes.
 * The static priorities object is shared by all instances and remembers which tab to open first.
 */
package gui.objectParamEditors;

import game.WorldEditor;

import graphics.GFX;
import graphics.Tex;

import gui.typeEditors.BooleanEditor;
import gui.typeEditors.FloatEditor;
import gui.typeEditors.IntegerEditor;
import gui.typeEditors.StringConstantEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mechanics.editor.Placeable;
import mechanics.editor.Texturable;

import util.Calc;
import util.IndexPrioritizer;

public class TexturableEditor extends ObjectParamEditor<Texturable> {
	private static final long serialVersionUID = -3331004894340079994L;
	
	final JTabbedPane slotsPane = new JTabbedPane();
	final StringConstantEditor textureEditor[];
	final IntegerEditor subImageEditor[];
	final JLabel subImageText[];
	final JLabel subImageLabel[];
	final FloatEditor hRepeatEditor[];
	final FloatEditor vRepeatEditor[];
	final FloatEditor imageSpeedEditor[]; // Animation speed for imageSpeed=1 is 30 Hz
	final BooleanEditor proportionalEditor[];
	final String textureList[];
	
	/**
	 * Square table indexed [sourceTab][destinationSlot]: a true entry means edits made in the
	 * source tab are also applied to that slot. The diagonal is always true, because a slot's own
	 * toggle is disabled and the All button never clears it.
	 */
	final boolean applications[][];
	/**
	 * One toggle per slot, always showing the row of applications that belongs to the currently
	 * selected tab.
	 */
	final BooleanEditor appleToEditor[];
	
	/**
	 * Set only while a slot listener calls applyValues, so an action event that arrives during
	 * that call is dropped rather than queued a second time.
	 */
	private boolean ignoreEvents;

	/**
	 * Static, so every editor instance shares one preferred-tab history; tab changes feed it
	 * through jump, and dumpPreferencesToFile persists it.
	 */
	private static IndexPrioritizer priorities = new IndexPrioritizer(6, "textures_tab.dat");

	public TexturableEditor(Texturable target, String textureList[]) {
		super(target);
		ignoreEvents = false;
		
		String filter = target.getTextureFilter();
		// Only names passing the target's texture filter are offered in the texture combo editors.
		this.textureList = Calc.filter(textureList,filter);
		
		int num = target.getNumTextureSlots();
		textureEditor = new StringConstantEditor[num];
		subImageEditor = new IntegerEditor[num];
		subImageLabel = new JLabel[num];
		subImageText = new JLabel[num];
		hRepeatEditor = new FloatEditor[num];
		vRepeatEditor = new FloatEditor[num];
		imageSpeedEditor = new FloatEditor[num];
		proportionalEditor = new BooleanEditor[num];
		
		// Java zero-fills the table, so by default each slot's edits apply only to itself until
		// the loop below sets the diagonal.
		applications = new boolean[num][num];
		
		for(int i=0;i<num;i++) {
			applications[i][i] = true;
			
			// Copied into a final local so that each tab's listener reports its own slot index to
			// applyValues.
			final int tabIndex = i;
			ActionListener indexedListener = new ActionListener() {
				public void actionPerformed(ActionEvent e){
					if(!ignoreEvents) {
						ignoreEvents = true;
						applyValues(e.getSource(), tabIndex);
						ignoreEvents = false;
					}
				}
			};
			Tex texture = target.getTexture(i);
			int subImage = target.getSubImage(i);	// Taken for granted to return something valid
			
			// When the target lacks a capability interface, neutral defaults are shown (repeat 1,
			// speed 0, proportional false) and the matching controls are disabled further down.
			boolean repeatable = target instanceof Texturable.TextureRepeatable;
			float hRepeat = repeatable ? ((Texturable.TextureRepeatable)target).getHRepeat(i) : 1;
			float vRepeat = repeatable ? ((Texturable.TextureRepeatable)target).getVRepeat(i) : 1;
			
			boolean animatable = target instanceof Texturable.TextureAnimatable;
			float imageSpeed = animatable ? ((Texturable.TextureAnimatable)target).getImageSpeed(i) : 0;
			
			boolean proportionalRepeatable = target instanceof Texturable.ProportionalRepeatable;
			boolean proportional = proportionalRepeatable ? (((Texturable.ProportionalRepeatable)target).isProportionalRepeatEnabled(i)) : false;
			
			JPanel tab = new JPanel();
			tab.setLayout(new GridBagLayout());
			
			// Grid of three columns: a label takes one cell and its editor spans two, and gridy is
			// advanced after each row.
			GridBagConstraints c = new GridBagConstraints();
			c.gridheight = 1;
			c.gridwidth = 3;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			
			String tip = "Change the texture for the indicated geometry element";
			String desc = target.getTextureDescription(i);
			// Fallback such as "Slot 2"; desc also becomes the tab title.
			if(desc == null)
				desc = "Slot " + i;
			JLabel l = new JLabel("Change object texture: " + desc);
			l.setToolTipText(tip);
			tab.add(l);
			c.gridy++;
			textureEditor[i] = new StringConstantEditor(textureName(texture), this.textureList, target.allowTextureNull(i));
			textureEditor[i].addActionListener(indexedListener);
			textureEditor[i].setToolTipText(tip);
			tab.add(textureEditor[i],c);
			
			tip = "Change the (initial) texture subimage for this texture. Has no effect on non-animated textures.";
			c.gridy++;
			c.gridwidth = 1;
			c.weightx = 0;
			subImageText[i] = new JLabel("Subimage: ");
			// Subimage controls are enabled only for a multi-frame, non-animated texture: a
			// 4-frame texture with speed 0 enables them, while speed 0.5 or a 1-frame texture
			// disables them.
			subImageText[i].setEnabled(texture != null && texture.length > 1 && imageSpeed == 0);
			subImageText[i].setToolTipText(tip);
			tab.add(subImageText[i],c);
			c.gridx++;
			c.weightx = 1;
			subImageEditor[i] = new IntegerEditor(subImage);
			subImageEditor[i].setEnabled(texture != null && texture.length > 1 && imageSpeed == 0);
			subImageEditor[i].addActionListener(indexedListener);
			subImageEditor[i].setToolTipText(tip);
			tab.add(subImageEditor[i],c);
			tip = "The number of subimage in the currently selected texture";
			c.gridx++;
			c.weightx = 0;
			// A null texture shows " / 0" through textureLength.
			subImageLabel[i] = new JLabel(" / " + textureLength(texture));
			subImageLabel[i].setEnabled(texture != null && texture.length > 1 && imageSpeed == 0);
			subImageLabel[i].setToolTipText(tip);
			tab.add(subImageLabel[i], c);
			
			c.gridy++;
			tip = "Change the animation speed for this texture, where 0 is stagnant and 1 is 30 Hz.";
			c.gridx = 0;
			c.weightx = 0;
			c.gridwidth = 1;
			l = new JLabel("Image Speed: ");
			l.setToolTipText(tip);
			l.setEnabled(animatable);
			tab.add(l,c);
			c.gridx++;
			c.gridwidth = 2;
			c.weightx = 1;
			imageSpeedEditor[i] = new FloatEditor(imageSpeed,1);
			imageSpeedEditor[i].setEnabled(animatable);
			imageSpeedEditor[i].setToolTipText(tip);
			imageSpeedEditor[i].addActionListener(indexedListener);
			tab.add(imageSpeedEditor[i],c);
			c.gridy++;
			
			// Separation line
			c.gridx = 0;
			c.gridwidth = 3;
			JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
			Dimension d = new Dimension(10,10);
			tab.add(sep,c);
			// The filler shares the separator's cell and gives it a fixed 10x10 minimum height, so
			// the line is not squashed.
			tab.add(new Box.Filler(d,d,d),c);
			c.gridy++;
			
			tip = "<html><body>Set the horizontal and vertical factor for the texture space.<br/>" +
				  "If proportional is disabled, the texture coordinate is multiplied by this value.<br/>" +
				  "E.g. the texture repeats this number of times across the object.<br/>" +
				  "Otherwise, the object scale is divided by this along the axis to get the texcoord.<br/>" +
				  "E.g. the texture repeats N times across the object if the scale is N times this number.</body></html>";
			
			c.gridx = 0;
			c.weightx = 0;
			c.gridwidth = 1;
			l = new JLabel("H-Repeat: ");
			l.setToolTipText(tip);
			l.setEnabled(repeatable);
			tab.add(l,c);
			c.gridx++;
			c.gridwidth = 2;
			c.weightx = 1;
			hRepeatEditor[i] = new FloatEditor(hRepeat,1);
			hRepeatEditor[i].addActionListener(indexedListener);
			hRepeatEditor[i].setToolTipText(tip);
			hRepeatEditor[i].setEnabled(repeatable);
			tab.add(hRepeatEditor[i],c);
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0;
			c.gridwidth = 1;
			l = new JLabel("V-Repeat: ");
			l.setToolTipText(tip);
			l.setEnabled(repeatable);
			tab.add(l,c);
			c.gridx++;
			c.gridwidth = 2;
			c.weightx = 1;
			vRepeatEditor[i] = new FloatEditor(vRepeat,1);
			vRepeatEditor[i].addActionListener(indexedListener);
			vRepeatEditor[i].setToolTipText(tip);
			vRepeatEditor[i].setEnabled(repeatable);
			tab.add(vRepeatEditor[i],c);
			c.gridy++;
			tip = "Whether to scale the texture coordinates with the object. H/V-repeat are inverse when enabled.";
			c.gridx = 0;
			c.weightx = 0;
			c.gridwidth = 1;
			l = new JLabel("Proportional: ");
			l.setToolTipText(tip);
			l.setEnabled(proportionalRepeatable);
			tab.add(l,c);
			c.gridx++;
			c.gridwidth = 2;
			c.weightx = 1;
			proportionalEditor[i] = new BooleanEditor(proportional);
			proportionalEditor[i].addActionListener(indexedListener);
			proportionalEditor[i].setToolTipText(tip);
			proportionalEditor[i].setEnabled(proportionalRepeatable);
			tab.add(proportionalEditor[i],c);
			c.gridy++;
						
			slotsPane.add(tab,desc);
		}
		this.setLayout(new BorderLayout());
		this.add(slotsPane,BorderLayout.CENTER);
		
		// Use the preferred tab index
		slotsPane.setSelectedIndex(priorities.getPreferredIndex(new IndexPrioritizer.AvailabilityEvaluator() {
			@Override
			public boolean isAvailable(int index) {
				if(index < num) return true;
				return false;
			}}));
		
		// Label and components to choose which tabs to apply to
		JPanel applyToPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
		applyToPane.add(new JLabel("Apply to: "));
		// The toggles start from the row of whichever tab the prioritizer selected, not
		// necessarily tab 0.
		int tabIndex = slotsPane.getSelectedIndex();
		appleToEditor = new BooleanEditor[num];
		for(int i=0;i<num;i++) {
			appleToEditor[i] = new BooleanEditor(applications[tabIndex][i]);
			// Listener to apply the application table value to the array when the editor changes value
			final int applyIndex = i;
			appleToEditor[i].addActionListener(new ActionListener() {
				// When these are changed, change the corresponding entry in applications
				// No need to apply the value to the editor GUI
				public void actionPerformed(ActionEvent e) {
					// Reads the selected tab at event time, so the toggle updates the row of the
					// tab being shown.
					applications[slotsPane.getSelectedIndex()][applyIndex] = appleToEditor[applyIndex].getValue();
				}});
			// A slot's own toggle is disabled, which keeps the diagonal entry true.
			appleToEditor[i].setEnabled(i != slotsPane.getSelectedIndex());
			applyToPane.add(appleToEditor[i]);
		}
		// Listener to change settings in the apply-to table when changing tabs
		slotsPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				int tabIndex = slotsPane.getSelectedIndex();
				// Records the newly chosen tab as preferred for the next editor opened.
				priorities.jump(tabIndex);
				for(int i=0;i<num;i++) {
					appleToEditor[i].setValue(applications[tabIndex][i]);
					appleToEditor[i].setEnabled(i != tabIndex);
				}
			}});
		// Button to turn all the buttons in applications on or off
		// Turn them off ONLY if all of them were turned on
		JButton butt = new JButton("All");
		// Turns every slot on if any other slot in the row is off; otherwise turns all off except
		// the tab's own. With 3 slots on tab 0, [T,T,F] becomes [T,T,T], and pressing again gives
		// [T,F,F].
		butt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				int tabIndex = slotsPane.getSelectedIndex();
				boolean mustTurnOn = false;
				for(int i=0;i<num;i++) {
					if(i != tabIndex && !applications[tabIndex][i]) {
						mustTurnOn = true;
						break;
					}
				}
				for(int i=0;i<num;i++) {
					boolean v = i == slotsPane.getSelectedIndex();
					applications[tabIndex][i] = v || mustTurnOn;
					appleToEditor[i].setValue(applications[tabIndex][i]);
				}
			}});
		applyToPane.add(butt);
		
		this.add(applyToPane, BorderLayout.NORTH);
	}
	
	/**
	 * Null-safe frame count, with 0 for a null texture.
	 */
	private int textureLength(Tex texture) {
		if(texture == null)
			return 0;
		return texture.length;
	}

	/**
	 * Null-safe name; null leaves the combo editor without a texture.
	 */
	private String textureName(Tex texture) {
		if(texture == null)
			return null;
		return texture.name;
	}
	
	@Override
	public void parametersChanged(byte mask) {
		// Only bit 8 of the change mask concerns textures; other bits leave the fields untouched.
		if((mask & 8) != 0) {
			resetFields();
		}
	}
	
	/**
	 * Re-reads every slot from the target and re-derives the subimage enable state; repeat, speed
	 * and proportional values are refreshed only when the target implements the matching
	 * interface.
	 */
	private void resetFields() {
		int num = target.getNumTextureSlots();
		for(int i=0;i<num;i++) {
			textureEditor[i].setValue(textureName(target.getTexture(i)));
			
			int texLen = textureLength(target.getTexture(i));
			boolean animatable = target instanceof Texturable.TextureAnimatable;
			float imageSpeed = animatable ? ((Texturable.TextureAnimatable)target).getImageSpeed(i) : 0;
			subImageText[i].setEnabled(texLen > 1 && imageSpeed == 0);
			subImageEditor[i].setValue(target.getSubImage(i)); // Taken as valid
			subImageEditor[i].setEnabled(texLen > 1 && imageSpeed == 0);
			subImageLabel[i].setText(" / " + texLen);
			subImageLabel[i].setEnabled(texLen > 1 && imageSpeed == 0);
				
			if(target instanceof Texturable.TextureRepeatable) {
				hRepeatEditor[i].setValue(((Texturable.TextureRepeatable)target).getHRepeat(i));
				vRepeatEditor[i].setValue(((Texturable.TextureRepeatable)target).getVRepeat(i));
			}
			
			if(animatable) {
				imageSpeedEditor[i].setValue(imageSpeed);
			}
			
			if(target instanceof Texturable.ProportionalRepeatable) {
				proportionalEditor[i].setValue(((Texturable.ProportionalRepeatable) target).isProportionalRepeatEnabled(i));
			}
		}
	}
	
	/**
	 * The change group is decided by which editor of selectedIndex fired. All of that tab's values
	 * are then read, the subimage is clamped, and the group is pushed to every slot in the tab's
	 * applications row: to the GUI of the other slots and to the selected objects. All work runs
	 * later inside WorldEditor's queued runnable, between start/endVisualOperation.
	 */
	private void applyValues(final Object source, final int selectedIndex) {
		WorldEditor.me.enqueueRunnable(new Runnable() {
			public void run() {
				WorldEditor.me.startVisualOperation();
				boolean chTex = source == textureEditor[selectedIndex] || source == subImageEditor[selectedIndex];
				boolean chCoord = source == hRepeatEditor[selectedIndex] || source == vRepeatEditor[selectedIndex];
				boolean chProp = source == proportionalEditor[selectedIndex];
				boolean chSpeed = source == imageSpeedEditor[selectedIndex];
				if(!(chTex || chCoord || chProp || chSpeed)) {
					System.err.println("Warning: TexturableEditor: Event source is not selected: " + source);
				}
		
				String selTexName = textureEditor[selectedIndex].getValue();
				float selH = hRepeatEditor[selectedIndex].getValue();
				float selV = vRepeatEditor[selectedIndex].getValue();
				boolean selProp = proportionalEditor[selectedIndex].getValue();
				int selSub = subImageEditor[selectedIndex].getValue();
				float selSp = imageSpeedEditor[selectedIndex].getValue();
				
				// The texture is resolved from its name through GFX.tex; a null name keeps the
				// texture null with length 0.
				Tex selTex = selTexName == null ? null : GFX.tex(selTexName);
				int texLen = selTex == null ? 0 : selTex.length;
				if(selSub < 0) selSub = 0;
				// Clamps into [0, texLen-1]: with texLen 3, 5 becomes 2 and -2 becomes 0. With
				// texLen 0 the second test turns 0 into -1.
				if(selSub >= texLen) selSub = texLen - 1;
		
				for(int i=0;i<target.getNumTextureSlots();i++) {
					if(applications[selectedIndex][i]) {
						if(i != selectedIndex) {
							// Apply to the GUI, only while this tab is selected
							if(selectedIndex == slotsPane.getSelectedIndex()) {
								// Only one group is mirrored per event; the texture group also
								// copies the clamped subimage so that it matches what is written
								// to the objects.
								if(chTex) {
									textureEditor[i].setValue(selTexName);
									subImageEditor[i].setValue(selSub);
								}
								else if(chSpeed) {
									imageSpeedEditor[i].setValue(selSp);
								}
								else if(chCoord) {
									hRepeatEditor[i].setValue(selH);
									vRepeatEditor[i].setValue(selV);
								}
								else if(chProp) {
									proportionalEditor[i].setValue(selProp);
								}
							}
						}
						
						// Fetched for each slot, so every enabled slot writes to the same current
						// selection.
						Placeable ps[] = WorldEditor.me.getSelectedObjects();
						for(Placeable p : ps) {
							if(!p.getClass().equals(target.getClass())) continue; // Exact class match, not instanceof
							if(chTex) 
								((Texturable)p).setTexture(i, selTex, selSub);
							// Selected objects without the capability interface are skipped for
							// that group.
							if(chSpeed) {
								if(p instanceof Texturable.TextureAnimatable) {
									((Texturable.TextureAnimatable)p).setImageSpeed(i,selSp);
								}
							}
							if(chCoord) {
								if(p instanceof Texturable.TextureRepeatable) {
									((Texturable.TextureRepeatable)p).setRepeat(i, selH, selV);
								}
							}
							if(chProp) {
								if(p instanceof Texturable.ProportionalRepeatable) {
									((Texturable.ProportionalRepeatable)p).setProportionalRepeat(i, selProp);
								}
							}
						}
					}
				}
				WorldEditor.me.endVisualOperation();
			}
		});
	}
	
	@Override
	protected void setSubcomponentsEnabled(boolean en) {
		int num = target.getNumTextureSlots();
		for(int i=0;i<num;i++) {
			// Only to a selective subset of the subcomponents
			textureEditor[i].setEnabled(en);
			
			int texLen = textureLength(target.getTexture(i));
			boolean animatable = target instanceof Texturable.TextureAnimatable;
			float imageSpeed = animatable ? ((Texturable.TextureAnimatable)target).getImageSpeed(i) : 0;
			subImageText[i].setEnabled(en && texLen > 1 && imageSpeed == 0);
			subImageEditor[i].setEnabled(en && texLen > 1 && imageSpeed == 0);
			subImageLabel[i].setEnabled(en && texLen > 1 && imageSpeed == 0);
			hRepeatEditor[i].setEnabled(en && target instanceof Texturable.TextureRepeatable);
			vRepeatEditor[i].setEnabled(en && target instanceof Texturable.TextureRepeatable);
			imageSpeedEditor[i].setEnabled(en && animatable);
			proportionalEditor[i].setEnabled(en && target instanceof Texturable.ProportionalRepeatable);
		}
	}
	
	/**
	 * Writes the shared tab-preference history, which covers every TexturableEditor instance.
	 */
	public static void dumpPreferencesToFile() {
		priorities.dumpToFile();
	}
}
