import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This is the main class. It takes care of finding the dependencies for
 * the classes and writing them and the classes to the right places.
 */

public class FindDepend {
    
    private DependConfig config = new DependConfig();

    /**
     * Returns the current configuration.
     */
    public DependConfig getConfig() {
	return config;
    }

    // Maps class names to the dependency information
    private Hashtable dependInfos = new Hashtable();
    // For loading classes
    private ClassPath classPath;

    // the list of pending classes (to be added to dependInfos)
    private Vector pending = new Vector(64); 
    /**
     * The enumeration is taken once over the live Vector, so names appended to pending while
     * buildDependencies runs are still visited by the same loop; this is what makes the search
     * transitive.
     */
    private Enumeration pendingEnumeration = pending.elements();

    private int dependencyCount;
    /**
     * Returns the number of dependencies that have been found. 
     */
    public int getDependencyCount() {
	return dependencyCount;
    }

    /**
     * Sets the class path which is used for loading the classes
     */
    public void setClassPath(ClassPath classPath) {
	this.classPath = classPath;
    }

    /**
     * Checks if a class has been added to the dependencies.
     * @param className the name of the class (with '/' instead of '.') 
     * @return true if the class has been added.
     */
    private boolean containsClass(String className) {
	return dependInfos.get(className) != null;
    }

    /**
     * Checks if the dependency for a class has been found.
     * @param className the name of the class (dots seperate packages).
     * @return true if a dependency for this class has been checked.
     */
    public boolean dependsOn(String className) {
	return containsClass(className.replace('.','/'));
    }

    /**
     * Calculates the dependencies now.
     * @exception RuntimeException if the classPath was not set yet.
     */
    public void buildDependencies() {
	buildDependencies(false);
    }

    /**
     * Calculates the dependencies now.
     * @param verbose if true more verbose output is generated.
     * @exception RuntimeException if the classPath was not set yet.
     */
    public void buildDependencies(boolean verbose) {
	// Work-list loop: each class is recorded in dependInfos before its dependencies are queued, so
	// a cycle between classes ends instead of looping, and a name queued twice is processed only
	// once.
	while (pendingEnumeration.hasMoreElements()) {
	    String className = (String) pendingEnumeration.nextElement();
	    if (!containsClass(className)) {
		ClassDescriptor classDescr =
		    classPath.getClass(className);
		DependInfo info = new DependInfo(className);
		// The entry is stored even if the class is missing or fails to parse, so later callers see
		// it as already handled and it is never retried.
		dependInfos.put(className, info);
		ClassConfig config = this.config.getConfigFor(className);
		Hashtable dependencies = null;
		if (config.getInclude()) {
		    if (classDescr == null) {
			System.out.println
			    ("Warning: class not found: "
			     + className);
		    } else {
			try {
			    ClassFile classFile = 
				new ClassFile(classDescr.getData());
			    // A class whose internal name differs from its file name is skipped after being
			    // recorded, so its plus and minus classes and its references are not queued.
			    if (!classFile.getName().equals(className)) {
				System.out.println
				    ("Warning: filename does not match internal classname: " 
				     + className);
				continue;
			    }
			    // Counts only classes that were found, included and parsed, not every entry in
			    // dependInfos.
			    dependencyCount++;
			    info.setLastModified(classDescr.getLastModified());
			    if (config.getDepend()) {
				dependencies = classFile
				    .getDependencies(classPath, 
						     config.getHeuristics(),
						     verbose);
			    } else {
				// With depend switched off the class depends only on itself, so it is still listed
				// and copied but its references are not followed.
				dependencies = new Hashtable();
				dependencies.put(className, className);
			    }
			    info.setDependencies(dependencies);
			} catch (IOException ex) {
			    System.out.println
				("Warning: IOException reading class "
				 + className + ": " + ex.getMessage());
			    continue;
			} catch (InvalidClassException ex) {
			    System.out.println
				("Warning: Error parsing class "
				 + className + ": " + ex.getMessage());
			    continue;
			} finally {
			    try {
				classDescr.getData().close();
			    } catch (IOException ex) {
			    }
			}
		    }
		}
		// Reached for excluded or missing classes; the class is listed as depending on itself so
		// the plus and minus rules below still apply.
		if (dependencies == null) {
		    dependencies = new Hashtable();
		    dependencies.put(className, className);
		}
		for (Enumeration et = config.getPlusClasses();
		     et.hasMoreElements();) {
		    String className2 = (String)et.nextElement();
		    dependencies.put(className2, className2);
		}
		// Minus classes are removed after plus classes are added, so a name given as both ends up
		// removed.
		for (Enumeration et = config.getMinusClasses();
		     et.hasMoreElements();) {
		    String toRemove = (String)et.nextElement();
		    dependencies.remove(toRemove);
		}
		for (Enumeration et = dependencies.keys();
		     et.hasMoreElements();) {
		    String dependName = (String) et.nextElement();
		    // Only a filter against growth; the check at the top of the loop still guards against
		    // names queued more than once.
		    if (!containsClass(dependName)) {
			pending.addElement(dependName);
		    }
		}
	    }
	}
    }

