/*
 * Contract for sending an object, either with a reflective callback method or into a receiver.
 */
package frank.io;

import java.lang.reflect.Method;

public
interface  ObjectTransmitterF
{

public
boolean
transmitObject
(
Object REQ
,Method CB
) throws Exception;

public
boolean
transmitObject
(
ObjectReceiverF OF
)
 throws Exception;

}
