/*
 * Empty package-private class whose only constructor calls the superclass constructor.
 */
package frank.sys;

class FSys$1 {

	FSys$1() {
		super();
	}
}