    /**
     * Builds and returns the dependencies.
     * @return an enumeration of all dependencies (a 
     * <code> DependInfo</code> for each class).
     * @exception RuntimeException if the classPath was not set yet.
     */
    public Enumeration getDependencies() {
	// Every output method calls this first, so classes added since the last run are resolved
	// before writing.
	buildDependencies();
	return new DependEnumeration(dependInfos.elements());
    }

    /**
     * Writes the found dependencies to the given stream.
     * @param out the stream to write to. 
     */
    public void writeTo(OutputStream out) throws java.io.IOException {
	PrintWriter writer = new PrintWriter(out);
	for (Enumeration et = getDependencies(); et.hasMoreElements(); ) {
	    writer.println(et.nextElement());
	}
	writer.flush();
    }

    /**
     * Writes the found dependencies reordered to the given stream.
     * @param out the stream to write to. 
     */
    public void writeInverseTo(OutputStream out) 
	throws java.io.IOException {
	
	// Maps each class to the list of classes that depend on it; a class depending on itself
	// appears in its own list.
	Hashtable inverseMap = new Hashtable();
	for (Enumeration et = getDependencies(); et.hasMoreElements(); ) {
	    DependInfo dependInfo = (DependInfo)et.nextElement();
	    String name = dependInfo.getName();
	    for (Enumeration et2 = dependInfo.getDependencies(); 
		 et2.hasMoreElements();) {
		String depString = (String)et2.nextElement();
		Vector inverseDepend = (Vector)inverseMap.get(depString);
		if (inverseDepend == null) {
		    inverseDepend = new Vector();
		    inverseMap.put(depString, inverseDepend);
		}
		inverseDepend.addElement(name);
	    }
	}
	PrintWriter writer = new PrintWriter(out);
	for (Enumeration et = inverseMap.keys(); et.hasMoreElements(); ) {
	    String name = (String)et.nextElement();
	    // Each line is written as "name:0:" followed by the dependents, each preceded by a space;
	    // the middle field is always 0.
	    writer.print(name + ":" + 0 + ":");
	    for (Enumeration et2 = 
		     ((Vector)inverseMap.get(name)).elements(); 
		 et2.hasMoreElements();) {
		writer.print(" " + et2.nextElement());
	    }
	    writer.println();
	}
	writer.flush();
    }

    /**
     * Add a class to the classes, for which the dependencies will
     * be calculated.
     * @param className the name of the class (dots seperate packages).
     * @return false if the class has already been added before.
     */
    public boolean addMasterClass(String className) {
	String internalClassName = className.replace('.','/');
	if (containsClass(internalClassName)) {
	    return false;
	}
	// Only queued here; nothing is resolved until buildDependencies runs.
	pending.addElement(internalClassName);
	return true;
    }

    /**
     * Copy the classes to a directory.  
     * @param destdir the destination directory.
     */
    public void copyClassesTo(File destdir) throws IOException {
	if (!destdir.exists())
	    destdir.mkdirs();
	if (!destdir.isDirectory())
	    throw new IOException(destdir + " is not a directory");
	byte[] buffer = new byte[4096];
	for (Enumeration et = getDependencies(); et.hasMoreElements(); ) {
	    DependInfo dependInfo = (DependInfo)et.nextElement();

	    String className = dependInfo.getName();
	    System.out.println("Copying class "
			       + className.replace('/','.') + "...");
	    // Only classes found while building are listed, so the class path finds each one again
	    // here.
	    ClassDescriptor cd = classPath.getClass(className);
	    InputStream classStream = cd.getData();
	    java.io.File outfile = 
		new java.io.File(destdir, className.replace('/',separator) 
				 + ".class");
	    // A lastModified of 0 or less means the source time is unknown, and the file is then
	    // always copied.
	    if (outfile.exists() && dependInfo.getLastModified() > 0
		&& outfile.lastModified() > dependInfo.getLastModified()) {
		System.out.println("  File is same or newer, skipping.");
	    } else {
		new 
		    File(outfile.getParent()).mkdirs();
		OutputStream wdestStream = 
		    new FileOutputStream(outfile);
		try {
		    int count;
		    while ((count = classStream.read(buffer)) != -1) {
			wdestStream.write(buffer, 0, count);
		    }
		} catch (EOFException ex) {
		    // Ignore? I don't know what to do with this exception.
		}
		wdestStream.close();
		System.out.println("  OK.");
	    }
	    classStream.close();
	}
    }

