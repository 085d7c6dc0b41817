/*
 * Runs the T2 random tester on a class, then reports what share of the paths in paths.xml were
 * found, first counting only found paths and then also counting side trips. If the first figure is
 * under 100%, PathFinder updates paths.xml and countRatio reads the file again.
 */
package t2ext;

import Sequenic.T2.Main;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import t2ext.trace.PathFinder;
import t2ext.util.InfoFile;
import t2ext.xml.XMLBuilder;

public class ExecuteRndEngine {

	public static void main(String[] args) {
		
		String className = args[0];
		
		InfoFile infoFile = InfoFile.load();

		String totalArgument = getTotalArgument(args, infoFile);
				
		Main.main(totalArgument);
    	// Both figures are taken right after the T2 run and kept, so the later "T2 percentage"
    	// lines show T2's own result, not the one after PathFinder.
    	long percentage = countRatio(false);
    	long oldPercentage = percentage;
    	
    	System.out.println("ALLOW SIDETRIPS");
    	long oldPercentageS = countRatio(true);
    	
		//only start find paths if T2 did not find all paths at first execution
		if (percentage < 100) {		
			PathFinder fPaths = new PathFinder(className, infoFile);
			fPaths.updateFoundPaths();
			
			percentage = countRatio(false);
			System.out.println("T2 percentage: "+oldPercentage +"%");
	
			//count again with sidetrips allowed
			if (percentage < 100) {
				System.out.println("ALLOW SIDETRIPS");
				countRatio(true);
				System.out.println("T2 percentage: "+oldPercentageS +"%");

			}
		}
	}



	/**
	 * Drops every extra argument that mentions maxattempts or pathoptm. For example, a.B
	 * --maxattempts=3 --exclstatic becomes a.B --ownclassonly --exclstatic --savegoodtr= followed
	 * by the InfoFile value.
	 */
	private static String getTotalArgument(String[] args, InfoFile infoFile) {
		String className = args[0];
		String saveTraces = " --savegoodtr=" + infoFile.saveGoodTraces;
		String total = className + " --ownclassonly";
		for (int i =1; i< args.length; i++) {
			String arg = args[i];
			if (!arg.contains("maxattempts") && !arg.contains("pathoptm")) {
				total = total + " " + arg;
			}
		}
		//only add the savegoodtr option if not specified in arguments
		if (!total.contains("savegoodtr")) {
			total = total + saveTraces;
		}
		
		return total;
	}
	
	private static long countRatio(boolean countSideTrips) {
		int countFalse = 0;
		int countTrue = 0;
		
		XMLBuilder builder = new XMLBuilder();
		Document paths = builder.readXMLFile("paths.xml");
		
		//amount of true
		NodeList foundPaths = builder.getNodesFromXML(paths, "//path[@found='true']");
		countTrue = foundPaths.getLength();
		
		//amount of false
		foundPaths = builder.getNodesFromXML(paths, "//path[@found='false']");
		countFalse = foundPaths.getLength();
		
		//recalculate for spec files
		foundPaths = builder.getNodesFromXML(paths, "//method[contains(@official,'_spec')]");
		
		// Each method whose official name contains _spec takes one off the unfound count, unless
		// that would make it negative: 6 found, 4 not found and 1 spec method give 6 of 9, which
		// rounds to 67%.
		if (countFalse >= foundPaths.getLength()) {
			countFalse -= foundPaths.getLength();
		}
		
		if (countSideTrips) {
			foundPaths = builder.getNodesFromXML(paths, "//path[@found='false' and @foundws='true']");
			int sideTrips = foundPaths.getLength();
			System.out.println("sidetrips: " +sideTrips);
			countFalse -= sideTrips;
			countTrue += sideTrips;
		}
		
		
		System.out.println("amount of paths found: " +countTrue);
		System.out.println("amount of paths not found: "+countFalse);
		
		
		// With no paths at all this divides zero by zero, giving NaN, and Math.round then returns
		// 0.
		double perc = (countTrue *1.0)/((countTrue + countFalse) * 1.0);
		perc = perc *100;
		System.out.println("foundPercentage: " +Math.round(perc) + "%");
		
		return Math.round(perc);
		
	}

}
