package t2ext;

import java.io.File;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import t2ext.bcel.ControlFlow;
import t2ext.util.FileCopy;
import t2ext.util.InfoFile;
import t2ext.weaver.WeaverCreator;
import t2ext.xml.XMLBuilder;

/**
 * Entry point that instruments the class under test and drives the ant build targets.
 */
public class T2Extension {

	/**
	 * @param args
	 *            The full name of the class to be tested followed by the
	 *            location of this jar. Further T2 options may follow.
	 */
	public static void main(String[] args) {

		long time = System.currentTimeMillis();
		
		// Fewer than two arguments prints the usage text and returns before anything is created.
		boolean correctParams = checkParams(args);

		if (!correctParams) return;
		
		FileCopy.createTempDir();

		InfoFile infoFile = new InfoFile();
		// The temp dir already exists when this rejects the arguments.
		boolean correctArgs = infoFile.setInfo(args);
		if (!correctArgs) {
			errorMessage();
			return;
		}

		String className = args[0];
		String jarDir = args[1];

		XMLBuilder builder = new XMLBuilder(className, jarDir, args);

		// Writes the build.xml that configureProject reads below, so it must run before the ant
		// project is set up.
		builder.createBuildFile();
	
		FileCopy fc = new FileCopy(className, jarDir, infoFile);
		fc.createCopyJar(jarDir);
		
		//creates a copy of the class that will be transformed into spec
		fc.backupCUT();
		fc.copyDirectory();

		ControlFlow cFlow = new ControlFlow(className, infoFile);
		// Writes the instrumented bytecode over the class file, then writes the class info file
		// and the path file.
		cFlow.createControlFlow();
		
		Project ant = new Project();
		ant.init();
		String buildXmlPath = FileCopy.TEMP_DIR+"build.xml";
		ProjectHelper.configureProject(ant, new File(buildXmlPath));
		DefaultLogger consoleLogger = new DefaultLogger();
		consoleLogger.setErrorPrintStream(System.err);
		consoleLogger.setOutputPrintStream(System.out);
		consoleLogger.setMessageOutputLevel(Project.MSG_INFO);
		ant.addBuildListener(consoleLogger);
		// The target names used here and below must exist in the generated build.xml.
		ant.executeTarget("addJar");
		
		//after the weaver.jar contains the instrumented class, the old version can safely be deleted
		fc.deleteOriginal();
				
		//create temweaver folder and create temporary weaver class that will weave in class CUT
		WeaverCreator creator = new WeaverCreator();
		creator.createWeaver();
		
		//translate weaver to weaver.jar in temweaver dir
		ant.executeTarget("weaver");
		
		//add weaver.jar to jar/jjbc library
		ant.executeTarget("addWeaverToJar");
		
		//translate java class to aspect

		ant.executeTarget("toajc");
		
		//run rnd engine
		ant.executeTarget("rndengine");

		//set directory of class again from the backup version
		fc.setDirectoryToOld();
		
		long time2 = System.currentTimeMillis();
		long millis = time2 - time;
		System.out.println("runtime in milliseconds: " +millis);
		
	}

	private static boolean checkParams(String[] args) {
		// Only the count is checked here. Argument contents are validated by InfoFile.setInfo.
		if (args.length < 2) {
			errorMessage();
			return false;
		}
		return true;
	}

	private static void errorMessage() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("\n");
		buffer
				.append("T2Extension needs at least two arguments: \n \n");
		buffer
				.append("- The full name (including package) of the class to be tested \n");
		buffer.append("- The location of this jar \n \n");
		buffer
				.append("It is also possible to specify how many times T2Extension should \n");
		buffer.append("improve on branch coverage. Add --maxattempts=number to the arguments.\n");
		buffer.append("The default is 3. \n \n");
		buffer.append("It is also possible to include T2 options. \n \n");

		System.out.println(buffer.toString());

	}

}
