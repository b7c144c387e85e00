package frank.sys;

public class FIpc {

	/**
	 * A set of numbered events. sleep waits until one is set and takes the lowest set one.
	 */
	public static class Semaphore {
		private boolean[] EVENTS = null;

		public Semaphore(int events) {
			EVENTS = new boolean[events];
		}

		public synchronized void wakeup(int i) {
			EVENTS[i] = true;
			notifyAll();
		}

		public synchronized void clearEvent(int i) {
			EVENTS[i] = false;
		}

		/**
		 * @return the index of the lowest set event, which is cleared, or -1 on timeout
		 */
		public synchronized int sleep(int timeout, boolean inSeconds) {
			long end = FMisc.MILLIS() + (inSeconds ? timeout * 1000L : timeout);
			while (true) {
				for (int i = 0; i < EVENTS.length; i++) {
					if (EVENTS[i]) {
						EVENTS[i] = false;
						return i;
					}
				}
				long rest = end - FMisc.MILLIS();
				if (rest <= 0)
					return -1;
				try { wait(rest); } catch(Exception ex) { return -1; }
			}
		}
	}
}
