/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2;

/**
 * The narrowest base domain: numbers from -1 to 1, strings of at most one letter.
 */
public class BaseDomain0 extends BaseDomain {

	public BaseDomain0() {
		super(1);
	}
}
