package t2ext.weaver.utils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import t2ext.util.Util;
import t2ext.xml.XMLBuilder;

/**
 * This class holds the support methods which our application interfaces with,
 * through the generated aspect.
 * 
 * 
 */
public class WeaverMethods {

	/**
	 * Each branch name maps to a stack with one list per active call, which keeps recursive calls
	 * in separate lists.
	 */
	private Hashtable<String, Stack<List<Integer>>> _collected = new Hashtable<String, Stack<List<Integer>>>();
	private Hashtable<String, Boolean> _endMethods = new Hashtable<String, Boolean>();
	private Hashtable<String, String> _pathsToFind = new Hashtable<String, String>();

	private static final int NotFound = 0;
	private static final int Found = 1;
	private static final int FoundWithSideTrip = 2;

	/**
	 * Create a stack for a new method and push an empty list to it for new
	 * branches to add to.
	 * 
	 * @param name
	 */
	public void startPathList(String name) {
		// The maps are rebuilt if they are null, because the helper is used through the generated
		// aspect.
		if (_collected == null) {
			_collected = new Hashtable<String, Stack<List<Integer>>>();
		}
		Stack<List<Integer>> stack = _collected.get(name);
		if (stack == null) {
			stack = new Stack<List<Integer>>();
		}
		stack.add(new ArrayList<Integer>());
		_collected.put(name, stack);
	}

	/**
	 * Get the path to be traversed from the xml file
	 * 
	 * @param longName
	 */
	public void getPathToFindFromXML(String longName) {
		String name = getOfficialMethodName(longName);
		if (_pathsToFind == null) {
			_pathsToFind = new Hashtable<String, String>();
		}
		String path = getPathToFind(name);
		if (path != null) {
			_pathsToFind.put(name, path);
		}
	}

	/**
	 * Read the xml file and extract the path to find
	 * 
	 * @param name
	 * @return
	 */
	private String getPathToFind(String name) {
		XMLBuilder builder = new XMLBuilder();
		Document doc = builder.readXMLFile("paths.xml");
		String condition = "//method[@official='" + name + "']";
		NodeList methods = builder.getNodesFromXML(doc, condition);
		// The first matching entry is used. If paths.xml has no method with this official name,
		// there is no path to find.
		Element method = (Element) methods.item(0);
		if (method == null) return null;
		String pathToFind = method.getAttribute("pathtofind");
		return pathToFind;
	}

	/**
	 * Check whether execution of the given method is allowed to continue.
	 * 
	 * @param longName
	 * @return
	 */
	public boolean findPath(String longName) {
		String name = getOfficialMethodName(longName);
		Boolean allowContinue = _endMethods.get(name);
		if (allowContinue != null) {
			return allowContinue.booleanValue();
		}
		// Methods with no decision recorded by checkList may always continue.
		return true;
	}

	/**
	 * Add an ID to the list on top of the stack.
	 * 
	 * @param name
	 * @param id
	 */
	public void addToList(String name, Integer id) {
		Stack<List<Integer>> stack = _collected.get(name);
		// Requires an earlier startPathList for this name. Otherwise the stack is null, or peek
		// throws on an empty stack.
		stack.peek().add(id);
	}

	/**
	 * Check to see if the path is contained in the list.
	 * 
	 * @param name
	 * @param parentName
	 */
	public void checkList(String name, String parentName) {
		if (_endMethods == null) {
			_endMethods = new Hashtable<String, Boolean>();
		}

		Stack<List<Integer>> stack = _collected.get(name);
		boolean allowContinue = true;
		if(stack!=null){
			List<Integer> list = stack.peek();
			if(list!=null){
				//convert list to string
				String stringList = list.toString();
				String pathToFind = _pathsToFind.get(parentName);
				if(pathToFind!=null){
					// This tests the list's text for whole ids in a row. For example, [3, 5, 7]
					// contains a path of "5, 7", and [13, 5] does not contain "3, 5".
					if(!Util.containsPath(stringList, pathToFind)){
						allowContinue = false;
					}
				}
			}
		}
		// The decision is stored under the parent method name, and findPath reads it from there. A
		// missing stack, list or path means the method may continue.
		_endMethods.put(parentName, allowContinue);
	}

	/**
	 * Take the top of the list and return the list of aux IDs for this method
	 * execution.
	 * 
	 * @param name
	 * @return
	 */
	public List<Integer> getCompletePathList(String name) {
		Stack<List<Integer>> stack = _collected.get(name);
		// This pops the list pushed by the matching startPathList.
		return stack.pop();
	}

	/**
	 * Extract the method name from a join point's long string: the last word before the
	 * parameter list, with the parameters. A bare official name comes back as it is.
	 * 
	 * @param longName
	 * @return
	 */
	public static String getOfficialMethodName(String longName) {
		// For example, "execution(public static int pkg.C.foo(int))" and "execution(int
		// pkg.C.foo(int))" both lose "execution(", the modifiers, the return type and the final
		// ")", which leaves "pkg.C.foo(int)".
		String name = longName;
		if (name.startsWith("execution(")) {
			name = name.substring("execution(".length(), name.length() - 1);
		}
		return name.substring(name.lastIndexOf(' ', name.indexOf('(')) + 1);
	}

