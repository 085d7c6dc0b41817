/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Seq;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import Sequenic.T2.Pool;

/**
 * A call of a constructor, whose object is put into the pool. The constructor is kept by its
 * class and parameter types, since Constructor is not serializable.
 */
public class CREATE_OBJECT extends MkValStep {

	private static final long serialVersionUID = 1L;

	private transient Constructor _constructor;
	private Class _class;
	private Class[] _paramTypes;
	private MkValStep[] _params;

	public CREATE_OBJECT(Constructor constructor, MkValStep[] params) {
		_constructor = constructor;
		_constructor.setAccessible(true);
		_class = constructor.getDeclaringClass();
		_paramTypes = constructor.getParameterTypes();
		_params = params;
	}

	public Object make(Pool pool) throws Exception {
		Object object = _constructor.newInstance(makeAll(_params, pool));
		pool.put(object);
		return object;
	}

	/**
	 * Makes the target object of a trace, which goes last into the pool, then checks the class
	 * invariants on it.
	 */
	public ExecResult MkTargetObject(Class CUT, Pool pool, List<Method> classINVs) {
		try {
			return ExecResult.of(null, make(pool), classINVs);
		} catch (Throwable e) {
			return ExecResult.of(e, null, classINVs);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			_constructor = _class.getDeclaredConstructor(_paramTypes);
			_constructor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new InvalidObjectException(e.toString());
		}
	}
}
