/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Random;

import Sequenic.T2.DataGen.RandomBoolUniform;
import Sequenic.T2.Engines.BaseEngine;
import Sequenic.T2.Seq.CALL_METHOD;
import Sequenic.T2.Seq.CREATE_OBJECT;
import Sequenic.T2.Seq.REF;
import Sequenic.T2.Seq.Trace;
import Sequenic.T2.Seq.TraceStep;
import Sequenic.T2.Seq.UPDATE_FIELD;

/**
 * Runs random tests on a class: each trace makes a target object through one of the class's
 * constructors, then runs random calls of the class's methods on it, and now and then a field
 * update.
 */
public class Main {

	/** Traces of one run */
	public static final int TRACES = 100;
	/** Steps of one trace at the most */
	public static final int MAX_TRACE_LENGTH = 10;
	/** Probability that a step updates a field instead of calling a method */
	private static final double FIELD_UPDATE_PROB = 0.1;

	/**
	 * @param args The class name followed by options, e.g. "pkg.C --savegoodtr=10 --inclprivate"
	 */
	public static void main(String args) {
		String[] split = args.trim().split("\\s+");
		String className = split[0];
		BaseEngine engine;
		try {
			engine = new BaseEngine(Class.forName(className));
		} catch (ClassNotFoundException e) {
			System.out.println("T2: cannot load " + className);
			return;
		}
		int saveGoodTraces = 0;
		String saveFile = className + ".tr";
		for (int i = 1; i < split.length; i++) {
			String arg = split[i];
			String value = arg.substring(arg.indexOf('=') + 1);
			if (arg.startsWith("--savegoodtr=")) saveGoodTraces = Integer.parseInt(value);
			else if (arg.startsWith("--savefile=")) saveFile = value.endsWith(".tr") ? value : value + ".tr";
			else if (arg.equals("--inclprivate")) engine.accessOption.setExcludePrivate(false);
			else if (arg.equals("--excldefault")) engine.accessOption.setExcludeDefault(true);
			else if (arg.equals("--exclprotected")) engine.accessOption.setExcludeProtected(true);
			else if (arg.equals("--exclstatic")) engine.accessOption.setExcludeStatic(true);
			else if (arg.startsWith("--nullprob=")) engine.generateNullProb = new RandomBoolUniform(Double.parseDouble(value));
			else if (arg.startsWith("--pickpoolprob=")) engine.pickTargetObjFromPoolProb = new RandomBoolUniform(Double.parseDouble(value));
			else if (arg.startsWith("--depthobj=")) engine.maxMkValSeqDepth = Integer.parseInt(value);
		}
		if (engine.consIPs.isEmpty()) {
			System.out.println("T2: " + className + " has no constructor to make a target object with");
			return;
		}

		TrFile trFile = new TrFile(saveFile, Pool.class.getName());
		int violations = 0;
		for (int t = 0; t < TRACES; t++) {
			Trace trace = mkTargetObject(engine);
			if (trace == null) {
				violations++;
				continue;
			}
			if (trace.indexOfTargetObj < 0) continue;
			Object targetObj = engine.pool.get(trace.indexOfTargetObj);
			boolean violating = false;
			for (int s = 0; s < MAX_TRACE_LENGTH && !violating; s++) {
				TraceStep step = mkStep(engine, trace.indexOfTargetObj);
				if (step == null) break;
				trace.trace.add(step);
				violating = step.exec(engine.CUT, engine.pool, targetObj, s, engine.allClassINVs)
						.isAsmOrReqViolating();
			}
			if (violating) violations++;
			else if (trFile.traces.size() < saveGoodTraces) trFile.traces.add(trace);
		}
		if (saveGoodTraces > 0) trFile.save();
		System.out.println("T2: " + TRACES + " traces run on " + className + ", " + violations
				+ " violating, " + trFile.traces.size() + " saved"
				+ (saveGoodTraces > 0 ? " in " + saveFile : ""));
	}

	/**
	 * Starts a trace in a fresh pool with a random constructor of the class. Returns null when
	 * that violates, and a trace with indexOfTargetObj -1 when the constructor threw.
	 */
	private static Trace mkTargetObject(BaseEngine engine) {
		List<Constructor> constructors = engine.consIPs;
		Constructor constructor = constructors.get(engine.rnd.nextInt(constructors.size()));
		engine.pool.reset();
		Trace trace = new Trace();
		trace.creation = new CREATE_OBJECT(constructor,
				engine.mkParams(constructor.getParameterTypes(), 1));
		if (trace.creation.MkTargetObject(engine.CUT, engine.pool, engine.allClassINVs)
				.isAsmOrReqViolating()) return null;
		// The target object goes into the pool last, unless its constructor threw.
		int last = engine.pool.size() - 1;
		trace.indexOfTargetObj = last >= 0 && engine.CUT.isInstance(engine.pool.get(last)) ? last : -1;
		return trace;
	}

	/**
	 * A field update, now and then, or a call of a method on the target object; null when the
	 * class offers neither.
	 */
	private static TraceStep mkStep(BaseEngine engine, int indexOfTargetObj) {
		Random rnd = engine.rnd;
		List<Field> fields = engine.fieldsIPs;
		List<Method> methods = engine.methodsIPs;
		if (!fields.isEmpty() && (methods.isEmpty() || rnd.nextDouble() < FIELD_UPDATE_PROB)) {
			Field field = fields.get(rnd.nextInt(fields.size()));
			return new UPDATE_FIELD(field, engine.META_mkObject(field.getType(), 0, true));
		}
		if (methods.isEmpty()) return null;
		Method method = methods.get(rnd.nextInt(methods.size()));
		REF receiver = Modifier.isStatic(method.getModifiers()) ? null : new REF(indexOfTargetObj);
		return new CALL_METHOD(method, receiver, engine.mkParams(method.getParameterTypes(), 1));
	}
}
