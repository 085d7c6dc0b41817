/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.DataGen;

import java.util.Random;

/**
 * A random boolean that is true with a fixed probability.
 */
public class RandomBoolUniform {

	private double _probability;

	public RandomBoolUniform(double probability) {
		_probability = probability;
	}

	public boolean rndBool(Random rnd) {
		return rnd.nextDouble() < _probability;
	}
}
