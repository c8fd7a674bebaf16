import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

import static org.objectweb.asm.Opcodes.*;

/**
 * Writes the 45.3 sample classes with ASM and runs the programs in a child JVM, as a user does.
 * The sample classes are only parsed, never loaded, so their code need not verify.
 */
class Sample {
    /**
     * Resolved against the working directory, the same as target/classes for the child JVM.
     */
    static final File DIR = new File("target/sample-classes");
    /** The classes that demo.Main reaches; demo/Missing is referenced but never written. */
    static final String[] FOUND = {"demo/Main", "demo/Helper", "demo/Data", "demo/Elem",
                                   "demo/Named", "demo/Lit", "demo/Deep"};
    private static boolean written;

    record Run(int code, String out, String err) {}

    /**
     * Synchronized so tests running in parallel write the samples only once in each JVM.
     */
    static synchronized File dir() throws Exception {
        if (!written) {
            write(DIR, "demo/Main", classBytes(V1_1, "demo/Main", mv -> {
                mv.visitMethodInsn(INVOKESTATIC, "demo/Helper", "help", "()V", false);
                // Data is reached only through the field's type descriptor.
                mv.visitFieldInsn(GETSTATIC, "demo/Main", "data", "Ldemo/Data;");
                // Elem is reached only as the element type of an array descriptor.
                mv.visitTypeInsn(CHECKCAST, "[Ldemo/Elem;");
                // A constant string passed to Class.forName is what the heuristic picks up as
                // demo.Named.
                mv.visitLdcInsn("demo.Named");
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/Class", "forName",
                                   "(Ljava/lang/String;)Ljava/lang/Class;", false);
                // A field named class$demo$Lit is the pattern read as a .class reference to
                // demo.Lit.
                mv.visitFieldInsn(GETSTATIC, "demo/Main", "class$demo$Lit", "Ljava/lang/Class;");
                mv.visitMethodInsn(INVOKESTATIC, "demo/Missing", "run", "()V", false);
            }));
            write(DIR, "demo/Helper", classBytes(V1_1, "demo/Helper",
                mv -> mv.visitMethodInsn(INVOKESTATIC, "demo/Deep", "run", "()V", false)));
            // Data, Elem, Named, Lit and Deep are written with no method.
            for (int i = 2; i < FOUND.length; i++)
                write(DIR, FOUND[i], classBytes(V1_1, FOUND[i], null));
            written = true;
        }
        return DIR;
    }

    /** A class extending java.lang.Object, with the given fields and, if body is set, a main method. */
    static byte[] classBytes(int version, String name, Consumer<MethodVisitor> body, String... intFields) {
        // Flag 0 computes neither frames nor maxima, so visitMaxs gives them by hand. Version 45
        // classes need no frames.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(version, ACC_PUBLIC, name, null, "java/lang/Object", null);
        for (String field : intFields)
            cw.visitField(ACC_PUBLIC, field, "I", null, null).visitEnd();
        if (body != null) {
            MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, "main", "([Ljava/lang/String;)V", null, null);
            mv.visitCode();
            body.accept(mv);
            mv.visitInsn(RETURN);
            mv.visitMaxs(4, 1);
            mv.visitEnd();
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    static void write(File dir, String fileName, byte[] bytes) throws Exception {
        File file = new File(dir, fileName + ".class");
        // Creates the package folders, such as demo, that the class path search expects.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** Writes a jar of the named sample classes. */
    static File jar(File jar, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name + ".class"));
                out.write(Files.readAllBytes(new File(dir(), name + ".class").toPath()));
            }
        }
        return jar;
    }

    static Run run(String program, String... args) throws Exception {
        return runWith("target/classes", program, args);
    }

    /** Runs program in a child JVM with the given class path and standard input from /dev/null. */
    static Run runWith(String classPath, String program, String... args) throws Exception {
        // Uses the java binary from the running JVM.
        List<String> command = new ArrayList<>(List.of(
            System.getProperty("java.home") + "/bin/java", "-cp", classPath, program));
        command.addAll(List.of(args));
        // Output goes to files, not pipes, so a full pipe cannot block the child before waitFor
        // returns.
        File out = File.createTempFile("out", ".txt"), err = File.createTempFile("err", ".txt");
        Process p = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        // Closing standard input gives the child end of input, so the final prompt returns at
        // once.
        p.getOutputStream().close();
        int code = p.waitFor();
        Run run = new Run(code, Files.readString(out.toPath()), Files.readString(err.toPath()));
        out.delete();
        err.delete();
        return run;
    }
}