    //  here follow the static methods for starting this as
    //  command line tool.

    /**
     * Print out the usage of this program
     */
    private static void usage() {
	System.err.println("\n  Usage: FindDepend [-options] "
			   + "ClassName1 [ClassName2 [...]]");
	exit(2);
    }

    /**
     * Reads a configuration file. The format of the lines are:
     * [ClassName | PackageName.* ]":" {"+" ClassName}
     * #comment
     * @param in the InputStream to read from
     * @return a hashtable which is filled with the key Strings
     * [ClassName | PackageName.*] and vectors of the added class names
     */
    public static Hashtable readConfig(InputStream in) 
	    throws IOException {

	// Uses the platform default charset to decode the file.
	BufferedReader reader =
	    new BufferedReader(new InputStreamReader(in));
	Hashtable plusMinusesMap = new Hashtable();
	try {
	    for (String line = reader.readLine(); line != null;
		 line = reader.readLine()) {
		// Only a "#" in the first column starts a comment; indented lines are parsed.
		if (line.startsWith("#"))
		    continue;
		StringTokenizer parser = 
		    new StringTokenizer(line, " \t");
		if (parser.hasMoreTokens()) {
		    String className = parser.nextToken();
		    // The first token must be the class or package name with a trailing colon, e.g.
		    // "java.*:" is stored under the key "java.*".
		    if (!className.endsWith(":"))
			throw new RuntimeException
			    ("Invalid line in config file: " + line);
		    className = className.substring(0, className.length() - 1);
		    // Lines repeating the same key add to one shared list rather than replacing it.
		    Vector plusMinuses = (Vector)
			plusMinusesMap.get(className);
		    if (plusMinuses == null) {
			plusMinuses = new Vector();
			plusMinusesMap.put(className, plusMinuses);
		    }
		    while (parser.hasMoreTokens()) {
			String plusMinusString = parser.nextToken();
			// Each further token must start with "+", and that sign is stripped, so "+a.B" stores
			// "a.B".
			if (!plusMinusString.startsWith("+"))
			    throw new RuntimeException
				("Invalid line in config file: " + line);
			plusMinuses.addElement
			    (plusMinusString.substring(1));
		    }
		}
	    }
	} catch (EOFException ex) {
	}
	return plusMinusesMap;
    }

    private static void readConfig(DependConfig config, 
				   String configName) {

	System.out.println("Reading config file " + configName
			   + "...");
	try {
	    config.readConfig(new FileInputStream(configName));
	} catch (IOException ex) {
	    System.out.println("Error reading configuration file: " 
			       + ex.getMessage());
	    exit(1);
	} catch (RuntimeException ex) {
	    System.out.println("Error in configuration file: "
			       + ex.getMessage());
	    exit(1);
	}
    }

