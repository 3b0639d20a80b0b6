/*
 * Carries frames over a Niagara serial port. The constructor opens and configures the port from a
 * parameters model. Each write appends a two-byte checksum and first drains unread input, so a
 * following receive sees only fresh bytes. The static helpers share one leased serial service
 * lookup, and the port-name list is cached for the life of the class.
 */
package com.gc5.iSMA_Modbus_Tunnel.Communication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.serial.BISerialPort;
import javax.baja.serial.BISerialService;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

public class SerialCommunication implements CommunicationBase {
    /**
     * Filled on the first getSerialPorts call and then returned unchanged.
     */
    private static String[] serialPorts = null;

    public SerialCommunication(SerialCommunicationParametersModel serialCommunicationParametersModel) throws Exception {
        try {
            // The owner name joins a fixed prefix with the port, so COM1 gives
            // IsmaModbusTunnelCOM1.
            port = getMyBISerialService().openPort(serialCommunicationParametersModel.comPort, "IsmaModbusTunnel" + serialCommunicationParametersModel.comPort);
            port.setSerialPortParams(
                    serialCommunicationParametersModel.baudrate,
                    serialCommunicationParametersModel.dataBits,
                    serialCommunicationParametersModel.stopBits,
                    serialCommunicationParametersModel.parityBits
            );
            // Bounds how long a read in receive waits.
            port.enableReceiveTimeout(serialCommunicationParametersModel.timeout);
        }
        catch (PortNotFoundException portNotFound) {
            throw portNotFound;
        } catch (PortDeniedException portDenied) {
            throw portDenied;
        }
        catch (Exception e) {
            // Releases a port that opened but could not be configured, so it is not left held.
            close();
            throw e;
        }
    }

    /**
     * Looks up the platform serial service, leases it and checks that its properties are loaded
     * before callers open ports or list names.
     */
    static BISerialService getMyBISerialService() {
            // Obtain reference for BISerialService
            BISerialService platSvc = ((BISerialService) Sys.getService(BISerialService.TYPE));
            // Lease the service component
            ((BComponent) platSvc).lease();
            platSvc.checkPropertiesLoaded();
            return platSvc;
    }
    public static String[] getSerialPorts() {
        // If serialPorts already retrieved, return stored value
        if(serialPorts != null) {
            // Returns cached value of port names
            return serialPorts;
        }
        // Returns list of available Serial COM Ports
        serialPorts = getMyBISerialService().getPortNames();
        return serialPorts;
    }

    @Override
    public void close() {
        // The null check makes repeated close calls harmless.
        if(port != null) {
            log.fine("Closing port: " + port);
                port.close();
                port = null;
        }
    }

    @Override
    public boolean write(byte[] data) {
        // Discards stale bytes so the reply read next is not mixed with earlier input.
        clearInputBuffer();
        int crc = CRC16.calc(data, 0, data.length);
        byte[] dataToSend = new byte[data.length + 2];
        ByteArrayUtil.copy(data, dataToSend);
        // The checksum goes low byte first, so a value of 0x1234 appends 0x34 then 0x12.
        dataToSend[data.length] = (byte) (crc & 0xff);
        dataToSend[data.length + 1] =  (byte) ((crc >> 8) & 0xff);

        try {
            port.getOutputStream().write(dataToSend);
            log.finest("To Serial: " + ByteArrayUtil.toHexString(dataToSend));
        } catch (IOException ioe) {
            // An output failure is reported as false rather than thrown.
            ioe.printStackTrace();
            return false;
        }
        return true;
    }

    private void clearInputBuffer() {
        if (null == port) {
            return;
        }
        try {
            InputStream inStream = port.getInputStream();
            int availableInputData = inStream.available();
            if (availableInputData > 0) {
                // Skips only the count available at this moment.
                inStream.skip(availableInputData);
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
    }

    @Override
    public byte[] receive() {
        try {
            // One call returns at most 256 bytes.
            byte[] readBuffer = new byte[256];
            BufferedInputStream buf = new BufferedInputStream(port.getInputStream());
            int bufLen = buf.read(readBuffer);
            // A count of zero or -1 yields null rather than an empty array.
            if (bufLen > 0) {
                // Trims to the bytes actually read, so 7 bytes gives a 7-element array.
                readBuffer = Arrays.copyOf(readBuffer, bufLen);
                log.finest("From Serial: " + ByteArrayUtil.toHexString(readBuffer));
            } else {
                readBuffer = null;
            }
            return readBuffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception is printed and becomes null, the same result as an empty read.
        return null;
    }

    private BISerialPort port;

     //Logging
    private static final Logger log = Logger.getLogger("iSMAModbusTunnel::SerialCommunication");

}
