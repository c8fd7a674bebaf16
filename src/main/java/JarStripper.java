/*
 * Computes the transitive set of classes reachable from a group of starting classes, and can copy
 * those class files to a directory or save the dependency list and its inverse. Starting names go
 * into a worklist. buildDependencies drains it: it records each class and reads its class file
 * from the class path. The per-class configuration then decides which referenced names to queue
 * next. Every later step reads the same dependency map, and getDependencies first resumes the
 * build, so the map is complete before output. main seeds a default configuration, parses the
 * command line, sets the class path and runs the build, copy and save steps in that order.
 */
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

public class JarStripper {

    private DependConfig config = new DependConfig();
    /**
     * Maps a slash-separated class name to its DependInfo; a key being present means the class has
     * already been taken from the worklist.
     */
    private Hashtable dependencyMap = new Hashtable();

    /**
     * Must be set before any build, because buildDependencies and copyClassesTo look up every
     * class through it.
     */
    private ClassPath classPath;

    /**
     * Worklist of slash-separated names still to visit; it may hold duplicates, which are skipped
     * when they are reached.
     */
    private Vector pendingClasses = new Vector(64);
    /**
     * Made once from the Vector's elements(), whose enumeration checks the current size on each
     * step, so names appended during a build are still visited and a later call resumes where the
     * last one stopped.
     */
    private Enumeration pendingIterator = pendingClasses.elements();

    /**
     * Counts only classes whose file was found, parsed and matched its internal name, so it can be
     * lower than the number of map entries.
     */
    private int dependencyCount;

    /**
     * Used to turn names such as "a/b/C" into filesystem paths under the copy destination.
     */
    private static final char SEPARATOR_CHAR = File.separatorChar;

    public DependConfig getConfig() {
        return config;
    }

    public int getDependencyCount() {
        return dependencyCount;
    }

    public void setClassPath(ClassPath cp) {
        classPath = cp;
    }

    private boolean isRecorded(String className) {
        return dependencyMap.get(className) != null;
    }

    /**
     * Accepts dotted names: "java.lang.String" is looked up as "java/lang/String", the form used
     * as map keys.
     */
    public boolean dependsOn(String className) {
        return isRecorded(className.replace('.', '/'));
    }

    public void buildDependencies() {
        buildDependencies(false);
    }

    /**
     * Drains the worklist breadth-first; a class referenced many times or in a cycle is processed
     * once, because the check below sees it in the map.
     */
    public void buildDependencies(boolean verbose) {
        while (pendingIterator.hasMoreElements()) {
            String className = (String)pendingIterator.nextElement();
            if (isRecorded(className)) {
                continue;
            }
            ClassDescriptor descriptor = classPath.getClass(className);
            // The entry is stored before parsing, so a class that references itself or forms a
            // cycle is not queued again, and a class that fails to load still counts as visited.
            DependInfo dependInfo = new DependInfo(className);
            dependencyMap.put(className, dependInfo);
            ClassConfig classConfig = config.getConfigFor(className);
            Hashtable depend = null;
            if (classConfig.getInclude()) {
                if (descriptor == null) {
                    System.out.println("Warning: class not found: " + className);
                } else {
                    try {
                        ClassFile classFile = new ClassFile(descriptor.getData());
                        // When the stored name differs, processing stops here, so the entry keeps
                        // no dependencies and its plus and minus classes are not applied.
                        if (!classFile.getName().equals(className)) {
                            System.out.println("Warning: filename does not match internal classname: " + className);
                            continue;
                        }
                        dependencyCount++;
                        dependInfo.setLastModified(descriptor.getLastModified());
                        if (classConfig.getDepend()) {
                            depend = classFile.getDependencies(classPath, classConfig.getHeuristics(), verbose);
                        } else {
                            // With dependency scanning turned off, the class depends only on
                            // itself, so it is still listed and copied.
                            depend = new Hashtable();
                            depend.put(className, className);
                        }
                        dependInfo.setDependencies(depend);
                    } catch (IOException ioEx) {
                        System.out.println("Warning: IOException reading class " + className + ": " + ioEx.getMessage());
                        continue;
                    } catch (InvalidClassException icEx) {
                        System.out.println("Warning: Error parsing class " + className + ": " + icEx.getMessage());
                        continue;
                    } finally {
                        try {
                            descriptor.getData().close();
                        } catch (IOException ioEx) {
                        }
                    }
                }
            }
            if (depend == null) {
                // Either include==false or the class was not found
                depend = new Hashtable();
                depend.put(className, className);
            }
            Enumeration plusClasses = classConfig.getPlusClasses();
            while (plusClasses.hasMoreElements()) {
                String item = (String)plusClasses.nextElement();
                depend.put(item, item);
            }
            // Minus entries are applied after plus entries, so a name listed in both ends up
            // removed.
            Enumeration minusClasses = classConfig.getMinusClasses();
            while (minusClasses.hasMoreElements()) {
                String item = (String)minusClasses.nextElement();
                depend.remove(item);
            }

            Enumeration dependencies = depend.keys();
            while (dependencies.hasMoreElements()) {
                String dependClass = (String)dependencies.nextElement();
                // This check only limits queue growth; a name queued twice is still skipped by the
                // check at the top of the loop.
                if (!isRecorded(dependClass)) {
                    pendingClasses.addElement(dependClass);
                }
            }
        }
    }

