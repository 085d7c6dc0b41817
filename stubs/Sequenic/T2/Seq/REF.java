/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Seq;

import Sequenic.T2.Pool;

/**
 * The pool's object at an index.
 */
public class REF extends MkValStep {

	private static final long serialVersionUID = 1L;

	private int _index;

	public REF(int index) {
		_index = index;
	}

	public Object make(Pool pool) {
		return pool.get(_index);
	}
}
