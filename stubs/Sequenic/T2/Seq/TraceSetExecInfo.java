/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Seq;

/**
 * Information on the execution of a set of traces.
 */
public class TraceSetExecInfo {

	/** When the execution started, in milliseconds */
	public long time;
}
