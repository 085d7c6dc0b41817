/*
 * Replays every trace of a saved T2 trace file against the class under test and records, for each
 * method call step, which path ids paths.xml lists as last found for that method and for its spec
 * counterpart. Each trace becomes a TraceAnalysis holding its pool, target object, fields and
 * per-step paths. The analyses are grouped by official method name for PathFinder, which asks for
 * them with getAnalysisForMethod. Method names and spec names come from classInfo.xml, while the
 * set of methods to group by comes from paths.xml.
 */
package t2ext.trace;

import Sequenic.T2.Engines.BaseEngine;
import Sequenic.T2.Engines.Replay;
import Sequenic.T2.Pool;
import Sequenic.T2.Seq.CALL_METHOD;
import Sequenic.T2.Seq.ExecResult;
import Sequenic.T2.Seq.Trace;
import Sequenic.T2.Seq.TraceStep;
import Sequenic.T2.TrFile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import t2ext.trace.utils.TraceAnalysis;
import t2ext.util.Util;
import t2ext.xml.XMLBuilder;

public class TraceAnalyser {
	private Pool _pool;
	private TrFile _trFile;
	private LinkedList<Trace> _list;
	private XMLBuilder _xmlBuilder;
	private List<String> _originalMethodNames;
	private List<String> _specNames;
	private Hashtable<String,List<TraceAnalysis>> _methodToTraces;
	private List<TraceAnalysis> _analysedTraces;
	private BaseEngine _baseEngine;

	/**
	 * analyseTraces must only be called after construction, since _baseEngine is assigned last and
	 * is used for every replayed step.
	 */
	public TraceAnalyser(TrFile trFile, BaseEngine baseEngine) {
		_trFile = trFile;
		setupPool();
		_list = _trFile.traces;
		_xmlBuilder = new XMLBuilder();
		_analysedTraces = new ArrayList<TraceAnalysis>();
		setMethodsToTraces();
		setOriginalMethodNames();
		_baseEngine = baseEngine;
	}

	/**
	 * Builds "Class.method(arg1, arg2)" names from classInfo.xml. A name containing "_spec" is
	 * also stored without it as a spec name, for example "C.m_spec(int)" gives "C.m(int)".
	 */
	private void setOriginalMethodNames() {
		_originalMethodNames = new ArrayList<String>();
		_specNames =  new ArrayList<String>();
		Document doc = _xmlBuilder.readXMLFile("classInfo.xml");
		NodeList list = doc.getChildNodes();
		Element root = (Element) list.item(0);
		String total = "";
		String className = root.getAttribute("name");
		total += className + ".";
		NodeList methods = root.getChildNodes();
		for (int m = 0; m < methods.getLength(); m++) {
			Element method = (Element)  methods.item(m);
			String name = method.getAttribute("name");
			total += name + "(";
			NodeList arguments = method.getChildNodes();
			for (int i = 0; i < arguments.getLength(); i++) {
				Element arg = (Element) arguments.item(i);
				total += arg.getAttribute("name");
				if (i != arguments.getLength() - 1)
					total += ", ";
			}
			total += ")";
			_originalMethodNames.add(total);
			if (total.contains("_spec")) {
				total = total.replace("_spec", "");
				_specNames.add(total);
			}
			// Resets the prefix for the next method; otherwise names would be concatenated.
			total = className + ".";
		}
	}

	/**
	 * Only methods that have path children get a list, so getAnalysisForMethod returns null for
	 * the others.
	 */
	private void setMethodsToTraces() {
		_methodToTraces = new Hashtable<String,List<TraceAnalysis>>();
		Document doc = _xmlBuilder.readXMLFile("paths.xml");
		NodeList nodeList = doc.getChildNodes();
		Element root = (Element) nodeList.item(0);
		NodeList methods = root.getChildNodes();
		for (int i = 0; i < methods.getLength(); i++) {
			Element method = (Element) methods.item(i);
			if (method.getChildNodes().getLength() > 0) {
				List<TraceAnalysis> list = new ArrayList<TraceAnalysis>();
				String name = method.getAttribute("official");
				_methodToTraces.put(name,list);
			}
		}
	}

