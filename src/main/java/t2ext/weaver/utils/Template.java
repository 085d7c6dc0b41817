/*
 * Builds the source text of an AspectJ aspect named Weaver as strings, one static method per
 * fragment: package, imports, braces, a WeaverMethods field, pointcuts and advice. Each pointcut
 * is named from a prefix plus an integer id, and each advice names its pointcut by that id, so a
 * caller must pass the same id to a pointcut and its advice. All generated advice reaches
 * WeaverMethods through the _auxMethods field, which the initialisation advice and the before
 * advice create when it is null. Fragments use tab indentation and "\n" line ends, and
 * WeaverCreator joins them in order.
 */
package t2ext.weaver.utils;

/**
 * This class creates the String representation of the .aj file to be created and
 * compiled.
 * 
 */
public class Template {

	public static String getPackage() {
		return "package t2ext.weaver;\n\n";
	}

	public static String getImports() {
		StringBuilder imports = new StringBuilder();
		imports.append("import java.util.List;\n");
		imports.append("import t2ext.weaver.utils.WeaverMethods;\n\n");
		return imports.toString();
	}

	public static String getClassOpener() {
		return "public aspect Weaver {\n";
	}

	public static String getCloseBracket() {
		return "}\n\n";
	}

	public static String getFieldAuxMethods() {
		return "\t private WeaverMethods _auxMethods;\n";
	}

	public static String getInitialisationAdvice() {
		StringBuilder builder = new StringBuilder();
		builder.append("\t before() : initialisation(){\n");
		builder.append("\t \t if (_auxMethods == null) { \n");
		builder.append("\t \t \t _auxMethods = new WeaverMethods();\n");
		// getCloseBracket yields "}\n\n", so the first call closes the null check and the second
		// closes the advice, each followed by a blank line.
		builder.append("\t \t " + getCloseBracket());
		builder.append("\t " + getCloseBracket());
		return builder.toString();

	}

	/**
	 * With className "pkg.C" this yields "pointcut initialisation() :
	 * initialization(pkg.C.new(..));", which matches any constructor of that class.
	 */
	public static String getInitialisationPointCut(String className) {
		StringBuilder builder = new StringBuilder();
		builder.append("\t pointcut initialisation() : initialization(");
		builder.append(className);
		builder.append(".new(..)); \n \n");
		return builder.toString();
	}

	/**
	 * With "pkg.C.foo(int)" and id 4 this yields "pointcut weave4() : execution(*
	 * pkg.C.foo(int));", where the "* " matches any return type.
	 */
	public static String getPointCut(String methodName, int pointCutID) {
		StringBuilder builder = new StringBuilder();
		builder.append("\t pointcut weave");
		builder.append(pointCutID);
		builder.append("() : execution(* ");
		builder.append(methodName);
		builder.append("); \n \n");
		return builder.toString();
	}

	public static String getAroundPointcut(String methodName, int id) {
		StringBuilder builder = new StringBuilder();
		builder.append("\t pointcut aroundMethod");
		builder.append(id);
		// withincode matches join points inside the method body, not the method's own execution.
		// Only those that give no result are taken: calls of void methods and field updates.
		builder.append("() : withincode(* ");
		builder.append(methodName);
		builder.append(") && (call(void *(..)) || set(* *)); \n \n");
		return builder.toString();
	}

	/**
	 * The advice binds to aroundMethod plus id, so id must equal the one given to
	 * getAroundPointcut for the same method.
	 */
	public static String getAroundAdvice(String methodName, int id) {
		StringBuilder builder = new StringBuilder();
		builder.append("\t Object around() : aroundMethod");
		builder.append(id);
		builder.append("() { \n");
		// If findPath refuses, proceed() is skipped and the advice returns the target object. The
		// join point gives no result, so that object is not used.
		builder.append("\t \t Object obj = thisJoinPoint.getTarget(); \n");
		// The pattern is embedded as a string literal, so findPath receives the same text the
		// pointcut was built from.
		builder.append("\t \t if(_auxMethods.findPath(\"" + methodName
				+ "\")){\n");
		builder.append("\t \t \t obj = proceed();\n");
		builder.append("\t \t } \n");
		builder.append("\t \t return obj; \n");
		builder.append("\t " + getCloseBracket());
		return builder.toString();
	}

	/**
	 * The list pushed by startPathList here is popped by the getCompletePathList call in the
	 * matching after advice, so both must share the method name and id.
	 */
	public static String getBeforeAdvice(String methodName, int pointCutID,
			boolean endMethod) {
		StringBuilder builder = new StringBuilder();
		builder.append("\t before() : weave");
		builder.append(pointCutID);
		builder.append("() { \n");
		builder.append("\t \t if (_auxMethods == null) \n");
		builder.append("\t \t \t _auxMethods = new WeaverMethods(); \n");
		builder.append("\t \t _auxMethods.startPathList(\"");
		builder.append(methodName);
		builder.append("\"); \n");
		if (endMethod) {
			builder.append("\t \t _auxMethods.getPathToFindFromXML(");
			builder.append("thisJoinPoint.toLongString()");
			builder.append("); \n");
		}
		builder.append("\t " + getCloseBracket());
		return builder.toString();
	}

	public static String getAdvice(String parentName, String methodName,
			int id, boolean endMethod) {
		StringBuilder builder = new StringBuilder();
		builder.append("\t before() : weave");
		builder.append(id);
		builder.append("() { \n");
		// getIdFromMethodName returns -1 when the join point text has no number between two "_id"
		// markers, and then nothing is recorded.
		builder.append("\t \t int id = WeaverMethods.getIdFromMethodName(thisJoinPoint.toLongString()); \n");
		builder.append("\t \t if(id!=(-1)){ \n");
		builder.append("\t \t \t _auxMethods.addToList(\"");
		builder.append(methodName);
		builder.append("\",id); \n");
		if (endMethod) {
			builder.append("\t \t \t _auxMethods.checkList(\"");
			builder.append(methodName + "\",");
			builder.append("\"" + parentName + "\"");
			builder.append(");\n");
		}
		builder.append("\t \t } \n");
		builder.append("\t " + getCloseBracket());
		return builder.toString();
	}

	public static String getAfterAdvice(String methodName, int id,
			boolean endMethod) {
		StringBuilder builder = new StringBuilder();
		builder.append("\t after() : weave" + id + "() { \n");
		if (endMethod) {
			builder.append("\t \t if(_auxMethods.findPath(thisJoinPoint.toLongString())){\n");
		}
		builder.append("\t \t \t List<Integer> list = _auxMethods.getCompletePathList(\"");
		builder.append(methodName);
		builder.append("\");\n");
		builder.append("\t \t \t if(list!=null){ \n");
		builder.append("\t \t \t \t WeaverMethods.findPath(thisJoinPoint.toLongString(),list); \n");
		builder.append("\t \t \t } \n");
		if (endMethod) {
			builder.append("\t \t } \n");
		}
		builder.append("\t " + getCloseBracket());
		return builder.toString();
	}

}
