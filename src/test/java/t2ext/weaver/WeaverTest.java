/*
 * Checks WeaverMethods and WeaverCreator. WeaverMethods marks paths in paths.xml as found from the
 * node ids a method run visited, and WeaverCreator writes the aspect Weaver.aj from classInfo.xml
 * and the info file. Tests first write paths.xml or classInfo.xml, then read back the attributes
 * the weaver set or the text of the aspect. Methods are matched by the official name taken from
 * the join point text.
 */
package t2ext.weaver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static t2ext.TestFiles.path;

import com.sun.org.apache.bcel.internal.generic.Type;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import t2ext.TestFiles;
import t2ext.util.FileCopy;
import t2ext.util.InfoFile;
import t2ext.weaver.utils.WeaverMethods;
import t2ext.xml.XMLBuilder;

class WeaverTest {

	/**
	 * Used only to read and write the test files.
	 */
	private XMLBuilder _builder = new XMLBuilder();

	private String attribute(Document doc, String xpath) {
		// Throws a NullPointerException when the xpath selects nothing.
		return _builder.getNodesFromXML(doc, xpath).item(0).getNodeValue();
	}

	@Test
	void pathsFoundExactlyWithASideTripOrNot() throws Exception {
		TestFiles.writePaths("<method official='p.C.m(int)'>" + path(0, "false", "0, 2, 3")
				+ path(1, "false", "0, 2, 5, 6, 9") + path(2, "false", "0, 2, 5, 6, 7")
				+ "</method><method official='p.C.one()'>" + path(0, "false", "0, 4")
				+ "</method><method official='p.C.two()'>" + path(0, "false", "0, 2, 3")
				+ path(1, "false", "0, 4") + "</method>");
		// The trace holds 0, 2, 3 in a row, so path 0 is found exactly. 0, 2, 5, 6, 7 appears only
		// with 3, 2 inserted, so path 2 is found with a side trip. 0, 2, 5, 6, 9 does not appear
		// at all.
		WeaverMethods.findPath("execution(public int p.C.m(int))", List.of(0, 2, 3, 2, 5, 6, 7));
		WeaverMethods.findPath("execution(public void p.C.one())", List.of(9));
		// 10 is not 0
		WeaverMethods.findPath("execution(public void p.C.two())", List.of(10, 2, 3));
		// A method that paths.xml does not hold changes nothing
		WeaverMethods.findPath("execution(public void p.C.other())", List.of(0, 2, 3));

		Document doc = _builder.readXMLFile("paths.xml");
		assertEquals("true", attribute(doc, "//method[@official='p.C.m(int)']/path[@id='0']/@found"));
		assertEquals("false", attribute(doc, "//method[@official='p.C.m(int)']/path[@id='1']/@found"));
		// Path 1 has no foundws attribute, and getAttribute gives an empty string for a missing
		// attribute.
		assertEquals("", _builder.getNodeFromXML(doc, "//method[@official='p.C.m(int)']/path[@id='1']")
				.getAttribute("foundws"));
		assertEquals("false", attribute(doc, "//method[@official='p.C.m(int)']/path[@id='2']/@found"));
		assertEquals("true", attribute(doc, "//method[@official='p.C.m(int)']/path[@id='2']/@foundws"));
		// lastfound holds 0, the id of the only path of m found exactly.
		assertEquals("0", attribute(doc, "//method[@official='p.C.m(int)']/@lastfound"));
		assertEquals("true", attribute(doc, "//method[@official='p.C.one()']/path/@found"));
		assertEquals("false", attribute(doc, "//method[@official='p.C.two()']/path[@id='0']/@found"));
	}

