/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Seq;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;

import Sequenic.T2.Pool;

/**
 * A call of a method on a receiver, null for a static method. The method is kept by its class,
 * name and parameter types, since Method is not serializable.
 */
public class CALL_METHOD extends TraceStep {

	private static final long serialVersionUID = 1L;

	public transient Method method;
	private Class _class;
	private String _name;
	private Class[] _paramTypes;
	private MkValStep _receiver;
	private MkValStep[] _params;

	public CALL_METHOD(Method method, MkValStep receiver, MkValStep[] params) {
		this.method = method;
		method.setAccessible(true);
		_class = method.getDeclaringClass();
		_name = method.getName();
		_paramTypes = method.getParameterTypes();
		_receiver = receiver;
		_params = params;
	}

	protected void run(Pool pool, Object targetObj) throws Exception {
		Object receiver = _receiver == null ? null : _receiver.make(pool);
		method.invoke(receiver, MkValStep.makeAll(_params, pool));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			method = _class.getDeclaredMethod(_name, _paramTypes);
			method.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new InvalidObjectException(e.toString());
		}
	}
}
