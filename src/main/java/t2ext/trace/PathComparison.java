/*
 * Pairs each path of a method that paths.xml marks as not found with the found path whose edge
 * sequence is closest to it. findBestPath sorts the method's path children by their "found"
 * attribute and records the largest node count, and matchPaths scores every unfound/found pair
 * with comparePaths. Each path's "value" attribute holds node ids separated by ", ", which
 * createQueueFromNodes turns into consecutive edges. The result maps unfound path id to found path
 * id, and _matchPaths is rebuilt on every findBestPath call, so one instance can serve many
 * methods.
 */
package t2ext.trace;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import t2ext.xml.XMLBuilder;

public class PathComparison {
	Hashtable<Integer,Integer> _matchPaths;
	List<Integer> _loopOwnIds;
	/**
	 * Node count of the longest path of the current method, used by matchPaths as the starting
	 * difference threshold.
	 */
	int _longestPath;
	
	public PathComparison() {
	}

	public Hashtable<Integer,Integer> findBestPath(Element method) {
		_matchPaths = new Hashtable<Integer,Integer>();
		List<Element> unfoundPaths = new ArrayList<Element>();
		List<Element> foundPaths = new ArrayList<Element>();
		boolean first = true;
		// Every child is cast to Element, so the method element must contain only path elements,
		// each with its nodes element as first child.
		NodeList paths = method.getChildNodes();
		for (int i = 0; i < paths.getLength(); i++) {
			Element path = (Element) paths.item(i);
			Element nodes = (Element) path.getChildNodes().item(0);
			String value = nodes.getAttribute("value");
			String[] split = value.split(", ");
			int children = split.length;
			if (first) {
				first = false;
				_longestPath = children;
			} else if (children > _longestPath){
				_longestPath = children;
			}
			// Only a "found" value of "true" in any letter case gives true; a missing attribute
			// counts as unfound.
			boolean found = new Boolean(path.getAttribute("found"));
			if (found) {
				foundPaths.add(path);
			} else {
				unfoundPaths.add(path);
			}
		}
		if (unfoundPaths.size() > 0)
			matchPaths(foundPaths,unfoundPaths);
		return _matchPaths;
	}

	private void matchPaths(List<Element> foundPaths, List<Element> unfoundPaths) {
		for (Element path : unfoundPaths) {
			Document doc = new XMLBuilder().getNewDocument();
			Element bestPath = doc.createElement("path");
			// A found path is chosen only if its difference is strictly below the longest node
			// count; with 4 nodes, a difference of 4 or more leaves bestPath as the placeholder.
			int lowestDifference = _longestPath;
			for (Element fPath : foundPaths) {
				int difference = comparePaths(path,fPath);
				if (difference < lowestDifference) {
					bestPath = fPath;
					lowestDifference = difference;
				}
			}
			Integer id = new Integer(path.getAttribute("id"));
			// The placeholder has no id attribute, so DOM returns "" and no mapping is stored when
			// no found path beat the threshold.
			if (!"".equals(bestPath.getAttribute("id"))) {
				Integer fId = new Integer(bestPath.getAttribute("id"));
				_matchPaths.put(id,fId);
			}
		}
	}

	// Counts the edges of path that cannot be matched, in order, against the edges of fPath.
	private int comparePaths(Element path, Element fPath) {
		int different = 0;
		// Example: "1, 2, 3, 5" against "1, 2, 4, 3, 5" gives 1: "1,2" matches, "2,3" is absent,
		// and for "3,5" fQueue is polled past "2,4" and "4,3" up to it.
		Queue<String> queue = createQueueFromNodes((Element) path.getChildNodes().item(0));
		Queue<String> fQueue = createQueueFromNodes((Element) fPath.getChildNodes().item(0));
		while (!queue.isEmpty()) {
			String edge = queue.poll();
			if (!fQueue.isEmpty()) {
				String fEdge = fQueue.peek();
				if (!edge.equals(fEdge) && !fQueue.contains(edge)) {
					different++;
				} else if (!edge.equals(fEdge) && fQueue.contains(edge)) {
					fEdge = fQueue.poll();
					while (!fEdge.equals(edge)) {
						fEdge = fQueue.poll();
					}
				} else {
					fQueue.poll();
				}
			} else {
				different++;
			}
		}
		return different;
	}
	

	private Queue<String> createQueueFromNodes(Element nodes) {
		String value = nodes.getAttribute("value");
		String[] split = value.split(", ");
		Queue<String> queue = new LinkedList<String>();
		// Edges are "a,b" strings of neighbouring ids, so "1, 2, 3" gives "1,2" and "2,3", and a
		// single node gives an empty queue.
		for (int i = 0; i < split.length-1; i++) {
			String id = split[i];
			String nextId = split[i+1];
			id += "," + nextId;
			queue.add(id);
		}
		return queue;
	}

}
