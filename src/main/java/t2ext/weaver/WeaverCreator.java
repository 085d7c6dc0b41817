package t2ext.weaver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import t2ext.util.FileCopy;
import t2ext.util.InfoFile;
import t2ext.util.Util;
import t2ext.weaver.utils.Template;
import t2ext.xml.XMLBuilder;

public class WeaverCreator {

	Element _classInfo;

	/**
	 * Create and save the weaver aspect.
	 * 
	 */
	public void createWeaver() {
		Document doc = new XMLBuilder().readXMLFile(FileCopy.TEMP_DIR
				+ "classInfo.xml");
		NodeList list = doc.getChildNodes();
		// The class data is taken from the first child of the parsed document, so classInfo.xml
		// must have its class element as the document's first node.
		_classInfo = (Element) list.item(0);

		StringBuilder total = new StringBuilder();
		total.append(Template.getPackage());
		total.append(Template.getImports());
		total.append(Template.getClassOpener());
		total.append(Template.getFieldAuxMethods());
		total.append("\n");
		total.append(Template.getInitialisationPointCut(getClassName()));
		// Method pointcuts come after the initialisation pointcut and before the initialisation
		// advice, and the class opener and closing bracket wrap all of them.
		total = appendPointCuts(total);
		total.append(Template.getInitialisationAdvice());
		total.append(Template.getCloseBracket());

		writeToFile(total.toString());
	}

	/**
	 * Append the pointcuts to given string builder
	 * 
	 * @param total
	 * @return
	 */
	private StringBuilder appendPointCuts(StringBuilder total) {
		// Each method uses two ids in a row: the even one for the method's own execution pointcut
		// and advice, and the odd one for its branch pointcut. For example, the first method gets
		// weave0 and weave1, and the second gets weave2 and weave3.
		int id = 0;
		NodeList methods = _classInfo.getChildNodes();
		InfoFile infoFile = InfoFile.load();
		for (int i = 0; i < methods.getLength(); i++) {
			if (methods.item(i).getNodeName().equals("method")) {
				Element method = (Element) methods.item(i);
				//generate method name
				String methodName = createMethodName(method);
				//check if its a stated end method
				boolean endMethod = getEndMethod(infoFile.endMethods, methodName);
				//append the pointcut for the method
				total.append(Template.getPointCut(methodName, id));
				//append the around pointcut and advice if its a end method
				if (endMethod) {
					total.append(Template.getAroundPointcut(methodName, id));
					total.append(Template.getAroundAdvice(methodName, id));
				}
				//generate branch name.
				String smallName = createSmallBranchName(method);
				//append the before and after advices of branch.
				total.append(Template.getBeforeAdvice(smallName, id, endMethod));
				total.append(Template.getAfterAdvice(smallName, id, endMethod));
				id++;
				//weave branches
				String branchMethodName = createBranchMethodName(method);
				total.append(Template.getPointCut(branchMethodName, id));
				// The arguments go in the order getAdvice expects: the full method name as parent,
				// then the branch name.
				total.append(Template.getAdvice(methodName, smallName, id, endMethod));
				id++;
			}
		}
		return total;
	}

	/**
	 * Decide whether the given method is treated as an end method; methods
	 * containing "_spec" never are.
	 * 
	 * @param endMethods
	 * @param method
	 * @return
	 */
	private boolean getEndMethod(boolean endMethods, String method) {
		// A method counts as an end method only when the info file enables end methods and its
		// name does not contain "_spec".
		if (endMethods && (!method.contains("_spec"))) {
			return true;
		}
		return false;
	}

	/**
	 * Create the branch method name to weave
	 * 
	 * @param method
	 * @return
	 */
	private String createBranchMethodName(Element method) {
		StringBuilder builder = new StringBuilder();
		builder.append(getClassName());
		builder.append(".");
		builder.append(createSmallBranchName(method));
		// The trailing "*()" matches every no-argument method whose name starts with the branch
		// name.
		builder.append("*()");
		return builder.toString();
	}

	/**
	 * Create the branch method name
	 * 
	 * @param method
	 * @return
	 */
	private String createSmallBranchName(Element method) {
		StringBuilder builder = new StringBuilder();
		builder.append("aux_");
		builder.append(method.getAttribute("name"));
		builder.append("_");

		// add argument incase of overloading
		StringBuilder args = new StringBuilder();
		int argcount = 0;
		NodeList arguments = method.getChildNodes();
		for (int i = 0; i < arguments.getLength(); i++) {
			if (arguments.item(i).getNodeName().equals("argument")) {
				argcount++;
				Element arg = (Element) arguments.item(i);
				String value = arg.getAttribute("name");
				value = Util.replaceIllegalChars(value);
				args.append(value);
			}
		}
		// The argument count comes before the joined argument names, which keeps overloads apart.
		// For example, foo(int, String) gives "aux_foo_2intString" before illegal characters are
		// replaced, and foo() gives "aux_foo_0".
		builder.append(argcount);
		builder.append(args);
		return builder.toString();
	}

	/**
	 * create the method name
	 * 
	 * @param method
	 * @return
	 */
	private String createMethodName(Element method) {
		StringBuilder builder = new StringBuilder();
		builder.append(getClassName());
		builder.append(".");
		builder.append(method.getAttribute("name"));
		builder.append("(");

		String name;
		NodeList children = method.getChildNodes();
		name = "";
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeName().equals("argument")) {
				Element argument = (Element) children.item(i);
				name = name + argument.getAttribute("name") + ",";
			}
		}
		// remove last ','
		if (name.length() > 0) {
			name = name.substring(0, name.length() - 1);
			builder.append(name);
		}
		builder.append(")");
		return builder.toString();
	}

	/**
	 * Get the class name
	 * 
	 * @return the class name from the class file
	 */
	private String getClassName() {
		return _classInfo.getAttribute("name");
	}

	/**
	 * Write the generated aspect to file.
	 * 
	 * @param total
	 */
	private void writeToFile(String total) {

		File weaverDir = new File(FileCopy.TEMP_DIR + "t2ext/weaver");
		// The aspect is written only when the directory exists or this call creates it. Any other
		// outcome, or a failed write, ends the JVM with status 1.
		if (weaverDir.mkdirs() || weaverDir.isDirectory()) {
			File file = new File(weaverDir.getAbsolutePath() + "/Weaver.aj");
			System.out.println("Writing aspect " + file);
			try {
				FileOutputStream fStream = new FileOutputStream(file);
				BufferedOutputStream out = new BufferedOutputStream(fStream);
				out.write(total.getBytes());
				out.flush();
				out.close();
			} catch (IOException e) {
				System.out.println("Failed to write to " + file);
				e.printStackTrace();
				System.exit(1);
			}
		} else {
			System.out.println("Failed to create " + weaverDir);
			System.exit(1);
		}
	}
}
