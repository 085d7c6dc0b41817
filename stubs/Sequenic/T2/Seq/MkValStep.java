/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Seq;

import java.io.Serializable;

import Sequenic.T2.Pool;

/**
 * A step that makes a value.
 */
public abstract class MkValStep implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Makes the value. Objects made by a constructor are put into the pool.
	 */
	public abstract Object make(Pool pool) throws Exception;

	static Object[] makeAll(MkValStep[] steps, Pool pool) throws Exception {
		Object[] values = new Object[steps.length];
		for (int i = 0; i < steps.length; i++) {
			values[i] = steps[i].make(pool);
		}
		return values;
	}
}
