/*
 * Checks that T2Extension, given too few arguments or an option value it cannot parse, prints what
 * is wrong and leaves no info file or build file in t2temp.
 */
package t2ext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class T2ExtensionTest {

	@Test
	void argumentErrorsPrintWhatIsWrongAndRunNothing() throws Exception {
		String usage = TestFiles.printed(() -> T2Extension.main(new String[] { "p.C" }));
		assertTrue(usage.contains("T2Extension needs at least two arguments"), usage);

		String bad = TestFiles.printed(
				() -> T2Extension.main(new String[] { "p.C", "none.jar", "--maxattempts=x" }));
		assertTrue(bad.contains("The following argument is not correct: --maxattempts=x"), bad);
		// Neither file exists afterwards, so a bad argument stops the run before either is
		// written.
		assertFalse(new File("t2temp/infoFile.info").exists());
		assertFalse(new File("t2temp/build.xml").exists());
	}
}
