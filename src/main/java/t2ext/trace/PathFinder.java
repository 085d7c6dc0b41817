/*
 * Tries to cover the paths that paths.xml still marks as not found by mutating and replaying saved
 * T2 traces. updateFoundPaths loads the trace file, has TraceAnalyser replay it, and then runs
 * rounds in which findPathsPerMethod matches each unfound path to its closest found path with
 * PathComparison. changeBestPath then has a TraceModifier rework the traces that reached that
 * path, moving through wider strategies while the path stays unfound. When a round brings no
 * change in the unfound count, the engine's base domain is swapped for smaller ones. Faulty traces
 * gathered by the modifiers are appended to the trace file at the end.
 */
package t2ext.trace;

import Sequenic.T2.BaseDomain0;
import Sequenic.T2.BaseDomainSmall;
import Sequenic.T2.DataGen.RandomBoolUniform;
import Sequenic.T2.Engines.BaseEngine;
import Sequenic.T2.Msg.T2Exception;
import Sequenic.T2.Seq.Trace;
import Sequenic.T2.TrFile;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import t2ext.trace.utils.TraceAnalysis;
import t2ext.util.InfoFile;
import t2ext.util.Util;
import t2ext.xml.XMLBuilder;

public class PathFinder {

    private String _className;
    private XMLBuilder _xmlBuilder;
    private BaseEngine _baseEngine;
    private InfoFile _infoFile;
    /**
     * Each trace modification call below is repeated this many times for each trace.
     */
    private final int _attempts = 5;
    private int _foundPathsAmount = 0;
    /**
     * Faulty traces collected from every TraceModifier across all rounds, written back to the
     * trace file by updateFoundPaths.
     */
    private LinkedList<Trace> _allFaultyTraces;

    public PathFinder(String className, InfoFile infoFile) {
            _className = className;
            _xmlBuilder = new XMLBuilder();
            _infoFile = infoFile;
            _allFaultyTraces = new LinkedList<Trace>();
            try {
                    _baseEngine = new BaseEngine(Class.forName(_className));
                    // Exact values 0.1, 0.7 and 4 leave the engine's own generators and depth
                    // untouched; any other value replaces them.
                    if (_infoFile.nullProbability != 0.1) 
    	                    _baseEngine.generateNullProb  = new RandomBoolUniform(_infoFile.nullProbability);
                    if (_infoFile.pickPoolProbability != 0.7) {
    	                    _baseEngine.pickTargetObjFromPoolProb = new RandomBoolUniform(_infoFile.pickPoolProbability);
                    }
                    if (_infoFile.objectDepth != 4)
                            _baseEngine.maxMkValSeqDepth = _infoFile.objectDepth;
                    // inclPrivate is inverted because the engine option excludes, while the info
                    // flag includes.
                    _baseEngine.accessOption.setExcludePrivate(!_infoFile.inclPrivate);
                    _baseEngine.accessOption.setExcludeDefault(_infoFile.exclDefault);
                    _baseEngine.accessOption.setExcludeProtected(_infoFile.exclProtected);
                    _baseEngine.accessOption.setExcludeStatic(_infoFile.exclStatic);
                    System.out.println("base engine created");
            } catch (ClassNotFoundException e) {
                    // If the class cannot be loaded the error is only printed, and _baseEngine
                    // stays null.
                    e.printStackTrace();
            }
    }

    /**
     * Reads paths.xml from disk each time, so it sees paths marked found by trace executions since
     * the last read.
     */
    private boolean coveredAllPaths() {
            Document doc = _xmlBuilder.readXMLFile("paths.xml");
            NodeList foundPaths = _xmlBuilder.getNodesFromXML(doc, "//path[@found='false']");
            if (foundPaths.getLength() > 0)
                    return false;
            else
                    return true;
    }

