/*
 * Shared do-nothing device for both directions: reads yield EOF, writes are discarded, close
 * reports success, and both duplicate methods return the single instance.
 */
package frank.io;

public 
class NullDeviceF implements InputStreamF, OutputStreamF
{

private static 
void 
log
(
String str
)
{
  System.err.println(str);
}

private static
void
log
(
Throwable THROWABLE
,Object IMSG
)
{
  log("THROWABLE=" + THROWABLE);
  THROWABLE.printStackTrace();
}

/**
 * Created eagerly; the private constructor leaves getNullDeviceF as the only way to reach it.
 */
private static NullDeviceF ICH = 
new NullDeviceF();

        
private  
NullDeviceF
(
) 
 {
 }

public  
InputStreamF
duplicateIn
()
 { return this; }

public  
OutputStreamF
duplicateOut
()
 { return this; }

public  
boolean
close
()
 {   
  return true; 
}
 
public 
Object
read
()
 { return EOF; }

public 
void write
(
Object O
)
 { return; }

public
static 
NullDeviceF 
getNullDeviceF
() {return ICH;}

} //end of class
