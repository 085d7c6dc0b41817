/*
 * Reads paths.xml and prints the node name of the document's first child.
 */
package t2ext;

import org.w3c.dom.Document;

import t2ext.xml.XMLBuilder;

public class PrintInstructions {
	
	public static void main (String [] args) {
		XMLBuilder builder = new XMLBuilder();
		Document doc = builder.readXMLFile("paths.xml");
		System.out.println(doc.getChildNodes().item(0).getNodeName());
	}

}
