// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An open serial port. A read that times out gives no bytes. */
public interface BISerialPort {
    void setSerialPortParams(BSerialBaudRate baudRate, BSerialDataBits dataBits, BSerialStopBits stopBits, BSerialParity parity) throws IOException;

    void enableReceiveTimeout(int milliseconds);

    InputStream getInputStream();

    OutputStream getOutputStream();

    void close();
}
