/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Seq;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A test sequence: the creation of a target object, then steps on it.
 */
public class Trace implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Makes the target object, at the same pool index on every replay after a reset */
	public CREATE_OBJECT creation;
	public int indexOfTargetObj;
	public LinkedList<TraceStep> trace = new LinkedList<TraceStep>();
}
