/*
 * Replays analysed T2 traces step by step against the class under test, rewrites selected steps,
 * and keeps each replay that hit an assertion or requirement violation. Each public entry walks
 * the TraceStepAnalysis list of a TraceAnalysis in order. Chosen method-call steps go through
 * modifyAndExecuteStep, which passes the target object as an argument, or through
 * updateFieldsAndExecStep, which assigns fields first; every other step goes through executeStep.
 * All helpers append the steps they run to the shared _traceSteps list, which each entry resets at
 * its start, so entries must not overlap on one instance. A faulty replay overwrites the original
 * Trace's step list and is queued in _faultyTraces.
 */
package t2ext.trace;

import Sequenic.T2.Engines.BaseEngine;
import Sequenic.T2.Seq.CALL_METHOD;
import Sequenic.T2.Seq.ExecResult;
import Sequenic.T2.Seq.MkValStep;
import Sequenic.T2.Seq.REF;
import Sequenic.T2.Seq.Trace;
import Sequenic.T2.Seq.TraceStep;
import Sequenic.T2.Seq.UPDATE_FIELD;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import t2ext.trace.utils.TraceAnalysis;
import t2ext.trace.utils.TraceStepAnalysis;

public class TraceModifier {

	private BaseEngine _baseEngine;
	/**
	 * Accumulates across every entry call, and the getter hands out this same list, so callers see
	 * later additions.
	 */
	private LinkedList<Trace> _faultyTraces;
	/**
	 * Result flag of the last updateFieldsAndExecStep call, read by modifyTraceWithFieldUpdates
	 * right after that call returns.
	 */
	private boolean _faultyFieldUpdate;
	/**
	 * Steps of the replay in progress, in execution order; a step that executeStep or
	 * modifyAndExecuteStep finds violating is left out, while later steps are still run and added.
	 */
	private LinkedList<TraceStep> _traceSteps;
	
	public TraceModifier(BaseEngine baseEngine){
		_baseEngine = baseEngine;
		_faultyTraces = new LinkedList<Trace>();
	}
	
	public LinkedList<Trace> getFaultyTraces(){
		return _faultyTraces;
	}
	
 	/**
	 * Creates a trace modification by replacing a parameter that is
	 * of the same type of the target object by the original target
	 * object. Then it executes the modified trace.
	 */
	public void modifyAndExecuteTraceChangingCurrentMethodParams(TraceAnalysis traceAnalysis, String methodName){
		Trace trace = traceAnalysis.getTrace();
		int counter = 0;
		boolean faulty = false;
		boolean faultyAux = false;
		_traceSteps = new LinkedList<TraceStep>();
		
		// counter is the step position handed to exec and advances once per analysed step.
		for(TraceStepAnalysis tsa : traceAnalysis.getSteps()){
			if(tsa.isCallMethod() && tsa.getMethodName().equals(methodName)){
				faultyAux = modifyAndExecuteStep(tsa,trace,counter);
				// Latches faulty once any step violates, so later clean steps cannot clear it.
				if(faultyAux && !faulty){
					faulty = true;
				}
			}else{
				faultyAux = executeStep(tsa,trace,counter);
				if(faultyAux && !faulty){
					faulty = true;
				}
			}
			counter++;
		}
		// The same Trace object is kept and only its step list is swapped for the replayed one, so
		// the analysis's trace now refers to the modified steps.
		if(faulty){
			trace.trace = _traceSteps;
			_faultyTraces.add(trace);
		}
	}
	
	
 	/**
	 * Creates a trace modification by replacing a parameter that is
	 * of the same type of the target object by the original target
	 * object. Then it executes the modified trace.
	 */
	public void modifyAndExecuteTraceChangingCurrentMethodParamsForBestID(TraceAnalysis traceAnalysis, Integer bestPathId, String methodName, boolean checkSpec, Integer pathToFind){
		Trace trace = traceAnalysis.getTrace();
		int counter = 0;
		_traceSteps = new LinkedList<TraceStep>();
		boolean faulty = false;
		boolean faultyAux = false;
		
		for(TraceStepAnalysis tsa : traceAnalysis.getSteps()){
			boolean found = false;
			// checkSpec selects which recorded id list of the step must contain bestPathId; a step
			// with no recorded ids never matches.
			if(checkSpec){
				found = tsa.getSpecPathIds().contains(bestPathId);
			}else{
				found = tsa.getPathIds().contains(bestPathId);
			}
			// Only calls to methodName that lie on bestPathId are rewritten; e.g. with bestPathId
			// 3, a call whose ids are [1, 3] is modified and one with [2] is replayed as recorded.
			if(tsa.isCallMethod() && tsa.getMethodName().equals(methodName) && found){

				faultyAux = modifyAndExecuteStep(tsa,trace,counter);
				if(faultyAux && !faulty){
					faulty = true;
				}
			}else{
				faultyAux = executeStep(tsa,trace,counter);
				if(faultyAux && !faulty){
					faulty = true;
				}
			}
			counter++;
		}
	
		if(faulty){
			trace.trace = _traceSteps;
			_faultyTraces.add(trace);
		}
	}
	
	
	/**
	 * Creates a trace modification by replacing, in every method call step,
	 * a parameter that is of the same type of the target object by the
	 * original target object. Then it executes the modified trace.
	 */
	public void modifyAndExecCompleteTrace(TraceAnalysis traceAnalysis){
		Trace trace = traceAnalysis.getTrace();
		int counter = 0;
		_traceSteps = new LinkedList<TraceStep>();
		boolean faulty = false;
		boolean faultyAux = false;
		
		for(TraceStepAnalysis tsa : traceAnalysis.getSteps()){
			// Every call step is rewritten regardless of its method name; non-call steps replay
			// unchanged.
			if(tsa.isCallMethod()){
				faultyAux = modifyAndExecuteStep(tsa,trace,counter);
				if(faultyAux && !faulty){
					faulty = true;
				}
			}else{
				faultyAux = executeStep(tsa,trace,counter);
				if(faultyAux && !faulty){
					faulty = true;
				}
			}
			counter++;
		}
		if(faulty){
			trace.trace = _traceSteps;
			_faultyTraces.add(trace);
		}
	}
	