    public void updateFoundPaths() {

            try {
                    String file = _className+".tr";
                    // A non-empty saveFile in the info file overrides the default name
                    // "<className>.tr".
                    if (!_infoFile.saveFile.equals(""))
                            file = _infoFile.saveFile;
                    if (new File(file).getAbsoluteFile().exists()) {
                            TrFile trFile = TrFile.load(file);
                            int i = 0;
                            TraceAnalyser analyser = new TraceAnalyser(trFile,_baseEngine);
                            System.out.println("START ANALYSIS");
                            analyser.analyseTraces();
                            // Rounds stop after maximumAttempts or as soon as no path element has
                            // found='false'.
                            while(i<_infoFile.maximumAttempts && !coveredAllPaths()) {
                                    System.out.println("START SEARCH");
                                    // Its result is ignored; the call only stores the current
                                    // unfound count, so the later check measures just what this
                                    // round's search changed.
                                    noChangeFound();
                                    findPathsPerMethod(analyser);
                                    boolean domainChanged = false;
                                    // Example: 3 unfound before the search and still 3 after means
                                    // no progress, so the search is rerun with
                                    // BaseDomainSmall(100) and, if still 3, with BaseDomain0.
                                    if (noChangeFound()) {
                                            System.out.println("base engine small initiated");
                                            // The assignment is not undone, so later rounds keep
                                            // the smaller domain.
                                            _baseEngine.baseDomain = new BaseDomainSmall(100);
                                            findPathsPerMethod(analyser);
                                            domainChanged = true;
                                    }
                                    if (domainChanged && noChangeFound()) {
                                            System.out.println("base engine 0 initiated");
                                            _baseEngine.baseDomain = new BaseDomain0();
                                            findPathsPerMethod(analyser);
                                    }

                                    i++;
                            }
                            if (!_allFaultyTraces.isEmpty()) {
                                    // Traces are saved and saveTraces is set only when some
                                    // modifier produced a faulty trace.
                                    trFile.traces.addAll(_allFaultyTraces);
                                    trFile.save();
                                    _infoFile.saveTraces = true;
                                    _infoFile.save();
                            }
                            System.out.println("done");
                    } else {
                            System.out.println("File " + file + "does not exist!");
                    }
            } catch (T2Exception e) {
                    e.printStackTrace();
            } catch (InvocationTargetException e) {
                    e.printStackTrace();
            } catch (Exception e) {
                    e.printStackTrace();
            }
    }

    /**
     * Despite its name, _foundPathsAmount holds the count of paths with found='false'. It returns
     * true when that count equals the stored one; otherwise it stores the new count and returns
     * false, so every call changes the baseline for the next.
     */
    private boolean noChangeFound() {
            Document doc = _xmlBuilder.readXMLFile("paths.xml");
            NodeList foundPaths = _xmlBuilder.getNodesFromXML(doc, "//path[@found='false']");
            int pathsFoundThisTime = foundPaths.getLength();
            if (pathsFoundThisTime == _foundPathsAmount)
                    return true;
            else {
                    _foundPathsAmount = pathsFoundThisTime;
                    return false;
            }
    }

    private void findPathsPerMethod(TraceAnalyser analyser) {
            PathComparison pComp = new PathComparison();
            // paths.xml is reread here because trace executions and setPathToFind write to it
            // between calls.
            Document doc = _xmlBuilder.readXMLFile("paths.xml");
            NodeList nodeList = doc.getChildNodes();
            Element root = (Element) nodeList.item(0);
            NodeList methods = root.getChildNodes();
            for (int i = 0; i < methods.getLength(); i++) {
                    Element method = (Element) methods.item(i);
                    // Only methods with at least two paths are compared, since an unfound path
                    // needs another path to match against.
                    if (method.getChildNodes().getLength() > 1) {
                            Hashtable<Integer,Integer> list = pComp.findBestPath(method);
                            if (list.size() > 0) {
                                    changeBestPath(method,analyser,list);
                            }
                    }
            }
    }

