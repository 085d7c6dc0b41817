/*
 * Checks what ExecuteRndEngine prints about the paths in paths.xml, with and without side trips.
 * The temp folder, the info file and classInfo.xml are set up first, and then the test writes its
 * own paths.xml.
 */
package t2ext;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static t2ext.TestFiles.path;

import org.junit.jupiter.api.Test;

import t2ext.util.FileCopy;
import t2ext.util.InfoFile;
import t2ext.xml.XMLBuilder;

class ExecuteRndEngineTest {

	@Test
	void ratioWithAndWithoutSideTrips() throws Exception {
		String fixture = "t2ext.fixture.Classify";
		// createClassInfoFile writes into FileCopy.TEMP_DIR, so the folder is made before it.
		FileCopy.createTempDir();
		assertTrue(new InfoFile().setInfo(new String[] { fixture, "t2ext.jar" }));
		XMLBuilder builder = new XMLBuilder();
		builder.setClassInfoName(fixture);
		builder.createClassInfoFile();
		// 6 of 8 found, and one of the other two with a side trip. The fixture is not woven, so
		// nothing the engine runs changes these.
		TestFiles.writePaths("<method official='p.C.m(int)'>" + path(0, "true", "0, 1")
				+ path(1, "true", "0, 2") + path(2, "true", "0, 3") + path(3, "true", "0, 4")
				+ path(4, "true", "0, 5") + path(5, "true", "0, 6") + path(6, "false", "0, 7")
				+ "<path id='7' found='false' foundws='true'><nodes value='0, 8'/></path></method>");

		String out = TestFiles.printed(() -> ExecuteRndEngine.main(new String[] { fixture }));
		// Six of the eight paths are found exactly, which gives 75%. The side trip is counted in a
		// separate line.
		assertTrue(out.contains("foundPercentage: 75%\nALLOW SIDETRIPS\nsidetrips: 1"), out);
		// Counting the side-trip path as well gives 7 of 8, which is 87.5, printed as 88%.
		assertTrue(out.contains("foundPercentage: 88%"), out);
		// The T2 figure stays at 6 of 8, so side trips do not count here.
		assertTrue(out.contains("T2 percentage: 75%"), out);
	}
}
