package t2ext.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Class for dealing with class files and directories. 
 * 
 * Can delete, copy and create directories<br>
 * Can backup and restore a class<br>
 * Can create a JAR with the instrumented class and delete/restore the current directory
 */
public class FileCopy {

	/** Temporary directory for T2ECopy to use */
	public static final String TEMP_DIR = "t2temp" + File.separator; 

	/** Name of the class under test */
	private String _className;
	/** Name of directory containing the class under test */
	private String _oldDirectoryName;
	/** Full path of JAR containing the class under test */
	private String _jarDir;
	/** Name of JAR containing the class under test */
	private String _jarName;
	/** Full path of directory containing the JAR */
	private String _homeDir;
	/** Parsed command line arguments */
	private InfoFile _infoFile;

	/**
	 * Splits the JAR path into its directory and file name, e.g. "lib/app.jar" run from "/home/u"
	 * gives _jarDir "/home/u/lib/app.jar", _homeDir "/home/u/lib/" and _jarName "app.jar".
	 */
	public FileCopy(String className, String jarDir, InfoFile infoFile) {
		_className = className;

		File jarDirFile = new File(jarDir);
		File absoluteJarFile = new File(jarDirFile.getAbsolutePath());

		_jarDir = absoluteJarFile.getAbsolutePath();
		_homeDir = absoluteJarFile.getParent();

		// Must run before _homeDir gets its trailing "/", since the substring offset uses the
		// length without it; this is why the name starts with a separator that is stripped below.
		_jarName = _jarDir.substring(_homeDir.length()); // Name of JAR containing CUT

		if (!(_homeDir.endsWith("/") || _homeDir.endsWith("\\"))) {
			_homeDir = _homeDir + "/";
		}

		// Avoids starting with / e.g. '/apache/foo'
		if (_jarName.startsWith("/") || _jarName.startsWith("\\")) {
			_jarName =  _jarName.substring(1);
		}

		_infoFile = infoFile;

		// Dots are swapped for ':' first because split takes a regex, where "." would match every
		// character. E.g. "org.foo.Bar" gives "org" (the top package directory), and a class with
		// no package gives "Bar.class".
		String newClassName = className.replace(".",":");
		String[] split = newClassName.split(":");
		if (split.length > 1) {
			_oldDirectoryName = split[0];
		} else {
			_oldDirectoryName = className + ".class";
		}
	}

	/**
	 * Makes a copy of a directory
	 */
	public void copyDirectory() {
		copyDirectory(false);
	}

	/**
	 * Makes a copy of a directory
	 * 
	 * @param setToOld if true the new directory is a copy of the old directory (i.e. restoring to old one).
	 */
	private void copyDirectory(boolean setToOld) {
		// Both paths are relative to the working directory. The copy sits beside the original with
		// "_copy" appended.
		String original = new File(_oldDirectoryName).getAbsolutePath();
		String copyFile = new File(_oldDirectoryName + "_copy").getAbsolutePath();

		File source = new File(original);
		File target = new File(copyFile);

		if (!setToOld) {
			copyFiles(source,target);
		}
		else {
			copyFiles(target,source);
		}
	}

	/**
	 * The parent is the working directory because _oldDirectoryName is relative, so the bare child
	 * names resolved below point into the same directory. Every ".class" file there is copied, not
	 * only the class under test. Names ending ".class_copy" fail the ".class" test, so copies are
	 * never copied again.
	 */
	private void copyClassFiles(File sourceLocation) {

		File directory = sourceLocation.getParentFile();

		if (directory.isDirectory()) {
			String[] children = directory.list();

			for (int i = 0; i < children.length; i++) {

				String child = children[i];

				// A class file and not already a copy
				if (child.endsWith(".class")) {

					String fullOldName = new File(child).getAbsolutePath(); 

					child = child + "_copy";
					String fullNewName = new File(child).getAbsolutePath();

					File original = new File(fullOldName); 
					File newFile = new File(fullNewName);
					copyFile(original, newFile);
				}
			}
		}
	}

	/**
	 * Copies a directory from one location (sourceLocation) to another (targetLocation)
	 *
	 * @param sourceLocation Directory from where files are copied
	 * @param targetLocation Directory to where files are copied
	 */
	private void copyFiles(File sourceLocation, File targetLocation) {

		// If it is a class file
		if (sourceLocation.getName().endsWith(".class")) {
			copyClassFiles(sourceLocation);
		} else {
			copyCompleteDirectory(sourceLocation,targetLocation);
		}

	}

