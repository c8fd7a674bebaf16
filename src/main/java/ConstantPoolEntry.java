/*
 * Reads one constant pool entry from a class file stream and keeps only what dependency scanning
 * needs: the tag, the index fields and Utf8 text. Numeric and string constants are read and
 * discarded just to advance the stream. A single dummy entry stands in for slot 0 and for the slot
 * after a long or double.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ConstantPoolEntry {
    /**
     * Tag values as defined for the class file format.
     */
    public static final int TAG_CLASS               = 7;
    public static final int TAG_FIELDREF            = 9;
    public static final int TAG_METHODREF           = 10;
    public static final int TAG_INTERFACEMETHODREF  = 11;
    public static final int TAG_STRING              = 8;
    public static final int TAG_INTEGER             = 3;
    public static final int TAG_FLOAT               = 4;
    public static final int TAG_LONG                = 5;
    public static final int TAG_DOUBLE              = 6;
    public static final int TAG_NAMEANDTYPE         = 12;
    public static final int TAG_UTF8                = 1;

    /**
     * Never read from a file; marks slots that hold no entry of their own.
     */
    public static final int TAG_DUMMY               = -1;

    /**
     * Shared by every dummy slot; getDummy always returns this same object.
     */
    public final static ConstantPoolEntry cpDummy = new ConstantPoolEntry();

    private int tag;
    private int classIndex;
    private int nameAndTypeIndex;
    private int nameIndex;
    private int descriptorIndex;
    private String utf8;

    private ConstantPoolEntry() {
	tag = TAG_DUMMY;
    }

    public static ConstantPoolEntry getDummy() {
	return cpDummy;
    }

    public ConstantPoolEntry(DataInputStream din) throws IOException, InvalidClassException {
	// readByte is signed, so a tag byte above 127 becomes negative and, like any other unknown
	// value, throws in the default branch.
	tag = din.readByte();
	switch (tag) {
	case TAG_CLASS:
	    // All indexes are u2 values, read unsigned, so a pool may hold up to 65535 entries.
	    nameIndex = din.readUnsignedShort();
	    break;

	case TAG_FIELDREF:
	case TAG_METHODREF:
	case TAG_INTERFACEMETHODREF:
	    classIndex = din.readUnsignedShort();
	    nameAndTypeIndex = din.readUnsignedShort();
	    break;

	case TAG_STRING:
	    // The index of the string's text is skipped, and nothing is kept.
	    din.readShort();
	    break;

	case TAG_INTEGER:
	    din.readInt();
	    break;

	case TAG_FLOAT:
	    din.readFloat();
	    break;

	case TAG_LONG:
	    din.readLong();
	    break;

	case TAG_DOUBLE:
	    din.readDouble();
	    break;

	case TAG_NAMEANDTYPE:
	    nameIndex = din.readUnsignedShort();
	    descriptorIndex = din.readUnsignedShort();
	    break;

	case TAG_UTF8:
	    // readUTF reads a two-byte length followed by modified UTF-8 text, the encoding class
	    // files use.
	    utf8 = din.readUTF();
	    break;

	default:
	    throw new InvalidClassException("Invalid constant pool tag " + tag);
	}
    }

    public int getTag() {
	return tag;
    }

    public int getNameIndex() {
	return nameIndex;
    }

    public int getClassIndex() {
	return classIndex;
    }

    public int getNameAndTypeIndex() {
	return nameAndTypeIndex;
    }

    public int getDescriptorIndex() {
	return descriptorIndex;
    }

    public String getUtf8() {
	return utf8;
    }

    /**
     * TAG_DUMMY also gives "INVALID TAG" here; toString substitutes "dummy entry".
     */
    public static String getTagName(int tag) {
	switch (tag) {
	case TAG_CLASS:
	    return "class";

	case TAG_FIELDREF:
	    return "fieldref";

	case TAG_METHODREF:
	    return "methodref";

	case TAG_INTERFACEMETHODREF:
	    return "interfacemethodref";

	case TAG_STRING:
	    return "string";

	case TAG_INTEGER:
	    return "integer";

	case TAG_FLOAT:
	    return "float";

	case TAG_LONG:
	    return "long";

	case TAG_DOUBLE:
	    return "double";

	case TAG_NAMEANDTYPE:
	    return "nameandtype";

	case TAG_UTF8:
	    return "utf8";

	default:
	    return "INVALID TAG";
	}
    }

    public String toString() {
	String name = getTagName(tag);
	switch (tag) {
	case TAG_DUMMY:
	    name = "dummy entry";
	    break;

	case TAG_CLASS:
	    name += "(" + nameIndex + ")";
	    break;

	case TAG_FIELDREF:
	case TAG_METHODREF:
	case TAG_INTERFACEMETHODREF:
	    name += "(" + classIndex + "," + nameAndTypeIndex + ")";
	    break;

	case TAG_STRING:
	    break;

	case TAG_INTEGER:
	    break;

	case TAG_FLOAT:
	    break;

	case TAG_LONG:
	    break;

	case TAG_DOUBLE:
	    break;

	case TAG_NAMEANDTYPE:
	    name += "(" + nameIndex + "," + descriptorIndex + ")";
	    break;

	case TAG_UTF8:
	    name += "(" + utf8 + ")";
	    break;

	default:
	}

	return name;
    }
}
