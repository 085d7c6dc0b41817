/*
 * Computes prime paths over a control flow graph given as an id-to-Node table, returning each path
 * as a list of node ids. The constructor copies the table, drops the nodes isUnnecessaryNode
 * reports (except id 0) by linking their parents to their children, then seeds one SimplePath per
 * remaining node. getPrimePaths extends every unfinished path one node per round, forking a copy
 * for each right child and each getChildren entry, until all paths have ended or closed a cycle.
 * It then drops paths contained in other paths and keeps one rotation of each cycle.
 */
package t2ext.bcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import t2ext.bcel.utils.Node;
import t2ext.bcel.utils.SimplePath;
import t2ext.util.Util;

public class PrimePathCalculator {
	/**
	 * A copy of the caller's table, but the Node objects in it are the same ones and get relinked
	 * in place.
	 */
	private Hashtable<Integer, Node>	_idToNode;
	private List<SimplePath> 			_finishedPaths;
	private List<SimplePath> 			_unfinishedPaths;
	/**
	 * Id at which every path stops; it starts as table size minus one and moves to the parent of a
	 * removed last node.
	 */
	private int							_endId;

	/**
	 * 
	 * Calculates all prime paths from a given Node list
	 * 
	 * @param idToNode
	 */
	public PrimePathCalculator(Hashtable<Integer, Node> idToNode){
		_idToNode = new Hashtable<>(idToNode);
		_finishedPaths = new ArrayList<>();
		// Filtering runs first so that seed paths start only at nodes that survive.
		filterUnnecessaryNodes();
		setupUnfinishedPaths();
	}

	public PrimePathCalculator(){
	}
	/**
	 *  Removes unnecessary nodes and links their children to their parents.
	 * 	4 <- unnecessary node
	 *	/ \
	 * 5   2
	 * 
	 * Will be transformed into:
	 * 
	 * 5  2
	 * 
	 */
	private void filterUnnecessaryNodes() {
		_endId = _idToNode.size() - 1;
		Enumeration<Integer> keys = _idToNode.keys();
		while (keys.hasMoreElements()) {
			Integer id = keys.nextElement();
			Node node = _idToNode.get(id);
			if (node.isUnnecessaryNode() && id != 0) {
				Node childLeft = node.getChildLeft();
				Node childRight = node.getChildRight();
				List<Node> parents = node.getParents();

				if (childLeft != null)
					modifyChildNode(node, childLeft, parents);
				if (childRight != null)

					modifyChildNode(node, childRight, parents);

				// Each parent that pointed at the removed node, by left or right reference, now
				// points at its left child; a removed last node hands the last flag and _endId to
				// its parents.
				for (Node parent : parents) {
					if (parent.getChildLeft().getId() == id)
						parent.setChildLeft(childLeft);
					if (parent.getChildRight() != null && parent.getChildRight().getId() == id)
						parent.setChildRight(childLeft);
					Collections.replaceAll(parent.getChildren(), node, childLeft);
					if (node.isLast()) {
						parent.setIsLast(true);
						_endId = parent.getId();
					}
					_idToNode.put(parent.getId(), parent);
				}
				_idToNode.remove(id);
			}
		}
	}
	
	private void modifyChildNode(Node node, Node child, List<Node> parents) {
		// The child forgets the removed node and inherits all of its parents.
		child.getParents().remove(node);
		child.getParents().addAll(parents);

		// Overwrite Child in _idToNode hashtable
		_idToNode.put(child.getId(), child);
	}
	
	
	private void setupUnfinishedPaths(){
		_unfinishedPaths = new ArrayList<>();
		Enumeration<Integer> keys = _idToNode.keys();
		while (keys.hasMoreElements()) {

			Integer key = keys.nextElement();
			SimplePath path = new SimplePath(_endId);
			// A seed that is the end node or a leaf is finished at once.
			path.addToList(key, _idToNode.get(key));
			addPathToList(path);
		}
	}
	
	private void addPathToList(SimplePath path) {
		if (path.getState() == SimplePath.NotFinished)
			_unfinishedPaths.add(path);
		else
			_finishedPaths.add(path);
	}
	
