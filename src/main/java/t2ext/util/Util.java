package t2ext.util;

import com.sun.org.apache.bcel.internal.generic.Type;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import t2ext.xml.XMLBuilder;

public class Util { 
	
	/**
	 * Finds location of a class
	 * 
	 * @param className Name of class location needed for
	 * @return File location of class
	 */
	public static File getClassLocation(String className) {
		// E.g. "a.b.C" becomes the resource name "a/b/C.class".
		String classString = className.replace('.', '/') + ".class";
		URI uri = null;
		try {
			 uri = Util.class.getClassLoader().getResource(classString).toURI();

		} catch (NullPointerException e) {
			System.out.println("Couldn't load " + className);
			e.printStackTrace();
		} 
		catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// File(URI) accepts only "file:" URIs, so the class must be on the file system and not
		// inside a JAR.
		return new File(uri);
	}
	
	/**
	 * Appends location of methods package to class name so a file can be written to that directory
	 * 
	 * @param byteClass Name of class
	 * @return Name of file
	 */
	public static String newFileName(String byteClass) {
		
		byteClass = byteClass.replace(".", ":");
		String[] split = byteClass.split(":");

		String result = "";
		
		for (int i = 0; i < split.length - 1; i++) {
			String part = split[i];
			result += part + "/";
		}
		
		// File drops the trailing "/", e.g. "a.b.C" gives "<cwd>/a/b" and then
		// "<cwd>/a/b/C.class".
		String packageDir = new File(result).getAbsolutePath();

		result = packageDir + "/" + split[split.length - 1] + ".class";

		return result;
	}
	
	/**
	 * Adds the argument types to a key for use in a HashMap. 
	 * Used for overloaded methods. For example #1_long, #1_int, and #1_short.
	 * 
	 * @param name Name of method <br>
	 * @param arguments Arguments that the method expects
	 * @return Key for use with HashMap
	 */
	public static String completeMethodName(String name, Type[] arguments) {
		// The argument count keeps keys distinct, e.g. "foo" with (int, java.lang.String) gives
		// "foo_2intjavalangString".
		name = name + "_" + arguments.length;
		for (int i = 0; i < arguments.length; i++) {
			Type arg = arguments[i];
			String argName = arg.toString();
			argName = replaceIllegalChars(argName); 
			name = name + argName;
		}
		return name;
	}
	
	/**
	 * Generate the official name of a method. This is the standard library name. 
	 * 
	 * @param className Name of class
	 * @param methodName Name of method
	 * @param arguments Arguments that the method expects
	 * @return Official name of method or Java name. 
	 */
	public static String officialMethodName(String className, String methodName, Type[] arguments) {
		String complete = className + "." + methodName + "(";
		boolean argsPresent = false;
		for (int i = 0; i < arguments.length; i++) {
			Type arg = arguments[i];
			String argName = arg.toString();
			// Nested class names use "." as in source, e.g. "a.B$C" becomes "a.B.C".
			argName = argName.replace("$", ".");
			complete = complete + argName + ", ";
			argsPresent = true;
		}
		
		if (argsPresent) {
			// Drops the last ", ", e.g. "a.B.m(int, java.lang.String)". With no arguments, the
			// result is "a.B.m()".
			complete = complete.substring(0,complete.length()-2);
		}		
		complete = complete + ")";
			
		return complete;
	}
	
	/**
	 * Generate the official name of a method. This is the standard library name. 
	 * 
	 * @param className Name of class
	 * @param methodName Name of method
	 * @param arguments Arguments that the method expects
	 * @return Official name of method or Java name. 
	 */
	public static String officialMethodName(String className, String methodName, java.lang.reflect.Type[] arguments) {
		String complete = className + "." + methodName + "(";
		boolean argsPresent = false;
		for (int i = 0; i < arguments.length; i++) {
			java.lang.reflect.Type arg = arguments[i];
			// getTypeName gives arrays in Java form, e.g. "java.lang.String[]", where toString gives
			// "class [Ljava.lang.String;". It prefixes no "class " or "interface " either, so none
			// needs stripping.
			String argName = arg.getTypeName();
			argName = argName.replace("$", ".");
			complete = complete + argName + ", ";
			argsPresent = true;
		}
		
		if (argsPresent) {
			complete = complete.substring(0,complete.length()-2);
		}
			
		complete = complete + ")";
			
		return complete;
	}
	
	/**
	 * Removes illegal characters from type names of the arguments of a method
	 * @param name Type of argument
	 * @return Type of argument with illegal characters removed
	 */
	public static String replaceIllegalChars(String name) {
		name = name.replace("$", "");
		name = name.replace(".", "");
		// E.g. "int[]" becomes "intArray".
		name = name.replace("[]","Array");
		return name;
	}
	
	/**
	 * Checks whether the ids of a path, e.g. "1, 2", stand in a row in the text of a list or of a
	 * list of lists, e.g. "[0, 1, 2]", as whole ids: "1, 2" is not found in "[11, 2]". An empty
	 * path is found in any text.
	 */
	public static boolean containsPath(String listText, String path) {
		return path.isEmpty() || listText.replace("[", "[ ").replace("]", ",]").contains(" " + path + ",");
	}
	
	/**
	 * Checks in paths.xml whether a given path of a method was found
	 * 
	 * @param id Number of path
	 * @param originalName Method under which the path is found
	 * @return Tells if a path was found.
	 */
	public static boolean foundPath(Integer id, String originalName) {

		XMLBuilder xmlBuilder = new XMLBuilder(); 
		Document doc = xmlBuilder.readXMLFile("paths.xml");
		String condition = "//method[@official='" + originalName + "']/path[@id='"+id+"']";

		NodeList list = xmlBuilder.getNodesFromXML(doc,condition);

		// The method and path are expected in paths.xml; only the first match is read.
		Element path = (Element) list.item(0);

		// True only for the text "true", ignoring case. Any other value gives false.
		boolean found = new Boolean(path.getAttribute("found"));
		
		return found;
		
	}
	
}
