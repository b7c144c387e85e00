package frank.sys;

import frank.io.InputStreamF;
import frank.io.OutputStreamF;

import java.util.Hashtable;

/**
 * The thread a process runs in: its streams, its environment and its last error.
 */
public interface CurrentProcessF {

	public InputStreamF IN();

	public OutputStreamF OUT();

	public OutputStreamF ERR();

	public Hashtable ENV();

	public void LASTERROR(Object o);
}
