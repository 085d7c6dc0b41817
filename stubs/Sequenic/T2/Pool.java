/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2;

import java.util.ArrayList;

/**
 * The objects a trace makes, by the index at which they were put.
 */
public class Pool {

	private ArrayList<Object> _objects = new ArrayList<Object>();

	public Pool() {
	}

	/**
	 * @return The index of the object
	 */
	public int put(Object object) {
		_objects.add(object);
		return _objects.size() - 1;
	}

	public Object get(int index) {
		return _objects.get(index);
	}

	public int size() {
		return _objects.size();
	}

	public void reset() {
		_objects.clear();
	}
}
