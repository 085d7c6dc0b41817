/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Seq;

import Sequenic.T2.Pool;

/**
 * A fixed value: null, a box or a String.
 */
public class CONST extends MkValStep {

	private static final long serialVersionUID = 1L;

	private Object _value;

	public CONST(Object value) {
		_value = value;
	}

	public Object make(Pool pool) {
		return _value;
	}
}