	/**
	 * Adds a copy of the path so far that goes on to the given child.
	 */
	private void addBranchPath(SimplePath primePath, Node child) {
		SimplePath branchPath = new SimplePath(_endId);
		branchPath.setList(primePath.getList());
		branchPath.addToList(child.getId(), child);
		addPathToList(branchPath);
	}
	
	private void calculatePrimePaths(){
		while (!_unfinishedPaths.isEmpty()) {
			// Iterates a snapshot, since each step removes the path and may add new ones to
			// _unfinishedPaths.
			List<SimplePath> copy = new ArrayList<>(_unfinishedPaths);
			for (SimplePath primePath : copy) {
				Integer id = primePath.getList().get(primePath.getList().size() - 1);
				Node node = _idToNode.get(id);
				_unfinishedPaths.remove(primePath);

				// Node is branch, add to path
				if (node.getChildRight() != null) {
					addBranchPath(primePath, node.getChildRight());
				}
				// A switch's further children each get a copy too.
				for (Node child : node.getChildren()) {
					addBranchPath(primePath, child);
				}
				// Branch copies are taken before the left child is appended, so they go on through
				// the right or switch child while this path follows the left.
				primePath.addToList(node.getChildLeft().getId(),
						node.getChildLeft());

				addPathToList(primePath);

			}

		}
	}
	
	public List<List<Integer>> getPrimePaths(){
		calculatePrimePaths();
		List<List<Integer>> result = new ArrayList<>();
		for(SimplePath path : _finishedPaths){
			result.add(path.getList());
		}
		return filterList(result);
	}
	
	/**
	 * A path is dropped if its ids stand in a row inside another path (a subpath), or if it is a
	 * redundant rotation of a cycle already seen.
	 */
	private List<List<Integer>> filterList(List<List<Integer>> result){
		List<List<Integer>> finalResult = new ArrayList<>();
		List<List<Integer>> redundantCycles= new ArrayList<>();
		for(int i = 0; i< result.size();i++){
			List<Integer> list = result.get(i);
			List<List<Integer>> resultCopy = new ArrayList<>(result);
			resultCopy.remove(i);
			
			// For [1, 2, 3] this gives "1, 2, 3", matched against the other paths' bracketed form.
			String listString = listToString(list);
			String resultString = resultCopy.toString();
			String redundant = redundantCycles.toString();
			
			// A path starting and ending on the same id is a closed cycle; its rotations are
			// recorded once.
			if(list.get(0).intValue() == list.get(list.size()-1).intValue() && list.size()>1 && !Util.containsPath(redundant, listString))
				redundantCycles.addAll(filterCycles(list));
			
			redundant = redundantCycles.toString();
			// A path is kept only if containsPath finds it neither in the other paths nor among
			// the recorded rotations.
			if(!Util.containsPath(resultString, listString) && !Util.containsPath(redundant, listString))
				finalResult.add(list);
		}
		return finalResult;
	}
	
	// Gives a list in string format without Braces
	private String listToString(List<Integer> list){
		String listString = list.toString();
		listString = listString.replace("[", "");
		listString = listString.replace("]", "");
		return listString;
	}
	
	private List<List<Integer>> filterCycles(List<Integer> list){
		List<List<Integer>> result = new ArrayList<>();
		List<Integer> copy = new ArrayList<>(list);
		// For [2, 3, 4, 2] the loop builds [3, 4, 2, 3] and [4, 2, 3, 4], then the list itself is
		// appended.
		for (int i = 0; i < list.size()-2; i++) {
			Integer firstId = list.get(i+1);
			List<Integer> smallList = new ArrayList<>();
			for(int j = 1; j< copy.size(); j++){
				Integer id = copy.get(j);
				smallList.add(id);
			}
			smallList.add(firstId);
			copy = new ArrayList<>(smallList);
			result.add(smallList);
		}
		result.add(list);
		
		// The rotation starting at the smallest id is removed, so only it survives filterList; for
		// [3, 4, 2, 3] the list itself stays in the result as redundant.
		int min = list.get(0);
		int index = result.indexOf(list);
		for(int i = 0; i< result.size(); i++){
			List<Integer> l = result.get(i);
			if(l.get(0)<min){
				min = l.get(0);
				index=i;
			}
		}
		result.remove(index);
		return result;
	}
}
