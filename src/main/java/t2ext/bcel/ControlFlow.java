/*
 * Adds calls to generated aux_ probe methods to the methods of a loaded class, and records the
 * paths through a graph built over each method's bytecode. For each method that passes the
 * InfoFile filter, instructions are numbered by list position and one Node is made per
 * instruction. createControlFlowGraph then links the nodes and marks where probes go, prime paths
 * are computed, and createNewList splices the probes in. The per-method maps are rebuilt for every
 * method, so the helpers always work on the current method. At the end the rewritten class
 * overwrites its class file, and the class info and path files are written.
 */
package t2ext.bcel;

import com.sun.org.apache.bcel.internal.Repository;
import com.sun.org.apache.bcel.internal.classfile.JavaClass;
import com.sun.org.apache.bcel.internal.classfile.LineNumberTable;
import com.sun.org.apache.bcel.internal.classfile.Method;
import com.sun.org.apache.bcel.internal.generic.ATHROW;
import com.sun.org.apache.bcel.internal.generic.BranchHandle;
import com.sun.org.apache.bcel.internal.generic.BranchInstruction;
import com.sun.org.apache.bcel.internal.generic.ClassGen;
import com.sun.org.apache.bcel.internal.generic.ConstantPoolGen;
import com.sun.org.apache.bcel.internal.generic.GotoInstruction;
import com.sun.org.apache.bcel.internal.generic.IfInstruction;
import com.sun.org.apache.bcel.internal.generic.Instruction;
import com.sun.org.apache.bcel.internal.generic.InstructionHandle;
import com.sun.org.apache.bcel.internal.generic.InstructionList;
import com.sun.org.apache.bcel.internal.generic.MethodGen;
import com.sun.org.apache.bcel.internal.generic.ReturnInstruction;
import com.sun.org.apache.bcel.internal.generic.Select;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import t2ext.bcel.utils.MethodCallInsertion;
import t2ext.bcel.utils.Node;
import t2ext.util.InfoFile;
import t2ext.util.Util;
import t2ext.xml.XMLBuilder;

/**
 * This class accesses the control flow of a java class
 */
public class ControlFlow {

	/**
	 * Maps each handle of the current method to its position in the instruction list;
	 * setIdToHandle refills it for every method.
	 */
	private Hashtable<InstructionHandle, Integer> _instructionHandleToId;

	private Hashtable<Integer, InstructionHandle> _idToInstructionHandle;

	/**
	 * Node for each instruction id of the current method; createControlFlow replaces it at the
	 * start of every method, including skipped ones.
	 */
	private Hashtable<Integer, Node> _idToNode;

	private ClassGen _classGen;

	private MethodCallInsertion _callMethods;
	
	private final String Extension = "_id";
	
	/**
	 * Keyed by method name with parameters; each path is a list of node ids.
	 */
	private Hashtable<String, List<List<Integer>>> _paths;
	
	private String _byteClass;
	
	private XMLBuilder _builder;
	
	private InfoFile _infoFile;
	
	private final static String Aux = "aux_";

