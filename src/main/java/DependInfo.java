/*
 * Records one class by slash name, with its modification time and the table of names it depends
 * on. It counts as existing only after setLastModified or setDependencies has been called, which
 * DependEnumeration uses to filter.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class DependInfo
{
    private boolean exists = false;
    private static final Vector noDependencies = new Vector(1);
    private String name;
    private long lastModified;
    private Hashtable dependencies;

    public DependInfo(String name)
    {
	this.name = name;
	// Stays -1 until setLastModified gives a real time.
	lastModified = -1;
    }

    public boolean classExists()
    {
	return exists;
    }

    public String getName()
    {
	return name;
    }

    public void setLastModified(long lastModified)
    {
	exists = true;
	this.lastModified = lastModified;
    }

    public long getLastModified()
    {
	return lastModified;
    }

    public void setDependencies(Hashtable dependencies)
    {
	exists = true;
	this.dependencies = dependencies;
    }

    public Enumeration getDependencies()
    {
	// With no table set, this returns an empty enumeration from a shared empty vector.
	if (dependencies == null)
	    return noDependencies.elements();
	else
	    return dependencies.keys();
    }

    public String toString()
    {
	StringBuffer sb = new StringBuffer(name + ":" + lastModified + ":");
	Enumeration en = getDependencies();
	while (en.hasMoreElements()) {
	    sb.append(' ');
	    sb.append(en.nextElement());
	}
	return sb.toString();
    }
}
