/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2;

/**
 * A base domain with numbers from -n to n.
 */
public class BaseDomainSmall extends BaseDomain {

	public BaseDomainSmall(int n) {
		super(n);
	}
}
