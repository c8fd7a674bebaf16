/*
 * Runs FindDepend and JarStripper in child JVMs through Sample.run on the demo sample classes, and
 * checks exit codes, console text and the files written by -save, -saveinverse and -copyto. Each
 * parameterized test runs once for each program, so both must give the same results. Config text
 * goes to a temporary file that each call to config() overwrites. The last test loads each program
 * in this JVM and drives its public methods by reflection.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;

/** One test a job, each run through both programs as a user runs them. */
class JobsTest {
    /**
     * JUnit supplies a fresh directory for each test, which holds the jars, config files and
     * output files.
     */
    @TempDir
    File tmp;

    static final String SEP = File.pathSeparator;

    /** Maps "name:middle" of each line to the set of names after it. */
    static Map<String, Set<String>> lines(File file) throws Exception {
        // With a line such as "demo/Helper:123: demo/Helper demo/Deep", the limit of 3 keeps every
        // later colon in the third part, which is trimmed and split on single spaces. The key
        // becomes "demo/Helper:123". If a key repeats, the later line replaces the earlier one.
        Map<String, Set<String>> map = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath())) {
            String[] parts = line.split(":", 3);
            map.put(parts[0] + ":" + parts[1], new HashSet<>(List.of(parts[2].trim().split(" "))));
        }
        return map;
    }

    /** The key that lines() gives a sample class's -save line. */
    static String saved(String name) {
        // The middle field of a -save line is the class file's lastModified time, so the key is
        // rebuilt from the sample file itself.
        return name + ":" + new File(Sample.DIR, name + ".class").lastModified();
    }

    static void assertCount(int count, Sample.Run run) {
        // The run's output is attached to the failure message.
        assertTrue(run.out().contains("OK, " + count + " classes referenced."), run.out());
    }

    File config(String text) throws Exception {
        // The file always has the same name, so each call replaces the previous config text.
        File file = new File(tmp, "config.txt");
        Files.writeString(file.toPath(), text);
        return file;
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void mastersByNameThroughFolders(String program) throws Exception {
        // The nonexistent entry and the empty temporary folder come before the sample folder, so
        // the search must pass over both. The count of 7 covers FOUND, and demo/Missing is only
        // warned about.
        Sample.Run run = Sample.run(program, "-cp", "nosuch" + SEP + tmp + SEP + Sample.dir(), "demo.Main");
        assertEquals(0, run.code());
        assertCount(7, run);
        assertTrue(run.out().contains("Warning: class not found: demo/Missing"));
        // Standard input is closed by Sample.runWith, and the trailing prompt shows the run still
        // reached its end.
        assertTrue(run.out().endsWith("Finished.\nHit the <RETURN> key.\n"), run.out());
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void jarArgumentAndJarOnClassPath(String program) throws Exception {
        File classes = Sample.jar(new File(tmp, "classes.jar"), Sample.FOUND);
        // The master jar is passed where a class name would go. A count of 2 matches its two
        // classes, demo/Deep and demo/Lit.
        File masters = Sample.jar(new File(tmp, "masters.zip"), "demo/Deep", "demo/Lit");
        Sample.Run run = Sample.run(program, "-cp", classes.getPath(), masters.getPath());
        assertEquals(0, run.code());
        assertCount(2, run);
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void saveListsFoundClasses(String program) throws Exception {
        File save = new File(tmp, "deps.txt");
        Sample.run(program, "-cp", Sample.dir().getPath(), "-save", save.getPath(), "demo.Main");
        Map<String, Set<String>> deps = lines(save);
        Set<String> expected = new HashSet<>();
        for (String name : Sample.FOUND)
            expected.add(saved(name));
        assertEquals(expected, deps.keySet());
        // Each saved list includes the class itself as well as java/lang/Object, its superclass.
        assertEquals(Set.of("demo/Helper", "demo/Deep", "java/lang/Object"), deps.get(saved("demo/Helper")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void saveInverseListsDependents(String program) throws Exception {
        File save = new File(tmp, "inverse.txt");
        Sample.run(program, "-cp", Sample.dir().getPath(), "-saveinverse", save.getPath(), "demo.Main");
        Map<String, Set<String>> inverse = lines(save);
        // Inverse lines carry 0 as their middle field. demo/Deep is listed under itself and under
        // demo/Helper, which calls it. Every found class extends java/lang/Object.
        assertEquals(Set.of("demo/Helper", "demo/Deep"), inverse.get("demo/Deep:0"));
        assertEquals(Set.of("demo/Main"), inverse.get("demo/Missing:0"));
        assertTrue(inverse.get("java/lang/Object:0").containsAll(List.of(Sample.FOUND)));
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void copyToWritesPackageFolders(String program) throws Exception {
        File dest = new File(tmp, "out");
        String[] args = {"-cp", Sample.dir().getPath(), "-copyto", dest.getPath(), "demo.Main"};
        Sample.run(program, args);
        for (String name : Sample.FOUND)
            assertArrayEquals(Files.readAllBytes(new File(Sample.DIR, name + ".class").toPath()),
                              Files.readAllBytes(new File(dest, name + ".class").toPath()));
        // demo/Missing has no file, so the demo folder holds exactly the seven copied classes.
        assertEquals(Sample.FOUND.length, new File(dest, "demo").list().length);
        String again = Sample.run(program, args).out();
        // Splitting with limit -1 keeps trailing empty pieces, so seven occurrences give eight
        // pieces and a count of 7.
        assertEquals(Sample.FOUND.length, again.split("File is same or newer, skipping.", -1).length - 1);
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void configSteersTheSearch(String program) throws Exception {
        String cp = Sample.dir().getPath();
        File save = new File(tmp, "deps.txt");
        // Dropping Helper also drops Deep, which only Helper reaches, but the "+demo.Deep" rule on
        // Data adds it back. That gives 7 minus 1 = 6, and Data's saved list holds Deep in slash
        // form.
        Sample.Run run = Sample.run(program, "-cp", cp, "-save", save.getPath(), "-config",
            config("# Helper is dropped, Deep is reached through Data\n"
                   + "demo.Main: -demo.Helper\ndemo.Data: +demo.Deep\n").getPath(), "demo.Main");
        assertCount(6, run);
        assertTrue(lines(save).get(saved("demo/Data")).contains("demo/Deep"));

        run = Sample.run(program, "-cp", cp, "-save", save.getPath(), "-config",
            config("demo.*: -.include -.depend\ndemo.Main: +.include +.depend\ndemo.Helper: +.include\n").getPath(),
            "demo.Main");
        assertCount(2, run);
        assertFalse(run.out().contains("class not found"), run.out());
        assertEquals(Set.of("demo/Helper"), lines(save).get(saved("demo/Helper")));

        // The three bad lines have no colon, a name with no + or - sign, and an unknown option.
        // The last message checked comes from the .dependx case, and the absent "Building
        // dependency list" shows that the config is rejected before any search begins.
        for (String bad : new String[] {"demo.Main +demo.X\n", "demo.Main: demo.X\n", "demo.*: +.dependx\n"}) {
            run = Sample.run(program, "-cp", cp, "-config", config(bad).getPath(), "demo.Main");
            assertEquals(1, run.code());
            assertTrue(run.out().contains("Error in configuration file: "), run.out());
        }
        assertTrue(run.out().contains("Error in configuration file: Invalid option .dependx"), run.out());
        assertFalse(run.out().contains("Building dependency list"));

        // A config file that cannot be read also exits with code 1, under a separate message.
        run = Sample.run(program, "-cp", cp, "-config", new File(tmp, "nosuch.txt").getPath(), "demo.Main");
        assertEquals(1, run.code());
        assertTrue(run.out().contains("Error reading configuration file: "), run.out());
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void verboseHeuristics(String program) throws Exception {
        String cp = Sample.dir().getPath();
        // The ldc of "demo.Named" followed by Class.forName triggers the heuristic that adds
        // Named. Reading the class$demo$Lit field counts as a .class reference to Lit.
        Sample.Run run = Sample.run(program, "-v", "-cp", cp, "demo.Main");
        assertCount(7, run);
        assertTrue(run.out().contains("Warning: Reference to Class.forName() found in class demo.Main"), run.out());
        assertTrue(run.out().contains("Info: Adding demo.Named for demo.Main by Class.forName() heuristic."));
        assertTrue(run.out().contains("Info: Found .class reference to demo.Lit in demo.Main"));

        // With .heuristics turned off, Named is not added and the count drops to 6, but the .class
        // reference is still reported.
        run = Sample.run(program, "-v", "-cp", cp, "-config", config("demo.*: -.heuristics\n").getPath(), "demo.Main");
        assertCount(6, run);
        assertFalse(run.out().contains("Info: Adding"), run.out());
        assertTrue(run.out().contains("Info: Found .class reference to demo.Lit in demo.Main"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void usageErrorsExitTwo(String program) throws Exception {
        // An unknown option, -cp with no value and a repeated -cp each print the usage text on
        // standard error and exit with code 2.
        String[][] calls = {{"-x", "demo.Main"}, {"demo.Main", "-cp"}, {"-cp", "a", "-cp", "b", "demo.Main"}};
        for (String[] args : calls) {
            Sample.Run run = Sample.run(program, args);
            assertEquals(2, run.code());
            assertTrue(run.err().contains("Usage: " + program + " [-options]"), run.err());
        }
        Sample.Run run = Sample.run(program, new File(tmp, "nosuch.jar").getPath());
        assertEquals(2, run.code());
        assertTrue(run.err().contains("Error reading JAR file"), run.err());
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void withoutCpUsesTheJvmClassPath(String program) throws Exception {
        // Without -cp, the programs still find all seven classes when the child JVM's own class
        // path holds the sample folder.
        assertCount(7, Sample.runWith("target/classes" + SEP + Sample.dir(), program, "demo.Main"));
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // The first public method whose name and parameter count match is chosen. Argument types
        // are not compared.
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                return m.invoke(target, args);
        throw new NoSuchMethodException(name);
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void publicApi(String program) throws Exception {
        Class<?> type = Class.forName(program);
        Object tool = type.getConstructor().newInstance();
        call(tool, "setClassPath", new ClassPath(Sample.dir().getPath()));
        // addMasterClass returns true for a new master, and adding the same class again at the
        // next step returns false.
        assertEquals(true, call(tool, "addMasterClass", "demo.Main"));
        // The entries in /proc/self/fd count this process's open file descriptors. An unchanged
        // count after enumerating shows that the class files read during the search were closed.
        int open = new File("/proc/self/fd").list().length;
        Set<String> names = new HashSet<>();
        for (Enumeration<?> e = (Enumeration<?>) call(tool, "getDependencies"); e.hasMoreElements(); )
            names.add(((DependInfo) e.nextElement()).getName());
        assertEquals(open, new File("/proc/self/fd").list().length, "class files left open");
        assertEquals(Set.of(Sample.FOUND), names);
        assertEquals(false, call(tool, "addMasterClass", "demo.Main"));
        // dependsOn takes dotted names: Deep is found through Helper, and the unknown name is not.
        assertEquals(true, call(tool, "dependsOn", "demo.Deep"));
        assertEquals(false, call(tool, "dependsOn", "demo.Nope"));
        assertEquals(7, call(tool, "getDependencyCount"));

        Method readConfig = type.getMethod("readConfig", InputStream.class);
        // The static readConfig maps each pattern to a Vector of names in file order. It merges
        // repeated keys, accepts a tab after the colon, and skips comment and blank lines.
        Object config = readConfig.invoke(null, new ByteArrayInputStream(
            "demo.Main: +a.B\n# comment\n\ndemo.Main:\t+c.D\ndemo.*: +e.F\n".getBytes()));
        assertEquals(Map.of("demo.Main", new Vector<>(List.of("a.B", "c.D")), "demo.*", new Vector<>(List.of("e.F"))),
                     config);
        // Reflection wraps the thrown exception, so the test checks the cause: a "-" entry on its
        // own makes readConfig throw a RuntimeException.
        InvocationTargetException ex = assertThrows(InvocationTargetException.class,
            () -> readConfig.invoke(null, new ByteArrayInputStream("demo.Main: -a.B\n".getBytes())));
        assertInstanceOf(RuntimeException.class, ex.getCause());
    }
}
