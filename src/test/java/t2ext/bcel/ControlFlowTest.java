package t2ext.bcel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import t2ext.TestFiles;
import t2ext.util.FileCopy;
import t2ext.util.InfoFile;
import t2ext.util.Util;
import t2ext.xml.XMLBuilder;

class ControlFlowTest {

	private static final String FIXTURE = "t2ext.fixture.Classify";

	private XMLBuilder _builder = new XMLBuilder();

	/**
	 * Instruments the fixture under the options, puts its class file back, and returns the
	 * attribute values that the xpath selects in paths.xml.
	 */
	private Set<String> instrument(String xpath, String... options) throws Exception {
		FileCopy.createTempDir();
		InfoFile info = new InfoFile();
		assertTrue(info.setInfo(TestFiles.args(FIXTURE, options)));
		File classFile = Util.getClassLocation(FIXTURE);
		byte[] original = Files.readAllBytes(classFile.toPath());
		try {
			new ControlFlow(FIXTURE, info).createControlFlow();
		} finally {
			Files.write(classFile.toPath(), original);
		}
		Document doc = _builder.readXMLFile("paths.xml");
		NodeList nodes = _builder.getNodesFromXML(doc, xpath);
		Set<String> values = new TreeSet<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			values.add(nodes.item(i).getNodeValue());
		}
		return values;
	}

	private Set<String> methods(String... options) throws Exception {
		Set<String> names = new TreeSet<String>();
		for (String official : instrument("//method/@official", options)) {
			names.add(official.substring(FIXTURE.length() + 1, official.indexOf('(')));
		}
		return names;
	}

	@Test
	void primePathsOfClassify() throws Exception {
		assertEquals(Set.of("0, 2, 3", "0, 2, 5, 6, 9", "0, 2, 5, 6, 7"),
				instrument("//method[@official='" + FIXTURE + ".classify(int)']/path/nodes/@value"));
		assertTrue(new File(FileCopy.TEMP_DIR + "classInfo.xml").exists());
	}

	@Test
	void whichMethodsAreInstrumented() throws Exception {
		assertEquals(Set.of("classify", "twice"), methods());
		assertEquals(Set.of("twice"), methods("--meth=twice"));
		assertEquals(Set.of("classify", "half"), methods("--xmeth=twice"));
		assertEquals(Set.of("classify", "twice"), methods("--pubonly"));
		assertEquals(Set.of("classify", "twice", "half"), methods("--exclstatic"));
	}
}
