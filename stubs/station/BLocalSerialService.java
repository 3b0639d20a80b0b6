// Stand-in for the Niagara station's serial service: it hands the port work on to jSerialComm.
package station;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.BSerialBaudRate;
import javax.baja.serial.BSerialDataBits;
import javax.baja.serial.BSerialParity;
import javax.baja.serial.BSerialStopBits;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.BComponent;

/**
 * Each port name is mapped to a device by a system property, for example
 * {@code serial.COM1=/dev/ttyUSB0}; the names so mapped are the service's ports.
 */
public class BLocalSerialService extends BComponent implements BISerialService {
    private static final String PREFIX = "serial.";
    private final Set<String> openPortNames = ConcurrentHashMap.newKeySet();

    @Override
    public String[] getPortNames() {
        return System.getProperties().stringPropertyNames().stream()
                .filter(key -> key.startsWith(PREFIX))
                .map(key -> key.substring(PREFIX.length()))
                .sorted()
                .toArray(String[]::new);
    }

    /** The mapping is read from the system properties on each call, so there is nothing to load. */
    @Override
    public void checkPropertiesLoaded() {
    }

    @Override
    public BISerialPort openPort(String portName, String owner) throws PortNotFoundException, PortDeniedException {
        String device = System.getProperty(PREFIX + portName);
        if (device == null) {
            throw new PortNotFoundException(portName + " is not mapped to a device");
        }
        if (!openPortNames.add(portName)) {
            throw new PortDeniedException(portName + " is already open");
        }
        try {
            SerialPort serialPort = SerialPort.getCommPort(device);
            if (serialPort.openPort()) {
                return new LocalSerialPort(portName, serialPort);
            }
        } catch (SerialPortInvalidPortException invalid) {
            // reported below as a port that did not open
        }
        openPortNames.remove(portName);
        throw new PortNotFoundException(device + " did not open");
    }

    private final class LocalSerialPort implements BISerialPort {
        private final String portName;
        private final SerialPort serialPort;

        LocalSerialPort(String portName, SerialPort serialPort) {
            this.portName = portName;
            this.serialPort = serialPort;
        }

        @Override
        public void setSerialPortParams(BSerialBaudRate baudRate, BSerialDataBits dataBits, BSerialStopBits stopBits, BSerialParity parity) throws IOException {
            int stopBitsSetting = stopBits.getStopBits() == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT;
            // jSerialComm numbers parity as the callers do: 0 none, 1 odd, 2 even.
            if (!serialPort.setComPortParameters(baudRate.getBaudRate(), dataBits.getDataBits(), stopBitsSetting, parity.getParity())) {
                throw new IOException("Could not apply the line settings to " + portName);
            }
        }

        @Override
        public void enableReceiveTimeout(int milliseconds) {
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, milliseconds, 0);
        }

        @Override
        public InputStream getInputStream() {
            return serialPort.getInputStreamWithSuppressedTimeoutExceptions();
        }

        @Override
        public OutputStream getOutputStream() {
            return serialPort.getOutputStream();
        }

        @Override
        public void close() {
            serialPort.closePort();
            openPortNames.remove(portName);
        }
    }
}