	/**
	 * Copies a directory from one location (sourceLocation) to another (targetLocation)
	 *
	 * @param sourceLocation Directory from where files are copied
	 * @param targetLocation Directory to where files are copied
	 */
	private void copyCompleteDirectory(File sourceLocation, File targetLocation) {

		// Creates one level at a time, each parent before its children, so mkdir never needs
		// missing parents. A source that is not a directory is copied as one file.
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				System.out.println("Creating directory: " + targetLocation);
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyCompleteDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i]));
			}
		} else {
			copyFile(sourceLocation,targetLocation);
		}
	}

	/**
	 * Restores the old directory from its copy. Then deletes the copy,
	 * build.xml and the other temporary files.
	 */
	public void setDirectoryToOld() {

		// Must restore before the copy is deleted below.
		copyDirectory(true);

		// Reloaded from disk so saveTraces and saveFile reflect the parsed arguments. This must
		// happen before infoFile.info is deleted further down.
		_infoFile = InfoFile.load(); 

		// Delete copied directory
		String copyFile = new File(_oldDirectoryName + "_copy").getAbsolutePath();
		File file = new File(copyFile);
		deleteDirectory(file);

		String t2extPath = new File("t2ext").getAbsolutePath();
		File t2extDir = new File(t2extPath);
		deleteDirectory(t2extDir);

		// Delete buildfile
		String here = new File("").getAbsolutePath();

		File buildXml = new File(TEMP_DIR + "build.xml");
		System.out.println("Deleting " + buildXml);
		buildXml.delete();

		File classInfo = new File(here + "/classInfo.xml");
		classInfo.delete();

		if (!_infoFile.saveTraces) {
			// The default trace name is "<className>.tr"; a savefile option overrides it.
			String fileName = _className + ".tr";
			if (!_infoFile.saveFile.equals("")) {
				fileName = _infoFile.saveFile;
			}
			File traceFile = new File(here + "/" + fileName);
			traceFile.delete();
		}

		File copyJar = new File(here + "/T2ECopy2.jar");
		copyJar.delete();

		File pathTree = new File(here + "/PathTree.tr");
		pathTree.delete();
		
		File infoFileObj = new File(here + "/infoFile.info");
		infoFileObj.delete();

		// The instrumented JAR
		String copyString = _jarDir.replace(_jarName, "T2ECopy.jar");
		File copyFileObj = new File(copyString);
		copyFileObj.delete();
	}

	/**
	 * Deletes the original directory containing the class under test
	 */
	public void deleteOriginal() {

		String clean = new File(_oldDirectoryName).getAbsolutePath();
		File file = new File(clean);
		System.out.println("Deleting directory " + file);
		deleteDirectory(file);

	}

	/**
	 * Deletes all files and subdirectories under the given file or directory 
	 * 
	 * @param path File or directory
	 */
	private void deleteDirectory(File path) {

		if( path.exists() ) {

			// listFiles returns null for a plain file, so files skip straight to the deletion
			// below.
			if (path.listFiles() != null) {
				File[] files = path.listFiles();
				for(int i=0; i<files.length; i++) {
					if (files[i].isDirectory()) {

						System.out.println("Deleting directory "+files[i]);
						deleteDirectory(files[i]);

					}
					else {
						System.out.println("Deleting file "+files[i]);
						files[i].delete();
					}
				}
			}
		}

		// For a copied class file, every ".class_copy" in its parent directory is removed. Names
		// are resolved against the working directory, as in copyClassFiles.
		if (path.getName().endsWith(".class_copy")) {

			String completeName = path.getAbsolutePath();
			File file = new File(completeName);

			String[] children = file.getParentFile().list();

			if (children != null) {
				for (int i = 0; i < children.length; i++) {

					String child = children[i];

					// A copied class file
					if (child.endsWith(".class_copy")) {

						File childFile = new File(child);
						System.out.println("Deleting file "+childFile);
						childFile.delete();
					}
				}
			}
			else {
				path.delete();
			}
		} 
		else {
			path.delete();
		}
	}

	/**
	 * Does delete all files and subdirectories under the given file or directory
	 *  (used for deleting directories like t2temp)
	 * 
	 * @param dir File or directory 
	 * @return Whether file/directory was deleted or not
	 */
	public static boolean deleteDir(File dir) {
		// Stops at the first child that cannot be deleted and returns false, leaving the rest of
		// the tree in place.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Creates a new file T2ECopy which is a copy of the instrumented CUT
	 * Essentially the jar file used when running T2E
	 * 
	 * @param jar User input on where CUT is located
	 */
	public void createCopyJar(String jar) {

		// Same renaming as in setDirectoryToOld: the copy lands next to the original JAR as
		// "T2ECopy.jar".
		String copyString = jar.replace(_jarName, "T2ECopy.jar");

		File original = new File(jar);
		File newFile = new File(copyString);

		copyFile(original,newFile);
	}

	/**
	 * Creates the temporary directory, deleting any old one first.
	 */
	public static void createTempDir() {
		File tempDir = new File(TEMP_DIR);
		if (tempDir.exists()) {
			System.out.println("Deleting old " + TEMP_DIR);
			// The result is ignored. If deletion fails, mkdir below returns false on the existing
			// directory.
			deleteDir(tempDir);			
		}
		System.out.println("Creating directory " + TEMP_DIR);
		
		tempDir.mkdir();
	}

	/**
	 * Copies a file
	 * 
	 * @param original File locating file to be copied
	 * @param newFile File locating where the copied file should be located
	 */
	public static void copyFile(File original, File newFile) {
		// An existing target is overwritten. An I/O error is printed and thrown on, so that no
		// caller goes on, e.g. to delete the copy that a failed restore came from.
		System.out.println("Copying " + original + " to " + newFile);

		try (InputStream in = new FileInputStream(original);
				OutputStream out = new FileOutputStream(newFile)) {

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream and does not return 0 for a non-empty buffer, so ">
			// 0" ends the loop exactly at EOF.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}			
	}

	/**
	 * Copies the class file into TEMP_DIR under its own name, e.g. ".../Bar.class" to
	 * "t2temp/Bar.class". createTempDir must have run first.
	 */
	public void backupCUT() {
		File original = Util.getClassLocation(_className); 
		File newFile = new File(TEMP_DIR + original.getName());
		copyFile(original, newFile);		
	}
}
