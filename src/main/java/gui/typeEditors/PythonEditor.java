/*
 * Edits a Python script as a string in a syntax-highlighting text area that is cached on the
 * PythonScript, so later editors for the same script reuse the area, its key bindings and its
 * ActionRelay. Text is committed to the editor's value when the area loses focus or when Ctrl+S
 * fires the relay, and Ctrl+S also queues a map save. Auto-completion merges three providers. One
 * holds known classes with auto-import, one holds names of selectable world objects plus "this",
 * and one holds members found by reflection for the word before the nearest dot behind the caret.
 * The static helpers parse that word and the script's "from … import …" header.
 */
package gui.typeEditors;

import game.WorldEditor;
import game.environment.World;
import game.esoteric.PythonScript;

import gui.AutoImportCompletion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import main.ClassFinder;

import mechanics.editor.Placeable;

import org.fife.ui.autocomplete.AutoCompletionEvent;
import org.fife.ui.autocomplete.AutoCompletionListener;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.RoundRobinAutoCompletion;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.fife.ui.autocomplete.VariableCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

import util.ActionRelay;
import util.Triplet;

public class PythonEditor extends TypeEditor<String> implements ActionListener, FocusListener {
	
	static final long serialVersionUID = 2704835030524222876L;
	RSyntaxTextArea area;
	ActionRelay areaRelay;
	RTextScrollPane sp;
	String value;
	boolean ignoreEvents = false;
	Color origcolor;
	/**
	 * This field is shared by every PythonEditor and stores the vertical scroll position as a
	 * fraction of the scrollbar maximum, so a new editor opens at the spot the last one was
	 * scrolled to.
	 */
	static float lastScrollPlace = 0f;
	
	public PythonEditor(PythonScript scriptObj, String initialValue) {
		setLayout(new BorderLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.CENTER;
		// A script that already owns an area keeps its text, bindings and completion, and
		// initialValue is then applied only through setValue further down.
		if(scriptObj != null && scriptObj.area != null) {
			//Use the script's existing text area and relay.
			if(scriptObj != null) {
				area = scriptObj.area;
				areaRelay = scriptObj.areaRelay;
			}
		} else {
			//Create new text area and relay
			area = new RSyntaxTextArea(20, 60);
			area.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PYTHON);
			area.setColumns(4);
			area.setTabSize(4);
			area.setText(initialValue);
			area.setAutoIndentEnabled(true);
			createAutoCompletion(scriptObj, area);
			areaRelay = new ActionRelay();
			InputMap input = area.getInputMap();
			// Ctrl+S is bound to the "text-submit" action and Ctrl+F to "find-dialog"; both
			// actions are put in the area's ActionMap below.
			KeyStroke controlS = KeyStroke.getKeyStroke("control S");
			input.put(controlS, "text-submit");
			KeyStroke controlF = KeyStroke.getKeyStroke("control F");
			input.put(controlF, "find-dialog");
			area.getActionMap().put("find-dialog", new AbstractAction() {
				private static final long serialVersionUID = -6245223012744980267L;
				@Override
				public void actionPerformed(ActionEvent e) {
					final JDialog d = new JDialog(WorldEditor.me.editorUI.getFrame(), "Find");
					JPanel searchPane = new JPanel(new GridBagLayout());
					GridBagConstraints c = new GridBagConstraints();
					c.gridx = 0;
					c.gridy = 0;
					c.gridwidth = 3;
					c.gridheight = 1;
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					c.weighty = 0.0;
					final JTextField searchString = new JTextField();
					final Color defaultColor = searchString.getBackground();
					searchPane.add(searchString, c);
					// Any edit of the search text clears the red no-match marking left by a
					// previous search.
					searchString.getDocument().addDocumentListener(new DocumentListener() {
						@Override
						public void removeUpdate(DocumentEvent e) {
							searchString.setBackground(defaultColor);
						}
						@Override
						public void insertUpdate(DocumentEvent e) {
							searchString.setBackground(defaultColor);
						}
						@Override
						public void changedUpdate(DocumentEvent e) {
							searchString.setBackground(defaultColor);
						}
					});
					c.gridwidth = 1;
					c.weightx = 1/3.0;
					c.gridx = 0;
					c.gridy++;
					// One context is shared by both buttons: a literal, case-insensitive search
					// that does not require whole words. Only the text and the direction are set
					// per click.
					final SearchContext context = new SearchContext();
					context.setMatchCase(false);
					context.setRegularExpression(false);
					context.setWholeWord(false);
					
					JButton next = new JButton("Find");
					searchPane.add(next, c);
					ActionListener nextAction = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							context.setSearchFor(searchString.getText());
							context.setSearchForward(true);
							// On a miss the field turns red; on a hit SearchEngine moves the
							// area's selection to the match.
							boolean found = SearchEngine.find(area, context).wasFound();
							if(found)
								searchString.setBackground(defaultColor);
							else
								searchString.setBackground(Color.RED);
						}
					};
					next.addActionListener(nextAction);
					c.gridx++;
					
					JButton prev = new JButton("Previous");
					searchPane.add(prev, c);
					prev.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							context.setSearchFor(searchString.getText());
							context.setSearchForward(false);
							boolean found = SearchEngine.find(area, context).wasFound();
							if(found)
								searchString.setBackground(defaultColor);
							else
								searchString.setBackground(Color.RED);
						}
					});
					c.gridx++;
					
