/*
 * Carries one located class file: its slash-separated name, an open stream over its bytes and its
 * modification time; whoever receives it must close the stream.
 */
import java.io.InputStream;

public class ClassDescriptor {
    private long lastModified;
    private InputStream in;
    private String name;

    ClassDescriptor(String name, InputStream in, long lastModified) {
	this.name = name;
	this.in = in;
	this.lastModified = lastModified;
    }

    public String getName() {
	return name;
    }

    public InputStream getData() {
	return in;
    }

    public long getLastModified() {
	return lastModified;
    }

    public String toString() {
	return "Class " + name + " last modified " + lastModified;
    }
}
