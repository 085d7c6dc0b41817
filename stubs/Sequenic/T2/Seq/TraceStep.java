/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Seq;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

import Sequenic.T2.Pool;

/**
 * A step of a trace, executed on the target object.
 */
public abstract class TraceStep implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Executes the step, then checks the class invariants on the target object.
	 */
	public ExecResult exec(Class CUT, Pool pool, Object targetObj, int stepIndex,
			List<Method> classINVs) {
		try {
			run(pool, targetObj);
		} catch (Throwable e) {
			return ExecResult.of(e, targetObj, classINVs);
		}
		return ExecResult.of(null, targetObj, classINVs);
	}

	protected abstract void run(Pool pool, Object targetObj) throws Exception;
}
