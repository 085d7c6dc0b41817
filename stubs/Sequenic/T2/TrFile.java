/*
 * Stand-in for the Sequenic.T2 random-testing engine, which no registry serves. Written from
 * the calls that t2ext makes; it does real random testing, but only what t2ext asks of it.
 */
package Sequenic.T2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;

import Sequenic.T2.Msg.T2Exception;
import Sequenic.T2.Seq.Trace;

/**
 * A file of saved traces, with the name of the pool class to replay them with.
 */
public class TrFile implements Serializable {

	private static final long serialVersionUID = 1L;

	public LinkedList<Trace> traces = new LinkedList<Trace>();
	public String poolClassName;
	private transient String _fileName;

	public TrFile(String fileName, String poolClassName) {
		_fileName = fileName;
		this.poolClassName = poolClassName;
	}

	public static TrFile load(String fileName) throws T2Exception {
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName));
			TrFile trFile = (TrFile) in.readObject();
			in.close();
			trFile._fileName = fileName;
			return trFile;
		} catch (IOException | ClassNotFoundException e) {
			throw new T2Exception("Cannot load traces from " + fileName + ": " + e);
		}
	}

	/**
	 * Writes the traces back to the file they came from. Failures are only printed.
	 */
	public void save() {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(_fileName));
			out.writeObject(this);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