    public static void main(String[] args) {
	FindDepend fdep = new FindDepend();
	try {
	    // Built-in defaults, read before any -config file: every class is included, followed and
	    // scanned heuristically, except java.* classes, which are neither included nor followed.
	    fdep.getConfig().readConfig(new ByteArrayInputStream
			   (("*: +.depend +.include +.heuristics\n" +
			     "java.*: -.depend -.include\n")
			    .getBytes()));
	} catch (IOException ex) {
	}
	boolean classPathSet = false;
	boolean separateJars = false;
	String copyToDir = null;
	String saveFile = null, saveInverseFile = null;
	String normalConfigFile = null, exactConfigFile = null;
	boolean exact = false;
	boolean verbose = false;

	int currentArg = 0;
	try {
	    for (; currentArg < args.length; currentArg++) {
		if (args[currentArg].startsWith("-")) {
		    // Options are matched case-insensitively, but their arguments keep their case.
		    String option = args[currentArg].toLowerCase();
		    if (option.equals("-cp")) {
			if (classPathSet)
			    usage();
			classPathSet = true;
			fdep.setClassPath
			    (new ClassPath
			     (args[++currentArg]));
		    } else if (option.equals("-copyto")) {
			if (copyToDir != null)
			    usage();
			copyToDir = args[++currentArg];
		    } else if (option.equals("-save")) {
			if (saveFile != null)
			    usage();
			saveFile = args[++currentArg];
		    } else if (option.equals("-saveinverse")) {
			if (saveInverseFile != null)
			    usage();
			saveInverseFile = args[++currentArg];
		    } else if (option.equals("-config")) {
			String configFile = args[++currentArg];
			// Config files are applied in command-line order on top of the built-in defaults.
			readConfig(fdep.getConfig(), configFile);
		    } else if (option.equals("-v")) {
			verbose = true;
		    } else {
			usage();
		    }
		} else {
		    boolean masterAdded = true;
		    // Every .class entry of an archive becomes a master class; entry paths use '/', which
		    // is turned into dots here and back into '/' by addMasterClass.
		    if (args[currentArg].toLowerCase().endsWith
			(".jar") 
			|| args[currentArg].toLowerCase().endsWith
			(".zip")) {
			String zipName = args[currentArg];
			try {
			    ZipFile zipFile = new ZipFile(zipName);
			    Enumeration entries = 
				zipFile.entries();
			    while (entries.hasMoreElements()) {
				ZipEntry entry = 
				    (ZipEntry)entries.nextElement();
				String name = entry.getName();
				if (!entry.isDirectory()
				    && name.endsWith(".class")) {

				    fdep.addMasterClass
					(name.substring
					 (0, name.length() 
					  - ".class".length())
					 .replace('/','.'));
				}
			    }
			    zipFile.close();
			} catch (IOException ex) {
			    System.err.println
				("Error reading JAR file " 
				 + zipName + ":");
			    System.err.println(ex);
			    exit(2);
			}
		    } else {
			String className = args[currentArg];
			if (className.endsWith(".class"))
			    className = className.substring
				(0, className.length() - 
				 ".class".length());

			fdep.addMasterClass(className);
		    } 
		}
	    }
	} catch (ArrayIndexOutOfBoundsException ex) {
	    usage();
	}

	if (!classPathSet) {
	    // Without -cp, classes are looked up on this tool's own class path.
	    fdep.setClassPath
		(new ClassPath
		 (System.getProperty("java.class.path")));
	}

	classPathSet = false;
	if (classPathSet)
	    usage();
	System.out.println("Building dependency list...");
	fdep.buildDependencies(verbose);
	System.out.println("OK, " + fdep.getDependencyCount()
			   + " classes referenced.");

	if (copyToDir != null) {
	    System.out.println("Copying classes...");
	    try {
		fdep.copyClassesTo(new File(copyToDir));
	    } catch (IOException ex) {
		System.out.println("Error writing classes to " 
				   + copyToDir + ": " 
				   + ex.getMessage());
	    }
	}

	if (saveFile != null) {
	    try {
		FileOutputStream out = new FileOutputStream(saveFile);
		fdep.writeTo(out);
		out.close();
	    } catch (IOException ex) {
		System.out.println
		    ("Error writing dependency list to " + saveFile + ": ");
		System.out.println(ex);
	    }
	}

	if (saveInverseFile != null) {
	    try {
		FileOutputStream out = 
		    new FileOutputStream(saveInverseFile);
		fdep.writeInverseTo(out);
		out.close();
	    } catch (IOException ex) {
		System.out.println
		    ("Error writing inverse dependency list to " + 
		     saveInverseFile + ": ");
		System.out.println(ex);
	    }
	}
	System.out.println("Finished.");
	exit(0);
    }

    static void waitForReturn() {
 	try {
 	    System.out.println("Hit the <RETURN> key.");
 	    do {
 		System.in.read();
 	    } while (System.in.available() > 0);
 	} catch (IOException ex) {
 	}
    }

    static void exit(int exitCode) {
	// Every exit, including errors and normal completion, waits for the user to press Return
	// first.
	waitForReturn();
	System.exit(exitCode);
    }

    /**
     * Turns internal '/' names into paths on the local file system when copying.
     */
    private static final char separator = File.separatorChar;
}
