package t2ext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

/**
 * Test helpers: the text a piece of code prints, and paths.xml in the working directory.
 */
public class TestFiles {

	public interface Code {
		void run() throws Exception;
	}

	/**
	 * @return What the code printed on System.out
	 */
	public static String printed(Code code) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			code.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	/**
	 * @return The command line arguments for the class and the jar "t2ext.jar", then the options
	 */
	public static String[] args(String className, String... options) {
		String[] args = new String[options.length + 2];
		args[0] = className;
		args[1] = "t2ext.jar";
		System.arraycopy(options, 0, args, 2, options.length);
		return args;
	}

	/**
	 * Writes paths.xml with the given method elements, e.g. "&lt;method official='p.C.m()'&gt;
	 * ... &lt;/method&gt;".
	 */
	public static void writePaths(String methods) throws Exception {
		java.nio.file.Files.writeString(Path.of("paths.xml"), "<paths>" + methods + "</paths>");
	}

	/**
	 * @return A path element, e.g. path(0, "true", "0, 2, 3")
	 */
	public static String path(int id, String found, String nodes) {
		return "<path id='" + id + "' found='" + found + "'><nodes value='" + nodes + "'/></path>";
	}
}