	public Hashtable<String,List<TraceAnalysis>> analyseTraces() throws InvocationTargetException {
		ListIterator<Trace> iterator = _list.listIterator();
		while(iterator.hasNext()) {
			Trace trace = iterator.next();
			LinkedList<TraceStep> steps = trace.trace;
			// The pool is reset so each trace's object indices start from the creation step, as
			// recorded in indexOfTargetObj.
			_pool.reset();
			ExecResult stepResult = trace.creation.MkTargetObject(_baseEngine.CUT, _pool, _baseEngine.allClassINVs);
			Object targetObj = _pool.get(trace.indexOfTargetObj);
			TraceAnalysis trAnalysis = new TraceAnalysis(trace);
			trAnalysis.setPool(_pool);
			trAnalysis.setTargetObj(targetObj);
			trAnalysis.setFields(_baseEngine.fieldsIPs);
			if (stepResult.isAsmOrReqViolating()) {
				System.out.println("PROBLEM creating target object");
			}
			for(int i = 0; i < steps.size(); i++) {
				TraceStep traceStep = steps.get(i);
				String methodName = getMethodName(traceStep);
				// The step is recorded before it runs, and its paths are attached right after it
				// runs through setPathsForLastStep.
				trAnalysis.addToSteps(traceStep, methodName, _pool);
				stepResult = traceStep.exec(_baseEngine.CUT, _pool, targetObj, i, _baseEngine.allClassINVs);
				// Called after exec, so the "lastfound" attribute read from paths.xml is whatever
				// the file holds once this step has run.
				Hashtable<Integer,List<Integer>> table = getPaths(methodName);
				List<Integer> pathIds = table.get(0);
				List<Integer> specPathIds = table.get(1);
				trAnalysis.setPathsForLastStep(pathIds, methodName,specPathIds);
				addToMethodToTraces(methodName,trAnalysis);
				if (stepResult.isAsmOrReqViolating())
					System.out.println("Violating trace found...");
			}
			_analysedTraces.add(trAnalysis);
		}
		return _methodToTraces;
	}

	public List<String> getSpecNames() {
		return _specNames;
	}

	private void addToMethodToTraces(String methodName, TraceAnalysis trAnalysis) {
		// Each analysis is added once per method, however often that method is called in the
		// trace; empty names from non-call steps are skipped.
		if (!"".equals(methodName) && _originalMethodNames.contains(methodName)) {
			List<TraceAnalysis> list = _methodToTraces.get(methodName);
			if (list != null && list.indexOf(trAnalysis) == -1) {
				list.add(trAnalysis);
				_methodToTraces.put(methodName,list);
			}
		}
	}

	/**
	 * Returns a table with key 0 for the method's path ids and key 1 for its spec counterpart's
	 * ids. A "lastfound" value of "3,7" gives [3, 7], and each list is filled only when exactly
	 * one matching method element exists.
	 */
	private Hashtable<Integer, List<Integer>> getPaths(String methodName) {
		Hashtable<Integer, List<Integer>> table = new Hashtable<Integer, List<Integer>>();
		List<Integer> list = new ArrayList<Integer>();
		List<Integer> specList = new ArrayList<Integer>();
		String newSpecName = "";
		// Maps a spec method name to its base name, for example "C.m_spec(int)" to "C.m(int)",
		// whose lastfound ids form the spec list.
		if (methodName.contains("_spec"))
			newSpecName = methodName.replace("_spec", "");
		if (!"".equals(methodName) && _originalMethodNames.contains(methodName)) {

			Document doc = _xmlBuilder.readXMLFile("paths.xml");
			String condition = "//method[@official='" + methodName + "']";
			NodeList methods =  _xmlBuilder.getNodesFromXML(doc, condition);
			if (methods.getLength() == 1) {
				Element method = (Element) methods.item(0);
				String lastFound = method.getAttribute("lastfound");
				if (lastFound != null && !"".equals(lastFound)) {
					String[] split = lastFound.split(",");
					for (int j = 0; j < split.length; j++) {
						list.add(new Integer(split[j]));
					}
				}
			}
			condition = "//method[@official='" + newSpecName + "']";
			methods =  _xmlBuilder.getNodesFromXML(doc, condition);
			if (methods.getLength() == 1) {
				Element method = (Element) methods.item(0);
				String lastFound = method.getAttribute("lastfound");
				if (lastFound != null && !"".equals(lastFound)) {
					String[] split = lastFound.split(",");
					for (int j = 0; j < split.length; j++) {
						specList.add(new Integer(split[j]));
					}
				}
			}
		}
		table.put(0,list);
		table.put(1,specList);
		return table;
	}

	private String getMethodName(TraceStep traceStep) {
		String result = "";
		// Only method calls get a name; any other step kind yields "", which getPaths and
		// addToMethodToTraces ignore.
		if (traceStep instanceof CALL_METHOD) {
			CALL_METHOD callMethod = (CALL_METHOD) traceStep;
			Method method = callMethod.method;
			String className = method.getDeclaringClass().getName();
			result = Util.officialMethodName(className,method.getName(), method.getGenericParameterTypes());				
		}
		return result;
	}

	private void setupPool() {
		// The pool class named in the trace file is created by reflection; a null result is only
		// reported.
		_pool = (Pool) Replay.mkAnInstance(_trFile.poolClassName);
		if(_pool == null){
			System.err.println("NO POOL FOUND");
		}
	}

	public List<TraceAnalysis> getAnalysisForMethod(String name) {
		return _methodToTraces.get(name);
	}

}
