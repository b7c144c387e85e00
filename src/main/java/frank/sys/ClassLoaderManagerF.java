package frank.sys;

/**
 * Found through MultiManagerF; gives the class loader that loads the classes of a codebase.
 */
public interface ClassLoaderManagerF {

/**
 * @param codebase the codebase of an object, null or "" for the program's own classes
 * @return the class loader for that codebase
 */
	public ClassLoader getClassLoader4CodeBase(String codebase);
}