    /**
     * Finishes any pending build first, without verbose output, so callers always see the full
     * closure of every master class added so far.
     */
    public Enumeration getDependencies() {
        buildDependencies();
        return new DependEnumeration(dependencyMap.elements());
    }

    public void writeTo(OutputStream out) throws IOException {
        PrintWriter pw = new PrintWriter(out);
        for (Enumeration e = getDependencies(); e.hasMoreElements(); ) {
            pw.println(e.nextElement());
        }
        pw.flush();
    }

    /**
     * Produces one line per referenced class, "x:0:" followed by each class that depends on x. For
     * example, if a/A and a/C both depend on a/B, the line is "a/B:0: a/A a/C"; the order follows
     * Hashtable enumeration. Because each dependency set normally contains the class itself, a
     * class usually appears among its own dependents.
     */
    public void writeInverseTo(OutputStream out) throws IOException {
        // Class y depends on class x. For each x, what y's depend on it?
        Hashtable dependents = new Hashtable();
        for (Enumeration e = getDependencies(); e.hasMoreElements(); ) {
            DependInfo dependInfo = (DependInfo)e.nextElement();
            String depName = dependInfo.getName();
            for (Enumeration e2 = dependInfo.getDependencies(); e2.hasMoreElements(); ) {
                String name = (String)e2.nextElement();
                Vector d = (Vector)dependents.get(name);
                if (d == null) {
                    d = new Vector();
                    dependents.put(name, d);
                }
                d.addElement(depName);
            }
        }
        PrintWriter pw = new PrintWriter(out);
        for (Enumeration e = dependents.keys(); e.hasMoreElements(); ) {
            String className = (String)e.nextElement();
            pw.print(className + ":0:");
            for (Enumeration e2 = ((Vector)dependents.get(className)).elements(); e2.hasMoreElements(); ) {
                pw.print(" " + e2.nextElement());
            }
            pw.println();
        }
        pw.flush();
    }

