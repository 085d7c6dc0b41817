package t2ext.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to organise the command line arguments. 
 */
public class InfoFile implements Serializable {

	/**
	 * Fixed so infoFile.info written by one run can be read back by another after fields change.
	 */
	private static final long serialVersionUID = 1L;

	/** How deep the constructed objects will be */
	public int objectDepth;
	/** How many 'good' traces we would like to keep */
	public int saveGoodTraces;
	/** Custom name of save file for saving the paths */
	public String saveFile;
	/** Whether we want to save the traces */
	public boolean saveTraces;
	/** Whether private methods and fields should be included */
	public boolean inclPrivate;
	/** Whether default methods and fields should be excluded */
	public boolean exclDefault;
	/** Whether protected methods and fields should be excluded */
	public boolean exclProtected;
	/** Whether only public methods and fields are included */
	public boolean publicOnly;
	/** Whether static methods and fields should be excluded */
	public boolean exclStatic;
	/** Whether fields should be excluded */
	public boolean exclFields;
	/** Which specific methods that should be checked */
	public List<String> methodsToBeChecked;
	/** Which specific methods that should be excluded */
	public List<String> methodsToBeExcluded;
	/** Probability of setting fields and parameters to null */
	public double nullProbability;
	/** Probability of taking objects from object pool for a given method requiring an argument of a given type */
	public double pickPoolProbability;
	/** Maximum number of serial combinations that should be tried */
	public int maximumAttempts;
	/** Whether no arguments are present. Means default values are used */
	public boolean noArgumentsPresent;
	/** Whether we want to prioritize only methods that end a path */ 
	public boolean endMethods;
	/** What kind of elements we want to cover */
	public String elementType;

	/**
	 * Constructor
	 */
	public InfoFile() {
		// Defaults used when no options are given.
		objectDepth = 4;
		saveGoodTraces = 100;
		saveFile = "";
		saveTraces = false;
		inclPrivate = false;
		exclDefault = false;
		exclProtected = false;
		publicOnly = false; 
		exclStatic = false;
		exclFields = false;
		methodsToBeChecked = new ArrayList<String>();
		methodsToBeExcluded = new ArrayList<String>();
		nullProbability = 0.1;
		pickPoolProbability = 0.7;
		maximumAttempts = 1;
		noArgumentsPresent = false;
		endMethods = false;
		elementType = "";
	}

	/**
	 * Parses and organises the command line arguments
	 * 
	 * @param info The command line arguments
	 * @return Whether all arguments could be parsed
	 */
	public boolean setInfo(String[] info) {
		// Remembered so the error message can name the argument that failed to parse.
		String lastArg = "";


		try {
			// No optional arguments given
			if (info.length == 2) {
				noArgumentsPresent = true;
				save();
				return true;
			}
			
			// The loop also visits the first two arguments, which are matched against the options
			// like any other.
			for (int i = 0; i < info.length; i++) {
				String arg = info[i].trim();
				lastArg = arg;

				// Value options take the text after the last "=", e.g. "depthobj=6" gives 6.
				// Without "=", the whole argument is parsed and the exception makes the method
				// return false.
				if (arg.contains("depthobj")) {
					String[] split = arg.split("=");
					objectDepth = Integer.parseInt(split[split.length -1]);
					continue;
				}
				if (arg.equals("-d")) {
					// The following argument is read as the value without advancing i, so it is
					// visited again and matches no option. If "-d" comes last, the index error
					// makes the method return false.
					objectDepth = Integer.parseInt(info[i+1]);
					continue;
				}
				if (arg.contains("savegoodtr")) {
					String[] split = arg.split("=");
					saveGoodTraces = Integer.parseInt(split[split.length -1]);
					// Asking to keep good traces also turns trace saving on.
					saveTraces = true;
					continue;
				}
				if (arg.contains("savefile")) {
					String[] split = arg.split("=");
					saveFile = split[split.length -1];
					// E.g. "savefile=out" gives "out.tr".
					if (!saveFile.endsWith(".tr")) {
						saveFile = saveFile + ".tr";
					}
					continue;
				}
				if (arg.equals("--inclprivate")) {
					inclPrivate = true;
					continue;
				}
				if (arg.equals("--excldefault")) {
					exclDefault = true;
					continue;
				}
				if (arg.equals("--pathoptm")) {
					endMethods = true;
					continue;
				}
				if (arg.equals("--exclprotected")) {
					exclProtected = true;
					continue;
				}
				if (arg.equals("--pubonly")) {
					publicOnly = true;
					continue;
				}
				if (arg.equals("--exclstatic")) {
					exclStatic = true;
					continue;
				}
				if (arg.contains("exclfield")) {
					exclFields = true;
					continue;
				}
				// "--xmeth=..." does not contain "--meth", so the two options never shadow each
				// other.
				if (arg.contains("--meth")) { // --meth also makes sure to exclude fields
					String[] split = arg.split("=");
					methodsToBeChecked.add(split[split.length -1]);
					exclFields = true;
					continue;
				}
				if (arg.contains("--xmeth")) { 
					String[] split = arg.split("=");
					methodsToBeExcluded.add(split[split.length -1]);
					continue;
				}
				if (arg.contains("nullprob")) {
					String[] split = arg.split("=");
					nullProbability = Double.parseDouble(split[split.length -1]);
					continue;
				}
				if (arg.contains("pickpoolprob")) {
					String[] split = arg.split("=");
					pickPoolProbability = Double.parseDouble(split[split.length -1]);
					continue;
				}
				if (arg.contains("maxattempts")) {
					String[] split = arg.split("=");
					maximumAttempts = Integer.parseInt(split[split.length -1]);
					continue;
				}
				if (arg.contains("elemty")) {
					String[] split = arg.split("=");
					elementType = split[split.length -1];
					continue;
				}
			}
			save();
			return true;
		}
		catch (Exception e) {
			System.out.println("The following argument is not correct: " + lastArg);
		}
		return false;
	}

	/**
	 * Saves the InfoFile object in FileCopy.TEMP_DIR + "infoFile.info"
	 */
	public void save() {
		// TEMP_DIR must already exist. Failures are only printed.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(FileCopy.TEMP_DIR + "infoFile.info"))) {
			System.out.println("Saving arguments in " + FileCopy.TEMP_DIR + "infoFile.info");
			oos.writeObject(this);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the InfoFile object in FileCopy.TEMP_DIR + "infoFile.info" 
	 * 
	 * @return The InfoFile object loaded
	 */
	public static InfoFile load() {
		// Returns null if the file is missing or unreadable.
		InfoFile info = null;
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FileCopy.TEMP_DIR + "infoFile.info"))) {
			System.out.println("Loading arguments from " + FileCopy.TEMP_DIR + "infoFile.info");
			info = (InfoFile) ois.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

}
