/*
 * Runs ControlFlow on fixture classes and checks what it writes into paths.xml: the prime paths,
 * the official names and the choice of methods. instrument sets up the temp folder and the info
 * file, instruments the class, restores the class file, and reads back the attribute values an
 * xpath selects. The values go into a TreeSet, so tests compare sets whatever the order in the
 * file.
 */
package t2ext.bcel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import t2ext.TestFiles;
import t2ext.fixture.Shapes;
import t2ext.util.FileCopy;
import t2ext.util.InfoFile;
import t2ext.util.Util;
import t2ext.xml.XMLBuilder;

class ControlFlowTest {

	private static final String FIXTURE = "t2ext.fixture.Classify";

	private static final String SHAPES = "t2ext.fixture.Shapes";

	/**
	 * Used only to read paths.xml back.
	 */
	private XMLBuilder _builder = new XMLBuilder();

	/**
	 * Instruments the fixture under the options, puts its class file back, and returns the
	 * attribute values that the xpath selects in paths.xml.
	 */
	private Set<String> instrument(String fixture, String xpath, String... options) throws Exception {
		FileCopy.createTempDir();
		InfoFile info = new InfoFile();
		assertTrue(info.setInfo(TestFiles.args(fixture, options)));
		File classFile = Util.getClassLocation(fixture);
		// The class file is saved before ControlFlow runs and written back in finally. This
		// restores it even when instrumenting throws, so later tests see the original fixture.
		byte[] original = Files.readAllBytes(classFile.toPath());
		try {
			new ControlFlow(fixture, info).createControlFlow();
		} finally {
			Files.write(classFile.toPath(), original);
		}
		Document doc = _builder.readXMLFile("paths.xml");
		NodeList nodes = _builder.getNodesFromXML(doc, xpath);
		Set<String> values = new TreeSet<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			// For an attribute node, getNodeValue gives the attribute's value.
			values.add(nodes.item(i).getNodeValue());
		}
		return values;
	}

	private Set<String> methods(String... options) throws Exception {
		Set<String> names = new TreeSet<String>();
		for (String official : instrument(FIXTURE, "//method/@official", options)) {
			// Turns "t2ext.fixture.Classify.classify(int)" into "classify" by skipping the class
			// name and its dot and stopping at the opening parenthesis.
			names.add(official.substring(FIXTURE.length() + 1, official.indexOf('(')));
		}
		return names;
	}

	@Test
	void primePathsOfClassify() throws Exception {
		// The three prime paths of classify, as node ids.
		assertEquals(Set.of("0, 2, 3", "0, 2, 5, 6, 9", "0, 2, 5, 6, 7"),
				instrument(FIXTURE, "//method[@official='" + FIXTURE + ".classify(int)']/path/nodes/@value"));
		// classInfo.xml is also written into the temp folder as part of the same run.
		assertTrue(new File(FileCopy.TEMP_DIR + "classInfo.xml").exists());
	}

	private Set<String> shapePaths(String method) throws Exception {
		return instrument(SHAPES, "//method[@official='" + SHAPES + "." + method + "']/path/nodes/@value");
	}

	@Test
	void primePathsOfLoopsAndSwitches() throws Exception {
		// "0, 9, 16" and "0, 9, 10" are no parts of "10, 9, 16" and "10, 9, 10"
		assertEquals(Set.of("0, 9, 16", "0, 9, 10", "10, 9, 16", "9, 10, 9"), shapePaths("spin(int)"));
		// The loop's first node, the right child of its test, is taken out
		assertEquals(Set.of("0, 4, 5", "4, 4"), shapePaths("down(int)"));
		// Each case of a switch is a path of its own
		assertEquals(Set.of("0, 3, 4", "0, 3, 6", "0, 3, 8"), shapePaths("pick(int)"));
	}

	@Test
	void theOfficialNameOfAnArrayArgumentIsTheSameFromAClassAsFromItsFile() throws Exception {
		// Reflection sees the parameter as String[]. The official name built from the class file
		// and the one built from reflection must both read "java.lang.String[]".
		Method count = Shapes.class.getMethod("count", String[].class);
		assertEquals(Set.of(SHAPES + ".count(java.lang.String[])"),
				instrument(SHAPES, "//method[@name='count_1javalangStringArray']/@official"));
		assertEquals(SHAPES + ".count(java.lang.String[])",
				Util.officialMethodName(SHAPES, "count", count.getGenericParameterTypes()));
	}

	@Test
	void whichMethodsAreInstrumented() throws Exception {
		// With no options only classify and twice appear. --meth keeps just the named method,
		// --xmeth drops twice and lets half in, --pubonly changes nothing here, and --exclstatic
		// adds half.
		assertEquals(Set.of("classify", "twice"), methods());
		assertEquals(Set.of("twice"), methods("--meth=twice"));
		assertEquals(Set.of("classify", "half"), methods("--xmeth=twice"));
		assertEquals(Set.of("classify", "twice"), methods("--pubonly"));
		assertEquals(Set.of("classify", "twice", "half"), methods("--exclstatic"));
	}
}
