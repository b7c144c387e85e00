package frank.sys;

import frank.io.InputStreamF;
import frank.io.OutputStreamF;

import java.io.IOException;

/** A process running in a thread, with streams, exit value and waitFor.
 */
public interface ThreadProcessF{

/**
 * In ProcessF2 this is null before finishing and never throws.
 */
public Object		exitValue	() throws IllegalThreadStateException;

public InputStreamF	getInputStreamF	()throws IOException;

public OutputStreamF getOutputStreamF	()throws IOException;

public InputStreamF  getErrorStreamF   ()throws IOException;

public Object waitFor () throws InterruptedException;

}
