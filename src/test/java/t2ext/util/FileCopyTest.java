/*
 * Checks that when FileCopy cannot write a class file back from its _copy folder,
 * setDirectoryToOld throws and the copy is left in place, so the class bytes are not lost.
 */
package t2ext.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class FileCopyTest {

	@Test
	void aRestoreThatFailsKeepsTheCopy() throws Exception {
		// Both folders are removed first so that leftovers from an earlier run cannot change the
		// outcome.
		FileCopy.deleteDir(new File("fc"));
		FileCopy.deleteDir(new File("fc_copy"));
		// A folder stands where the class file goes back, so it cannot be written
		Files.createDirectories(Path.of("fc", "A.class"));
		Files.createDirectories(Path.of("fc_copy"));
		Files.writeString(Path.of("fc_copy", "A.class"), "class file");
		// The class name fc.A points FileCopy at the folders fc and fc_copy.
		FileCopy fc = new FileCopy("fc.A", "t2ext.jar", new InfoFile());
		assertThrows(UncheckedIOException.class, fc::setDirectoryToOld);
		assertEquals("class file", Files.readString(Path.of("fc_copy", "A.class")));
	}
}
