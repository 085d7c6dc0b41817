/*
 * Records one path as a list of node ids and whether it is still growing, has ended, or has closed
 * a cycle back to its first id.
 */
package t2ext.bcel.utils;

import java.util.ArrayList;
import java.util.List;

public class SimplePath {
	public static final int NotFinished = 0;
	public static final int Cycle = 1;
	public static final int Finished = 2;

	private int _state = NotFinished;
	private int _endId;
	private List<Integer> _pathList;

	public SimplePath(int endId) {
		_pathList = new ArrayList<>();
		_endId = endId;
	}

	public void addToList(int id, Node node) {
		// The end or leaf test comes first, so such an id is always appended; a repeat of an inner
		// id is not appended and only ends the path.
		if (id == _endId || node.getChildLeft() == null && node.getChildRight() == null) {
			_pathList.add(id);
			setState(Finished);
		}
		// Stop on Cycles
		else if (_pathList.size() > 0 && id == _pathList.get(0)) {
			_pathList.add(id);
			setState(Cycle);
		}
		else if (_pathList.contains(id)) {
			setState(Finished);
		}
		else {
			_pathList.add(id);
		}

	}

	public void setList(List<Integer> list) {
		_pathList = new ArrayList<>(list);
	}

	public List<Integer> getList() {
		return _pathList;
	}

	public int getState() {
		return _state;
	}

	private void setState(int state) {
		_state = state;
	}
}
