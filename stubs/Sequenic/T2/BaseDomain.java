/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2;

import java.util.Random;

/**
 * The values the engine picks for primitive types, their boxes and String: numbers from -range
 * to range, and strings of at most range (and at most 10) lowercase letters.
 */
public class BaseDomain {

	private int _range;

	public BaseDomain(int range) {
		_range = range;
	}

	/**
	 * @return A random value of the type, or null when the type is not a base type
	 */
	public Object rndValue(Class type, Random rnd) {
		int i = rnd.nextInt(2 * _range + 1) - _range;
		if (type == int.class || type == Integer.class) return i;
		if (type == long.class || type == Long.class) return (long) i;
		if (type == short.class || type == Short.class) return (short) i;
		if (type == byte.class || type == Byte.class) return (byte) i;
		if (type == double.class || type == Double.class) return i + rnd.nextDouble();
		if (type == float.class || type == Float.class) return i + rnd.nextFloat();
		if (type == boolean.class || type == Boolean.class) return rnd.nextBoolean();
		if (type == char.class || type == Character.class) return (char) ('a' + rnd.nextInt(26));
		if (type == String.class) {
			StringBuilder builder = new StringBuilder();
			int length = rnd.nextInt(Math.min(_range, 10) + 1);
			for (int j = 0; j < length; j++) {
				builder.append((char) ('a' + rnd.nextInt(26)));
			}
			return builder.toString();
		}
		return null;
	}
}
