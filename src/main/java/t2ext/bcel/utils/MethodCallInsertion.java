package t2ext.bcel.utils;

import com.sun.org.apache.bcel.internal.Const;
import com.sun.org.apache.bcel.internal.generic.ClassGen;
import com.sun.org.apache.bcel.internal.generic.ConstantPoolGen;
import com.sun.org.apache.bcel.internal.generic.InstructionFactory;
import com.sun.org.apache.bcel.internal.generic.InstructionList;
import com.sun.org.apache.bcel.internal.generic.MethodGen;
import com.sun.org.apache.bcel.internal.generic.Type;

public class MethodCallInsertion {
	private ClassGen _classGen;
	
	private boolean _static;
	
	public MethodCallInsertion(ClassGen cGen){
		_classGen = cGen;
	}
	
	/**
	 * Static methods have no this, so the probes added while one is instrumented are static too.
	 */
	public void setStatic(boolean isStatic) {
		_static = isStatic;
	}
	
	/**
	 * Adds a public void method with no arguments, named methodName plus five random digits, whose
	 * body is only a return. It is static when setStatic(true) was called last.
	 */
	public MethodGen addCode(String methodName){
		InstructionList il = new InstructionList();
		String random = methodName + getRandomNr();
		ConstantPoolGen pgen = _classGen.getConstantPool();
		
		MethodGen methodGen = new MethodGen(_static ? Const.ACC_PUBLIC | Const.ACC_STATIC : Const.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, new String[] {},
				random, _classGen.getClassName(), il, pgen);
		
		il.append(InstructionFactory.createReturn(Type.VOID));
		methodGen.setInstructionList(il);
		methodGen.stripAttributes(true);
		// Limits are computed before getMethod so the built Method carries them.
		methodGen.setMaxStack();
		methodGen.setMaxLocals();
		_classGen.addMethod(methodGen.getMethod());
		return methodGen;
	}
	
	
	/**
	 * Builds, but does not insert, the instructions that call a freshly added method. With the
	 * method addCode makes (void, no arguments), this is aload_0 then invokevirtual, or
	 * invokestatic alone for a static probe, with no store.
	 */
	public InstructionList callMethod(String methodName) {
		InstructionFactory ifact = new InstructionFactory(_classGen);

		InstructionList ilist = new InstructionList();
		MethodGen methgen = addCode(methodName);

		Type result = methgen.getReturnType();
		Type[] types = methgen.getArgumentTypes();
		int slot = methgen.isStatic() ? 0 : 1;
		for (int i = 0; i < types.length; i++)
			slot += types[i].getSize();
		// Load self pointer
		int offset = 0;
		short invoke = Const.INVOKESTATIC;
		if (!methgen.isStatic()) {
			ilist.append(InstructionFactory.createLoad(Type.OBJECT, 0));
			offset = 1;
			invoke = Const.INVOKEVIRTUAL;
		}
		// Load arguments
		for (int i = 0; i < types.length; i++) {
			Type type = types[i];
			ilist.append(InstructionFactory.createLoad(type, offset));
			offset += type.getSize();
		}

		/*
		 * invoke(classname, method, return type, @params, opcode)
		 */
		ilist.append(ifact.createInvoke(_classGen.getClassName(), methgen
				.getMethod().getName(), result, types, invoke));

		if (result != Type.VOID)
			ilist.append(InstructionFactory.createStore(result, slot + 2));
		
		return ilist;
	}
	
	// Generate a random number to make the method name unique
	protected String getRandomNr() {
		// Example: 0.7312519348 gives "7312519348" after the split, then "73125". The dot is
		// replaced first because split takes a regex, in which "." matches any character.
		Double nr = Math.random();
		String nrS = nr.toString();
		nrS = nrS.replace(".", ":");
		String[] array = nrS.split(":");
		nrS = array[1];
		nrS = nrS.substring(0, 5);
		return nrS;
	}
}
