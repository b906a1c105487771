package settings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import menu.Configurable;

import owg.shallowserializer.ShallowSerializer;

import util.PN;

/**
 * One public field of a settings object, with the information from its annotations. Edits go to the writable
 * object, which is the one that gets saved, and (unless the field is RequiresRestart or DelayedLive) to the live
 * object the game is using, through the UseSetter method if there is one.
 * <p>
 * Numeric view of a value: booleans are 0 or 1, enums their ordinal, numbers their value.
 */
public class DecoratedField implements Configurable{
	private final Object writableTarget, liveTarget;
	private final Field field;
	/** If true, only the field values are set: the live object is not updated and no setter runs. */
	private final boolean fieldsOnly;
	
	/** The type of the field. */
	public final Class<?> type;
	/** The display name (@PN, or the field name). */
	public final String name;
	/** The description (@ShallowSerializer.Comment), or null. */
	public final String comment;
	/** The allowed range; unbounded sides are infinite. */
	public final double min, max;
	/** The values to snap to (@Decorations.Suggested), or null. */
	public final double[] suggestions;
	public final boolean requiresRestart;
	private final boolean delayedLive;
	private final String suffix;
	private final Decorations.NamedValue namedValue;
	private final Decorations.DependsOn dependsOn;
	private final Method setter;
	
	public DecoratedField(Object writableTarget,Object liveTarget,Field f){
		this(writableTarget,liveTarget,f,false);
	}
	/**
	 * @param fieldsOnly true where the game is not running (the settings editor): values are assigned to the
	 * fields only, and no setter is called.
	 */
	public DecoratedField(Object writableTarget,Object liveTarget,Field f,boolean fieldsOnly){
		this.writableTarget=writableTarget;
		this.liveTarget=liveTarget;
		this.field=f;
		this.fieldsOnly=fieldsOnly;
		this.type=f.getType();
		PN pn=f.getAnnotation(PN.class);
		this.name=pn==null?f.getName():pn.value();
		ShallowSerializer.Comment c=f.getAnnotation(ShallowSerializer.Comment.class);
		this.comment=c==null?null:c.value();
		Decorations.Min mi=f.getAnnotation(Decorations.Min.class);
		Decorations.Max ma=f.getAnnotation(Decorations.Max.class);
		this.min=mi==null?Double.NEGATIVE_INFINITY:mi.value();
		this.max=ma==null?Double.POSITIVE_INFINITY:ma.value();
		Decorations.Suggested s=f.getAnnotation(Decorations.Suggested.class);
		this.suggestions=s==null?null:s.value();
		this.requiresRestart=f.isAnnotationPresent(Decorations.RequiresRestart.class);
		this.delayedLive=f.isAnnotationPresent(Decorations.DelayedLive.class);
		Decorations.Suffix suf=f.getAnnotation(Decorations.Suffix.class);
		this.suffix=suf==null?"":suf.value();
		this.namedValue=f.getAnnotation(Decorations.NamedValue.class);
		this.dependsOn=f.getAnnotation(Decorations.DependsOn.class);
		Decorations.UseSetter us=f.getAnnotation(Decorations.UseSetter.class);
		if(us==null){
			this.setter=null;
		}else{
			try{
				this.setter=f.getDeclaringClass().getMethod(us.value(),type);
			}catch(NoSuchMethodException e){
				throw new IllegalArgumentException("No setter "+us.value()+"("+type.getSimpleName()+") for "+f,e);
			}
		}
	}
	
	/** Whether the field has both a Min and a Max. */
	public boolean hasRange(){
		return !Double.isInfinite(min)&&!Double.isInfinite(max);
	}
	
	public Object getWritableValue(){
		return get(field,writableTarget);
	}
	
	/** The numeric view of the writable value; NaN for values that have none. */
	public double getWritableDouble(){
		return toDouble(getWritableValue());
	}
	
	/** Sets the value from its numeric view: integers are rounded, enums picked by ordinal. */
	public void setDoubleValue(double value){
		set(fromDouble(value));
	}
	
	/** Sets the writable value, and the live one where the field allows it. */
	public void set(Object value){
		try{
			field.set(writableTarget,value);
			if(!fieldsOnly&&!requiresRestart&&!delayedLive){
				if(setter!=null)
					setter.invoke(liveTarget,value);
				else if(liveTarget!=writableTarget)
					field.set(liveTarget,value);
			}
		}catch(IllegalAccessException e){
			throw new RuntimeException(e);
		}catch(InvocationTargetException e){
			if(e.getCause() instanceof RuntimeException)
				throw (RuntimeException)e.getCause();
			throw new RuntimeException(e.getCause());
		}
	}
	
	/**
	 * The writable value as shown to the user: a NamedValue name if one matches, else numbers with the suffix
	 * and enums by name. Booleans give an empty string (they are shown as a check box).
	 */
	public String writableValueString(){
		Object value=getWritableValue();
		if(namedValue!=null){
			double d=toDouble(value);
			for(int i=0;i<namedValue.value().length&&i<namedValue.name().length;i++){
				if(namedValue.value()[i]==d)
					return namedValue.name()[i];
			}
		}
		if(value instanceof Boolean)
			return "";
		if(value instanceof Number)
			return new DecimalFormat("0.##",DecimalFormatSymbols.getInstance(Locale.ROOT)).format(((Number)value).doubleValue())+suffix;
		return String.valueOf(value)+suffix;
	}
	
	/** Whether the field named by DependsOn has the required value (always true without DependsOn). */
	public boolean isDependencyMet(){
		if(dependsOn==null)
			return true;
		try{
			Field other=writableTarget.getClass().getField(dependsOn.field());
			return toDouble(get(other,writableTarget))==dependsOn.value();
		}catch(NoSuchFieldException e){
			throw new IllegalArgumentException("DependsOn names no field "+dependsOn.field()+" in "+writableTarget.getClass(),e);
		}
	}
	
	private Object fromDouble(double v){
		if(type==boolean.class||type==Boolean.class)
			return v!=0;
		if(type.isEnum())
			return type.getEnumConstants()[(int)Math.round(v)];
		if(type==int.class||type==Integer.class)
			return (int)Math.round(v);
		if(type==long.class||type==Long.class)
			return Math.round(v);
		if(type==short.class||type==Short.class)
			return (short)Math.round(v);
		if(type==byte.class||type==Byte.class)
			return (byte)Math.round(v);
		if(type==float.class||type==Float.class)
			return (float)v;
		if(type==double.class||type==Double.class)
			return v;
		throw new UnsupportedOperationException(field+" has no numeric value");
	}
	
	private static double toDouble(Object value){
		if(value instanceof Boolean)
			return ((Boolean)value)?1:0;
		if(value instanceof Enum)
			return ((Enum<?>)value).ordinal();
		if(value instanceof Number)
			return ((Number)value).doubleValue();
		return Double.NaN;
	}
	
	private static Object get(Field f,Object target){
		try{
			return f.get(target);
		}catch(IllegalAccessException e){
			throw new RuntimeException(e);
		}
	}
}
