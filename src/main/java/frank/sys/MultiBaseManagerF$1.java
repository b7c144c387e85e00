/*
 * Declares an empty package-private class that holds no state and has no behavior.
 */
package frank.sys;

class MultiBaseManagerF$1 {

}
