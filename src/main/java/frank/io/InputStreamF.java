/*
 * Contract for object-level input, where the Closeable class object serves as the EOF marker
 * compared by identity.
 */
package frank.io;

import java.io.Closeable;
import java.io.IOException;

public
interface  InputStreamF
{

  public static final 
  Object
  EOF = Closeable.class;

  public
  Object
  read
  () throws IOException;

  public
  boolean
  close
  ();

  public
  InputStreamF
  duplicateIn
  () throws IOException;

} //end of class
