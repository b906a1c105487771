package gui.typeEditors;

import graphics.GFX;

import gui.EditorUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import util.Calc;
import util.OwgEnum;
import util.SP;
import util.V3D;

/**
 * A panel that edits one value of type T. Listeners added with addActionListener are told when the
 * user commits a changed value; the event's source is the editor. Setting the value from code
 * never notifies them.
 * <p>
 * The static factories choose the editor for a parameter type and its {@link SP} annotations.
 */
public abstract class TypeEditor<T> extends JPanel {
	private static final long serialVersionUID = 8160839113575233502L;
	
	/** While true, fireActionEvents does nothing. */
	protected boolean doNotFireEvents = false;
	/** False once disableEditability was called: the subcomponents then stay disabled. */
	private boolean editable = true;
	private final ArrayList<ActionListener> actionListeners = new ArrayList<ActionListener>();
	
	public TypeEditor() {
		super(new BorderLayout());
	}
	
	public abstract T getValue();
	
	/** Shows the value without notifying the listeners. */
	public abstract void setValue(T val);
	
	public abstract void setToolTipTextToSubComponents(String text);
	
	public abstract void setSubComponentsEnabled(boolean en);
	
	/** setValue for callers that only have a TypeEditor&lt;?&gt;. The value must be a T. */
	@SuppressWarnings("unchecked")
	public void setObjectValue(Object val) {
		setValue((T) val);
	}
	
	/**
	 * The value as one line of text, which parseAndGetEditor reads back for the same type and
	 * annotations.
	 */
	public String getValueString() {
		T val = getValue();
		if(val == null)
			return "null";
		// toString of an enum may be overridden; the factory reads the constant's name.
		if(val instanceof Enum)
			return ((Enum<?>) val).name();
		return escape(val.toString());
	}
	
	/** Whether the editor wants the spare height of the panel it is in. */
	public boolean shouldGrowHeight() {
		return false;
	}
	
	/** Makes the editor read-only for good: later calls to setEnabled(true) do not undo this. */
	public void disableEditability() {
		editable = false;
		setSubComponentsEnabled(false);
	}
	
	/** Releases the listeners. The editor is not used after this. */
	public void destroy() {
		synchronized(actionListeners) {
			actionListeners.clear();
		}
	}
	
	public void addActionListener(ActionListener l) {
		synchronized(actionListeners) {
			actionListeners.add(l);
		}
	}
	
