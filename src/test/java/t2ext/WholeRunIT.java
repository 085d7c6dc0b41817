/*
 * Runs the packaged jar in its own JVM on a freshly compiled Sample class. It checks the output,
 * the paths.xml the run leaves behind, and that the class file and the jar's folder end as they
 * began. run compiles SAMPLE into a new folder, starts the tool there with the given options and
 * asserts what every run must show. Each test then checks what its own options add.
 */
package t2ext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import t2ext.xml.XMLBuilder;

/**
 * Runs the packaged jar with the README's start command on a compiled sample class.
 */
class WholeRunIT {

	/**
	 * Five methods of different shapes: nested branches, a for loop, a branch that random ints
	 * seldom hit, a static while loop and a switch. wholeRun expects one method element per
	 * method.
	 */
	private static final String SAMPLE = "package pkg;\n"
			+ "public class Sample {\n"
			+ "	public int classify(int x) {\n"
			+ "		if (x > 10) {\n"
			+ "			return 2;\n"
			+ "		} else if (x < 0) {\n"
			+ "			return 0;\n"
			+ "		}\n"
			+ "		return 1;\n"
			+ "	}\n"
			+ "	public int sum(int n) {\n"
			+ "		int s = 0;\n"
			+ "		for (int i = 0; i < n; i++) {\n"
			+ "			s += i;\n"
			+ "		}\n"
			+ "		return s;\n"
			+ "	}\n"
			+ "	public boolean rare(int x) {\n"
			+ "		if (x == 12345) {\n"
			+ "			return true;\n"
			+ "		}\n"
			+ "		return false;\n"
			+ "	}\n"
			+ "	public static int halvings(int n) {\n"
			+ "		int k = 0;\n"
			+ "		while (n > 1) {\n"
			+ "			n = n / 2;\n"
			+ "			k++;\n"
			+ "		}\n"
			+ "		return k;\n"
			+ "	}\n"
			+ "	public int pick(int x) {\n"
			+ "		switch (x & 3) {\n"
			+ "		case 0:\n"
			+ "			return 1;\n"
			+ "		case 1:\n"
			+ "			return 2;\n"
			+ "		default:\n"
			+ "			return 0;\n"
			+ "		}\n"
			+ "	}\n"
			+ "}\n";

	/**
	 * Set by each call of run and read afterwards by the test that made the call.
	 */
	private Path _dir;
	private byte[] _original;

	/**
	 * Compiles the sample in a new folder, runs the tool there and returns what it printed.
	 */
	private String run(String... options) throws Exception {
		// A new folder per call keeps runs apart. It is made absolute because the child process
		// works inside it and the checks resolve files against it.
		_dir = Files.createTempDirectory(Path.of("target"), "run").toAbsolutePath();
		Path source = _dir.resolve("pkg/Sample.java");
		Files.createDirectories(source.getParent());
		Files.writeString(source, SAMPLE);
		// 0 means the compiler succeeded, and it leaves Sample.class next to the source.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
		// Only the class file remains, as in a user's compiled folder.
		Files.delete(source);
		// These bytes prove afterwards that the run put the class file back unchanged.
		_original = Files.readAllBytes(_dir.resolve("pkg/Sample.class"));

		String jar = new File(System.getProperty("t2ext.jar")).getAbsolutePath();
		// The add-exports flags give the classpath access to the JDK's internal BCEL packages,
		// which the tool imports. The classpath lists the run folder before the jar so pkg.Sample
		// is found there.
		List<String> command = new ArrayList<String>(List.of(
				System.getProperty("java.home") + "/bin/java",
				"--add-exports", "java.xml/com.sun.org.apache.bcel.internal=ALL-UNNAMED",
				"--add-exports", "java.xml/com.sun.org.apache.bcel.internal.classfile=ALL-UNNAMED",
				"--add-exports", "java.xml/com.sun.org.apache.bcel.internal.generic=ALL-UNNAMED",
				"-cp", "." + File.pathSeparator + jar, "t2ext.T2Extension", "pkg.Sample", jar));
		command.addAll(List.of(options));
		// Standard error is merged into the output, so any failure text appears in the assertion
		// messages.
		Process process = new ProcessBuilder(command).directory(_dir.toFile())
				.redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot block on a full pipe.
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), out);
		assertTrue(out.contains("foundPercentage: "), out);
		assertTrue(out.contains("runtime in milliseconds: "), out);
		// The user's folder is as it was
		assertArrayEquals(_original, Files.readAllBytes(_dir.resolve("pkg/Sample.class")));
		// The copies a run makes next to the class and beside the jar are gone. T2ECopy.jar is the
		// jar that the build file places in the jar's folder.
		assertFalse(Files.exists(_dir.resolve("pkg_copy")));
		assertFalse(Files.exists(_dir.resolve("classInfo.xml")));
		assertFalse(new File(new File(jar).getParentFile(), "T2ECopy.jar").exists());
		return out;
	}

	@Test
	void wholeRun() throws Exception {
		String out = run();
		// No random value hits rare's branch, so the path finder replays and mutates the traces
		assertTrue(out.contains("START ANALYSIS") && out.contains("START SEARCH"), out);
		assertTrue(out.contains("[java] done"), out);
		assertFalse(out.contains("Exception"), out);
		XMLBuilder builder = new XMLBuilder();
		Document paths = builder.readXMLFile(_dir.resolve("paths.xml").toString());
		// Five method elements, one for each method of SAMPLE.
		assertEquals(5, builder.getNodesFromXML(paths, "/paths/method").getLength());
		// Each of these methods has at least one path marked found.
		for (String method : new String[] { "classify(int)", "sum(int)", "rare(int)" }) {
			assertTrue(builder.getNodesFromXML(paths, "//method[@official='pkg.Sample." + method
					+ "']/path[@found='true']").getLength() > 0, method);
		}
		// A static method's probes are static too, and its join points name it
		assertEquals(0, builder.getNodesFromXML(paths,
				"//method[@official='pkg.Sample.halvings(int)']/path[@found='false']").getLength());
		// Each case of a switch has a path of its own, and its probe counts it
		assertEquals(3, builder.getNodesFromXML(paths,
				"//method[@official='pkg.Sample.pick(int)']/path[@found='true']").getLength());
	}

	@Test
	void pathOptimisationWithKeptTraces() throws Exception {
		// --savegoodtr=5 keeps five good traces, in a file named after the class with .tr added.
		String out = run("--pathoptm", "--savegoodtr=5");
		assertTrue(out.contains("5 saved in pkg.Sample.tr"), out);
		assertTrue(Files.exists(_dir.resolve("pkg.Sample.tr")));
	}
}