					JButton close = new JButton("Close");
					searchPane.add(close, c);
					ActionListener closeAction = new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							d.setVisible(false);
						}
					};
					close.addActionListener(closeAction);
					// Enter runs Find, and Escape only hides the modal dialog. setVisible(true)
					// blocks until the dialog is hidden.
					d.getRootPane().setDefaultButton(next);
					d.getRootPane().registerKeyboardAction(closeAction,
							KeyStroke.getKeyStroke("ESCAPE"),
							JComponent.WHEN_IN_FOCUSED_WINDOW);
					d.add(searchPane);
					d.setModal(true);
					d.pack();
					d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					d.setLocationRelativeTo(d.getParent());
					d.setVisible(true);
				}
			});
			ActionMap actions = area.getActionMap();
			actions.put("text-submit", new AbstractAction() {
				private static final long serialVersionUID = -6245223022744980266L;
				@Override
				public void actionPerformed(ActionEvent e) {
					// The relay is notified first so that registered editors commit the area's
					// text. The save is then queued on WorldEditor instead of running on this
					// thread.
					areaRelay.actionPerformed(e);
					WorldEditor.me.enqueueRunnable(new Runnable() {
						@Override
						public void run() {
							WorldEditor.saveMap(World.me.getCurrentMapData().name);
						}
					});
				}
			});
			if(scriptObj != null) {
				scriptObj.area = area;
				scriptObj.areaRelay = areaRelay;
			}
		}
		// Every editor built over the same area registers with its relay, so a single Ctrl+S
		// reaches each of them.
		areaRelay.addActionListener(this);
		origcolor = area.getBackground();
		sp = new RTextScrollPane(area);
		add(sp, BorderLayout.CENTER);
		// This is deferred until the scroll pane has been laid out, because the scrollbar maximum
		// is not final before then. For example, with lastScrollPlace 0.25 and a maximum of 2000
		// the bar starts at 500. The listener added afterwards keeps the shared fraction current.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				sp.getVerticalScrollBar().setValue((int) (sp.getVerticalScrollBar().getMaximum() * lastScrollPlace));
				sp.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
					@Override
					public void adjustmentValueChanged(AdjustmentEvent e) {
						lastScrollPlace = ((float) e.getValue()) / sp.getVerticalScrollBar().getMaximum();
					}
				});
			}
		});
		setValue(initialValue, false);
		area.addFocusListener(this);
	}
	
	private void createAutoCompletion(final PythonScript scriptObj, final RSyntaxTextArea dstArea) {
		DefaultCompletionProvider classesProvider = new DefaultCompletionProvider();
		// '.' is accepted as part of the typed word so that member completions such as
		// "name.field" match the whole dotted text before the caret.
		final DefaultCompletionProvider membersProvider = new DefaultCompletionProvider() {
			@Override
			protected boolean isValidChar(char ch) {
				if(ch == '.' || super.isValidChar(ch)) return true;
				return false;
			}
		};
		
		final DefaultCompletionProvider namesProvider = new DefaultCompletionProvider();
		final ArrayList<AutoImportCompletion> availableImports = new ArrayList<AutoImportCompletion>();
		final RoundRobinAutoCompletion ac = new RoundRobinAutoCompletion(membersProvider) {		
			@Override
			protected int refreshPopupWindow() {
				// Object names are rebuilt only when the popup is about to open, so they reflect
				// the world's current selectable objects. Members are re-evaluated on every
				// refresh.
				if(!isPopupVisible()) {
					namesProvider.clear();
					for(Triplet<Placeable, Constructor<?>, Object[]> p : WorldEditor.me.getSelectableObjects()) {
						namesProvider.addCompletion(new BasicCompletion(namesProvider, p.a.getName(),
								p.a.getClass().getSimpleName() + ": " + p.a.getName()));
					}
					namesProvider.addCompletion(new BasicCompletion(namesProvider, "this",
							scriptObj.getClass().getSimpleName() + ": " + scriptObj.getName()));
				}
				evaluateMembers(this, membersProvider, availableImports, scriptObj, dstArea);
				
				return super.refreshPopupWindow();
			}
		};
		ac.addCompletionProvider(classesProvider);
		ac.addCompletionProvider(namesProvider);
		final CaretListener caretListener = new CaretListener() {
			@Override
			public void caretUpdate(CaretEvent e) {
				evaluateMembers(ac, membersProvider, availableImports, scriptObj, dstArea);
			}
		};
		
		final ActionListener addImportListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() instanceof AutoImportCompletion) {
					final AutoImportCompletion c = (AutoImportCompletion) e.getSource();
					// The import is added only when the script header has no import that resolves
					// this type's simple name. The insertion is deferred to the event queue, and
					// the caret is moved by the inserted length so it stays on the same text; a
					// caret at 40 with a 25-character import line ends at 65.
					Class<?> imp = getImport(area.getText(), c.getType().getSimpleName());
					if(imp == null) {
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								int pPos = area.getCaretPosition();
								String importLine = c.getImportString();
								area.insert(importLine, 0);
								area.setCaretPosition(pPos + importLine.length());
							}
						});
					}
				}
			}
		};
		
		// Every class that ClassFinder reports from the root package is offered, and so are Math
		// and System. Each entry is also kept in availableImports for the fallback in
		// evaluateMembers.
		for(Class<?> c : ClassFinder.getSubclassesIn("", true, true, Object.class)) {
			AutoImportCompletion autoImport = new AutoImportCompletion(addImportListener,
					classesProvider, c, true);
			classesProvider.addCompletion(autoImport);
			availableImports.add(autoImport);
		}
		AutoImportCompletion autoImport = new AutoImportCompletion(addImportListener,
				classesProvider, Math.class, true);
		classesProvider.addCompletion(autoImport);
		availableImports.add(autoImport);
		autoImport = new AutoImportCompletion(addImportListener,
				classesProvider, System.class, true);
		classesProvider.addCompletion(autoImport);
		availableImports.add(autoImport);
		
		// These plain keywords complete to themselves, with a description of the trigger message
		// they stand for.
		classesProvider.addCompletion(new BasicCompletion(classesProvider, "ON", "Trigger ON message"));
		classesProvider.addCompletion(new BasicCompletion(classesProvider, "OFF", "Trigger OFF message"));
		classesProvider.addCompletion(new BasicCompletion(classesProvider, "FAIL", "Trigger FAIL message"));
		
		// Each built-in function name expands to a "def name:" header.
		for(int i = 0; i < scriptObj.BUILTIN_FUNCTIONS.length; ++i) {
			classesProvider.addCompletion(new ShorthandCompletion(classesProvider, scriptObj.BUILTIN_FUNCTIONS[i],
					"def " + scriptObj.BUILTIN_FUNCTIONS[i] + ":"));
		}

		ac.addAutoCompletionListener(new AutoCompletionListener() {
			public void autoCompleteUpdate(AutoCompletionEvent e) {
				// While the popup is shown, each caret move re-evaluates members so that the list
				// follows the typing; the listener is removed once the popup hides.
				if(e.getEventType() == AutoCompletionEvent.Type.POPUP_SHOWN) {
					dstArea.addCaretListener(caretListener);
				} else if(e.getEventType() == AutoCompletionEvent.Type.POPUP_HIDDEN) {
					dstArea.removeCaretListener(caretListener);
				}
			}});
		
		ac.install(area);
	}
	
	private void evaluateMembers(RoundRobinAutoCompletion ac,
			DefaultCompletionProvider membersProvider,
			ArrayList<AutoImportCompletion> availableImports,
			PythonScript scriptObj, JTextComponent comp) {
		// The list is cleared first, so a caret with no dot close behind it leaves no member
		// completions. The word before the dot is resolved in this order: "this" as the script,
		// the name of a selectable object as an instance, a class imported in the script header
		// for static members, then the "Class.me" form.
		membersProvider.clear();
		String pyCode = comp.getText();
		int dotPosition = getPreviousOccurrence(pyCode, comp.getCaretPosition(), '.', 64);
		if(dotPosition == -1) return;
		String name = getJavaWordBehind(pyCode, dotPosition);
		Class<?> srcClass = null;
		boolean isInstance = false;
		if(name.equals("this")) {
			srcClass = scriptObj.getClass();
			isInstance = true;
		} else {
			for(Triplet<Placeable, Constructor<?>, Object[]> p : WorldEditor.me.getSelectableObjects()) {
				if(p.a.getName().equals(name)) {
					srcClass = p.a.getClass();
					isInstance = true;
					break;
				}
			}
		}
		// Words that name neither the script nor an object are looked up as imported classes, and
		// only their static members are offered.
		if(srcClass == null) {
			isInstance = false;
			srcClass = getImport(pyCode, name);
		}
		
		if(srcClass == null) {
			// For "World.me.ge", the first dot found gives the word "me". The earlier dot gives
			// "World"; if World is imported, instance members are offered with the prefix
			// "World.me".
			if(name.equals("me")) {
				//Maybe it's of the form "ClassName.me"
				int pDot = getPreviousOccurrence(pyCode, dotPosition, '.', 64);
				if(pDot != -1) {
					String pName = getJavaWordBehind(pyCode, pDot);
					srcClass = getImport(pyCode, pName);
					if(srcClass != null) {
						isInstance = true;
						name = pName + "." + name;
					}
				}
			}
		}
		
		// For an unresolved word, matching auto-import entries are offered under the member
		// provider, so the class can still be imported from a dotted context.
		if(srcClass == null) {
			for(AutoImportCompletion autoImport : availableImports) {
				if(autoImport.getType().getSimpleName().equals(name)) {
					membersProvider.addCompletion(new AutoImportCompletion(
							autoImport.getInvocationListener(), membersProvider,
							autoImport.getType(), false));
				}
			}
			return;
		}
		
		for(Field f : srcClass.getFields()) {
			int mod = f.getModifiers();
			// ^ binds tighter than &&, so the test is (isInstance XOR static) AND public. This
			// gives non-static members for instances and static members for classes.
			if(isInstance ^ Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
				membersProvider.addCompletion(new VariableCompletion(membersProvider,
						name + '.' + f.getName(), srcClass.getName()));
			}
		}
		
		for(Method m : srcClass.getMethods()) {
			int mod = m.getModifiers();
			if(isInstance ^ Modifier.isStatic(mod) && Modifier.isPublic(mod)) {
				String methodName = m.getName();
				Class<?>[] args = m.getParameterTypes();
				StringBuilder tmp = new StringBuilder();
				StringBuilder def = new StringBuilder();
				def.append(m.getReturnType().getSimpleName());
				tmp.append(name + '.');
				tmp.append(methodName + "(");
				// Parameters are written as type name plus index. A public method move(int, float)
				// on "obj" becomes "obj.move(int0, float1)", described as "void - instance method"
				// when move returns void.
				for(int i = 0; i < args.length; ++i) {
					if(i != 0) tmp.append(", ");
					tmp.append(args[i].getSimpleName());
					tmp.append(i);
				}
				if(isInstance) def.append(" - instance method");
				else def.append(" - static method");
				tmp.append(")");
				BasicCompletion template = new BasicCompletion(membersProvider, tmp.toString(), def.toString());
				membersProvider.addCompletion(template);
			}
		}
	}
	
	/**
	 * The method collects Java identifier characters backwards from cPos-1 and then reverses them.
	 * For "a = World.me" with cPos at the first '.', it returns "World". If the character just
	 * before cPos is not part of an identifier, the result is empty.
	 */
	public static String getJavaWordBehind(String string, int cPos) {
		StringBuilder sb = new StringBuilder();
		for(int pos = cPos-1; pos >= 0; --pos) {
			char c = string.charAt(pos);
			if(!Character.isJavaIdentifierPart(c)) break;
			sb.append(c);
		}
		return sb.reverse().toString();
	}
	
	/**
	 * The scan goes backwards from pos-1 for a '.', checking at most 64 characters. It returns -1
	 * when it reaches the start of the string first. For example, "foo.ba" with pos 6 gives 3.
	 */
	public static int getPreviousOccurrence(String string, int pos, char searchCharacter, int limit) {
		int backtrack = 0;
		while(true) {
			--pos;
			if(pos < 0 || backtrack >= 64)
				return -1;
			char c = string.charAt(pos);
			if(c == '.') return pos;
			++backtrack;
		}
	}
	
	/**
	 * Only the leading block of lines is read. Blank lines are skipped, lines starting with '%'
	 * are passed over, and the first other line that does not start with "from" ends the search
	 * with null. Each "from" line is checked once and then left, whether it matches or not.
	 */
	public static Class<?> getImport(String pyCode, String srcName) {
		String[] lines = pyCode.split("\n");
		for(int i = 0; i < lines.length; ++i) {
			String line = lines[i];
			int startPos = 0;
			while(startPos < line.length()) {
				char c = line.charAt(startPos);
				if(c == '%') break;
				if(Character.isWhitespace(c)) {
					++startPos;
					continue;
				}
				if(!line.startsWith("from", startPos))
					return null;
				//Found "from"
				int endPos;
				int toPos = line.indexOf("import", startPos + 4);
				if(toPos == -1) break;
				String pkg = line.substring(startPos + 4, toPos).trim();
				int semiColonPos = line.indexOf(';', toPos + 6);
				int commentPos = line.indexOf('%', toPos + 6);
				if(semiColonPos != -1) {
					if(commentPos != -1) {
						endPos = Math.min(commentPos, semiColonPos);
					} else {
						endPos = semiColonPos;
					}
				} else {
					if(commentPos != -1) {
						endPos = commentPos;
					} else {
						endPos = line.length();
					}
				}
				// The imported name runs from after "import" up to a ';', a '%' or the line end,
				// whichever comes first. "from game.environment import World" with srcName "World"
				// (or with "*") loads game.environment.World.
				String name = line.substring(toPos + 6, endPos).trim();
				if(name.equals("*") || name.equals(srcName)) {
					try {
						Class<?> importedClass = Class.forName(pkg + '.' + srcName);
						if(importedClass == null) break;
						return importedClass;
					} catch (Exception e) {
						// Wildcard imports are probed silently, because the requested class may
						// simply not be in that package.
						if(!name.equals("*")) System.err.println(
								"Warning: Invalid import: " + name + " in " + pkg + ": " + e.getMessage());
					}
				}
				break;
			}
		}
		return null;
	}
	
	private void setValue(String val, boolean fire) {
		String pVal = value;
		value = val;
		ignoreEvents = true;
		// setText is skipped when the area already holds this text, so the document is not
		// replaced for nothing. val must not be null.
		if(!val.equals(area.getText()))
			area.setText(val);
		ignoreEvents = false;
		if(fire) {
			// This comparison also copes with the null value that is held before the first
			// setValue call.
			if(pVal == null ? value != null : !pVal.equals(value)) {
				flash(Color.GREEN);
				fireActionEvents();
			}
		}
	}
	
	@Override
	public void focusGained(FocusEvent e) {}

	/**
	 * Leaving the area commits its text, so edits reach listeners even without Ctrl+S.
	 */
	@Override
	public void focusLost(FocusEvent e) {
		if(!ignoreEvents) parseValue();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if(!ignoreEvents) parseValue();
	}

	private void parseValue() {
			setValue(area.getText(), true);
	}

	synchronized void color(Color color) {
		area.setBackground(color);
	}

	/**
	 * The area's background is set to the given color and a restore to origcolor is handed to
	 * flashThread.
	 */
	private void flash(Color color) {
		color(color);
		flashThread(new Runnable() {
			@Override
			public void run() {
				color(origcolor);
			}
		}, 33);
	}
	
	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String val) {
		setValue(val, false);
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		area.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		area.setEnabled(en);
	}
	
	@Override
	public boolean shouldGrowHeight() {
		return true;
	}

	@Override
	public void destroy() {
		// Only the focus listener is detached here; the cached area lives on with the script.
		super.destroy();
		area.removeFocusListener(this);
	}
}
