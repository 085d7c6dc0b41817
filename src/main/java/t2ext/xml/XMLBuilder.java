package t2ext.xml;

import com.sun.org.apache.bcel.internal.generic.Type;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import t2ext.util.FileCopy;

/**
 * Reads, queries and writes the xml files of T2Extension: classInfo.xml, paths.xml and the ant
 * build file. Files are written without whitespace between elements, since every reader casts
 * each child straight to Element.
 */
public class XMLBuilder {

	/** Name of the class under test */
	private String _className;
	/** Location of the T2Extension jar, as given by the user */
	private String _jarDir;
	/** All command line arguments */
	private String[] _args;
	/** The class info document that ControlFlow fills method by method */
	private Document _classInfo;

	public XMLBuilder() {
	}

	public XMLBuilder(String className, String jarDir, String[] args) {
		_className = className;
		_jarDir = jarDir;
		_args = args;
	}

	/**
	 * Parses an xml file. Failures are only printed and give null.
	 * 
	 * @param fileName Path of the file, relative to the working directory
	 * @return The parsed document
	 */
	public Document readXMLFile(String fileName) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return A new empty document, or null when no parser can be made
	 */
	public Document getNewDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Writes the document to the file, replacing it. Failures are only printed.
	 */
	public void writeToFile(Document doc, String fileName) {
		try {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
					new StreamResult(new File(fileName)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return All nodes matching the xpath, or null when the expression cannot be evaluated
	 */
	public NodeList getNodesFromXML(Document doc, String xpath) {
		try {
			return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc,
					XPathConstants.NODESET);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return The first element matching the xpath, or null when there is none
	 */
	public Element getNodeFromXML(Document doc, String xpath) {
		NodeList list = getNodesFromXML(doc, xpath);
		if (list == null || list.getLength() == 0) return null;
		return (Element) list.item(0);
	}

	/**
	 * Starts a new class info document, e.g. &lt;class name="pkg.Sample"/&gt;.
	 */
	public void setClassInfoName(String name) {
		_classInfo = getNewDocument();
		Element root = _classInfo.createElement("class");
		root.setAttribute("name", name);
		_classInfo.appendChild(root);
	}

	/**
	 * Adds a method with one argument element per argument type, named as the type prints, e.g.
	 * "int", "java.lang.String" or "int[]".
	 */
	public void registerMethodsForClassInfo(String methodName, Type[] argumentTypes) {
		Element method = _classInfo.createElement("method");
		method.setAttribute("name", methodName);
		for (int i = 0; i < argumentTypes.length; i++) {
			Element argument = _classInfo.createElement("argument");
			argument.setAttribute("name", argumentTypes[i].toString());
			method.appendChild(argument);
		}
		_classInfo.getDocumentElement().appendChild(method);
	}

	/**
	 * Writes classInfo.xml into FileCopy.TEMP_DIR, for WeaverCreator, and into the working
	 * directory, for TraceAnalyser.
	 */
	public void createClassInfoFile() {
		writeToFile(_classInfo, FileCopy.TEMP_DIR + "classInfo.xml");
		writeToFile(_classInfo, "classInfo.xml");
	}

	/**
	 * Writes paths.xml into the working directory. Each method gets one path element per prime
	 * path, numbered from 0 and not yet found, whose nodes value is e.g. "0, 2, 5".
	 * 
	 * @param paths Prime paths per method key, e.g. "classify_1int"
	 * @param officialMethodNames Official name per method key, e.g. "pkg.Sample.classify(int)"
	 */
	public void createPathFile(Hashtable<String, List<List<Integer>>> paths,
			Hashtable<String, String> officialMethodNames) {
		Document doc = getNewDocument();
		Element root = doc.createElement("paths");
		doc.appendChild(root);
		for (String key : paths.keySet()) {
			Element method = doc.createElement("method");
			method.setAttribute("name", key);
			method.setAttribute("official", officialMethodNames.get(key));
			List<List<Integer>> primePaths = paths.get(key);
			for (int i = 0; i < primePaths.size(); i++) {
				String value = primePaths.get(i).toString();
				Element path = doc.createElement("path");
				path.setAttribute("id", "" + i);
				path.setAttribute("found", "false");
				Element nodes = doc.createElement("nodes");
				nodes.setAttribute("value", value.substring(1, value.length() - 1));
				path.appendChild(nodes);
				method.appendChild(path);
			}
			root.appendChild(method);
		}
		writeToFile(doc, "paths.xml");
	}

	/**
	 * Writes the ant build file FileCopy.TEMP_DIR + "build.xml" with the targets that
	 * T2Extension executes in order: addJar, weaver, addWeaverToJar, toajc and rndengine.
	 */
	public void createBuildFile() {
		File jar = new File(_jarDir).getAbsoluteFile();
		String copyJar = new File(jar.getParentFile(), "T2ECopy.jar").getPath();
		String weaverJar = FileCopy.TEMP_DIR + "weaver.jar";
		String aspectDir = FileCopy.TEMP_DIR + "t2ext/weaver";
		String aspectJar = aspectDir + "/aspect.jar";
		String wovenJar = FileCopy.TEMP_DIR + "woven.jar";
		// The top package folder of the class, or the class files of a class in the default package
		String includes = _className.contains(".")
				? _className.substring(0, _className.indexOf('.')) + "/**" : "*.class";

		Document doc = getNewDocument();
		Element project = doc.createElement("project");
		project.setAttribute("name", "t2ext");
		project.setAttribute("basedir", new File("").getAbsolutePath());
		doc.appendChild(project);

		Element taskdef = addElement(project, "taskdef");
		taskdef.setAttribute("resource", "org/aspectj/tools/ant/taskdefs/aspectjTaskdefs.properties");
		taskdef.setAttribute("classpath", jar.getPath());

		Element addJar = addTarget(project, "addJar");
		Element jarTask = addElement(addJar, "jar");
		jarTask.setAttribute("destfile", weaverJar);
		jarTask.setAttribute("basedir", ".");
		jarTask.setAttribute("includes", includes);

		Element weaver = addTarget(project, "weaver");
		Element iajc = addIajc(weaver, jar.getPath() + File.pathSeparator + weaverJar, aspectJar);
		iajc.setAttribute("sourceroots", aspectDir);

		addToJar(addTarget(project, "addWeaverToJar"), copyJar, aspectJar);

		Element toajc = addTarget(project, "toajc");
		Element weave = addIajc(toajc, jar.getPath(), wovenJar);
		weave.setAttribute("inpath", weaverJar);
		weave.setAttribute("aspectpath", aspectJar);
		addToJar(toajc, copyJar, wovenJar);

		Element rndengine = addTarget(project, "rndengine");
		Element java = addElement(rndengine, "java");
		java.setAttribute("classname", "t2ext.ExecuteRndEngine");
		java.setAttribute("fork", "true");
		java.setAttribute("dir", ".");
		java.setAttribute("classpath", copyJar);
		addElement(java, "arg").setAttribute("value", _className);
		for (int i = 2; i < _args.length; i++) {
			addElement(java, "arg").setAttribute("value", _args[i]);
		}

		writeToFile(doc, FileCopy.TEMP_DIR + "build.xml");
	}

	private Element addElement(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	private Element addTarget(Element project, String name) {
		Element target = addElement(project, "target");
		target.setAttribute("name", name);
		return target;
	}

	private Element addIajc(Element target, String classpath, String outjar) {
		Element iajc = addElement(target, "iajc");
		iajc.setAttribute("source", "17");
		iajc.setAttribute("target", "17");
		iajc.setAttribute("classpath", classpath);
		iajc.setAttribute("outjar", outjar);
		return iajc;
	}

	/**
	 * Adds the classes of a jar to another jar, leaving out its manifest.
	 */
	private void addToJar(Element target, String destJar, String srcJar) {
		Element jar = addElement(target, "jar");
		jar.setAttribute("destfile", destJar);
		jar.setAttribute("update", "true");
		Element zipfileset = addElement(jar, "zipfileset");
		zipfileset.setAttribute("src", srcJar);
		zipfileset.setAttribute("excludes", "META-INF/**");
	}
}