	@Test
	void aMethodGoesOnOnceItsIdsHoldThePathToFind() throws Exception {
		TestFiles.writePaths("<method official='p.C.m(int)' pathtofind='3, 5'>" + path(0, "false", "3, 5")
				+ "</method>");
		// An instance keeps the path to find and the id lists per aux key between calls. The calls
		// therefore go in order: read the path, start a list, add ids, check it, ask findPath.
		WeaverMethods aux = new WeaverMethods();
		// A method that paths.xml does not hold has no path to find
		aux.getPathToFindFromXML("execution(public void p.C.other())");
		// Reads pathtofind "3, 5" for m.
		aux.getPathToFindFromXML("execution(public int p.C.m(int))");
		// aux_m_1int is the same key that the aspect passes to addToList and checkList.
		aux.startPathList("aux_m_1int");
		aux.addToList("aux_m_1int", 13);
		aux.addToList("aux_m_1int", 5);
		aux.checkList("aux_m_1int", "p.C.m(int)");
		// The ids 13 and 5 do not hold 3, 5, so the method is not yet done.
		assertFalse(aux.findPath("execution(public int p.C.m(int))"));
		aux.addToList("aux_m_1int", 3);
		aux.addToList("aux_m_1int", 5);
		aux.checkList("aux_m_1int", "p.C.m(int)");
		// Once 3 and 5 are added in that order, the path to find is there.
		assertTrue(aux.findPath("execution(public int p.C.m(int))"));
	}

	@Test
	void namesFromJoinPoints() {
		// The id is the number after the first _id, so "aux_m_1int_id12_id34567" gives 12. A name
		// without _id gives -1.
		assertEquals(12, WeaverMethods.getIdFromMethodName(
				"execution(public void p.C.aux_m_1int_id12_id34567())"));
		assertEquals(-1, WeaverMethods.getIdFromMethodName("execution(public void p.C.m())"));
		// The official name drops execution(, modifiers and return type, and keeps class, method
		// and arguments. A name that is already official passes unchanged.
		assertEquals("p.C.m(int, java.lang.String)", WeaverMethods.getOfficialMethodName(
				"execution(public int p.C.m(int, java.lang.String))"));
		assertEquals("p.C.m(int)", WeaverMethods.getOfficialMethodName(
				"execution(public static final int p.C.m(int))"));
		assertEquals("p.C.m()", WeaverMethods.getOfficialMethodName("execution(boolean p.C.m())"));
		assertEquals("p.C.m(int, int)", WeaverMethods.getOfficialMethodName("p.C.m(int, int)"));
	}

	private String aspect(String... options) throws Exception {
		// Sets up the info file and a classInfo.xml with one method m(int), then writes the aspect
		// twice.
		FileCopy.createTempDir();
		assertTrue(new InfoFile().setInfo(TestFiles.args("p.C", options)));
		_builder.setClassInfoName("p.C");
		_builder.registerMethodsForClassInfo("m", new Type[] { Type.INT });
		_builder.createClassInfoFile();
		new WeaverCreator().createWeaver();
		// Written again over the folder the first one made
		new WeaverCreator().createWeaver();
		// This is the folder the build file's weaver target compiles as its source root.
		return Files.readString(Path.of(FileCopy.TEMP_DIR, "t2ext/weaver/Weaver.aj"));
	}

	@Test
	void aspectWithAndWithoutPathOptimisation() throws Exception {
		String plain = aspect();
		// One pointcut catches m(int) itself and another catches its aux methods, whose ids go to
		// addToList under m's key.
		assertTrue(plain.contains("pointcut weave0() : execution(* p.C.m(int));"), plain);
		assertTrue(plain.contains("pointcut weave1() : execution(* p.C.aux_m_1int*());"), plain);
		assertTrue(plain.contains("_auxMethods.addToList(\"aux_m_1int\",id);"), plain);
		// Without --pathoptm there is no around advice.
		assertFalse(plain.contains("around()"), plain);

		String optimised = aspect("--pathoptm");
		// --pathoptm adds around advice for each method.
		assertTrue(optimised.contains("Object around() : aroundMethod0()"), optimised);
		// Join points that give a result always run
		assertTrue(optimised.contains("withincode(* p.C.m(int)) && (call(void *(..)) || set(* *));"),
				optimised);
		// The aspect checks the id list with m's key and its official name, the same call that
		// WeaverMethods handles.
		assertTrue(optimised.contains("_auxMethods.checkList(\"aux_m_1int\",\"p.C.m(int)\");"),
				optimised);
	}
}
