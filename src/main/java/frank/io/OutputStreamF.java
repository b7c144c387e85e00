/*
 * Object-level output contract: write one object, close with a boolean result, or duplicate.
 */
package frank.io;

import java.io.IOException;

public
interface OutputStreamF
{

public
void write
(
Object B
) throws IOException;

public
boolean close
();

public
OutputStreamF duplicateOut
() throws IOException;

} //end interface