	/**
	 * Runs the recorded step unchanged against the step's own pool and target object and returns
	 * true on a violation, in which case the step is not appended to _traceSteps.
	 */
	private boolean executeStep(TraceStepAnalysis tsa, Trace trace, int counter){
		TraceStep step = tsa.getTraceStep();
		ExecResult stepResult = step.exec(_baseEngine.CUT, tsa.getPool(), tsa.getTargetObject(), counter, _baseEngine.allClassINVs);
		if(stepResult.isAsmOrReqViolating()) { 
			printViolatingTrace();
			return true;
		} 
		_traceSteps.add(step);
		return false;
	}

	/**
	 * Uniform pick from s, or null when s is empty.
	 */
	private <T> T getRndElem(Random rnd, List<T> s) {
	    if (s.isEmpty()) { return null; }
	    return s.get(rnd.nextInt(s.size()));
	}
	
	/**
	 * Builds a fresh CALL_METHOD for the step's method and runs it, returning true on a violation
	 * without appending the step, otherwise appending it.
	 */
	private boolean modifyAndExecuteStep(TraceStepAnalysis tsa, Trace trace, int counter){
		Random rnd = _baseEngine.rnd;
		int whichParam = -1;
		Class[] paramTypes = tsa.getMethod().getParameterTypes();
		LinkedList<Integer> possiblePlaces = new LinkedList<Integer>();
		// A slot qualifies when the class under test is a subtype of its declared type, so for
		// foo(int, CUT, Object) the possible places are [1, 2].
		for (int i=0; i< paramTypes.length; i++) {
			if (paramTypes[i].isAssignableFrom(_baseEngine.CUT)) {
				possiblePlaces.add(i);
			}
		}
		// This guard matters because unboxing the null that getRndElem returns for an empty list
		// into the int whichParam would throw; without a slot whichParam stays -1.
		if (!possiblePlaces.isEmpty()) {
			whichParam = getRndElem(rnd, possiblePlaces);
		}
		
		MkValStep[] params = new MkValStep[paramTypes.length];
		for (int i=0; i< params.length; i++) {
			if (i == whichParam) {
				// The chosen slot refers back to the trace's target object by its pool index;
				// every other argument is generated anew.
				params[i] = new REF(trace.indexOfTargetObj);
			}else {
				params[i] = _baseEngine.META_mkObject(paramTypes[i], 1,true);
			}
		}
		
		TraceStep step = null;
		MkValStep receiver = null;
		// With no slot for the target object, the target becomes the receiver; otherwise a new
		// receiver of the declaring class is generated and the target is passed as the argument.
		if (whichParam < 0) {
			receiver = new REF(trace.indexOfTargetObj);
		}else {
			receiver = _baseEngine.META_mkObject(tsa.getMethod().getDeclaringClass(),0,false);
		}
		
		// Static methods take no receiver, so the receiver built above is dropped.
		if (Modifier.isStatic(tsa.getMethod().getModifiers())) {
			step = new CALL_METHOD(tsa.getMethod(),null,params);
		}else {
			step = new CALL_METHOD(tsa.getMethod(),receiver,params);
		}
		
		ExecResult stepResult = step.exec(_baseEngine.CUT, tsa.getPool(), tsa.getTargetObject(), counter, _baseEngine.allClassINVs);
		if(stepResult.isAsmOrReqViolating()) { 
			printViolatingTrace();
			return true;
		} 
		_traceSteps.add(step);
		
		return false;
	}
	
