/*
 * Wraps one trace step with what the analysis learned about it: whether it is a method call and
 * which Method, the path ids and spec path ids it covered, the pool and target object to run it
 * against, and the fields modified so far.
 */
package t2ext.trace.utils;

import Sequenic.T2.Pool;
import Sequenic.T2.Seq.CALL_METHOD;
import Sequenic.T2.Seq.TraceStep;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TraceStepAnalysis {
	private TraceStep _traceStep;
	private boolean _callMethod;
	private Method _method;
	private List<Integer> _pathIds;
	private List<Integer> _specPathIds;
	private Pool _pool;
	private Object _targetObject;
	private String _methodName;
	/**
	 * Stays null until setModifiedFields; TraceAnalysis sets it only for non-update steps.
	 */
	private List<Field> _fields;


	public TraceStepAnalysis(TraceStep step){
		_traceStep = step;
		// Only CALL_METHOD steps set _callMethod and _method, so getMethod returns null for any
		// other step.
		if(_traceStep instanceof CALL_METHOD){
			_callMethod = true;
			CALL_METHOD methodStep = (CALL_METHOD)_traceStep;
			_method = methodStep.method;
		}
		// Both id lists start empty so containment checks work before any ids are set.
		_pathIds = new ArrayList<Integer>();
		_specPathIds = new ArrayList<Integer>();
	}
	
	public void setModifiedFields(List<Field> fields){
		_fields = fields;
	}
	
	public List<Field> getFields(){
		return _fields;
	}
	
	public List<Integer> getSpecPathIds() {
		return _specPathIds;
	}

	public void setSpecPathIds(List<Integer> list) {
		// Copies the given list, whereas setPathIds keeps the caller's list itself.
		_specPathIds = new ArrayList<Integer>(list);
	}

	public void setPoolAndObject(Pool pool, int objectIndex) {
		_pool = pool;
		// Resolves the target object once, when the pool is attached, and keeps it for later
		// replays.
		_targetObject = _pool.get(objectIndex);		
	}
	
	public TraceStep getTraceStep(){
		return _traceStep;
	}

	public Method getMethod() {
		return _method;
	}

	public boolean isCallMethod() {
		return _callMethod;
	}

	public List<Integer> getPathIds() {
		return _pathIds;
	}
	
	public void setPathIds(List<Integer> ids){
		_pathIds = ids;
	}

	public Pool getPool() {
		return _pool;
	}

	public Object getTargetObject() {
		return _targetObject;
	}

	public String getMethodName() {
		return _methodName;
	}
	
	public void setMethodName(String methodName) {
		 _methodName = methodName;
	}

	
}
