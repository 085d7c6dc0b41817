/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Seq;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The result of executing a step.
 */
public class ExecResult {

	private boolean _violating;

	private ExecResult(boolean violating) {
		_violating = violating;
	}

	/**
	 * True when the step threw an AssertionError or a class invariant failed after it.
	 */
	public boolean isAsmOrReqViolating() {
		return _violating;
	}

	/**
	 * The result of a step that threw thrown, or null when it returned normally. Any exception
	 * other than an AssertionError is a normal result. The class invariants are then checked on the
	 * target object, when there is one; an invariant that does not return true fails.
	 */
	static ExecResult of(Throwable thrown, Object targetObj, List<Method> classINVs) {
		while (thrown instanceof InvocationTargetException) {
			thrown = thrown.getCause();
		}
		if (thrown instanceof AssertionError) return new ExecResult(true);
		if (targetObj != null) {
			for (Method inv : classINVs) {
				try {
					if (!Boolean.TRUE.equals(inv.invoke(targetObj))) return new ExecResult(true);
				} catch (Exception e) {
					return new ExecResult(true);
				}
			}
		}
		return new ExecResult(false);
	}
}
