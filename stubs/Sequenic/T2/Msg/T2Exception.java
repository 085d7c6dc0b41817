/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Msg;

/**
 * Thrown when the engine cannot do what it is asked, e.g. load a trace file.
 */
public class T2Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public T2Exception(String message) {
		super(message);
	}
}
