/*
 * Checks that ClassFile rejects a bad magic number, version 46.0 and an unknown constant pool tag,
 * and that it parses past two-slot constants and pools larger than 32767 entries. It also checks
 * that both programs skip a class whose file path disagrees with its internal name. The class
 * bytes come from Sample.classBytes, which ASM writes as version 45.3 for V1_1.
 */
import java.io.File;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

/** The class file rules that every job rests on. */
class ClassFileTest {
    @TempDir
    File tmp;

    /**
     * Returns the message of the InvalidClassException that the constructor must throw, so that
     * tests compare the exact text.
     */
    static String rejection(byte[] bytes) {
        return assertThrows(InvalidClassException.class, () -> new ClassFile(bytes)).getMessage();
    }

    @Test
    void rejectsBadMagicVersionAndTag() {
        byte[] bytes = Sample.classBytes(V1_1, "demo/A", null);
        // Clearing the first byte breaks the 0xCAFEBABE magic number.
        bytes[0] = 0;
        assertEquals("Magic not found!", rejection(bytes));
        assertEquals("Invalid class file version 46.0!", rejection(Sample.classBytes(V1_2, "demo/A", null)));
        // The bytes are the magic number, minor 3, major 45 and a pool count of 2 (one entry),
        // followed by tag 99.
        byte[] unknownTag = {(byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe, 0, 3, 0, 45, 0, 2, 99};
        assertEquals("Invalid constant pool tag 99", rejection(unknownTag));
    }

    @Test
    void readsPastLongAndDoubleConstants() throws Exception {
        // Long and double constants take two pool slots each, so a miscounted slot would misread
        // the later method reference to demo/After.
        ClassFile cf = new ClassFile(Sample.classBytes(V1_1, "demo/A", mv -> {
            mv.visitLdcInsn(1L);
            mv.visitLdcInsn(2.0);
            mv.visitMethodInsn(INVOKESTATIC, "demo/After", "run", "()V", false);
        }));
        assertEquals("demo/A", cf.getName());
        assertTrue(cf.getDependencies(null, true, false).containsKey("demo/After"));
    }

    @Test
    void readsPoolsOfMoreThan32767Entries() throws Exception {
        // Each field adds a name entry, which pushes the pool count past 32767, where a signed
        // 16-bit read would turn negative.
        String[] fields = new String[40000];
        for (int i = 0; i < fields.length; i++)
            fields[i] = "f" + i;
        ClassFile cf = new ClassFile(Sample.classBytes(V1_1, "big/Big",
            mv -> mv.visitMethodInsn(INVOKESTATIC, "big/Dep", "run", "()V", false), fields));
        Hashtable deps = cf.getDependencies(null, true, false);
        assertTrue(deps.containsKey("big/Dep"), deps.toString());
    }

    @ParameterizedTest
    @ValueSource(strings = {"FindDepend", "JarStripper"})
    void skipsClassWhoseFileNameDiffers(String program) throws Exception {
        // The file sits at demo/Wrong.class but names itself demo/Other.
        Sample.write(tmp, "demo/Wrong", Sample.classBytes(V1_1, "demo/Other", null));
        Sample.Run run = Sample.run(program, "-cp", tmp.getPath(), "demo.Wrong");
        assertTrue(run.out().contains("Warning: filename does not match internal classname: demo/Wrong"), run.out());
        assertTrue(run.out().contains("OK, 0 classes referenced."));
    }
}
