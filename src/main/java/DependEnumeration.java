/*
 * Wraps an enumeration of DependInfo and yields only those whose classExists is true. One element
 * is fetched ahead into next; both methods are synchronized and share that field, and nextElement
 * throws once nothing is left.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

class DependEnumeration
    implements Enumeration {

    Enumeration entries;

    DependInfo next;

    public DependEnumeration(Enumeration entries) {
	this.entries = entries;
    }

    private DependInfo nextInfo() {
	while (entries.hasMoreElements()) {
	    DependInfo dep = (DependInfo) entries.nextElement();
	    if (dep.classExists())
		return dep;
	}
	return null;
    }

    public synchronized boolean hasMoreElements() {
	if (next == null)
	    next = nextInfo();
	return next != null;
    }

    public synchronized Object nextElement()
	throws NoSuchElementException {
	if (next == null)
	    next = nextInfo();
	if (next == null)
	    throw new NoSuchElementException("No more elements!");
	DependInfo tmp = next;
	next = null;
	return tmp;
    }
}