	/** Sends an ActionEvent with this editor as its source to every listener, unless doNotFireEvents is set. */
	protected void fireActionEvents() {
		if(doNotFireEvents)
			return;
		ActionListener[] ls;
		synchronized(actionListeners) {
			ls = actionListeners.toArray(new ActionListener[actionListeners.size()]);
		}
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "valueChanged");
		for(ActionListener l : ls)
			l.actionPerformed(e);
	}
	
	/** Runs r once on the Swing thread after delayMs milliseconds, e.g. to end a colour flash. */
	protected void flashThread(final Runnable r, int delayMs) {
		Timer t = new Timer(delayMs, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				r.run();
			}
		});
		t.setRepeats(false);
		t.start();
	}
	
	@Override
	public void setEnabled(boolean en) {
		super.setEnabled(en);
		setSubComponentsEnabled(en && editable);
	}
	
	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		setToolTipTextToSubComponents(text);
	}
	
	/** Escapes backslashes and line breaks so the text fits on one line. */
	static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	static String unescape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == '\\' && i + 1 < s.length()) {
				i++;
				c = s.charAt(i);
				if(c == 'n') b.append('\n');
				else if(c == 'r') b.append('\r');
				else b.append(c);
			}else
				b.append(c);
		}
		return b.toString();
	}
	
	/**
	 * Makes the editor for a constructor parameter of the given type.
	 * @param valueString A line saved by getValueString, or null for the type's default value.
	 * @param modifiers The parameter's annotations.
	 */
	public static TypeEditor<?> parseAndGetEditor(Class<?> type, String valueString, SP modifiers, EditorUI ui) {
		Object value = null;
		if(valueString != null) {
			try {
				value = parse(type, valueString, modifiers);
			}catch(RuntimeException e) {
				System.err.println("Warning: Could not parse \"" + valueString + "\" as " + type.getName() + 
						" (" + e + "), using the default value");
				value = null;
			}
		}
		if(value == null && !(type == String.class))
			value = getDefaultValue(type, modifiers);
		return getEditor(type, value, modifiers, ui);
	}
	
	private static Object parse(Class<?> type, String s, SP modifiers) {
		if(type == boolean.class || type == Boolean.class)
			return Boolean.parseBoolean(s.trim());
		if(type == int.class || type == Integer.class)
			return Integer.parseInt(s.trim());
		if(type == byte.class || type == Byte.class)
			return Byte.parseByte(s.trim());
		if(type == short.class || type == Short.class)
			return Short.parseShort(s.trim());
		if(type == float.class || type == Float.class)
			return Float.parseFloat(s.trim());
		if(type == double.class || type == Double.class)
			return Double.parseDouble(s.trim());
		if(type == String.class)
			return s.equals("null") ? null : unescape(s);
		if(s.equals("null"))
			return null;
		if(type.isEnum())
			return enumValue(type, s.trim());
		if(OwgEnum.isOwgEnum(type))
			return OwgEnumEditor.valueOf(type, s.trim());
		if(type == V3D.class)
			return V3DEditor.parse(s);
		if(type == float[].class)
			return ColorEditor.parseColor(s);
		if(type == String[].class)
			return StringArrayEditor.split(unescape(s), modifiers.get(SP.Delimiters.class));
		throw new IllegalArgumentException("No editor for " + type);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class<?> type, String name) {
		return Enum.valueOf((Class) type, name);
	}
	
	private static Object getDefaultValue(Class<?> type, SP modifiers) {
		if(type == boolean.class || type == Boolean.class)
			return false;
		if(type == int.class || type == Integer.class)
			return 0;
		if(type == byte.class || type == Byte.class)
			return (byte) 0;
		if(type == short.class || type == Short.class)
			return (short) 0;
		if(type == float.class || type == Float.class)
			return 0f;
		if(type == double.class || type == Double.class)
			return 0.0;
		if(type.isEnum())
			return type.getEnumConstants()[0];
		if(OwgEnum.isOwgEnum(type))
			return OwgEnum.getValue(type, 0);
		if(type == V3D.class)
			return modifiers.contains(SP.Normalized.class) ? V3D.Z.clone() : new V3D();
		if(type == float[].class)
			return GFX.WHITE.clone();
		if(type == String[].class)
			return new String[0];
		throw new IllegalArgumentException("No editor for " + type);
	}
	
	/**
	 * Makes the editor for a value of the given type. Primitive types and their boxes are treated
	 * alike.
	 * @param value The initial value. Only String and the array types may be null.
	 * @param modifiers The annotations of the parameter the value belongs to.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static TypeEditor<?> getEditor(Class<?> type, Object value, SP modifiers, EditorUI ui) {
		if(type == boolean.class || type == Boolean.class)
			return new BooleanEditor((Boolean) value);
		if(type == int.class || type == Integer.class)
			return new IntegerEditor((Integer) value);
		if(type == byte.class || type == Byte.class)
			return new ByteEditor((Byte) value);
		if(type == short.class || type == Short.class)
			return new ShortEditor((Short) value);
		if(type == float.class || type == Float.class)
			return new FloatEditor((Float) value, 1, modifiers.contains(SP.Angle.class));
		if(type == double.class || type == Double.class)
			return new DoubleEditor((Double) value, 1, modifiers.contains(SP.Angle.class));
		if(type == String.class)
			return getStringEditor((String) value, modifiers, ui);
		// Enum constants with a body have an anonymous subclass as their class.
		if(Enum.class.isAssignableFrom(type))
			return new EnumEditor((Enum) value);
		if(OwgEnum.isOwgEnum(type))
			return new OwgEnumEditor((OwgEnum<?>) value);
		if(type == V3D.class)
			return new V3DEditor((V3D) value, modifiers.contains(SP.Normalized.class), true, null);
		if(type == float[].class)
			return new ColorEditor((float[]) value);
		if(type == String[].class) {
			SP.Filter filter = modifiers.get(SP.Filter.class);
			return new StringArrayEditor((String[]) value, modifiers.get(SP.Delimiters.class), 
					filter == null ? null : filter.value());
		}
		throw new IllegalArgumentException("No editor for " + type);
	}
	
	/**
	 * Strings that name a model, texture or file choose from a list; other strings are typed in.
	 * SP.Filter narrows the list, or names the characters a typed string may not contain.
	 */
	private static TypeEditor<String> getStringEditor(String value, SP modifiers, EditorUI ui) {
		SP.Filter filterAnnotation = modifiers.get(SP.Filter.class);
		String filter = filterAnnotation == null ? null : filterAnnotation.value();
		boolean allowNull = !modifiers.contains(SP.NonNull.class);
		String[] choices = null;
		if(modifiers.contains(SP.OBJ.class))
			choices = ui.objStrings;
		else if(modifiers.contains(SP.HPRF.class))
			choices = GFX.getHPRFNames();
		else if(modifiers.contains(SP.Texture.class))
			choices = ui.textureStrings;
		else if(modifiers.contains(SP.FileList.class))
			choices = listFiles(modifiers.get(SP.FileList.class));
		if(choices == null)
			return new StringEditor(value, filter);
		if(filter != null)
			choices = Calc.filter(choices, filter);
		// A non-null string that has no saved value starts at the first choice.
		if(value == null && !allowNull && choices.length > 0)
			value = choices[0];
		return new StringConstantEditor(value, choices, allowNull);
	}
	
	private static String[] listFiles(SP.FileList fileList) {
		File[] files = new File(fileList.folder()).listFiles();
		if(files == null) {
			System.err.println("Warning: Could not list " + fileList.folder());
			return new String[0];
		}
		ArrayList<String> names = new ArrayList<String>();
		for(File f : files) {
			// FILES is the only kind of entry there is.
			if(f.isFile())
				names.add(f.getName());
		}
		String[] result = names.toArray(new String[names.size()]);
		Arrays.sort(result);
		return result;
	}
	
	/**
	 * The shared part of the editors that are one text field: Enter or leaving the field commits
	 * the text. A value that changed flashes green and notifies the listeners; text that cannot
	 * be parsed flashes red and is replaced by the current value. Up/Down change steppable values
	 * by one step and commit.
	 */
	static abstract class TextFieldEditor<V> extends TypeEditor<V> implements ActionListener, FocusListener {
		private static final long serialVersionUID = -4383012839572650178L;
		
		final JTextField field;
		final Color origcolor;
		V value;
		
		TextFieldEditor(V initialValue) {
			field = new JTextField(8);
			origcolor = field.getBackground();
			value = initialValue;
			field.setText(format(initialValue));
			add(field, BorderLayout.CENTER);
			field.addActionListener(this);
			field.addFocusListener(this);
			field.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if(e.getKeyCode() == KeyEvent.VK_UP)
						step(1);
					else if(e.getKeyCode() == KeyEvent.VK_DOWN)
						step(-1);
				}
			});
		}
		
		/** Reads typed text. Throws an exception for text that is not a valid value. */
		abstract V parse(String text);
		
		/** The text shown for a value. */
		abstract String format(V val);
		
		/** The value after n steps from val, or null if this editor has no steps. */
		V step(V val, int n) {
			return null;
		}
		
		private void step(int n) {
			if(!field.isEnabled() || !field.isEditable())
				return;
			V cur;
			try {
				cur = parse(field.getText());
			}catch(RuntimeException e) {
				cur = value;
			}
			V next = step(cur, n);
			if(next != null)
				setValue(next, true);
		}
		
		/** Whether two values are the same, so that a commit changes nothing. */
		boolean same(V a, V b) {
			return Calc.equals(a, b);
		}
		
		private void parseValue() {
			// Unchanged text keeps the value as it is, so a value shown rounded is not replaced.
			if(field.getText().equals(format(value)))
				return;
			V val;
			try {
				val = parse(field.getText());
			}catch(RuntimeException e) {
				flash(Color.RED);
				setValue(value, false);
				return;
			}
			setValue(val, true);
		}
		
		void setValue(V val, boolean fire) {
			V pVal = value;
			value = val;
			String text = format(val);
			if(!text.equals(field.getText()))
				field.setText(text);
			if(fire && !same(pVal, value)) {
				flash(Color.GREEN);
				fireActionEvents();
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			parseValue();
		}
		
		@Override
		public void focusGained(FocusEvent e) {}
		
		@Override
		public void focusLost(FocusEvent e) {
			parseValue();
		}
		
		synchronized void color(Color color) {
			field.setBackground(color);
		}
		
		void flash(Color color) {
			color(color);
			flashThread(new Runnable() {
				@Override
				public void run() {
					color(origcolor);
				}
			}, 33);
		}
		
		@Override
		public V getValue() {
			return value;
		}
		
		@Override
		public void setValue(V val) {
			setValue(val, false);
		}
		
		@Override
		public void setToolTipTextToSubComponents(String text) {
			field.setToolTipText(text);
		}
		
		@Override
		public void setSubComponentsEnabled(boolean en) {
			field.setEnabled(en);
		}
		
		@Override
		public void destroy() {
			super.destroy();
			field.removeFocusListener(this);
		}
	}
	
	/** A byte typed as a whole number. */
	static class ByteEditor extends TextFieldEditor<Byte> {
		private static final long serialVersionUID = 3003529617791830171L;
		
		ByteEditor(byte initialValue) {
			super(initialValue);
		}
		
		@Override
		Byte parse(String text) {
			return Byte.parseByte(text.trim());
		}
		
		@Override
		String format(Byte val) {
			return val.toString();
		}
		
		@Override
		Byte step(Byte val, int n) {
			return (byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, val + n));
		}
	}
	
	/** A short typed as a whole number. */
	static class ShortEditor extends TextFieldEditor<Short> {
		private static final long serialVersionUID = -1950357930367536393L;
		
		ShortEditor(short initialValue) {
			super(initialValue);
		}
		
		@Override
		Short parse(String text) {
			return Short.parseShort(text.trim());
		}
		
		@Override
		String format(Short val) {
			return val.toString();
		}
		
		@Override
		Short step(Short val, int n) {
			return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, val + n));
		}
	}
	
	/**
	 * A String[] shown as one text, its elements joined with SP.Delimiters.display and split again
	 * with SP.Delimiters.split. A display delimiter with a line break gives a text area, which
	 * commits when it loses focus.
	 */
	static class StringArrayEditor extends TypeEditor<String[]> implements ActionListener, FocusListener {
		private static final long serialVersionUID = -6393409618716244998L;
		
		final JTextComponent text;
		final Color origcolor;
		final String display;
		final String split;
		final boolean retainEmptyStrings;
		/** Characters matching this regex are removed from every element. May be null. */
		final String filter;
		String[] value;
		
		StringArrayEditor(String[] initialValue, SP.Delimiters delimiters, String filter) {
			display = delimiters == null ? ", " : delimiters.display();
			split = delimiters == null ? ",\\s*" : delimiters.split();
			retainEmptyStrings = delimiters == null ? false : delimiters.retainEmptyStrings();
			this.filter = filter;
			value = initialValue;
			if(display.contains("\n")) {
				JTextArea area = new JTextArea(4, 20);
				text = area;
				add(new JScrollPane(area), BorderLayout.CENTER);
			}else {
				JTextField field = new JTextField(20);
				field.addActionListener(this);
				text = field;
				add(field, BorderLayout.CENTER);
			}
			origcolor = text.getBackground();
			text.setText(join(initialValue));
			text.addFocusListener(this);
		}
		
		static String[] split(String s, SP.Delimiters delimiters) {
			String split = delimiters == null ? ",\\s*" : delimiters.split();
			boolean retain = delimiters == null ? false : delimiters.retainEmptyStrings();
			return split(s, split, retain, null);
		}
		
		private static String[] split(String s, String split, boolean retainEmptyStrings, String filter) {
			String[] parts = s.split(split, retainEmptyStrings ? -1 : 0);
			ArrayList<String> result = new ArrayList<String>();
			for(String p : parts) {
				if(filter != null)
					p = p.replaceAll(filter, "");
				if(retainEmptyStrings || !p.isEmpty())
					result.add(p);
			}
			return result.toArray(new String[result.size()]);
		}
		
		private String join(String[] val) {
			if(val == null)
				return "";
			StringBuilder b = new StringBuilder();
			for(int i = 0; i < val.length; i++) {
				if(i > 0) b.append(display);
				b.append(val[i]);
			}
			return b.toString();
		}
		
		private void parseValue() {
			String[] pVal = value;
			value = split(text.getText(), split, retainEmptyStrings, filter);
			String t = join(value);
			if(!t.equals(text.getText()))
				text.setText(t);
			if(!Arrays.equals(pVal, value)) {
				flash(Color.GREEN);
				fireActionEvents();
			}
		}
		
		synchronized void color(Color color) {
			text.setBackground(color);
		}
		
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
		public void actionPerformed(ActionEvent e) {
			parseValue();
		}
		
		@Override
		public void focusGained(FocusEvent e) {}
		
		@Override
		public void focusLost(FocusEvent e) {
			parseValue();
		}
		
		@Override
		public String[] getValue() {
			return value;
		}
		
		@Override
		public void setValue(String[] val) {
			value = val;
			text.setText(join(val));
		}
		
		@Override
		public String getValueString() {
			return value == null ? "null" : escape(join(value));
		}
		
		@Override
		public void setToolTipTextToSubComponents(String t) {
			text.setToolTipText(t);
		}
		
		@Override
		public void setSubComponentsEnabled(boolean en) {
			text.setEnabled(en);
		}
		
		@Override
		public boolean shouldGrowHeight() {
			return text instanceof JTextArea;
		}
		
		@Override
		public void destroy() {
			super.destroy();
			text.removeFocusListener(this);
		}
	}
	
	/**
	 * A colour as an RGBA float[]: the components are typed in separated by commas, or picked
	 * with the button. Every change makes a new array.
	 */
	public static class ColorEditor extends TextFieldEditor<float[]> {
		private static final long serialVersionUID = 2311316640707357123L;
		
		final JButton pickButton;
		
		public ColorEditor(float[] initialValue) {
			super(initialValue);
			pickButton = new JButton(" ");
			pickButton.setBackground(toColor(initialValue));
			pickButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Color c = JColorChooser.showDialog(ColorEditor.this, "Choose colour", toColor(value));
					if(c == null)
						return;
					float[] rgb = c.getRGBColorComponents(null);
					int len = value == null ? 4 : Math.max(3, value.length);
					float[] next = new float[len];
					System.arraycopy(rgb, 0, next, 0, 3);
					for(int i = 3; i < len; i++)
						next[i] = value == null ? 1 : value[i];
					setValue(next, true);
				}
			});
			add(pickButton, BorderLayout.EAST);
		}
		
		static float[] parseColor(String s) {
			String t = s.trim();
			if(t.isEmpty())
				return new float[0];
			String[] parts = t.split("\\s*,\\s*");
			float[] result = new float[parts.length];
			for(int i = 0; i < parts.length; i++)
				result[i] = Float.parseFloat(parts[i]);
			return result;
		}
		
		private static Color toColor(float[] c) {
			if(c == null || c.length < 3)
				return Color.WHITE;
			return new Color(clamp(c[0]), clamp(c[1]), clamp(c[2]));
		}
		
		private static float clamp(float f) {
			return Math.max(0, Math.min(1, f));
		}
		
		/** Typed text must keep the number of components, e.g. RGBA stays four. */
		@Override
		float[] parse(String text) {
			float[] c = parseColor(text);
			if(value != null && c.length != value.length)
				throw new IllegalArgumentException("Expected " + value.length + " components: " + text);
			return c;
		}
		
		@Override
		String format(float[] val) {
			if(val == null)
				return "";
			StringBuilder b = new StringBuilder();
			for(int i = 0; i < val.length; i++) {
				if(i > 0) b.append(", ");
				b.append(val[i]);
			}
			return b.toString();
		}
		
		@Override
		boolean same(float[] a, float[] b) {
			return Arrays.equals(a, b);
		}
		
		@Override
		void setValue(float[] val, boolean fire) {
			super.setValue(val, fire);
			if(pickButton != null)
				pickButton.setBackground(toColor(val));
		}
		
		@Override
		public String getValueString() {
			return value == null ? "null" : format(value);
		}
		
		@Override
		public void setSubComponentsEnabled(boolean en) {
			super.setSubComponentsEnabled(en);
			pickButton.setEnabled(en);
		}
		
		@Override
		public void setToolTipTextToSubComponents(String text) {
			super.setToolTipTextToSubComponents(text);
			pickButton.setToolTipText(text);
		}
	}
	
	/** Chooses a constant of an OwgEnum from a combo box. */
	static class OwgEnumEditor extends TypeEditor<OwgEnum<?>> implements ActionListener {
		private static final long serialVersionUID = -1261512106693213018L;
		
		final JComboBox<OwgEnum<?>> box;
		final Color origcolor;
		OwgEnum<?> value;
		boolean ignoreEvents = false;
		
		OwgEnumEditor(OwgEnum<?> initialValue) {
			Class<?> type = initialValue.getClass();
			int num = OwgEnum.getNumValues(type);
			OwgEnum<?>[] values = new OwgEnum<?>[num];
			for(int i = 0; i < num; i++)
				values[i] = OwgEnum.getValue(type, i);
			box = new JComboBox<OwgEnum<?>>(values);
			origcolor = box.getBackground();
			setValue(initialValue);
			add(box, BorderLayout.CENTER);
			box.addActionListener(this);
		}
		
		/** The constant of the OwgEnum type with the given name. */
		static OwgEnum<?> valueOf(Class<?> type, String name) {
			int num = OwgEnum.getNumValues(type);
			for(int i = 0; i < num; i++) {
				OwgEnum<?> v = OwgEnum.getValue(type, i);
				if(v.getName().equals(name))
					return v;
			}
			throw new IllegalArgumentException("No " + type.getSimpleName() + " named " + name);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if(ignoreEvents)
				return;
			OwgEnum<?> pVal = value;
			value = (OwgEnum<?>) box.getSelectedItem();
			if(pVal != value) {
				flash(Color.GREEN);
				fireActionEvents();
			}
		}
		
		synchronized void color(Color color) {
			box.setBackground(color);
		}
		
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
		public OwgEnum<?> getValue() {
			return value;
		}
		
		@Override
		public void setValue(OwgEnum<?> val) {
			value = val;
			ignoreEvents = true;
			box.setSelectedItem(val);
			ignoreEvents = false;
		}
		
		@Override
		public String getValueString() {
			return value.getName();
		}
		
		@Override
		public void setToolTipTextToSubComponents(String text) {
			box.setToolTipText(text);
		}
		
		@Override
		public void setSubComponentsEnabled(boolean en) {
			box.setEnabled(en);
		}
	}
}