    /**
     * Converts dots to slashes before queuing. Returns false when the class is already recorded,
     * though a name queued but not yet built can still be queued again.
     */
    public boolean addMasterClass(String className) {
        className = className.replace('.', '/');
        if (!isRecorded(className)) {
            pendingClasses.addElement(className);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies every recorded class to destDir, mirroring package folders; for example, "a/b/C"
     * becomes destDir/a/b/C.class.
     */
    public void copyClassesTo(File destDir) throws IOException {
        if (!destDir.exists()) {
           destDir.mkdirs(); 
        }
        // Checked after mkdirs, so an existing plain file, or a directory that could not be
        // created, fails here.
        if (!destDir.isDirectory()) {
            throw new IOException(destDir+" is not a directory");
        }
        byte[] buf = new byte[4096];
        for (Enumeration e = getDependencies(); e.hasMoreElements(); ) {
            DependInfo dependInfo = (DependInfo)e.nextElement();

            String depName = dependInfo.getName();
            System.out.println("Copying class "+depName.replace('/', '.')+"...");
            InputStream in = classPath.getClass(depName).getData();
            File outFile = new File(destDir, depName.replace('/',SEPARATOR_CHAR)+".class");
            // A source time of zero or less means it is unknown, so the file is always copied.
            // Otherwise the file is skipped only when the destination is strictly newer than the
            // source.
            if (outFile.exists() && // Overlay destination exists...
                    dependInfo.getLastModified()>0 && // and we know last modified date of source...
                    outFile.lastModified()>dependInfo.getLastModified()) // and destination is newer
            {
                System.out.println("  File is same or newer, skipping.");
            } else {
                // Creates any package folders missing under the destination before opening the
                // file.
                File dir = new File(outFile.getParent());
                dir.mkdirs();
                OutputStream out = new FileOutputStream(outFile);
                try {
                    while (true) {
                        int count = in.read(buf);
                        if (count==-1) {
                            break;
                        }
                        out.write(buf, 0, count);
                    }
                } catch (EOFException eofEx) {
                    // It's OK. We may have had trouble determining end-of-file
                }
                out.close();
                System.out.println("  OK.");
            }
            in.close();
        }
    }

    /**
     * Never returns, because exitProgram ends the process, so callers do not continue after an
     * invalid option.
     */
    private static void printUsage() {
        System.err.println("\n  Usage: JarStripper [-options] ClassName1 [ClassName2 [...]]");
        exitProgram(2);
    }

    /**
     * Parses lines of the form "name: +a +b", ignoring blank lines and lines starting with '#'.
     * Repeated names add to the same Vector. A missing ':' or a token without '+' raises a
     * RuntimeException that carries the line.
     */
    public static Hashtable readConfig(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        Hashtable config = new Hashtable(); // Hashtable mapping class name to Vector of dependent classes
        while (true) {
            try {
                String line = reader.readLine();
                if (line==null) {
                    break;
                }
                if (line.startsWith("#")) {
                    continue;
                }
                StringTokenizer st = new StringTokenizer(line, " \t");
                if (!st.hasMoreTokens()) {
                    continue;
                }
                String className = st.nextToken();
                if (!className.endsWith(":")) {
                    throw new RuntimeException("Invalid line in config file: "+line);
                }
                // Drops the trailing colon, so "foo/Bar:" becomes the key "foo/Bar".
                className = className.substring(0, className.length()-1);
                Vector vector = (Vector)config.get(className);
                if (vector==null) {
                    vector = new Vector();
                    config.put(className, vector);
                }
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (!token.startsWith("+")) {
                        throw new RuntimeException("Invalid line in config file: "+line);
                    }
                    vector.addElement(token.substring(1));
                }
            } catch (EOFException eofEx) {
                // Again, it's OK 
                break;
            }
        }
        return config;
    }

    /**
     * Any read or syntax error ends the program with code 1 rather than continuing with a partial
     * configuration.
     */
    private static void readConfig(DependConfig config, String fileName) {
        System.out.println("Reading config file "+fileName+"...");
        try {
            config.readConfig(new FileInputStream(fileName));
        } catch (IOException ioEx) {
            System.out.println("Error reading configuration file: "+ioEx.getMessage());
            exitProgram(1);
        } catch (RuntimeException rtEx) {
            System.out.println("Error in configuration file: "+rtEx.getMessage());
            exitProgram(1);
        }
    }

    public static void main(String[] args) {

        JarStripper stripper = new JarStripper();

        try {
            // Built-in defaults are loaded first, so -config files given later on the command line
            // are read on top of them.
            stripper.getConfig().readConfig(new ByteArrayInputStream(
                ("*: +.depend +.include +.heuristics\n" +
                "java.*: -.depend -.include\n")
                .getBytes()));
        } catch (IOException ignore) {
            // No IOException should ever have reached here...
        }

        boolean cpFound = false;
        String copyToDir = null;
        String saveFileName = null;
        String saveInverseFileName = null;

        boolean verbose = false;

        try {
            int i = 0;
            // Options are matched without regard to case. Each option that takes a value consumes
            // the next argument, and -cp, -copyto, -save and -saveinverse may appear only once.
            while (i<args.length) {
                String s = args[i++];
                if (s.startsWith("-")) {
                    String a = s.toLowerCase();
                    if (a.equals("-cp")) {
                        if (cpFound) {
                            printUsage();
                        }
                        cpFound = true;
                        // The class path is set as soon as -cp is read, so the order of options
                        // and class names does not matter to the later build.
                        stripper.setClassPath(new ClassPath(args[i++]));
                    } else if (a.equals("-copyto")) {
                        if (copyToDir!=null) {
                            printUsage();
                        }
                        copyToDir = args[i++];
                    } else if (a.equals("-save")) {
                        if (saveFileName!=null) {
                            printUsage();
                        }
                        saveFileName = args[i++];
                    } else if (a.equals("-saveinverse")) {
                        if (saveInverseFileName!=null) {
                            printUsage();
                        }
                        saveInverseFileName = args[i++];
                    } else if (a.equals("-config")) {
                        String file = args[i++];
                        readConfig(stripper.getConfig(), file);
                    } else if (a.equals("-v")) {
                        verbose = true;
                    } else {
                        printUsage();
                    }
                } else {
                    // For archives, every non-directory ".class" entry becomes a master class. For
                    // example, "com/x/Y.class" becomes "com.x.Y", and addMasterClass turns it back
                    // into "com/x/Y".
                    if (s.toLowerCase().endsWith(".jar") || s.toLowerCase().endsWith(".zip")) {
                        try {
                            ZipFile jarFile = new ZipFile(s);
                            Enumeration en = jarFile.entries();
                            while (en.hasMoreElements()) {
                                ZipEntry entry = (ZipEntry)en.nextElement();
                                String name = entry.getName();
                                if (!entry.isDirectory() && name.endsWith(".class")) {
                                    stripper.addMasterClass(name.substring(0, name.length()-".class".length())
                                        .replace('/', '.'));
                                }
                            }
                            jarFile.close();
                        } catch (IOException ioEx) {
                            System.err.println("Error reading JAR file "+s+":");
                            System.err.println(ioEx);
                            exitProgram(2);
                        }
                    } else {
                        // A bare class name or a name ending in ".class" is accepted; the suffix
                        // is removed so "Foo.class" and "Foo" queue the same class.
                        if (s.endsWith(".class")) {
                            s = s.substring(0, s.length()-".class".length());
                        }
                        stripper.addMasterClass(s);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException ignore) {
            // An option was given without its argument
            printUsage();
        }

        // Without -cp, classes are looked up on this program's own class path.
        if (!cpFound) {
            // The classpath wasn't given explicitly. Use the default classpath
            stripper.setClassPath(new ClassPath(System.getProperty("java.class.path")));
        }

        System.out.println("Building dependency list...");
        // Verbose output applies only to this first build; the later output steps resume the build
        // without it.
        stripper.buildDependencies(verbose);
        System.out.println("OK, "+stripper.getDependencyCount()+" classes referenced.");

        if (copyToDir!=null) {
            System.out.println("Copying classes...");
            try {
                // A copy error is reported, and the program still goes on to the save steps.
                stripper.copyClassesTo(new File(copyToDir));
            } catch (IOException ioEx) {
                System.out.println("Error writing classes to "+copyToDir+": "+ioEx.getMessage());
            }
        }

        if (saveFileName!=null) {
            try {
                FileOutputStream out = new FileOutputStream(saveFileName);
                stripper.writeTo(out);
                out.close();
            } catch (IOException ioEx) {
                System.out.println("Error writing dependency list to "+saveFileName+": ");
                System.out.println(ioEx);
            }
        }

        if (saveInverseFileName!=null) {
            try {
                FileOutputStream out = new FileOutputStream(saveInverseFileName);
                // writeInverseTo is called after any earlier output step, which has already
                // finished the build, so it reuses the same map.
                stripper.writeInverseTo(out);
                out.close();
            } catch (IOException ioEx) {
                System.out.println("Error writing inverse dependency list to "+saveInverseFileName+": ");
                System.out.println(ioEx);
            }
        }

        System.out.println("Finished.");
        exitProgram(0);
    }

    /**
     * Reads one byte and then drains what is already buffered, so a single Enter press with extra
     * typed text is consumed completely.
     */
    static void waitForReturnKey() {
        try {
            System.out.println("Hit the <RETURN> key.");
            do {
                System.in.read();
            } while (System.in.available()>0);
        } catch (IOException ignore) {
        }
    }

    /**
     * Every exit path, including success, waits for Enter before the process ends.
     */
    static void exitProgram(int code) {
        waitForReturnKey();
        System.exit(code);
    }
}