    /**
     * Works through each unfound path of the method, trying strategies in order: traces that
     * reached the best found path, then all of the method's traces with new parameters, then
     * complete traces, then field updates. Each later step runs only while Util.foundPath still
     * reports the path as unfound.
     */
    private void changeBestPath(Element method, TraceAnalyser analyser, Hashtable<Integer,Integer> bestPaths) {
            boolean checkSpec = false;
            List<String> specNames = analyser.getSpecNames();
            String name = method.getAttribute("official");
            String originalName = name;
            if (specNames.contains(name)) {
                    checkSpec = true;
                    // For a method that has a spec variant, traces are looked up under the spec
                    // name, for example "C.m(int)" becomes "C.m_spec(int)", while found checks
                    // keep the original name.
                    name = name.replace("(", "_spec(");
            }
            List<TraceAnalysis> analyserList = analyser.getAnalysisForMethod(name);
            Enumeration<Integer> unfoundPaths = bestPaths.keys();
            TraceModifier tme = new TraceModifier(_baseEngine);
            // The loop also ends at once if no analysed trace called this method.
            while(unfoundPaths.hasMoreElements() && analyserList.size() > 0) {
                    Integer id = unfoundPaths.nextElement();
                    if (_infoFile.endMethods)
                            setPathToFind(id,originalName);
                    Integer bestId = bestPaths.get(id);
                    if (Util.foundPath(id,originalName)) {
                            continue;
                    }
                    boolean foundMatchingTrace = execBestPathForMethod(checkSpec, name, analyserList,
									tme, bestId, id);
                    // Parameters of every trace are changed only when no trace had reached the
                    // best matching path.
                    if (!foundMatchingTrace)
                            execAllPathsForMethod(name, analyserList, tme);
                    if (!Util.foundPath(id,originalName))
                            execCompleteTraceForMethod(analyserList, tme);
                    if (!Util.foundPath(id,originalName))
                            execTraceWithFieldUpdates(analyserList, tme,name);

            }
            if (!tme.getFaultyTraces().isEmpty()) {
                    // The modifier is new for each call, so its faulty traces are copied into the
                    // run-wide list before it is dropped.
                    _allFaultyTraces.addAll(tme.getFaultyTraces());
            }
    }

    private void setPathToFind(Integer id, String name) {
            Document doc = _xmlBuilder.readXMLFile("paths.xml");
            // Selects the nodes element of the given path under the method with this official
            // name; the method element must exist, or item(0) is null.
            String condition = "//method[@official='" + name + "']/path[@id='" + id +"']/nodes";
            NodeList paths = _xmlBuilder.getNodesFromXML(doc, condition);
            Element nodes = (Element) paths.item(0);
            String pathToFind = nodes.getAttribute("value");
            NodeList methods = _xmlBuilder.getNodesFromXML(doc,"//method[@official='"+name+"']");
            Element method = (Element) methods.item(0);
            method.setAttribute("pathtofind", pathToFind);
            _xmlBuilder.writeToFile(doc,"paths.xml");
    }

    private void execTraceWithFieldUpdates(List<TraceAnalysis> analyserList,
					   TraceModifier tme, String name) {
            for (TraceAnalysis traceAnalysis : analyserList) {
                    // Only analyses that have not yet seen all fields get field-update variants.
                    if (!traceAnalysis.foundAllFields())
                            tme.modifyTraceWithFieldUpdates(traceAnalysis,name);
            }
    }

    private void execCompleteTraceForMethod(List<TraceAnalysis> analyserList,
					    TraceModifier tme) {
            //now try the complete trace
            for (TraceAnalysis traceAnalysis : analyserList) {
                    tme.modifyAndExecCompleteTrace(traceAnalysis);
            }
    }

    private void execAllPathsForMethod(String name,
				       List<TraceAnalysis> analyserList, TraceModifier tme) {
            //if unsuccessful, try to modify all traces belonging to method
            for (TraceAnalysis traceAnalysis : analyserList) {
                    for (int i = 0; i < _attempts ; i++) {
                            tme.modifyAndExecuteTraceChangingCurrentMethodParams(traceAnalysis,name);
                    }
            }
    }

    private boolean execBestPathForMethod(boolean checkSpec, String name,
					  List<TraceAnalysis> analyserList, TraceModifier tme,
					  Integer bestId, Integer pathToFind) {
            boolean foundMatchingTrace = false;
            for (TraceAnalysis traceAnalysis : analyserList) {
                    boolean found = false;
                    if (checkSpec)
                            found = traceAnalysis.getSpecPathsForMethod(name).contains(bestId);
                    else
                            found = traceAnalysis.getPathsForMethod(name).contains(bestId);
                    if (found) {
                            foundMatchingTrace = true;
                            //try best path trace
                            for (int i = 0; i < _attempts; i++) {
                                    tme.modifyAndExecuteTraceChangingCurrentMethodParamsForBestID(
                                            traceAnalysis, bestId, name, checkSpec,pathToFind);
                            }
                    }
            }
            // True if at least one trace reached bestId, even when none of the modified runs found
            // the target path.
            return foundMatchingTrace;
    }
}
