/*
 * Holds one control flow graph vertex: its id, source line, instruction handle, left and right
 * successors, further children, parents, and an instruction list waiting to be inserted. Boolean
 * flags mark branch nodes, the last node, cycle bounds, goto targets and whether the node may stay
 * in the graph; isUnnecessaryNode combines the branch flag, the parents' branch flags and line
 * numbers, and addToCFG to decide whether the node can be dropped.
 */
package t2ext.bcel.utils;

import com.sun.org.apache.bcel.internal.generic.InstructionHandle;
import com.sun.org.apache.bcel.internal.generic.InstructionList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Node-Object for the Control Flow Graph
 */
public class Node implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private int _id;
	// Childs of the Node
	private Node _childLeft;
	private InstructionHandle _nodeHandle;
	/**
	 * Instructions to insert at this node; addToList merges in at most one further list.
	 */
	private InstructionList _listToInsert;
	/**
	 * The getters hand out these lists themselves, so callers edit them in place.
	 */
	private ArrayList<Node> _parents;
	private ArrayList<Node> _children;
	private Node _childRight;
	// True if Node is a If-Node like if_icmp
	private boolean _isBranchNode;
	private boolean _isRightChild;
	// True once a list was added to the Node
	private boolean _listSet;
	private boolean _isLast;
	private boolean _cycleBegin;
	private boolean _cycleEnd;
	private boolean _addToCFG;
	private boolean _targetOfGoto;
	private ArrayList<Integer> _pathIds;
	private int _lineNr;

	public Node() {
		_isBranchNode = false;
		_isRightChild = false;
		_listSet = false;
		_isLast = false;
		_cycleBegin = false;
		_cycleEnd = false;
		_addToCFG = false;
		_targetOfGoto = false;
		_pathIds = new ArrayList<>();
		_parents = new ArrayList<Node>();
		_children = new ArrayList<Node>();
	}

	public int getId() {
		return _id;
	}

	public void setLineNr(int lineNr) {
		_lineNr = lineNr;
	}

	public int getLineNr() {
		return _lineNr;
	}

	public void setId(int id) {
		_id = id;
	}

	public Node getChildLeft() {
		return _childLeft;
	}

	public boolean isLast() {
		return _isLast;
	}

	public boolean getCycleBegin() {
		return _cycleBegin;
	}

	public void setCycleBegin(boolean begin) {
		_cycleBegin = begin;
	}

	public boolean getCycleEnd() {
		return _cycleEnd;
	}

	public void setCycleEnd(boolean end) {
		_cycleEnd = end;
	}

	public void setIsLast(boolean last) {
		_isLast = last;
	}

	public void setNodeHandle(InstructionHandle handle) {
		_nodeHandle = handle;
	}

	public InstructionHandle getNodeHandle() {
		return _nodeHandle;
	}

	public void setChildLeft(Node childLeft) {
		_childLeft = childLeft;
	}

	public ArrayList<Node> getParents() {
		return _parents;
	}

	public void addToParents(Node parent) {
		_parents.add(parent);
	}

	public ArrayList<Node> getChildren() {
		return _children;
	}

	public void addToChildren(Node child) {
		_children.add(child);
	}

	public Node getChildRight() {
		return _childRight;
	}

	public void setChildRight(Node right) {
		_childRight = right;
	}

	public boolean isBranchNode() {
		return _isBranchNode;
	}

	public void setIsBranchNode(boolean branchNode) {
		_isBranchNode = branchNode;
	}

	public boolean isRightChild() {
		return _isRightChild;
	}

	public void setIsRightChild(boolean isRight) {
		_isRightChild = isRight;
	}

	public void setListToInsert(InstructionList list) {
		_listToInsert = list;
	}

	/**
	 * The first call on an empty node stores the list; if a list came through setListToInsert, the
	 * first call prepends to it; later calls are ignored because _listSet stays true.
	 */
	public void addToList(InstructionList list) {
		if (_listToInsert == null) {
			setListToInsert(list);
		} else if (!_listSet)
			_listToInsert.insert(list);
		_listSet = true;

	}

	public InstructionList getListToInsert() {
		return _listToInsert;
	}

	public boolean hasIfParent() {
		for (Node parent : _parents) {
			if (parent.isBranchNode())
				return true;
		}
		return false;
	}

	/*
	 * Returns false if any branch parent lies on a different line than this Node.
	 */
	public boolean hasSameLineNrAsParent() {
		// Parents that are not branches are skipped, so a node without branch parents returns
		// true.
		for (Node parent : _parents) {
			if (parent.isBranchNode() && parent.getLineNr() != _lineNr) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Every Node without a if/ifeq/ifne must not be necessarily inserted to the CFG
	 */
	public boolean isUnnecessaryNode() {
		if (isBranchNode()) {
			return false;
		}
		if (!hasIfParent()) {
			return true;
		}
		if (hasSameLineNrAsParent() && allowAddToCFG()) {
			return false;
		} else if (hasSameLineNrAsParent()) {
			return true;
		}
		return false;
	}

	public boolean hasInstructionList() {
		if (_listToInsert != null) {
			return true;
		}
		return false;
	}

	public void addToPathIds(int id) {
		// Keeps the ids free of duplicates, in order of first insertion.
		if (!_pathIds.contains(id))
			_pathIds.add(id);
	}

	public ArrayList<Integer> getPathIds() {
		return _pathIds;
	}

	public boolean allowAddToCFG() {
		return _addToCFG;
	}

	public void addToCFG() {
		_addToCFG = true;
	}

	public boolean isTargetOfGoto() {
		return _targetOfGoto;
	}

	public void targetOfGoto() {
		_targetOfGoto = true;
	}
}
