/*
 * Turns the option tokens that DependConfig.getConfigFor gathers for one class into settings:
 * three flags for names starting with '.', and plus and minus sets of class names. The constructor
 * does all the work; the other methods only read the result.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public
class ClassConfig {
    String className;
    /**
     * Each flag stays true unless an option names it; a '+' sign sets it true, any other sign sets
     * it false.
     */
    boolean heuristics = true;
    boolean include = true;
    boolean depend = true;
    Hashtable plusClasses = new Hashtable();
    Hashtable minusClasses = new Hashtable();

    /**
     * options and optionsArray are parallel: entry i of options is a signed token or null, and
     * entry i of optionsArray is the same name without its sign. Null entries are duplicates
     * removed by getConfigFor and are skipped.
     */
    ClassConfig(String className, Vector options,
                String[] optionsArray) {
	this.className = className;

	for (int i = 0; i < optionsArray.length; i++) {
	    String s = (String) options.elementAt(i);
	    if (s != null) {
		char sign = s.charAt(0);
		String name = optionsArray[i];
		if (name.startsWith(".")) {
		    boolean val = (sign == '+');
		    if (name.equals(".heuristics")) {
			heuristics = val;
		    } else if (name.equals(".include")) {
			include = val;
		    } else if (name.equals(".depend")) {
			depend = val;
		    } else {
			// DependConfig rejects any other dotted option while reading, so only these three
			// names arrive here.
			throw new RuntimeException("Internal config error: " + name);
		    }
		} else {
		    if (sign == '+') {
			plusClasses.put(name, name);
		    } else {
			minusClasses.put(name, name);
		    }
		}
	    }
	}
    }

    public boolean getHeuristics() {
	return heuristics;
    }

    public boolean getInclude() {
	return include;
    }

    public boolean getDepend() {
	return depend;
    }

    public Enumeration getPlusClasses() {
	return plusClasses.keys();
    }

    public Enumeration getMinusClasses() {
	return minusClasses.keys();
    }

    public boolean isPlusClass(String name) {
	return plusClasses.containsKey(name);
    }

    public boolean isMinusClass(String name) {
	return minusClasses.containsKey(name);
    }

    public String toString() {
	StringBuffer sb = new StringBuffer();
	sb.append("Class " + className + "\n");
	sb.append("heuristics: " + heuristics + "\n");
	sb.append("include: " + include + "\n");
	sb.append("depend: " + depend + "\n");
	sb.append("plus: ");
	Enumeration en = getPlusClasses();
	while (en.hasMoreElements()) {
	    sb.append(en.nextElement());
	    sb.append(" ");
	}
	sb.append("\n");
	sb.append("minus: ");
	en = getMinusClasses();
	while (en.hasMoreElements()) {
	    sb.append(en.nextElement());
	    sb.append(" ");
	}
	sb.append("\n");
	return sb.toString();
    }
}
