/*
 * Declares a keyed object store interface and a nested holder that keeps one shared instance
 * behind a synchronized static setter and getter.
 */
package frank.boot;

public interface RootTableF {

	public Object put(Object key,Object object,boolean onlyIfNull);

	public Object remove(Object key);

	public Object get(Object key);
	
	public Object get();

	// holder for the process-wide root table
	public static class p {
		private static RootTableF table=null;
		public static synchronized void RT(RootTableF t) {
			table=t;
		}
		public static synchronized RootTableF RT() {
			return(table);
		}
	};

}
