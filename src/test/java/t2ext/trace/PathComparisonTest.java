/*
 * Checks which found path PathComparison.findBestPath pairs with each unfound path, as a map from
 * unfound id to found id. method reads back the first method element of the paths.xml that each
 * test writes.
 */
package t2ext.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static t2ext.TestFiles.path;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import t2ext.TestFiles;
import t2ext.xml.XMLBuilder;

class PathComparisonTest {

	private Element method() {
		XMLBuilder builder = new XMLBuilder();
		return builder.getNodeFromXML(builder.readXMLFile("paths.xml"), "//method");
	}

	@Test
	void anUnfoundPathIsMatchedToTheClosestFoundPath() throws Exception {
		TestFiles.writePaths("<method official='p.C.m(int)'>" + path(0, "true", "0, 2, 3")
				+ path(1, "false", "0, 2, 5, 6, 9") + path(2, "true", "0, 2, 5, 6, 7") + "</method>");
		// Path 1 shares 0, 2, 5, 6 with path 2 but only 0, 2 with path 0, so it maps to 2.
		assertEquals(Map.of(1, 2), new PathComparison().findBestPath(method()));
	}

	@Test
	void eachEdgeBeyondTheFoundPathCountsOnce() throws Exception {
		// 3 edges beyond "0, 1" against 4 edges not in "0, 5, 6, 7, 8"
		TestFiles.writePaths("<method official='p.C.m(int)'>" + path(0, "false", "0, 1, 2, 3, 4")
				+ path(1, "true", "0, 1") + path(2, "true", "0, 5, 6, 7, 8") + "</method>");
		// Path 1 leaves fewer edges uncovered, so it wins even though path 2 is longer.
		assertEquals(Map.of(0, 1), new PathComparison().findBestPath(method()));
	}

	@Test
	void withNoFoundPathThereIsNoMatch() throws Exception {
		TestFiles.writePaths("<method official='p.C.m(int)'>" + path(0, "false", "1, 2")
				+ path(1, "false", "3, 4, 5") + "</method>");
		// With no found path to compare against, the map is empty rather than holding unmatched
		// ids.
		assertEquals(Map.of(), new PathComparison().findBestPath(method()));
	}
}
