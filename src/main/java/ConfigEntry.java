/*
 * Holds one config line as read by DependConfig: a slash-form class pattern and its signed option
 * tokens in file order.
 */
import java.util.Enumeration;
import java.util.Vector;

class ConfigEntry {
    String name;
    Vector values = new Vector();

    public ConfigEntry() {
    }

    public String toString() {
	StringBuffer sb = new StringBuffer(name); sb.append(":");
	Enumeration en = values.elements();
	while (en.hasMoreElements())
	    sb.append(" " + en.nextElement());
	return sb.toString();
    }
}
