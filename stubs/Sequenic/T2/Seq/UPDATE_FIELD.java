/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Seq;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import Sequenic.T2.Pool;

/**
 * An assignment of a value to a field of the target object. The field is kept by its class and
 * name, since Field is not serializable.
 */
public class UPDATE_FIELD extends TraceStep {

	private static final long serialVersionUID = 1L;

	public transient Field field;
	private Class _class;
	private String _name;
	private MkValStep _value;

	public UPDATE_FIELD(Field field, MkValStep value) {
		this.field = field;
		field.setAccessible(true);
		_class = field.getDeclaringClass();
		_name = field.getName();
		_value = value;
	}

	protected void run(Pool pool, Object targetObj) throws Exception {
		field.set(Modifier.isStatic(field.getModifiers()) ? null : targetObj, _value.make(pool));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			field = _class.getDeclaredField(_name);
			field.setAccessible(true);
		} catch (NoSuchFieldException e) {
			throw new InvalidObjectException(e.toString());
		}
	}
}
