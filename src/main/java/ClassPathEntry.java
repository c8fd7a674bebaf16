/*
 * Resolves a class name against one class path element: a directory, or any other existing file,
 * which is read as a zip archive. getClass appends ".class", so "java/util/Vector" is looked up as
 * "java/util/Vector.class". The archive is opened on the first lookup and kept open for later
 * ones.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ClassPathEntry {

    /**
     * 1 for a directory, 2 for any other file.
     */
    int kind;

    java.io.File file;

    ZipFile zipFile;

    public ClassPathEntry(String fileName)
	throws IOException {
	file = new java.io.File(fileName);
	if (!file.exists())
	    throw new FileNotFoundException(fileName
							 + " does not exist!");
	if (file.isDirectory())
	    kind = 1;
	else
	    kind = 2;
    }

    public ClassDescriptor getClass(String name)
	throws IOException {
	String fileName = name + ".class";
	if (kind == 1) {
	    java.io.File f = new java.io.File(file,
							   fileName);
	    if (f.exists() && f.isFile()) {
		return new ClassDescriptor
		    (name, new FileInputStream(f), f.lastModified());
	    } else
		return null;
	} else {
	    if (zipFile == null)
		zipFile = new ZipFile(file);
	    ZipEntry zipEntry = zipFile.getEntry(fileName);
	    if (zipEntry != null && !zipEntry.isDirectory()) {
		return new ClassDescriptor
		    (name, zipFile.getInputStream(zipEntry), zipEntry.getTime());
	    } else
		return null;
	}
    }
}
