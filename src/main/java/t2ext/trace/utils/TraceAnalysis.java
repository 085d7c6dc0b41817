/*
 * Collects a replayable trace with per-step analysis data: each step is wrapped in a
 * TraceStepAnalysis carrying its method name, pool and target object, and path ids are attached
 * afterwards to the most recent step. It also tracks which of the known fields UPDATE_FIELD steps
 * have written, and merges the path ids and spec path ids seen for each method name into sorted
 * sets.
 */
package t2ext.trace.utils;

import Sequenic.T2.Pool;
import Sequenic.T2.Seq.Trace;
import Sequenic.T2.Seq.TraceStep;
import Sequenic.T2.Seq.UPDATE_FIELD;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class TraceAnalysis {
	private Trace _trace;
	private List<String> _methodNames;
	/**
	 * Union of path ids per method name; TreeSet keeps them sorted and free of duplicates.
	 */
	private Hashtable<String,TreeSet<Integer>> _pathsPerMethod;
	private Hashtable<String,TreeSet<Integer>> _specPathsPerMethod;
	private Pool _originalPool;
	private Object _originalTargetObj;
	private LinkedList<TraceStepAnalysis> _steps;
	private List<Field> _fields;
	/**
	 * Distinct fields written so far by UPDATE_FIELD steps, in first-write order.
	 */
	private List<Field> _modifiedFields;
	private boolean _foundAllFields;
	
	public TraceAnalysis(Trace trace) {
		_trace = trace;
		_methodNames = new ArrayList<String>();
		_steps = new LinkedList<TraceStepAnalysis>();
		_pathsPerMethod = new Hashtable<String,TreeSet<Integer>>();
		_specPathsPerMethod = new Hashtable<String,TreeSet<Integer>>();
		_fields = new ArrayList<Field>();
		_modifiedFields = new ArrayList<Field>();
		_foundAllFields = false;
	}

	/**
	 * Replaces the list rather than copying it; set it before steps are added, since
	 * foundAllFields is only decided by comparing against its size as each update is added.
	 */
	public void setFields(List<Field> fields){
		_fields = fields;
	}

	public List<Field> getFields(){
		return _fields;
	}

	public void addToModifiedFields(Field field) {
		if(!_modifiedFields.contains(field)){
			_modifiedFields.add(field);
		}
	}

	public boolean foundAllFields() {
		return _foundAllFields;
	}

	public void addToSteps(TraceStep step, String methodName, Pool pool) {
		TraceStepAnalysis tsa = new TraceStepAnalysis(step);
		tsa.setMethodName(methodName);
		// The target object is looked up in the given pool at the trace's target index.
		tsa.setPoolAndObject(pool,_trace.indexOfTargetObj);
		_steps.add(tsa);
		addToMethodNames(methodName);
		if(step instanceof UPDATE_FIELD){
			UPDATE_FIELD updateField = ((UPDATE_FIELD)step);
			addToModifiedFields(updateField.field);
			// Turns true once the count of distinct modified fields equals the known field count,
			// e.g. fields [a, b] after updates to a, a, b; it is never reset.
			if(_modifiedFields.size() == _fields.size()){
				_foundAllFields = true;
			}
		}else{
			// Non-update steps receive the shared _modifiedFields list itself, not a snapshot, so
			// fields written later also show up in earlier steps' getFields.
			tsa.setModifiedFields(_modifiedFields);
		}
	}

	public void printFieldCounts() {
		System.out.println("B: " + _fields.size() + " " + _modifiedFields.size());
	}

	/**
	 * Must follow an addToSteps call, since getLast on an empty LinkedList throws
	 * NoSuchElementException; paths are stored as given while specPaths are copied.
	 */
	public void setPathsForLastStep(List<Integer> paths,String name, List<Integer> specPaths) {
		_steps.getLast().setPathIds(paths);
		_steps.getLast().setSpecPathIds(specPaths);
		TreeSet<Integer> list = _pathsPerMethod.get(name);
		TreeSet<Integer> specList = _specPathsPerMethod.get(name);
		if(list == null){
			list = new TreeSet<Integer>();
		}
		if(specList == null){
			specList = new TreeSet<Integer>();
		}
		list.addAll(paths);
		specList.addAll(specPaths);
		_pathsPerMethod.put(name, list);		
		_specPathsPerMethod.put(name, specList);		
	}

	/**
	 * Returns null for a name that setPathsForLastStep never saw.
	 */
	public TreeSet<Integer> getPathsForMethod(String name) {
		return _pathsPerMethod.get(name);
	}
	
	public TreeSet<Integer> getSpecPathsForMethod(String name) {
		return _specPathsPerMethod.get(name);
	}

	public LinkedList<TraceStepAnalysis> getSteps() {
		return _steps;
	}

	public List<String> getMethodNames(){
		return _methodNames;
	}

	public Trace getTrace() {
		return _trace;
	}
	
	private void addToMethodNames(String name) {
		_methodNames.add(name);		
	}

	public Pool getPool(){
		return _originalPool;
	}

	public void setPool(Pool pool) {
		_originalPool = pool;		
	}

	public Object getTargetObj() {
		return _originalTargetObj;
	}

	public void setTargetObj(Object targetObj) {
		_originalTargetObj = targetObj;		
	}
}
