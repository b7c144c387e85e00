package frank.sys;

/**
 * The ObjectResolverF is intended to be a layer between the facility
 * to execute a thread and everything else to allow for the definition
 * of an object at runtime that is unknown at compile time.
 */

public interface ObjectResolverF {

/**
 * Given a partial of the objects name, this method returns the Class and
 * the Codebase associated with the object running the method.
 * @param on the object name to be resolved
 * @return the array of strings, 1st is class and 2nd is codebase
 */
	public String[] getClassAndBase4On (String on);
}
