package pdgf.common.util.xml;

/**
 * Exception type used by the XML utilities.
 */
public class XmlException extends Exception {
	public XmlException() {
		super();
	}

	/**
	 * XMLUtil lookups use this form, prefixing the node path to the message.
	 */
	public XmlException(String arg0) {
		super(arg0);
	}

	public XmlException(Throwable arg0) {
		super(arg0);
	}

	public XmlException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
}