	/**
	 * Only reports to standard output; the faulty trace itself is collected by the entry methods.
	 */
	private void printViolatingTrace(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("++++++++++++++++++++++++++++++++++++++++++++++++++ \n");
		buffer.append("A violating trace was found! \n");
		buffer.append("Rerun T2 with the --regress option to see a full report \n");
		buffer.append("++++++++++++++++++++++++++++++++++++++++++++++++++ \n");
		System.out.println(buffer.toString());
	}

	/**
	 * Replays the trace, and before each call to the named method whose step has seen fewer
	 * modified fields than the analysis knows, assigns values to the missing fields via
	 * updateFieldsAndExecStep.
	 */
	public void modifyTraceWithFieldUpdates(TraceAnalysis traceAnalysis, String name) {
		Trace trace = traceAnalysis.getTrace();
		int counter = 0;
		_traceSteps = new LinkedList<TraceStep>();
		boolean faulty = false;
		boolean faultyAux = false;
		
		for(TraceStepAnalysis tsa : traceAnalysis.getSteps()){
			if(tsa.isCallMethod() && tsa.getMethodName().equals(name)){
				// Call steps got their field list from TraceAnalysis.addToSteps; steps already
				// covering all known fields replay unchanged.
				if(tsa.getFields().size() < traceAnalysis.getFields().size()){
					// counter is replaced by the returned value so the inserted update steps shift
					// the positions of all later steps.
					counter = updateFieldsAndExecStep(traceAnalysis, tsa, counter);
					if(_faultyFieldUpdate){
						faulty = true;
					}
				}else{
					faultyAux = executeStep(tsa,trace,counter);
					if(faultyAux && !faulty){
						faulty = true;
					}
				}
			}else{
				faultyAux = executeStep(tsa,trace,counter);
				if(faultyAux && !faulty){
					faulty = true;
				}
			}
			
			counter++;
		}
		if(faulty){
			trace.trace = _traceSteps;
			_faultyTraces.add(trace);
		}
	}

	/**
	 * Assigns a newly generated value to every field that the step has not
	 * yet modified, then executes the step itself.
	 * @return the step counter after the added field updates
	 */
	private int updateFieldsAndExecStep(TraceAnalysis traceAnalysis, TraceStepAnalysis tsa, int currentCounter) {
		// Reset so a flag from an earlier call does not carry into this one.
		_faultyFieldUpdate = false;
		int counter = currentCounter;
		Iterator<Field> iterator = traceAnalysis.getFields().iterator();
		while(iterator.hasNext()){
			Field field = iterator.next();
			// Fields already in the step's list are skipped; each other field gets one
			// UPDATE_FIELD with a generated value of the field's type.
			if(tsa.getFields().contains(field)){
				continue;
			}
			UPDATE_FIELD updateField = new UPDATE_FIELD(field, 
					_baseEngine.META_mkObject(field.getType(), 0, true));
			ExecResult stepResult = updateField.exec(_baseEngine.CUT, tsa.getPool(), tsa.getTargetObject(), counter, _baseEngine.allClassINVs);
			// Unlike executeStep, a violating field update is still appended, and the loop goes on
			// to the remaining fields.
			if(stepResult.isAsmOrReqViolating()) { 
				printViolatingTrace();
				_faultyFieldUpdate = true;
			} 
			_traceSteps.add(updateField);
			counter++;
		}
		
		// The step runs at the position after the last update: from currentCounter 5 with two
		// missing fields, the updates run at 5 and 6, the step at 7, and 7 is returned so the
		// caller's increment yields 8.
		boolean faultyAux = executeStep(tsa,traceAnalysis.getTrace(),counter);
		if(faultyAux && !_faultyFieldUpdate){
			_faultyFieldUpdate = true;
		}
		return counter;
	}

}
