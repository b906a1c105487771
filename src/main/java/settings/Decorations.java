package settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotations on settings fields, read by DecoratedField to present and edit them.
 */
public class Decorations{
	/** The smallest allowed value. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Min{
		double value();
	}
	/** The largest allowed value. With Min, the field is edited with a slider. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Max{
		double value();
	}
	/** Text shown after the value, e.g. a unit. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Suffix{
		String value();
	}
	/** The values a slider snaps to, in ascending order. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Suggested{
		double[] value();
	}
	/** The name of a public one-argument method that sets the field on the live object and applies it. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface UseSetter{
		String value();
	}
	/** Display names for some values: value[i] is shown as name[i]. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface NamedValue{
		double[] value();
		String[] name();
	}
	/** The option only applies while the named field has the given value (booleans are 0 or 1, enums their ordinal). */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface DependsOn{
		String field();
		double value();
	}
	/** The live object keeps its value; the change takes effect on the next start. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface RequiresRestart{
	}
	/** Only the writable object is changed; the game copies the value to the live object itself when it can apply it. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface DelayedLive{
	}
}
