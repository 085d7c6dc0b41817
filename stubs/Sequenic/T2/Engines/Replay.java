/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Engines;

public class Replay {

	/**
	 * @return A new instance of the class made by its no-argument constructor, or null when none
	 *         can be made
	 */
	public static Object mkAnInstance(String className) {
		try {
			return Class.forName(className).getConstructor().newInstance();
		} catch (Exception e) {
			return null;
		}
	}
}
