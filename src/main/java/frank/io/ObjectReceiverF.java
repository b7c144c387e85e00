/*
 * Contract for pushing objects to a receiver; FINI, the byte[] class object, marks the end.
 */
package frank.io;

public
interface  ObjectReceiverF
{

public 
final static Class FINI = 
        byte[].class;

public
void
receiveObject
(
Object OBJ
) throws Exception;

}
