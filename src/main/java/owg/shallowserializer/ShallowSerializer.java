package owg.shallowserializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads and writes the public fields of an object as a plain text file, one {@code name=value} line per field.
 * Public fields that are static, transient or final are left out. Lines starting with # are comments: the
 * {@link Comment} of a field is written above it, and {@link PrintEnumConstants} adds the possible values of an enum.
 * <p>
 * Values: primitives and their boxes, Strings, enums (by constant name), arrays of these (comma separated) and any
 * other class through its String constructor and toString. In Strings, backslash, line breaks and (inside arrays)
 * commas are escaped with a backslash. A null value is written as a commented-out line, {@code #name=}.
 * <p>
 * Reading never fails: a missing file gives an object with the class's defaults (its no-arg constructor), and a bad
 * or unknown line is reported and skipped, so that field keeps its default.
 */
public class ShallowSerializer<T> {
	/** Comment text written above the field. May span several lines. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Comment {
		String value();
	}
	
	/** On an enum field: lists the enum's constants in the field's comment. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface PrintEnumConstants {
	}
	
	private final Class<T> type;
	private final Constructor<T> constructor;
	private final LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();
	
	public ShallowSerializer(Class<T> type) {
		this.type = type;
		try {
			constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(type + " has no no-arg constructor", e);
		}
		// Superclass fields first; a field hiding one of the same name takes its place.
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
			hierarchy.add(0, c);
		for (Class<?> c : hierarchy) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !Modifier.isFinal(mod)) {
					f.setAccessible(true);
					fields.put(f.getName(), f);
				}
			}
		}
	}
	
	/** Reads the file with the given name, see {@link #read(File)}. */
	public T read(String fileName) {
		return read(new File(fileName));
	}
	
	/**
	 * Returns a new object with the values from the file. Fields the file does not set, or sets badly, keep their
	 * defaults; a missing or unreadable file gives the defaults.
	 */
	public T read(File file) {
		T obj = newInstance();
		if (!file.isFile()) {
			System.out.println("No " + file + ", using default " + type.getSimpleName());
			return obj;
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			int lineNumber = 0;
			while ((line = in.readLine()) != null) {
				lineNumber++;
				String trimmed = line.trim();
				if (trimmed.isEmpty() || trimmed.startsWith("#"))
					continue;
				int eq = trimmed.indexOf('=');
				Field f = eq == -1 ? null : fields.get(trimmed.substring(0, eq).trim());
				if (f == null) {
					System.err.println("Warning: " + file + ":" + lineNumber + ": no " + type.getSimpleName() + " field for \"" + trimmed + "\"");
					continue;
				}
				try {
					f.set(obj, parse(f.getType(), trimmed.substring(eq + 1).trim()));
				} catch (Exception e) {
					System.err.println("Warning: " + file + ":" + lineNumber + ": bad value for " + f.getName() + ", keeping the default: " + e);
				}
			}
		} catch (IOException e) {
			System.err.println("Warning: could not read " + file + ": " + e);
		}
		return obj;
	}
	
	/** Writes the fields of obj to the file with the given name. Errors are reported, not thrown. */
	public void write(String fileName, T obj) {
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
			boolean first = true;
			for (Field f : fields.values()) {
				if (!first)
					out.println();
				first = false;
				Comment comment = f.getAnnotation(Comment.class);
				if (comment != null) {
					for (String s : comment.value().split("\n"))
						out.println(s.isEmpty() ? "#" : "# " + s);
				}
				if (f.isAnnotationPresent(PrintEnumConstants.class)) {
					Class<?> e = f.getType().isArray() ? f.getType().getComponentType() : f.getType();
					if (e.isEnum()) {
						StringBuilder sb = new StringBuilder("# Possible values: ");
						Object[] constants = e.getEnumConstants();
						for (int i = 0; i < constants.length; i++)
							sb.append(i == 0 ? "" : ", ").append(((Enum<?>) constants[i]).name());
						out.println(sb);
					}
				}
				Object value = f.get(obj);
				if (value == null)
					out.println("#" + f.getName() + "=");
				else
					out.println(f.getName() + "=" + format(value, false));
			}
		} catch (IOException | IllegalAccessException e) {
			System.err.println("Warning: could not write " + fileName + ": " + e);
		}
	}
	
	/**
	 * Returns a new object whose fields hold copies of obj's (made through the text form, so mutable values are not
	 * shared). A value that does not survive the text form keeps its default.
	 */
	public T copy(T obj) {
		T r = newInstance();
		for (Field f : fields.values()) {
			try {
				Object value = f.get(obj);
				f.set(r, value == null ? null : parse(f.getType(), format(value, false)));
			} catch (Exception e) {
				System.err.println("Warning: could not copy " + type.getSimpleName() + "." + f.getName() + ", keeping the default: " + e);
			}
		}
		return r;
	}
	
	private T newInstance() {
		try {
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create " + type, e);
		}
	}
	
	private static String format(Object value, boolean inArray) {
		if (value instanceof String || value instanceof Character)
			return escape(value.toString(), inArray);
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		if (value.getClass().isArray()) {
			StringBuilder sb = new StringBuilder();
			int n = Array.getLength(value);
			for (int i = 0; i < n; i++) {
				Object e = Array.get(value, i);
				sb.append(i == 0 ? "" : ",").append(e == null ? "" : format(e, true));
			}
			return sb.toString();
		}
		return value.toString();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object parse(Class<?> c, String text) throws Exception {
		if (c == String.class)
			return unescape(text);
		if (c.isArray()) {
			List<String> parts = splitArray(text);
			Object array = Array.newInstance(c.getComponentType(), parts.size());
			for (int i = 0; i < parts.size(); i++)
				Array.set(array, i, parse(c.getComponentType(), parts.get(i).trim()));
			return array;
		}
		if (c == boolean.class || c == Boolean.class) {
			if (text.equalsIgnoreCase("true"))
				return Boolean.TRUE;
			if (text.equalsIgnoreCase("false"))
				return Boolean.FALSE;
			throw new IllegalArgumentException("Not a boolean: " + text);
		}
		if (c == int.class || c == Integer.class)
			return Integer.valueOf(text);
		if (c == long.class || c == Long.class)
			return Long.valueOf(text);
		if (c == short.class || c == Short.class)
			return Short.valueOf(text);
		if (c == byte.class || c == Byte.class)
			return Byte.valueOf(text);
		if (c == float.class || c == Float.class)
			return Float.valueOf(text);
		if (c == double.class || c == Double.class)
			return Double.valueOf(text);
		if (c == char.class || c == Character.class) {
			String s = unescape(text);
			if (s.length() != 1)
				throw new IllegalArgumentException("Not a single character: " + text);
			return Character.valueOf(s.charAt(0));
		}
		if (c.isEnum())
			return Enum.valueOf((Class) c, text);
		try {
			return c.getConstructor(String.class).newInstance(text);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
	
	private static String escape(String s, boolean inArray) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case ',': sb.append(inArray ? "\\," : ","); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/** Undoes {@link #escape}; a backslash before any other character is kept as it is. */
	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\\' && i + 1 < s.length()) {
				char next = s.charAt(i + 1);
				if (next == '\\' || next == ',') {
					sb.append(next);
					i++;
					continue;
				} else if (next == 'n') {
					sb.append('\n');
					i++;
					continue;
				} else if (next == 'r') {
					sb.append('\r');
					i++;
					continue;
				}
			}
			sb.append(ch);
		}
		return sb.toString();
	}
	
	/** Splits at commas that are not escaped; the parts stay escaped. Empty text is an empty array. */
	private static List<String> splitArray(String text) {
		List<String> parts = new ArrayList<String>();
		if (text.isEmpty())
			return parts;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\')
				i++;
			else if (ch == ',') {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}
}
