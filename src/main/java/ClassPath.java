/*
 * Searches an ordered list of directories and archives for a class file by slash-separated name.
 * Path parts that do not exist are dropped silently when the list is built. getClass returns the
 * first hit, and an IOException from one entry moves the search on to the next.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public
class ClassPath {
    private Vector entries;

    public ClassPath(String pathString) {
	this(new StringTokenizer(pathString,
				 java.io.File.pathSeparator));
    }

    public ClassPath(Enumeration names) {
	entries = new Vector();
	while (names.hasMoreElements()) {
	    try {
		ClassPathEntry cpe
		    = new ClassPathEntry((String) names.nextElement());
		entries.addElement(cpe);
	    } catch (IOException ex) {
	    }
	}
    }

    public ClassDescriptor getClass(String name) {
	Enumeration en = entries.elements();
	while (en.hasMoreElements()) {
	    try {
		ClassDescriptor cd
		    = ((ClassPathEntry) en.nextElement()).getClass(name);
		if (cd != null)
		    return cd;
	    } catch (IOException ex) {
	    }
	}
	return null;
    }
}
