package util;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Special parameter: the annotations of one editable parameter (a constructor parameter or a
 * parameter enum constant), and the annotations that tell the editor how to edit it. The editor
 * reads them at run time, so all of them are retained at run time.
 */
public class SP{
	/** A String naming an .obj model in res/models. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface OBJ{
	}
	/** The value may not be null. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface NonNull{
	}
	/** A number that is an angle. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Angle{
	}
	/** A float[] that is a color. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Color{
	}
	/** A String naming an HPRF model. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface HPRF{
	}
	/** A String naming a texture. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Texture{
	}
	/** A vector that must have length 1. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Normalized{
	}
	/** A String holding Python code. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Python{
	}
	/** Only names that match the regular expression value are offered. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Filter{
		String value();
	}
	/** The parameter always has the given value, written as text, and cannot be edited. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Locked{
		String value();
	}
	/**
	 * A String[] edited as one text: the elements are shown joined by display and the text is cut
	 * into elements at matches of the regular expression split. Empty elements are dropped unless
	 * retainEmptyStrings is set.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Delimiters{
		String display();
		String split();
		boolean retainEmptyStrings();
	}
	/** A String naming an entry of the folder folder. */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface FileList{
		/** Which entries of the folder are offered. */
		enum FileTypes{
			FILES
		}
		FileTypes fileTypes();
		String folder();
	}

	private final Annotation[]annotations;

	/** @param annotations The annotations of the parameter; null for none. */
	public SP(final Annotation[]annotations){
		this.annotations=annotations==null?new Annotation[0]:annotations;
	}
	/** The annotation of the given type, or null. */
	public <A extends Annotation> A get(final Class<A> type){
		for(final Annotation a:annotations)
			if(type.isInstance(a))
				return type.cast(a);
		return null;
	}
	public boolean contains(final Class<? extends Annotation> type){
		return get(type)!=null;
	}
	/** The name from the {@link PN} annotation, or null. */
	public String getParameterName(){
		final PN pn=get(PN.class);
		return pn==null?null:pn.value();
	}
	/** The value of the {@link Locked} annotation, or null. */
	public String getLockedValue(){
		final Locked l=get(Locked.class);
		return l==null?null:l.value();
	}
}
