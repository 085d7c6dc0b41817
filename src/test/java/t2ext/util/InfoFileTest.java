/*
 * Checks how InfoFile.setInfo reads command line arguments and that InfoFile.load gives back what
 * was saved. The temp folder is made before each test.
 */
package t2ext.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import t2ext.TestFiles;

class InfoFileTest {

	@BeforeEach
	void tempDir() {
		FileCopy.createTempDir();
	}

	@Test
	void twoArgumentsMeanDefaults() {
		InfoFile info = new InfoFile();
		assertTrue(info.setInfo(new String[] { "p.C", "t2ext.jar" }));
		// With only the class and the jar, noArgumentsPresent is set.
		assertTrue(InfoFile.load().noArgumentsPresent);
	}

	@Test
	void optionsAreSetAndSaved() {
		InfoFile info = new InfoFile();
		assertTrue(info.setInfo(new String[] { "p.C", "t2ext.jar", "--depthobj=6", "--savegoodtr=7",
				"--savefile=out", "--inclprivate", "--pathoptm", "--pubonly", "exclfield",
				"--meth=m", "--xmeth=x", "--nullprob=0.3", "--maxattempts=2", "-d", "5" }));
		InfoFile saved = InfoFile.load();
		assertFalse(saved.noArgumentsPresent);
		// -d comes after --depthobj and wins
		assertEquals(5, saved.objectDepth);
		assertEquals(7, saved.saveGoodTraces);
		assertTrue(saved.saveTraces);
		// .tr is added to the given file name.
		assertEquals("out.tr", saved.saveFile);
		// exclfield counts even without leading dashes.
		assertTrue(saved.inclPrivate && saved.endMethods && saved.publicOnly && saved.exclFields);
		// --meth and --xmeth each give a list holding the named method.
		assertEquals(List.of("m"), saved.methodsToBeChecked);
		assertEquals(List.of("x"), saved.methodsToBeExcluded);
		assertEquals(0.3, saved.nullProbability);
		assertEquals(2, saved.maximumAttempts);
	}

	@Test
	void aValueThatCannotBeParsedIsNamed() throws Exception {
		String out = TestFiles.printed(() -> assertFalse(
				new InfoFile().setInfo(new String[] { "p.C", "t2ext.jar", "--nullprob=high" })));
		// setInfo returns false and prints the whole argument that failed.
		assertTrue(out.contains("The following argument is not correct: --nullprob=high"), out);
		String last = TestFiles.printed(() -> assertFalse(
				new InfoFile().setInfo(new String[] { "p.C", "t2ext.jar", "-d" })));
		// A -d with no value after it, as the last argument, is reported as well.
		assertTrue(last.contains("not correct: -d"), last);
	}
}