	/**
	 * If the class cannot be loaded, the stack trace is printed and _classGen stays null.
	 */
	public ControlFlow(String byteClass, InfoFile infoFile) {
		_byteClass = byteClass;
		_infoFile = infoFile;
		try {
			Class myClass = Class.forName(byteClass);
			JavaClass clazz = Repository.lookupClass(myClass);
			_classGen = new ClassGen(clazz);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		_instructionHandleToId = new Hashtable<InstructionHandle, Integer>();
		_idToInstructionHandle = new Hashtable<Integer, InstructionHandle>();
		_idToNode = new Hashtable<Integer, Node>();
		_callMethods = new MethodCallInsertion(_classGen);
		_paths = new Hashtable<String, List<List<Integer>>>();
		_builder = new XMLBuilder();
		_builder.setClassInfoName(_byteClass);
	}


	/**
	 * for all methods:
	 * 
	 * create control flow graph
	 * 
	 * determine prime paths
	 * 
	 */

	public void createControlFlow() {

		Method[] methods = _classGen.getJavaClass().getMethods();
		Hashtable<String, String> officialMethodNames = new Hashtable<String, String>();

		for (int i = 0; i < methods.length; i++) {
			// Must be empty before setIdToHandle runs, because setIdToHandle adds nodes without
			// clearing this map.
			_idToNode = new Hashtable<Integer, Node>();
			Method method = methods[i];
			LineNumberTable lines = method.getLineNumberTable();
			String methodName = method.getName();
			boolean allowed = checkIfMethodIstoBeUsed(method);
			if (allowed) {
				ConstantPoolGen pgen = _classGen.getConstantPool();
				String cname = _classGen.getClassName();
				MethodGen methodGen = new MethodGen(method, cname, pgen);
				// The call lists built later depend on whether the current method is static, so
				// this is set before any probe is created.
				_callMethods.setStatic(method.isStatic());
				InstructionList list = methodGen.getInstructionList();

				if (list != null) {

					setIdToHandle(list);

					String methodAndParam = Util.completeMethodName(methodName, methodGen.getArgumentTypes());
					String officialName = Util.officialMethodName(_byteClass, methodName, methodGen.getArgumentTypes());
					officialMethodNames.put(methodAndParam, officialName);
					
					_builder.registerMethodsForClassInfo(methodName, methodGen.getArgumentTypes());
					
					sortInstructionHandles(list, methodAndParam, lines);

					// The old method is removed and the rewritten one added, so getMethods on the
					// class now shows the rewritten version; the loop keeps using the array it
					// read at the start.
					methodGen.setInstructionList(createNewList(list));

					_classGen.removeMethod(method);
					_classGen.addMethod(methodGen.getMethod());
					list.dispose();

				}
			}
		}
		
		// Runs only after every method has been replaced, so the class file gets all the probes at
		// once.
		writeToFile();
		
		_builder.createClassInfoFile();
		
		_builder.createPathFile(getPaths(), officialMethodNames);
				

	}

	/**
	 * Names containing "<" (constructors and static initialisers) or "add" are always skipped.
	 * After that the first matching rule wins: no arguments means public only; a check list means
	 * only the methods on it; an exclusion list means every method except those on it; otherwise
	 * the flags below apply.
	 */
	private boolean checkIfMethodIstoBeUsed(Method method) {
		String name = method.getName();
		if (name.contains("<") || name.contains("add")) return false;
		
		if (_infoFile.noArgumentsPresent) {
			if (method.isPublic()) return true;
			else return false;
		}
		else if (!_infoFile.methodsToBeChecked.isEmpty()) {
			if (_infoFile.methodsToBeChecked.contains(name)) return true;
			else return false;
		}
		else if (!_infoFile.methodsToBeExcluded.isEmpty()) {
			if (_infoFile.methodsToBeExcluded.contains(name)) return false;
			else return true;
		}
		else {
			// Public is tested first, so a public static method is kept even when exclStatic is
			// set.
			if (method.isPublic()) return true;
			else if (method.isStatic() && _infoFile.exclStatic) return false;
			else if (method.isPrivate() && !_infoFile.inclPrivate) return false;
			else if (method.isProtected() && _infoFile.exclProtected) return false;
			else if (!method.isPublic() && _infoFile.publicOnly) return false;
			else return true;
		}
	}

	private void sortInstructionHandles(InstructionList list, String methodName,
			LineNumberTable lines) {
		
		// The graph must be complete before the probes are moved, and moving them only changes
		// where calls are inserted, not the graph used for the prime paths.
		createControlFlowGraph(list, methodName, lines);
		
		rearrangeIfListsToInsert(lines, list);
		
		PrimePathCalculator pmc = new PrimePathCalculator(_idToNode);
		_paths.put(methodName, pmc.getPrimePaths());
	}

	/**
	 * Moves the probe of each branch node back to the start of that branch's source line, using
	 * setListToInsertForIfNode.
	 */
	private void rearrangeIfListsToInsert(LineNumberTable lines,
			InstructionList list) {
		Iterator<InstructionHandle> iterator = list.iterator();
		while (iterator.hasNext()) {
			InstructionHandle handle = iterator.next();
			int id = _instructionHandleToId.get(handle).intValue();
			Node node = _idToNode.get(id);
			if (node.isBranchNode()) {
				setListToInsertForIfNode(handle, lines, node.getListToInsert());
			}
		}
	}

	/**
	 * Walks the instructions in list order, giving each node its children and marking where aux_
	 * probe calls go. A return, throw or last instruction ends a path; a goto has only its target
	 * as its left child; an if or switch becomes a branch node; any other instruction gets the
	 * next instruction as its left child.
	 */
	private void createControlFlowGraph(InstructionList list, String methodName,
			LineNumberTable lines) {
		Iterator<InstructionHandle> iterator = list.iterator();
		while (iterator.hasNext()) {
			InstructionHandle handle = iterator.next();
			int id = _instructionHandleToId.get(handle).intValue();
			Node node = _idToNode.get(id);
			
			// The line is looked up by byte offset before any probe is inserted, so offsets still
			// match the original line table.
			int lineNr = lines.getSourceLine(node.getNodeHandle().getPosition());
			node.setLineNr(lineNr);
			Instruction instr = handle.getInstruction();

			//no next nodes when the end is reached
			if (id == list.size() - 1 || instr instanceof ReturnInstruction || instr instanceof ATHROW) {
				node.setIsLast(true);
				
			} else if (instr instanceof GotoInstruction) {
						// A goto continues only at its target, so that target is its single child,
						// stored on the left.
						node = createTargetChild(handle, node, true);
			} else if (instr instanceof IfInstruction || instr instanceof Select) {
				
				//set aux_ at root node when if-instruction comes first
				Node root = _idToNode.get(0);
				// The first branch found also gets a probe at instruction 0, so each run that
				// reaches a branch is first recorded at the method's entry.
				if (root.getListToInsert() == null) {
					String nameRoot = Aux +methodName +Extension +0 +Extension;
					root.setListToInsert(_callMethods.callMethod(nameRoot));
				}
				
				// A branch node's jump target becomes the right child and the next instruction
				// becomes the left child. A switch's default target is its right child, and its case
				// targets are its left and further children.
				node.setIsBranchNode(true);
				
				//create target child of if instruction
				node = createTargetChild(handle, node, false);

				 //create next child of if instruction
				if (instr instanceof Select)
					node = createCaseChildren((Select) instr, node, methodName);
				else
					node = createNextChild(id, node);
							
				int leftId = node.getChildLeft().getId();
				int rightId = node.getChildRight().getId();
				
				// Probe names join aux_, the method name and the node id between two _id markers;
				// for node 7 the name is aux_ + methodName + "_id7_id".
				String nameLeft = Aux +methodName +Extension +leftId +Extension;
				String nameRight = Aux +methodName +Extension +rightId +Extension;
				String nodeName = Aux +methodName +Extension +id +Extension;
					
				//call method aux_ for node
				node.setListToInsert(_callMethods.callMethod(nodeName));
				
				int lineNrParent = lines.getSourceLine(node.getNodeHandle().getPosition());
				int lineNrChildLeft = lines.getSourceLine(node.getChildLeft().getNodeHandle().getPosition());
				int lineNrChildRight = lines.getSourceLine(node.getChildRight().getNodeHandle().getPosition());

				
				//call method aux_ for childLeft if next node is
				//not simply a follow up instruction on the same line as the parent node
				//(but not for empty conditional since handled with left and right child being the same)
				if ((lineNrParent != lineNrChildLeft) || lineNrChildLeft == lineNrChildRight ) {
					// An instruction that follows the branch on the same source line belongs to
					// the same condition, so it gets no probe unless both children share a line.
					node.getChildLeft().setListToInsert(_callMethods.callMethod(nameLeft));
				}
				
				//call different method for childRight
				//add left and right child to CFG if the if statement is
				//an empty if
				if (lineNrChildLeft == lineNrChildRight) {
					// When both children sit on one line, as in an empty if, both are added to the
					// graph so the two outcomes still count as different paths.
					node.getChildLeft().addToCFG();
					node.getChildRight().addToCFG();
				}
				
				//call method aux_ for childLeft if it is a goto instruction
				else if (node.getChildLeft().getNodeHandle().getInstruction()instanceof GotoInstruction) {
					// A goto as the left child gets a probe even when it is on the branch's own
					// line.
					node.getChildLeft().setListToInsert(_callMethods.callMethod(nameLeft));
				}
				
				// The jump target always gets its own probe.
				node.getChildRight().setListToInsert(_callMethods.callMethod(nameRight));

				
			} else {
				node = createNextChild(id, node);
			}

			// Stores the node again so the map holds the version with its children set.
			_idToNode.put(new Integer(id), node);
		}
	}
	
	/**
	 * Walks back from a branch to the earliest instruction on the same source line, stopping at an
	 * earlier branch or a goto target, and attaches the probe call list to that instruction. If
	 * that instruction already has a list, the call list is appended to it.
	 */
	private void setListToInsertForIfNode(InstructionHandle handle,
			LineNumberTable lines, InstructionList callMethod) {
		
		int lineNr = lines.getSourceLine(handle.getPosition());
		
		InstructionHandle previousHandle = handle.getPrev();
		int previousLineNr = lines.getSourceLine(previousHandle.getPosition());
		
		while (previousHandle != null && !isBranchHandle(previousHandle) && previousLineNr == lineNr) {
			handle = previousHandle;
			
			//stop at a node that is the target of a goto
			int prevId = _instructionHandleToId.get(handle).intValue();
			Node prevNode = _idToNode.get(new Integer(prevId));
			// A goto target begins a new flow, so the probe may not be moved above it.
			if (prevNode.isTargetOfGoto()) break;
			
			previousHandle = previousHandle.getPrev();
			if (previousHandle != null) {				
				previousLineNr = lines.getSourceLine(previousHandle.getPosition());
			}
		}
		
		int id = _instructionHandleToId.get(handle).intValue();
		Node node = _idToNode.get(new Integer(id));
		
		if (node.getListToInsert() == null) {
			node.setListToInsert(callMethod);
		} else {
			InstructionList list = node.getListToInsert();
			list.append(callMethod);
			node.setListToInsert(list);
		}
			
		_idToNode.put(new Integer(id), node);
		
	}

	private boolean isBranchHandle(InstructionHandle previousHandle) {
		if (previousHandle.getInstruction() instanceof BranchInstruction) return true;
		return false;
	}

	/**
	 * Relies on ids following list order, so id + 1 is the next instruction; this is never reached
	 * for the last instruction, which is marked as last instead.
	 */
	private Node createNextChild(int id, Node node) {
		Node child;
		child = _idToNode.get(new Integer(id + 1));
		node.setChildLeft(child);
		child.addToParents(node);
		_idToNode.put(new Integer(id + 1), child);
		return node;
	}

	/**
	 * The first case target that is not the default becomes the left child, and each further
	 * distinct one a child of its own with its own probe. With no such target, the default is the
	 * left child too.
	 */
	private Node createCaseChildren(Select select, Node node, String methodName) {
		for (InstructionHandle target : select.getTargets()) {
			Node child = _idToNode.get(_instructionHandleToId.get(target));
			// Several cases can jump to the same target, and that target can be the default; each
			// node is linked only once.
			if (child == node.getChildRight() || child == node.getChildLeft() || node.getChildren().contains(child))
				continue;
			child.addToParents(node);
			if (node.getChildLeft() == null) {
				node.setChildLeft(child);
			} else {
				node.addToChildren(child);
				child.setListToInsert(_callMethods.callMethod(Aux +methodName +Extension +child.getId() +Extension));
			}
		}
		// A switch whose cases all go to the default gets the same node as both children.
		if (node.getChildLeft() == null)
			node.setChildLeft(node.getChildRight());
		return node;
	}

	/**
	 * Links a branch or goto to its jump target. For a switch, the target read here is the
	 * default.
	 */
	private Node createTargetChild(InstructionHandle handle, Node node, boolean leftChild) {
		InstructionHandle target = ((BranchHandle) handle)
				.getTarget();
		int childId = _instructionHandleToId.get(target).intValue();
		Node child = _idToNode.get(new Integer(childId));
		child.addToParents(node);
		//check if child is cycle begin
		if (childId < node.getId()) {
			child.setCycleBegin(true);
			node.setCycleEnd(true);
		}
		
		if (leftChild ) {
			node.setChildLeft(child);
		} else {
			node.setChildRight(child);
			child.setIsRightChild(true);
		}
		
		if (handle.getInstruction() instanceof GotoInstruction) {
			child.targetOfGoto();
		}
		_idToNode.put(new Integer(childId), child);
		return node;
	}

	/**
	 * Inserts each node's probe list before its instruction, then points every jump to that
	 * instruction at the probe's first instruction, so loops and branches also run the probe.
	 */
	private InstructionList createNewList(InstructionList list) {

		Iterator<InstructionHandle> iterator = list.iterator();
		while (iterator.hasNext()) {
			// loop over instruction handle
			InstructionHandle handle = iterator.next();
			// Inserted instructions go before the current handle, so the iteration never reaches
			// them; this matters because they have no id in the map.
			int id = _instructionHandleToId.get(handle).intValue();
			Node node = _idToNode.get(new Integer(id));
			if (node != null && node.getListToInsert() != null) {
				InstructionList newList = node.getListToInsert();
				InstructionHandle newHandle = newList.getStart();
				list.insert(handle, newList);
				list.redirectBranches(handle, newHandle);
			}
		}

		// Set new positions for the byte code
		list.setPositions();

		return list;
	}

	/**
	 * Returns node 0 of the last method processed. It returns null when the class's final method
	 * was skipped, because the map is replaced for every method.
	 */
	public Node getNode() {
		return _idToNode.get(new Integer(0));
	}

	public Hashtable<String, List<List<Integer>>> getPaths() {
		return _paths;
	}


	/**
	 * Errors are printed, not thrown, so createControlFlow goes on to write the XML files even if
	 * the class file was not overwritten.
	 */
	private void writeToFile() {
		File file = Util.getClassLocation(_byteClass);
		System.out.println("Overwriting class " +file);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			_classGen.getJavaClass().dump(fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Ids start at 0 in list order, which is what createNextChild and the root probe at id 0 rely
	 * on.
	 */
	private void setIdToHandle(InstructionList list) {
		int counter = 0;
		_instructionHandleToId = new Hashtable<InstructionHandle, Integer>();
		_idToInstructionHandle = new Hashtable<Integer, InstructionHandle>();
		Iterator<InstructionHandle> iterator = list.iterator();
		while (iterator.hasNext()) {
			InstructionHandle handle = iterator.next();
			_instructionHandleToId.put(handle, new Integer(counter));
			_idToInstructionHandle.put(new Integer(counter), handle);
			Node node = new Node();
			node.setId(counter);
			node.setNodeHandle(handle);
			_idToNode.put(new Integer(counter), node);
			counter++;
		}
	}

	/**
	 * Prints every method's instructions as index, instruction and source line; the line is -1
	 * when there is no line table or the lookup fails. The header goes to System.err while the
	 * rows go to System.out.
	 */
	public void printInstructions() {
		Method[] methods = _classGen.getJavaClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			LineNumberTable lines = method.getLineNumberTable();

			String name = method.getName();
			System.out.println("METHOD NAME: " +name);

			ConstantPoolGen pgen = _classGen.getConstantPool();
			String cname = _classGen.getClassName();

			MethodGen methodGen = new MethodGen(method, cname, pgen);
			InstructionList list = methodGen.getInstructionList();
			// Abstract and native methods have no instruction list.
			if (list == null) continue;
			System.err.println("++++ Instructions ++++");
			
			int counter = 0;
			for (Iterator<InstructionHandle> iterator = list.iterator(); iterator.hasNext();) {
				InstructionHandle handle = iterator.next();
				Instruction instr = handle.getInstruction();
				int lineNr = -1;
				if (lines != null) {
					try {
						lineNr = lines.getSourceLine(handle.getPosition());
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
				}
				System.out.println(counter +": " +instr.toString() +"\t " +lineNr);
				counter++;
			}
		}

	}
	
/**
 * Prints the same listing as printInstructions, without source lines.
 */
public void printInstructionsWithoutLines() {
	Method[] methods = _classGen.getJavaClass().getMethods();
	for (int i = 0; i < methods.length; i++) {
		Method method = methods[i];
		LineNumberTable lines = method.getLineNumberTable();

		String name = method.getName();
		System.out.println("METHOD NAME: " +name);

		ConstantPoolGen pgen = _classGen.getConstantPool();
		String cname = _classGen.getClassName();

		MethodGen methodGen = new MethodGen(method, cname, pgen);
		InstructionList list = methodGen.getInstructionList();
		if (list == null) continue;
		System.err.println("++++ Instructions ++++");
		
		int counter = 0;
		for (Iterator<InstructionHandle> iterator = list.iterator(); iterator.hasNext();) {
			InstructionHandle handle = iterator.next();
			Instruction instr = handle.getInstruction();
			System.out.println(counter +": " +instr.toString());
			counter++;
		}
	}

}

}
