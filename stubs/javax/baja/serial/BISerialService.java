// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.serial;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The station's serial service: names the serial ports and opens them. */
public interface BISerialService {
    Type TYPE = Sys.loadType(BISerialService.class);

    String[] getPortNames();

    BISerialPort openPort(String portName, String owner) throws PortNotFoundException, PortDeniedException;

    void checkPropertiesLoaded();
}
