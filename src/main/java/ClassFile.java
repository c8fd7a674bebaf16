/*
 * Reads a class file up to its own class index, keeping the constant pool, and derives from that
 * pool the names of the classes it refers to. The constructor checks magic, version and pool
 * layout with the check methods. getDependencies then scans the pool for Class entries,
 * descriptors and two naming heuristics, and, if Class.forName is called, tests dotted strings
 * against a ClassPath.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public
class ClassFile {
    ConstantPoolEntry[] constantPool;
    int thisClassIndex;

    public ClassFile(byte[] data)
	throws IOException, InvalidClassException {
	this(new ByteArrayInputStream(data));
    }

    public ClassFile(InputStream in)
	throws IOException, InvalidClassException {
	DataInputStream din = new DataInputStream(in);
	int magic = din.readInt();
	// Anything other than the class file magic number is rejected.
	if (magic != 0xcafebabe) {
	    throw new InvalidClassException("Magic not found!");
	}
	int minver = din.readShort();
	int majver = din.readShort();

	// Only version 45.3 passes.
	if (!(majver == 45 && minver == 3)) {
	    throw new InvalidClassException("Invalid class file version "
					  + majver + "." + minver + "!");
	}
	int size = din.readUnsignedShort();
	// Slot 0 holds the dummy and is never read, so a count of 0 is rejected.
	if (size <= 0) {
	    throw new InvalidClassException("Invalid constant pool size");
	}
	constantPool = new ConstantPoolEntry[size];
	constantPool[0] = ConstantPoolEntry.getDummy();
	int lastTag = ConstantPoolEntry.TAG_DUMMY;
	// A long or double fills two slots, so the slot after one gets the dummy and reads nothing;
	// the dummy's tag then resets lastTag. Example: a long at 3 puts the dummy at 4, and slot 5 is
	// read from the stream.
	for (int i = 1; i < size; i++) {
	    if (lastTag == ConstantPoolEntry.TAG_LONG
		|| lastTag == ConstantPoolEntry.TAG_DOUBLE) {
		constantPool[i] = ConstantPoolEntry.getDummy();
	    } else {
		constantPool[i] = new ConstantPoolEntry(din);
	    }
	    lastTag = constantPool[i].getTag();
	}
	// access flags are skipped
	din.readShort();
	thisClassIndex = din.readUnsignedShort();
	checkClassRef(thisClassIndex);
    }

    int checkIndex(int index) {
	// Valid indexes run from 1 to length-1; the exception goes out through sneakyThrow without
	// being declared.
	if (index < 1 || index >= constantPool.length)
	    throw sneakyThrow(new InvalidClassException("Invalid constant pool index"));
	return index;
    }

    int checkTag(int index, int tag) {
	if (constantPool[index].getTag() != tag)
	    throw sneakyThrow(new InvalidClassException
		("expected an " + ConstantPoolEntry.getTagName(tag)
		 + " constant pool entry"));
	return index;
    }

    int checkUtf8(int index) {
	checkIndex(index);
	checkTag(index, ConstantPoolEntry.TAG_UTF8);
	return index;
    }

    int checkClassRef(int index) {
	checkIndex(index);
	checkTag(index, ConstantPoolEntry.TAG_CLASS);
	checkUtf8(constantPool[index].getNameIndex());
	return index;
    }

    private String getClassName(int index) {
	return constantPool[constantPool[index].getNameIndex()].getUtf8();
    }

    private String getUtf8(int index) {
	return constantPool[index].getUtf8();
    }

    /**
     * @return empty vector or vector of strings of the form <code>pkg/subpkg/Classname</code>
     */
    private Vector parseClassNames(String s) {
	// Collects each name written as L...; and skips everything else. Example:
	// "(Ljava/lang/String;[I)V" gives only "java/lang/String".
	Vector v = new Vector(4);
	int len = s.length();
	int i = 0;
	while (i < len) {
	    char c = s.charAt(i++);
	    if (c == 'L') {
		StringBuffer sb = new StringBuffer();
		while ((c = s.charAt(i++)) != ';')
		    sb.append(c);
		v.addElement(sb.toString());
	    }
	}
	return v;
    }

    private String toClassName(String name) {
	// Arrays reduce to their element class: "[[Ljava/lang/String;" gives "java/lang/String", while
	// a primitive array such as "[I" gives null.
	if (!name.startsWith("[")) {
	    return name;
	} else {
	    Vector v = parseClassNames(name);
	    int size = v.size();
	    if (size > 1) {
		System.out.println("Warning: internal error (vectorsize)");
	    } else {
		if (size == 1) {
		    return (String) v.elementAt(0);
		}
	    }
	}
	return null;
    }

    public String getName() {
	return getClassName(thisClassIndex);
    }

    public Hashtable getDependencies(ClassPath path, boolean classDotForName, boolean verbose) {
	// Keys are slash-separated class names and each value is this object, so the table acts as a
	// set. The second loop runs only if the first one finds a Class.forName call.
	int size = constantPool.length;
	Hashtable h = new Hashtable();
	boolean doClassDotForName = false;
	for (int i = 1; i < size; i++) {
	    ConstantPoolEntry entry = constantPool[i];
	    switch (entry.getTag()) {
	    case ConstantPoolEntry.TAG_CLASS: {
		String name = toClassName(getClassName(i));
		if (name != null) {
		    h.put(name, this);
		}
		break;
	    }

	    case ConstantPoolEntry.TAG_NAMEANDTYPE: {
		String desc = getUtf8(entry.getDescriptorIndex());
		Vector v = parseClassNames(desc);
		Enumeration en = v.elements();
		while (en.hasMoreElements()) {
		    String s = (String) en.nextElement();
		    h.put(s, this);
		}
		break;
	    }

	    case ConstantPoolEntry.TAG_UTF8: {
		// "forName" counts only as the name of a NameAndType used by a Methodref whose class is
		// java/lang/Class; the nested scans follow that chain.
		if (classDotForName && (entry.getUtf8().equals("forName"))) {
		    for (int j = 1; j < size; j++) {
			if (constantPool[j].getTag()
			    == ConstantPoolEntry.TAG_NAMEANDTYPE) {
			    if (constantPool[j].getNameIndex() == i) {
				for (int k = 1; k < size; k++) {
				    if (constantPool[k].getTag()
					== ConstantPoolEntry.TAG_METHODREF) {
					if (constantPool[k].getNameAndTypeIndex() == j) {
					    ConstantPoolEntry ce = constantPool[constantPool[k].getClassIndex()];
					    if (ce.getTag() == ConstantPoolEntry.TAG_CLASS) {
						if (constantPool[ce.getNameIndex()].getUtf8().equals("java/lang/Class")) {
						    doClassDotForName = true;
						    if (verbose) {
							System.out.println("Warning: Reference to Class.forName() found in class " + getName().replace('/', '.'));
						    }
						}
					    }
					}
				    }
				}
			    }
			}
		    }
		} else if (entry.getUtf8().startsWith("class$")
			   && !entry.getUtf8().equals("class$")) {
		    // A name like "class$java$util$Vector" whose NameAndType type is Ljava/lang/Class;
		    // becomes a dependency: the 6-character prefix is cut and each '$' becomes '/', giving
		    // "java/util/Vector".
		    for (int j = 1; j < size; j++) {
			if (constantPool[j].getTag()
			    == ConstantPoolEntry.TAG_NAMEANDTYPE) {
			    if (constantPool[j].getNameIndex() == i) {
				// check whether descriptor points to "Ljava/lang/Class;"
				if (constantPool[constantPool[j].getDescriptorIndex()].getUtf8().equals("Ljava/lang/Class;")) {
				    String classname = entry.getUtf8().substring(6).replace('$', '/');
				    if (verbose) {
					System.out.println("Info: Found .class reference to " + classname.replace('/', '.') + " in " + getName().replace('/', '.'));
				    }
				    h.put(classname, this);
				}
			    }
			}
		    }
		}
		break;
	    }
	    }
	}

	if (doClassDotForName && path != null) {
	    for (int i = 1; i < size; i++) {
		ConstantPoolEntry entry = constantPool[i];
		switch (entry.getTag()) {
		case ConstantPoolEntry.TAG_UTF8: {
		    String s = entry.getUtf8();
		    char lastc = '.';
		    char c = 0;
		    int j, N = s.length();
		    // Empty strings are skipped, since j == N with c still 0 would otherwise pass the test
		    // below.
		    if (N != 0) {
			// only strings that look like a dotted class name are looked up
			for (j = 0; j < N; j++) {
			    c = s.charAt(j);
			    if (lastc == '.') {
				if (!Character.isJavaIdentifierStart(c))
				    break;
			    } else {
				if (c != '.') {
				    if (!Character
					.isJavaIdentifierPart(c))
					break;
				}
			    }
			    lastc = c;
			}
			// Here every character passed: each part starts with an identifier start and no two
			// dots touch, while c != '.' rejects a trailing dot. "java.util.Vector" passes; "a..b"
			// and "a." fail.
			if (j == N && c != '.') {
			    ClassDescriptor cd = path.getClass(s.replace('.', '/'));
			    if (cd != null) {
				// Only the name is needed, so the opened class file is closed at once.
				try {
				    cd.getData().close();
				} catch (IOException ex) {
				}
				String name = cd.getName();
				if (h.get(name) == null) {
				    if (verbose) {
					System.out.println
					    ("Info: Adding " + s
					     + " for " + getName().replace('/', '.')
					     + " by Class.forName() heuristic.");
				    }
				    h.put(name, this);
				}
			    }
			}
		    }
		    break;
		}
		}
	    }
	}

	return h;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast is unchecked, so the exception leaves unchanged; the return type only lets callers
	// write throw.
	throw (T) thrown;
    }
}