	/**
	 * determine if any given path was found to a particular node
	 * 
	 * @param longName
	 * @param list
	 */
	public static void findPath(String longName, List<Integer> list) {

		longName = getOfficialMethodName(longName);
		XMLBuilder builder = new XMLBuilder();
		Document doc = builder.readXMLFile("paths.xml");
		String condition = "//method[@official='" + longName + "']";
		Element method = builder.getNodeFromXML(doc, condition);
		if (method == null || method.getChildNodes().getLength() == 0) {
			return;
		}

		NodeList paths = method.getChildNodes();
		String pathsIDs = "";
		for (int i = 0; i < paths.getLength(); i++) {
			// Every child is cast to Element, so the method element must not contain whitespace or
			// text nodes.
			Element path = (Element) paths.item(i);
			String id = path.getAttribute("id");
			// A method with a single path is marked found without checking, and it is left out of
			// lastfound.
			if (paths.getLength() == 1) {
				path.setAttribute("found", "true");
			} else {
				int found = checkPath(list, path);
				if (found == Found) {
					path.setAttribute("found", "true");
					if (pathsIDs.equals("")) {
						pathsIDs = id;
					} else {
						pathsIDs = pathsIDs + "," + id;
					}
				} else if (found == FoundWithSideTrip) {
					path.setAttribute("foundws", "true");
				}
			}
		}
		method.setAttribute("lastfound", pathsIDs);
		// The whole file is rewritten on every call.
		builder.writeToFile(doc, "paths.xml");
	}

	/**
	 * check the given list for the given set of edges.
	 * 
	 * @param list
	 * @param path
	 * @return
	 */
	private static int checkPath(List<Integer> list, Element path) {

		Element nodes = (Element) path.getChildNodes().item(0);
		String pathToFind = nodes.getAttribute("value");
		// Path values use the same ", " separator as List.toString, so the list's text can be
		// searched for the path's whole ids.
		String[] split = pathToFind.split(", ");

		String pathList = list.toString();
		if (Util.containsPath(pathList, pathToFind)) {
			return Found;
		}

		// list does not contain the given path
		// check for side trips
		return checkForSideTrips(createQueueFromArray(split), list);
	}

	/**
	 * Using the provided starting edges of a path, check the provided list for
	 * the path, not in sequence.
	 * 
	 * @param fQueue
	 * @param list
	 * @return
	 */
	private static int checkForSideTrips(Queue<String> fQueue, List<Integer> list) {
		// The path's edges must appear in order among the list's consecutive pairs, with other
		// pairs allowed in between. For example, path "1, 2, 3" gives edges "1,2" and "2,3", and
		// list [1, 2, 5, 2, 3] gives "1,2", "2,5", "5,2" and "2,3", which is found with a side
		// trip. A list with fewer than two ids is always NotFound.
		Queue<String> queue = createQueueFromList(list);
		while (true) {
			if (queue.isEmpty()) {
				return NotFound;
			}
			String edge = queue.poll();
			String fEdge = fQueue.peek();
			if (edge.equals(fEdge)) {
				fQueue.poll();
			}
			if (fQueue.isEmpty()) {
				return FoundWithSideTrip;
			}
		}
	}

	/**
	 * Create a queue from the given aux ID list
	 * 
	 * @param list
	 * @return
	 */
	private static Queue<String> createQueueFromList(List<Integer> list) {
		Queue<String> queue = new LinkedList<String>();
		// This pairs each id with the next one, so n ids give n-1 edges.
		for (int i = 0; i < list.size() - 1; i++) {
			String id = list.get(i).toString();
			String nextId = list.get(i + 1).toString();
			id = id + "," + nextId;
			queue.add(id);
		}
		return queue;
	}

	/**
	 * Create a queue from the given String array.
	 * 
	 * @param split
	 * @return
	 */
	private static Queue<String> createQueueFromArray(String[] split) {
		Queue<String> queue = new LinkedList<String>();
		for (int i = 0; i < split.length - 1; i++) {
			String id = split[i];
			String nextId = split[i + 1];
			id = id + "," + nextId;
			queue.add(id);
		}
		return queue;
	}

	/**
	 * Get the ID which was used to compose the methodName
	 * 
	 * @param methodName
	 * @return
	 */
	public static int getIdFromMethodName(String methodName) {
		String id;
		int firstMarker = methodName.indexOf("_id");
		int lastMarker = methodName.lastIndexOf("_id");
		// This takes the text between the first and last "_id". For example, "x_id12_idy" gives
		// 12. Fewer than two markers, or text that is not a number, gives -1.
		if (lastMarker > firstMarker) {
			id = methodName.substring(firstMarker + 3, lastMarker);
		} else {
			return -1;
		}
		try {
			return Integer.parseInt(id);
		} catch (Exception e) {
			return -1;
		}
	}
}
