/*
 * Reads a text configuration of per-class options and answers, for one class name, the merged
 * options of every line whose pattern matches. readConfig fills configEntries first; getConfigFor
 * then collects, sorts and de-duplicates the matching tokens for ClassConfig.
 */
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public
class DependConfig {
    private Vector configEntries = new Vector();

    public DependConfig() {
    }

    public void readConfig(InputStream in)
	throws RuntimeException, IOException {
	BufferedReader br = new BufferedReader(new InputStreamReader(in));
	for (;;) {
	    String line;
	    try {
		line = br.readLine();
		if (line == null)
		    break;
	    }
	    catch (EOFException ex) {
		break;
	    }
	    // Example: "java.util.Vector: +java.util.Hashtable -.depend" gives the name
	    // "java/util/Vector" and the values "+java/util/Hashtable" and "-.depend". Lines starting
	    // with '#' and blank lines are skipped.
	    if (!line.startsWith("#")) {
		StringTokenizer st = new StringTokenizer(line, " \t");
		if (st.hasMoreTokens()) {
		    ConfigEntry ce = new ConfigEntry();
		    String s = st.nextToken();
		    if (!s.endsWith(":"))
			throw new
			    RuntimeException("Invalid line in config file: "
					     + line);
		    ce.name = s.substring(0, s.length() - 1).
			replace('.', '/');
		    while (st.hasMoreTokens()) {
			String v = st.nextToken();
			if (!v.startsWith("+") && !v.startsWith("-"))
			    throw new
				RuntimeException("Invalid line in config file: "
						 + line);
			String realName = v.substring(1);
			if (realName.startsWith(".")) {
			    // Only the exact names .heuristics, .include and .depend are accepted.
			    if (!(realName.equals(".heuristics")
				  || realName.equals(".include")
				  || realName.equals(".depend"))) {

				throw new RuntimeException("Invalid option " + realName);
			    }
			} else {
			    // The sign character is unaffected, since only dots change.
			    v = v.replace('.', '/');
			}
			ce.values.addElement(v);
		    }
		    configEntries.addElement(ce);
		}
	    }
	}
    }

    public void printConfig() {
	Enumeration en = configEntries.elements();
	while (en.hasMoreElements())
	    System.out.println(en.nextElement());
    }

    public ClassConfig getConfigFor(String name) {
	Vector v = new Vector();
	Enumeration en = configEntries.elements();
	while (en.hasMoreElements()) {
	    ConfigEntry ce = (ConfigEntry) en.nextElement();
	    if (matches(name, ce.name)) {
		Enumeration en2 = ce.values.elements();
		while (en2.hasMoreElements())
		    v.addElement(en2.nextElement());
	    }
	}

	String[] sa = new String[v.size()];

	for (int i = 0; i < sa.length; i++)
	    sa[i] = ((String) v.elementAt(i)).substring(1);
	// Bubble sort on the unsigned names that swaps v in step, so v[i] still carries the sign of
	// sa[i]; because it is stable, equal names keep file order.
	for (;;) {
	    boolean swapped = false;
	    for (int i = 1; i < sa.length; i++) {
		if (sa[i - 1].compareTo(sa[i]) > 0) {
		    swapped = true;
		    String s = sa[i - 1];
		    sa[i - 1] = sa[i];
		    sa[i] = s;
		    s = (String) v.elementAt(i - 1);
		    v.setElementAt(v.elementAt(i), i - 1);
		    v.setElementAt(s, i);
		}
	    }
	    if (!swapped)
		break;
	}

	// Of equal names only the last in file order stays: "+.depend" followed by "-.depend" leaves
	// "-.depend", and ClassConfig skips the nulled slot.
	for (int i = 1; i < sa.length; i++)
	    if (sa[i - 1].equals(sa[i]))
		v.setElementAt(null, i - 1);

	return new ClassConfig(name, v, sa);
    }

    private static boolean matches(String name, String pattern) {
	int index = pattern.indexOf('*');
	if (index == -1)
	    return name.equals(pattern);
	else
	    return name.startsWith(pattern.substring(0, index));
    }

}
