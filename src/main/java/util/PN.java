package util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Parameter name: the label the editor shows for a constructor parameter, a parameter enum
 * constant or a settings field. Read at run time, see {@link SP#getParameterName()}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PN{
	String value();
}
