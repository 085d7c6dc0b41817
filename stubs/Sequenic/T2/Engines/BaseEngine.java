/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2.Engines;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import Sequenic.T2.BaseDomain;
import Sequenic.T2.Pool;
import Sequenic.T2.DataGen.RandomBoolUniform;
import Sequenic.T2.Seq.CONST;
import Sequenic.T2.Seq.CREATE_OBJECT;
import Sequenic.T2.Seq.MkValStep;
import Sequenic.T2.Seq.REF;

/**
 * The class under test with the settings that decide how values, fields and methods are picked.
 * All random choices go through rnd.
 */
public class BaseEngine {

	public Class CUT;
	public Random rnd = new Random();
	public RandomBoolUniform generateNullProb = new RandomBoolUniform(0.1);
	public RandomBoolUniform pickTargetObjFromPoolProb = new RandomBoolUniform(0.7);
	public int maxMkValSeqDepth = 4;
	public BaseDomain baseDomain = new BaseDomain(1000);
	public AccessOption accessOption = new AccessOption();
	/** The class's invariants: a boolean classinv() method when the class declares one */
	public List<Method> allClassINVs = new ArrayList<Method>();
	/** Fields of the class that steps may update, as the access option allows */
	public List<Field> fieldsIPs;
	/** Methods of the class that steps may call, as the access option allows */
	public List<Method> methodsIPs;
	/** Constructors of the class that may make a target object, as the access option allows */
	public List<Constructor> consIPs;
	/** The pool that values are made against; its objects may be picked */
	public Pool pool = new Pool();

	public BaseEngine(Class CUT) {
		this.CUT = CUT;
		for (Method method : CUT.getDeclaredMethods()) {
			if (method.getName().equals("classinv") && method.getParameterCount() == 0
					&& method.getReturnType() == boolean.class) {
				method.setAccessible(true);
				allClassINVs.add(method);
			}
		}
		scanCUT();
	}

	/**
	 * Fills the lists of fields, methods and constructors that the access option allows.
	 */
	private void scanCUT() {
		fieldsIPs = new ArrayList<Field>();
		methodsIPs = new ArrayList<Method>();
		consIPs = new ArrayList<Constructor>();
		for (Field field : CUT.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (!field.isSynthetic() && !Modifier.isFinal(mod) && accessOption.allows(mod)) {
				field.setAccessible(true);
				fieldsIPs.add(field);
			}
		}
		for (Method method : CUT.getDeclaredMethods()) {
			if (!method.isSynthetic() && !allClassINVs.contains(method)
					&& accessOption.allows(method.getModifiers())) {
				methodsIPs.add(method);
			}
		}
		for (Constructor constructor : CUT.getDeclaredConstructors()) {
			if (accessOption.allows(constructor.getModifiers())) {
				consIPs.add(constructor);
			}
		}
	}

	/**
	 * Makes a step that makes a value of the type: null, drawn by generateNullProb where allowed;
	 * a value from baseDomain for a base type; an object of the type already in the pool, drawn
	 * by pickTargetObjFromPoolProb; else a call of a public constructor while depth is below
	 * maxMkValSeqDepth; else null.
	 */
	public MkValStep META_mkObject(Class type, int depth, boolean nullAllowed) {
		if (nullAllowed && !type.isPrimitive() && generateNullProb.rndBool(rnd)) {
			return new CONST(null);
		}
		Object value = baseDomain.rndValue(type, rnd);
		if (value != null) return new CONST(value);
		if (pickTargetObjFromPoolProb.rndBool(rnd)) {
			List<Integer> fitting = new ArrayList<Integer>();
			for (int i = 0; i < pool.size(); i++) {
				if (type.isInstance(pool.get(i))) fitting.add(i);
			}
			if (!fitting.isEmpty()) return new REF(fitting.get(rnd.nextInt(fitting.size())));
		}
		Constructor[] constructors = type.getConstructors();
		if (depth < maxMkValSeqDepth && constructors.length > 0
				&& !Modifier.isAbstract(type.getModifiers())) {
			Constructor constructor = constructors[rnd.nextInt(constructors.length)];
			return new CREATE_OBJECT(constructor, mkParams(constructor.getParameterTypes(), depth + 1));
		}
		return new CONST(null);
	}

	/**
	 * Makes the arguments for the parameter types, each by META_mkObject.
	 */
	public MkValStep[] mkParams(Class[] types, int depth) {
		MkValStep[] params = new MkValStep[types.length];
		for (int i = 0; i < types.length; i++) {
			params[i] = META_mkObject(types[i], depth, true);
		}
		return params;
	}

	/**
	 * Which members of the class under test the engine uses. Private members are excluded by
	 * default; each change rescans the class.
	 */
	public class AccessOption {

		private boolean _excludePrivate = true;
		private boolean _excludeDefault;
		private boolean _excludeProtected;
		private boolean _excludeStatic;

		public void setExcludePrivate(boolean exclude) {
			_excludePrivate = exclude;
			scanCUT();
		}

		public void setExcludeDefault(boolean exclude) {
			_excludeDefault = exclude;
			scanCUT();
		}

		public void setExcludeProtected(boolean exclude) {
			_excludeProtected = exclude;
			scanCUT();
		}

		public void setExcludeStatic(boolean exclude) {
			_excludeStatic = exclude;
			scanCUT();
		}

		boolean allows(int mod) {
			if (Modifier.isStatic(mod) && _excludeStatic) return false;
			if (Modifier.isPrivate(mod)) return !_excludePrivate;
			if (Modifier.isProtected(mod)) return !_excludeProtected;
			if (!Modifier.isPublic(mod)) return !_excludeDefault;
			return true;
		}
	}
}
