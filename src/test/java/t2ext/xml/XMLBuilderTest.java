/*
 * Checks the two files XMLBuilder writes itself: paths.xml, built from prime paths per method key,
 * and the ant build file, built from the class, the jar path and the command line. Both are read
 * back with the builder's own xpath helpers.
 */
package t2ext.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import t2ext.PrintInstructions;
import t2ext.TestFiles;
import t2ext.util.FileCopy;

class XMLBuilderTest {

	private XMLBuilder _builder = new XMLBuilder();

	@Test
	void pathFileIsWrittenAndPrintInstructionsNamesItsRoot() throws Exception {
		Hashtable<String, List<List<Integer>>> paths = new Hashtable<String, List<List<Integer>>>();
		// List.of(0, 2, 5) prints as "[0, 2, 5]". createPathFile removes the brackets, and the
		// second path gets id 1.
		paths.put("m_1int", List.of(List.of(0, 2, 3), List.of(0, 2, 5)));
		Hashtable<String, String> official = new Hashtable<String, String>();
		official.put("m_1int", "p.C.m(int)");
		_builder.createPathFile(paths, official);

		Document doc = _builder.readXMLFile("paths.xml");
		assertEquals("0, 2, 5", _builder.getNodeFromXML(doc,
				"//method[@name='m_1int' and @official='p.C.m(int)']/path[@id='1' and @found='false']/nodes")
				.getAttribute("value"));
		// getNodeFromXML gives null when nothing matches.
		assertNull(_builder.getNodeFromXML(doc, "//method[@official='p.C.x()']"));
		// Run on this file, PrintInstructions prints the root name "paths" and nothing else once
		// trimmed.
		assertEquals("paths", TestFiles.printed(() -> PrintInstructions.main(new String[0])).trim());
	}

	@Test
	void buildFileRunsTheTargetsAndPassesTheOptionsOn() {
		// createBuildFile writes into FileCopy.TEMP_DIR, so the folder must exist.
		FileCopy.createTempDir();
		new XMLBuilder("p.C", "lib/t2ext.jar", new String[] { "p.C", "lib/t2ext.jar", "--pathoptm",
				"--nullprob=0.2" }).createBuildFile();
		Document doc = _builder.readXMLFile(FileCopy.TEMP_DIR + "build.xml");
		NodeList targets = _builder.getNodesFromXML(doc, "/project/target/@name");
		String names = "";
		for (int i = 0; i < targets.getLength(); i++) {
			names += targets.item(i).getNodeValue() + " ";
		}
		// The targets appear in the order createBuildFile adds them.
		assertEquals("addJar weaver addWeaverToJar toajc rndengine ", names);
		assertEquals("p/**", _builder.getNodeFromXML(doc, "//target[@name='addJar']/jar")
				.getAttribute("includes"));
		NodeList args = _builder.getNodesFromXML(doc, "//java/arg/@value");
		// The java task gets the class name plus every argument after the first two, here p.C,
		// --pathoptm and --nullprob=0.2.
		assertEquals(3, args.getLength());
		assertEquals("p.C", args.item(0).getNodeValue());
		assertEquals("--nullprob=0.2", args.item(2).getNodeValue());
	}
}
