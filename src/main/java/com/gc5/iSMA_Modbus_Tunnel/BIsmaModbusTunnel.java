/*
 * Bridges Modbus TCP clients to a serial RTU line inside a Niagara station, with an AES-based
 * handshake that each TCP connection must pass before its frames reach the serial port. Once the
 * component is running, started launches a listener thread running startListening. That thread
 * opens the COM port and a one-connection server socket. For each connected client it reads a
 * 6-byte header plus body, answers handshake frames locally, and after authorization writes each
 * body to COM. It then collects the RTU reply until its CRC checks, and returns it with the CRC
 * stripped behind the client's header. Property changes restart that thread through changed, and
 * updateStatus maps the open/validation flags and the shared list of running tunnels onto the
 * status and faultCause slots.
 */
package com.gc5.iSMA_Modbus_Tunnel;

import com.gc5.iSMA_Modbus_Tunnel.Communication.CRC16;
import com.gc5.iSMA_Modbus_Tunnel.Communication.SerialCommunication;
import com.gc5.iSMA_Modbus_Tunnel.Communication.SerialCommunicationParametersModel;
import com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters.BBaudrate;
import com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters.BDataBits;
import com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters.BParityBits;
import com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters.BStopBits;
import com.tridium.nre.firewall.IpProtocol;

import GC_.iSMA_Modbus_Tunnel_rt.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.baja.firewall.BServerPort;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Slots configure both sides of the tunnel; status and faultCause are written only by
 * setStatusAndFaultCauseSlots from the computed network status.
 */
@NiagaraType

// Slot properties
@NiagaraProperties({
			   @NiagaraProperty(
					   name = "status",
					   type = "BStatus",
					   defaultValue = "BStatus.ok",
					   flags = 65
			   ),
			   @NiagaraProperty(
					   name = "faultCause",
					   type = "String",
					   defaultValue = "",
					   flags = 65
			   ),
			   @NiagaraProperty(
					   name = "enabled",
					   type = "boolean",
					   defaultValue = "true",
					   flags = 264
			   ),
			   @NiagaraProperty(
					   name = "port",
					   type = "BServerPort",
					   defaultValue = "new BServerPort(502, IpProtocol.TCP)"
			   ),
			   @NiagaraProperty(
					   name = "portCOM",
					   type = "String",
					   defaultValue = "COM1"
			   ),
			   @NiagaraProperty(
					   name = "baudRate",
					   type = "BBaudrate",
					   defaultValue = "BBaudrate.Baud_115200"
			   ),
			   @NiagaraProperty(
					   name = "dataBits",
					   type = "BDataBits",
					   defaultValue = "BDataBits.DataBits8"
			   ),
			   @NiagaraProperty(
					   name = "stopBits",
					   type = "BStopBits",
					   defaultValue = "BStopBits.StopBits1"
			   ),
			   @NiagaraProperty(
					   name = "parityBits",
					   type = "BParityBits",
					   defaultValue = "BParityBits.None"
			   ),
			   @NiagaraProperty(
					   name = "retryCount",
					   type = "int",
					   defaultValue = "2",
					   facets = {
							    @Facet(name = "BFacets.MIN", value = "1"),
							    @Facet(name = "BFacets.MAX", value = "10")
					   }
			   ),
			   @NiagaraProperty(
					   name = "rsTimeout",
					   type = "int",
					   defaultValue = "1000",
					   facets = {
							    @Facet(name = "BFacets.UNITS", value = "BUnit.getUnit(\"millisecond\")"),
							    @Facet(name = "BFacets.MIN", value = "50")
					   }
			   ),
			   @NiagaraProperty(
					   name = "sendModbusErrors",
					   type = "boolean",
					   defaultValue = "true"
			   )
})
public class BIsmaModbusTunnel extends BComponent {

   /*- BEGIN Generated Properties */

    /**
     * Slot for the status property.
     * @see #getStatus
     * @see #setStatus
     */
    public static final Property status = newProperty(65, BStatus.ok, null);

    /**
     * Get the status property.
     * @see #status
     */
    public BStatus getStatus() {
        // Holds ok only when updateStatus found no problem; isComPortDuplicated of other tunnels
        // treats an ok status as ownership of the COM port.
        return (BStatus) get(status);
    }

    /**
     * Set the status property.
     * @see #status
     */
    public void setStatus(BStatus v) {
        set(status, v, null);
    }

    /**
     * Slot for the faultCause property.
     * @see #getFaultCause
     * @see #setFaultCause
     */
    public static final Property faultCause = newProperty(65, "", null);

    /**
     * Get the faultCause property.
     * @see #faultCause
     */
    public String getFaultCause() {
        return getString(faultCause);
    }

    /**
     * Set the faultCause property.
     * @see #faultCause
     */
    public void setFaultCause(String v) {
        setString(faultCause, v, null);
    }

    /**
     * Slot for the enabled property.
     * @see #getEnabled
     * @see #setEnabled
     */
    public static final Property enabled = newProperty(264, true, null);

    /**
     * Get the enabled property.
     * @see #enabled
     */
    public boolean getEnabled() {
        // Turning this off makes changed stop the listener thread; startListening also returns at
        // once while it is false.
        return getBoolean(enabled);
    }

    /**
     * Set the enabled property.
     * @see #enabled
     */
    public void setEnabled(boolean v) {
        setBoolean(enabled, v, null);
    }

    /**
     * Slot for the port property.
     * @see #getPort
     * @see #setPort
     */
    public static final Property port = newProperty(0, new BServerPort(502, IpProtocol.TCP), null);

    /**
     * Get the port property.
     * @see #port
     */
    public BServerPort getPort() {
        // Binding port and loopback flag are read when the server socket is created, so a change
        // only takes effect through the restart done in changed.
        return (BServerPort) get(port);
    }

    /**
     * Set the port property.
     * @see #port
     */
    public void setPort(BServerPort v) {
        set(port, v, null);
    }

    /**
     * Slot for the portCOM property.
     * @see #getPortCOM
     * @see #setPortCOM
     */
    public static final Property portCOM = newProperty(0, "COM1", null);

    /**
     * Get the portCOM property.
     * @see #portCOM
     */
    public String getPortCOM() {
        // Must appear in the cached list of serial ports and must not match, ignoring case, the
        // port of another tunnel whose status is ok.
        return getString(portCOM);
    }

    /**
     * Set the portCOM property.
     * @see #portCOM
     */
    public void setPortCOM(String v) {
        setString(portCOM, v, null);
    }

    /**
     * Slot for the baudRate property.
     * @see #getBaudRate
     * @see #setBaudRate
     */
    public static final Property baudRate = newProperty(0, BBaudrate.Baud_115200, null);

    /**
     * Get the baudRate property.
     * @see #baudRate
     */
    public BBaudrate getBaudRate() {
        // Its tag is passed to the serial parameters and also parsed by getBaudrateAsFloat to time
        // read-file replies.
        return (BBaudrate) get(baudRate);
    }

    /**
     * Set the baudRate property.
     * @see #baudRate
     */
    public void setBaudRate(BBaudrate v) {
        set(baudRate, v, null);
    }

    /**
     * Slot for the dataBits property.
     * @see #getDataBits
     * @see #setDataBits
     */
    public static final Property dataBits = newProperty(0, BDataBits.DataBits8, null);

    /**
     * Get the dataBits property.
     * @see #dataBits
     */
    public BDataBits getDataBits() {
        return (BDataBits) get(dataBits);
    }

    /**
     * Set the dataBits property.
     * @see #dataBits
     */
    public void setDataBits(BDataBits v) {
        set(dataBits, v, null);
    }

    /**
     * Slot for the stopBits property.
     * @see #getStopBits
     * @see #setStopBits
     */
    public static final Property stopBits = newProperty(0, BStopBits.StopBits1, null);

    /**
     * Get the stopBits property.
     * @see #stopBits
     */
    public BStopBits getStopBits() {
        return (BStopBits) get(stopBits);
    }

    /**
     * Set the stopBits property.
     * @see #stopBits
     */
    public void setStopBits(BStopBits v) {
        set(stopBits, v, null);
    }

    /**
     * Slot for the parityBits property.
     * @see #getParityBits
     * @see #setParityBits
     */
    public static final Property parityBits = newProperty(0, BParityBits.None, null);

    /**
     * Get the parityBits property.
     * @see #parityBits
     */
    public BParityBits getParityBits() {
        return (BParityBits) get(parityBits);
    }

    /**
     * Set the parityBits property.
     * @see #parityBits
     */
    public void setParityBits(BParityBits v) {
        set(parityBits, v, null);
    }

    /**
     * Slot for the retryCount property.
     * @see #getRetryCount
     * @see #setRetryCount
     */
    public static final Property retryCount = newProperty(0, 2, BFacets.make(BFacets.make("min", 1), BFacets.make("max", 10)));

    /**
     * Get the retryCount property.
     * @see #retryCount
     */
    public int getRetryCount() {
        // Number of write attempts per request; the retry loop stops early on the first successful
        // write or on an exception.
        return getInt(retryCount);
    }

    /**
     * Set the retryCount property.
     * @see #retryCount
     */
    public void setRetryCount(int v) {
        setInt(retryCount, v, null);
    }

    /**
     * Slot for the rsTimeout property.
     * @see #getRsTimeout
     * @see #setRsTimeout
     */
    public static final Property rsTimeout = newProperty(0, 1000, BFacets.make(BFacets.make("units", BUnit.getUnit("millisecond")), BFacets.make("min", 50)));

    /**
     * Get the rsTimeout property.
     * @see #rsTimeout
     */
    public int getRsTimeout() {
        // Passed to the serial parameters, and 85% of it bounds how long one RTU reply is
        // collected, e.g. 1000 ms gives 850 ms.
        return getInt(rsTimeout);
    }

    /**
     * Set the rsTimeout property.
     * @see #rsTimeout
     */
    public void setRsTimeout(int v) {
        setInt(rsTimeout, v, null);
    }

    /**
     * Slot for the sendModbusErrors property.
     * @see #getSendModbusErrors
     * @see #setSendModbusErrors
     */
    public static final Property sendModbusErrors = newProperty(0, true, null);

    /**
     * Get the sendModbusErrors property.
     * @see #sendModbusErrors
     */
    public boolean getSendModbusErrors() {
        // When false, a missing or CRC-failed RTU reply gets no TCP answer at all; when true the
        // client receives exception code 0x0B.
        return getBoolean(sendModbusErrors);
    }

    /**
     * Set the sendModbusErrors property.
     * @see #sendModbusErrors
     */
    public void setSendModbusErrors(boolean v) {
        setBoolean(sendModbusErrors, v, null);
    }

    /*- END Generated Properties */

    /*- BEGIN Generated Type */

    /**
     * Get the type for this BComponent
     */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BIsmaModbusTunnel.class);

    /*- END Generated Type */

    SerialCommunication serialCommunication = null;
    // Client connection of the current accept; written by the listener thread and closed by
    // endTransmission from the stopping thread.
    Socket socket = null;
    // Replaced with a new thread on each restart in changed; stopTransmission joins the current
    // one.
    Thread listenerThread; // - thread for communication within the JACE
    // Stays false until started has finished, so changed ignores property events fired during
    // startup.
    private boolean isNetworkStarted = false;
    // Volatile because stopTransmission clears it from another thread; both loops in
    // startListening re-check it to end.
    private volatile boolean keepAlive = false;
    // Set by openSerialPort on the listener thread and read by updateStatus to choose the status.
    private boolean failedToOpenComPort = false;
    private boolean failedToOpenSocket = false;
    // Tracks whether the current client has passed the handshake; reset on every accepted
    // connection.
    private final AesHandshakeProvider handshakeProvider = new AesHandshakeProvider();
    // Filled once per VM by getAvailableSerialPorts and kept for all tunnels afterwards.
    private static String[] serialPorts = null;
    // Modbus TCP header length; byte 5 holds the body length, so bodies are limited to 255 bytes.
    private static final int headerSize = 6;
    // RTU frames end with two CRC bytes that are dropped before the reply goes back over TCP.
    private final int lengthOfCrc = 2;
    // Fraction of rsTimeout spent waiting for a valid RTU reply before giving up.
    private static final float MaxTimeoutUsedUpToRetry = 0.85f; // 85%
    // Shared by every tunnel in the VM for the COM duplicate check; entries are added in started
    // and removed in stopped, while listener threads iterate it.
    private static final CopyOnWriteArrayList<BIsmaModbusTunnel> existingIsmaTunnels = new CopyOnWriteArrayList<>();
    // Last computed status; isComPortDuplicated and updateStatus set it before
    // setStatusAndFaultCauseSlots copies it to the slots.
    private Status networkStatus;
    protected final Logger log = Logger.getLogger("iSMAModbusTunnel::iSMAModbusTunnel");

    // The listener thread starts before isNetworkStarted is set, so updateStatus here may run
    // before the thread has tried to open the ports. The thread calls updateStatus itself once
    // opening fails or both ports are open.
    public void started() {
        // Skips start-up when the component is not running.
        if (!isRunning())
            return;

        // Loads the shared port list before the thread needs it in validateComPort.
        getAvailableSerialPorts();

        // keepAlive must be true before start so the listener's loops run.
        listenerThread = new Thread(this::startListening);
        keepAlive = true;
        listenerThread.start();

        // Registered here and removed in stopped, so other tunnels' duplicate checks see this one
        // while it is active.
        existingIsmaTunnels.add(this);
        isNetworkStarted = true;
        updateStatus();
    }

    // Answers a frame from an unauthorized client without touching the serial port; the body's
    // function code picks the handshake step.
    private void performHandshake(Socket socket, byte[] headerData, byte[] data) {
        byte[] response;
        // Only function codes 3 and 16 belong to the handshake; anything else, including normal
        // traffic sent before authorization, gets exception code 10.
        switch (data[1]) {
            case 3: // read holding registers
                response = handleReadQuery(headerData, data);
                break;

            case 16: // write multiple registers
                response = handleWriteQuery(headerData, data);
                break;

            default:
                response = prepareUnauthorizedResponse(headerData, data, (byte) 10);
                break;
        }

        // A failed write is only logged; the caller continues reading from the same socket.
        try {
            // write response to the outputStream
            socket.getOutputStream().write(response);
        } catch (IOException ex) {
            log.warning("Cannot respond to handshake: " + ex.getMessage());
        }
    }

    // A read request body is unit, function, two address bytes and two quantity bytes, so exactly
    // 6 bytes are accepted.
    private byte[] handleReadQuery(byte[] headerData, byte[] data) {
        if (data.length != 6) {
            return prepareUnauthorizedResponse(headerData, data, (byte) 10);
        }

        // register address 0x0000 - who-is request, any other address - read encrypted exchange words
        if (data[2] == 0x00 && data[3] == 0x00) {
            // Address 0 returns the version and device id; any other address returns the encrypted
            // secret the client must answer.
            return prepareHandshakeWhoIsResponse(headerData);
        } else {
            return prepareHandshakeReadEncryptedResponse(headerData);
        }
    }

    // A write of 15 bytes is unit, function, address (2), quantity (2), byte count (1) and 8 bytes
    // of answer.
    private byte[] handleWriteQuery(byte[] headerData, byte[] data) {
        if (data.length == 15) {
            // The 8 answer bytes are checked by handshakeProvider; a success there makes
            // isAuthorized true for this connection.
            byte[] authBytes = extractAuthBytes(data);
            if (handshakeProvider.handshakeResponseCheck(authBytes)) {
                return prepareAuthSuccessResponse(headerData, data);
            } else {
                return prepareAuthFailedResponse(headerData, data);
            }
        } else {
            return prepareUnauthorizedResponse(headerData, data, (byte) 10);
        }
    }

    // Builds an RTU-style read reply without CRC: address, function 3, byte count, then the
    // values; e.g. two values give 5 bytes with count 2.
    private byte[] prepareReadResponseData(byte macAddress, byte[] values) {
        byte[] responseData = new byte[3 + values.length];
        responseData[0] = macAddress;
        responseData[1] = 3;
        responseData[2] = (byte)values.length;
        System.arraycopy(values, 0, responseData, 3, values.length);
        return responseData;
    }

    // Echoes bytes 1 to 5 of the request (function, address, quantity) as a write-multiple reply.
    private byte[] prepareWriteResponseData(byte macAddress, byte[] requestData) {
        byte[] responseData = new byte[6];
        responseData[0] = macAddress;
        System.arraycopy(requestData, 1, responseData,1, 5);
        return responseData;
    }

    // Setting the high bit of the function code marks an exception reply, e.g. function 16 becomes
    // 0x90.
    private byte[] prepareExceptionResponseData(byte macAddress, byte[] requestData, byte exceptionCode) {
        byte[] responseData = new byte[3];
        responseData[0] = macAddress;
        responseData[1] = (byte)(requestData[1] | 0x80);
        responseData[2] = exceptionCode;
        return responseData;
    }

    // Reuses the client's header so the transaction id matches the request.
    private byte[] buildResponseFrame(byte[] requestHeader, byte[] responseData) {
        byte[] response = new byte[headerSize + responseData.length];
        // Copies the first five header bytes only; byte 5 is rewritten with the new body length.
        System.arraycopy(requestHeader, 0, response, 0, requestHeader.length - 1);
        response[5] = (byte)responseData.length;
        // Body starts at offset 6; e.g. a 5-byte who-is body gives an 11-byte frame with byte 5
        // set to 5.
        System.arraycopy(responseData, 0, response, requestHeader.length, responseData.length);
        return response;
    }

    // Reply body is address 1, function 3, count 2, version byte, device id 127.
    private byte[] prepareHandshakeWhoIsResponse(byte[] requestHeader) {
        byte[] responseData = prepareReadResponseData((byte) 1,
                new byte[]{getVersion(), TUNNEL_DEVICE_ID});
        return buildResponseFrame(requestHeader, responseData);
    }

    private byte[] prepareHandshakeReadEncryptedResponse(byte[] requestHeader) {
        byte[] responseData = prepareReadResponseData((byte) 1,
                handshakeProvider.getHandshakeEncryptedSecret());
        return buildResponseFrame(requestHeader, responseData);
    }

    // Every handshake reply uses address 1 whatever unit address the request carried.
    private byte[] prepareAuthSuccessResponse(byte[] requestHeader, byte[] requestData) {
        byte[] responseData = prepareWriteResponseData((byte) 1, requestData);
        return buildResponseFrame(requestHeader, responseData);
    }

    private byte[] prepareAuthFailedResponse(byte[] requestHeader, byte[] requestData) {
        byte[] responseData = prepareExceptionResponseData((byte) 1, requestData, (byte) 10);
        return buildResponseFrame(requestHeader, responseData);
    }

    private byte[] prepareUnauthorizedResponse(byte[] requestHeader, byte[] requestData, byte exceptionCode) {
        byte[] responseData = prepareExceptionResponseData((byte) 1, requestData, exceptionCode);
        return buildResponseFrame(requestHeader, responseData);
    }

    // Skips the 7 bytes before the payload and copies the 8 payload bytes at offsets 7 to 14.
    private byte[] extractAuthBytes(byte[] requestData) {
        byte[] authBytes = new byte[8];
        System.arraycopy(requestData, 7, authBytes, 0, 8);
        return authBytes;
    }

    // Fails when the port list was not loaded or the configured name is not in it; the comparison
    // here is case-sensitive.
    private boolean validateComPort() {
        if (serialPorts == null)
            return false;
        return Arrays.asList(serialPorts).contains(this.getPortCOM());
    }

    // Besides returning true, writes the duplicate status into the slots at once, so callers in
    // startListening and changed need no updateStatus for that case.
    private boolean isComPortDuplicated() {
        for(BIsmaModbusTunnel ismaTunnel : existingIsmaTunnels) {
            // Only other tunnels with ok status count, so two tunnels that both failed do not
            // block each other.
            if (!ismaTunnel.equals(this) && ismaTunnel.getStatus().isOk() && ismaTunnel.getPortCOM().equalsIgnoreCase(this.getPortCOM())) {
                networkStatus = Status.DUPLICATED_COM_PORT;
                setStatusAndFaultCauseSlots();
                return true;
            }
        }
        return false;
    }

    // Returns early once loaded, so serial ports added after the first start are not seen.
    private static void getAvailableSerialPorts() {
        if (serialPorts != null)
            return;
        serialPorts = SerialCommunication.getSerialPorts();
    }

    // Any failure leaves serialCommunication unchanged and sets failedToOpenComPort, which
    // updateStatus reports.
    private boolean openSerialPort() {
        try {
            serialCommunication = new SerialCommunication(getCommunicationParametersModel());
            failedToOpenComPort = false;
        } catch (PortNotFoundException portNotFound) {
            failedToOpenComPort = true;
            log.severe("Failed to open " + getPortCOM() + " port. Port not found. " + portNotFound.getMessage());
        } catch (PortDeniedException portDenied) {
            failedToOpenComPort = true;
            log.severe("Failed to open " + getPortCOM() + " port. Port denied. " + portDenied.getMessage());
        } catch (Exception ex) {
            failedToOpenComPort = true;
            log.warning("Setting serial comm " + ex.getMessage());
        }

        return !failedToOpenComPort;
    }

    // Body of the listener thread: runs until keepAlive is false, then closes the server socket,
    // client socket and COM port.
    private void startListening() {
        // These cases need no open ports; a duplicate already set its status inside
        // isComPortDuplicated.
        if (!this.getEnabled() || !validateComPort() || isComPortDuplicated())
            return;

        // The COM port is opened before the socket, so a bad serial setting never opens the TCP
        // port.
        if (!openSerialPort()) {
            this.updateStatus();
            return;
       }

        ServerSocket serverSocket;
        try {
            // open socket
            if (this.getPort().getBindToLoopback())
                serverSocket = new ServerSocket(this.getPort().getBindingPort(), 1, InetAddress.getByName(null));
            else
                serverSocket = new ServerSocket(this.getPort().getBindingPort(), 1);
            // The accept timeout lets the outer loop re-check keepAlive about once a second while
            // no client connects.
            serverSocket.setSoTimeout(1000);
            failedToOpenSocket = false;
            this.updateStatus();
        } catch (Exception ex) {
            log.severe("Setting socket " + ex.getMessage());
            failedToOpenSocket = true;
            this.updateStatus();
            return;
        }

        // Reused for every frame; each read overwrites it.
        byte[] headerData = new byte[headerSize];

        // Listens for TCP frames until stopped, forwards them to COM and sends the replies back to the client.
        // keepAlive is set before the thread starts, so a stop that comes before this point ends it.
        while (keepAlive) {
            try {
                // Backlog of 1 means one client is served at a time; others wait until this
                // connection ends.
                socket = serverSocket.accept();
                // An idle client causes a read timeout after 60 seconds, which lands in the header
                // catch and closes the connection.
                socket.setSoTimeout(60 * 1000);
                log.finest("Accepted socket.");
                // Each new connection has to pass the handshake again.
                handshakeProvider.reset();
            } catch (SocketTimeoutException timeout) {
                continue;
            } catch (Exception ex) {
                log.warning("Socket accept and getting input and output streams " + ex.getMessage());
                continue;
            }

            // Inner loop handles request-reply pairs on one connection; any break falls through to
            // closeSocket and a new accept.
            while (keepAlive) {//loop within the while(keepAlive) for continuous communication when socket is successfully connected
                //get data from TCP
                int dataReadFromTcp;
                try {
                    //read header
                    dataReadFromTcp = socket.getInputStream().read(headerData, 0, headerData.length);
                    // A stop that arrives during a blocking read is noticed only after the read
                    // returns.
                    if (!keepAlive)
                        break;
                    // The client closed its side, so the connection is abandoned.
                    if (dataReadFromTcp == -1) {
                        log.warning("End of stream has been reached.");
                        break;
                    }
                    // Header validity is checked before its length, so a partial read whose bytes
                    // happen to be invalid is reported as a bad header.
                    if (!validateHeader(headerData)) {
                        closeSocket();
                        break;
                    }
                    // A single read call may return fewer than 6 bytes; such a frame is dropped
                    // together with the connection.
                    if (dataReadFromTcp < headerData.length) {
                        log.warning("Header length was too short: " + dataReadFromTcp + "(should be " + headerData.length + ")");
                        closeSocket();
                        break;
                    }
                } catch (Exception ex) {
                    log.warning("Reading header " + ex.getMessage());
                    closeSocket();
                    break;
                }

                //read data
                int dataLength = Byte.toUnsignedInt(headerData[5]);
                // Length comes from header byte 5, already limited to 2..254 by validateHeader.
                byte[] data = new byte[dataLength];
                try {
                    // One read must deliver the whole body; a body split across TCP segments fails
                    // the length check and closes the connection.
                    dataReadFromTcp = socket.getInputStream().read(data, 0, data.length);
                    if (dataReadFromTcp != data.length) {
                        log.warning("Data read not equal to information from header (" + dataReadFromTcp + "!=" + data.length + ")");
                        closeSocket();
                        break;
                    }
                    log.finest("From TCP: " + ByteArrayUtil.toHexString(headerData) + ByteArrayUtil.toHexString(data));
                } catch (Exception ex) {
                    log.warning("Reading content" + ex.getMessage());
                    break;
                }

                if (!keepAlive)
                    break;
                if (dataReadFromTcp == -1) {
                    log.warning("End of stream has been reached.");
                    break;
                }

                // Until the handshake succeeds, every frame is answered locally and nothing is
                // written to COM.
                if (!handshakeProvider.isAuthorized()) {
                    performHandshake(socket, headerData, data);
                    continue;
                }

                //write onto COM
                boolean errorOccurred = false;
                int retryNumber;
                // Example with retryCount 2: two false returns from write leave retryNumber at 2,
                // which the check below treats as a failed transmission.
                for (retryNumber = 0; retryNumber < this.getRetryCount(); ++retryNumber) {
                    try {
                        boolean didWriteSucceed = serialCommunication.write(data);
                        // A false return retries; an exception below stops retrying at once.
                        if (!didWriteSucceed) {
                            log.warning("Problem with writing to the device with address " + (data[0] & 0xff));
                            continue;
                        }
                        break;
                    } catch (Exception ex) {
                        log.severe("Error in write " + ex.getMessage());
                        errorOccurred = true;
                        break;
                    }
                }
                // No reply is sent to the client for this request; the loop waits for the next
                // frame.
                if (errorOccurred || retryNumber >= this.getRetryCount()) {
                    log.severe("Transmission error for device with address " + (data[0] & 0xff));
                    continue;
                }

                //read from COM
                byte[] response = null;
                boolean crcCheckPassed = false;

                // For read-file requests the code first sleeps for the expected transmission time
                // so the long reply has arrived before collection starts.
                if (isReadFileCommand(data))
                    waitForModbusRtuResponse(data);

                try (ByteArrayOutputStream readDataStream = new ByteArrayOutputStream()) {

                    // The deadline is measured from here, so the read-file sleep does not count
                    // against it.
                    long readStartTime = System.currentTimeMillis();
                    do {
                        byte[] receivedBytes;
                        // receive may return null when nothing has arrived; the loop still
                        // re-checks the CRC of what it has.
                        if ((receivedBytes = serialCommunication.receive()) != null)
                            readDataStream.write(receivedBytes);
                        // The CRC is checked over all bytes so far, so collection ends as soon as
                        // a complete frame has arrived.
                        crcCheckPassed = validateCrcOfResponse(readDataStream.toByteArray());
                    }
                    while (!crcCheckPassed && (System.currentTimeMillis() - readStartTime) < (getRsTimeout() * MaxTimeoutUsedUpToRetry));//check crc and retry if necessary

                    // On timeout this may hold a partial frame with crcCheckPassed false, handled
                    // below as a CRC failure.
                    response = readDataStream.toByteArray();
                } catch (Exception ex) {
                    log.severe("Error in read " + ex.getMessage());

                }

                //if response == null
                boolean nullResponseFromRtu = false;
                // Null happens only when the read block threw; an empty array means no byte
                // arrived before the deadline.
                if (response == null || response.length == 0) {
                    // With errors disabled the client simply gets no reply and may time out on its
                    // own.
                    if (!getSendModbusErrors()) {
                        log.warning("Null response from Serial. Coming back to listening from TCP.");
                        continue;
                    }
                    nullResponseFromRtu = true;
                    log.warning("Null response from Serial. Sending back Modbus error.");
                }

                //write onto TCP
                try {
                    boolean shouldSendModbusError = false;
                    if (nullResponseFromRtu)
                        shouldSendModbusError = true;
                    else if (!crcCheckPassed) {
                        log.severe("CRC from RTU was invalid.");
                        if (!getSendModbusErrors())
                            continue;
                        shouldSendModbusError = true;
                    }

                    byte[] responseForTcp;
                    // Example: RTU reply 01 03 02 00 0A plus two CRC bytes (7 bytes) becomes an
                    // 11-byte TCP frame with byte 5 set to 5.
                    if (!shouldSendModbusError) {
                        // headerData + MacAddr + FunctionCode + ByteField + range of data
                        responseForTcp = new byte[headerData.length + response.length - lengthOfCrc];
                        // Client's first five header bytes are kept so its transaction id is
                        // echoed.
                        System.arraycopy(headerData, 0, responseForTcp, 0, headerData.length - 1);
                        responseForTcp[5] = (byte) (response.length - lengthOfCrc);
                        System.arraycopy(response, 0, responseForTcp, headerData.length, response.length - lengthOfCrc);
                    } else {
                        // Exception reply uses the request's unit address and function code, not
                        // anything from the RTU.
                        byte[] modbusErrorFrame = getModbusErrorFrame(data[0], data[1]);
                        responseForTcp = new byte[headerData.length + modbusErrorFrame.length];
                        System.arraycopy(headerData, 0, responseForTcp, 0, headerData.length - 1);
                        responseForTcp[5] = (byte) modbusErrorFrame.length;
                        System.arraycopy(modbusErrorFrame, 0, responseForTcp, headerData.length, modbusErrorFrame.length);
                    }

                    // write response to the outputStream
                    socket.getOutputStream().write(responseForTcp);
                    log.finest("TO TCP: " + ByteArrayUtil.toHexString(responseForTcp));
                } catch (Exception ex) {
                    log.warning("Writing output stream " + ex.getMessage());
                    break;
                }
            }
            // Reached after any inner break; the server socket stays open for the next client.
            closeSocket();
        }

        // Runs once keepAlive is false, releasing both the TCP listener and the COM port held by
        // this thread.
        try {
            if(!serverSocket.isClosed())
                serverSocket.close();
            endTransmission();
        } catch (Exception ex) {
            log.warning("Closing server socket: " + ex.getMessage());
        }
    }

    // Called by both the listener thread and stopTransmission, so each resource is null-checked
    // and closed separately, letting a failure on the socket not keep the COM port open.
    private void endTransmission() {
        try {
            if (socket != null)
                socket.close();
        } catch (Exception ex) {
            log.severe("Closing socket: " + ex.getMessage());
        }

        try {
            if (serialCommunication != null)
                serialCommunication.close();
        } catch (Exception ex) {
            log.severe("Closing COM port: " + ex.getMessage());
        }
    }

    // Closes only the client connection; the serial port and server socket stay open.
    private void closeSocket() {

        try {
            // A socket that never connected or is null needs no close.
            if (socket == null || !socket.isConnected())
                return;
            socket.close();
            log.warning("Socket closed");
        } catch (Exception ex) {
            log.warning("Unable to close socket " + ex.getMessage());
        }
    }

    /**
     *
     *validateHeader checks the header
     *
     * bytes 2-4 must be 0, byte 5 - length of stream after header (between 2 and 254)
     * @param tcpHeader 6-byte header received over TCP
     * @return true if the header is valid
     */
    private boolean validateHeader(byte[] tcpHeader) {
        // Bytes 2 and 3 are the Modbus TCP protocol id and must be zero; byte 4 must be zero
        // because only byte 5 is used as the length.
        if (tcpHeader == null || tcpHeader.length != headerSize || tcpHeader[2] != 0 || tcpHeader[3] != 0 || tcpHeader[4] != 0) {
            log.warning("Wrong data in the header, not proper Modbus gateway frame.");
            return false;
        }

        //minimum two bytes are expected as function code and mac address
        int dataLength = Byte.toUnsignedInt(tcpHeader[5]);
        // A body needs at least unit address and function code, so lengths below 2 are rejected.
        if (dataLength < 2 || dataLength > 254) {
            log.warning("Length of the frame indicated in header was wrong - " + dataLength + " should be between 2 and 254.");
            return false;
        }
        return true;
    }

    private boolean isReadFileCommand(byte[] request) {
        if (request == null || request.length < 2)
            return false;

        // Function code 0x67 is the only one treated as a read-file command.
        return request[1] == 0x67;
    }

    // Sleeps for the estimated wire time of the reply; a request shorter than 7 bytes throws here
    // and is only logged, skipping the wait.
    private void waitForModbusRtuResponse(byte[] request) {
        try {
            // Byte 6 of the request is taken as the file length the reply will carry.
            int expectedFileLength = Byte.toUnsignedInt(request[6]);

            // Reply frame is 4 bytes of overhead plus the file bytes plus the CRC, counted as 10
            // bits each on the line.
            int dataLength = (4 + expectedFileLength + lengthOfCrc) * 10; // 10 bits per transmitted byte
            // Example: 100 file bytes give 1060 bits; at 115200 baud that is about 9.2 ms, times
            // 1.3 is 11.96, truncated to 11 ms.
            long timeToSleep = (long) ((dataLength / getBaudrateAsFloat()) * 1000 * 1.3); // transmission time with a 1.3 safety factor

            Thread.sleep(timeToSleep);
        } catch (Exception ex) {
            log.severe("Waiting for Modbus Rtu response " + ex.getMessage());
        }
    }

    // Parses the number after the underscore in the enum tag, e.g. Baud_9600 gives 9600.
    private float getBaudrateAsFloat(){
        String baudrateTag = getBaudRate().getTag();
        String[] parts = baudrateTag.split("_");
        try {
            return Float.parseFloat(parts[1]);
        } catch (Exception ex) {
            log.severe("Getting baudrate " + ex.getMessage());
        }
        // Reached only when parsing failed; the highest default rate keeps the wait short rather
        // than failing.
        return 115200.0f;
    }

    // Checks that the last two bytes equal CRC16 of everything before them, low byte first.
    private boolean validateCrcOfResponse(byte[] responseFromRtu) {
        try {
            // For fewer than two bytes the CRC index below is negative and throws, so partial
            // frames yield false.
            int crcOfResponse = CRC16.calc(responseFromRtu, 0, responseFromRtu.length - lengthOfCrc);
            byte firstByteOfResponseCrc = (byte)(crcOfResponse & 0xFF);
            byte secondByteOfResponseCrc = (byte)((crcOfResponse >> 8) & 0xFF);

            byte firstByteFromResponseCrc = responseFromRtu[responseFromRtu.length - lengthOfCrc];
            byte secondByteFromResponseCrc = responseFromRtu[responseFromRtu.length - 1];

            return (firstByteOfResponseCrc == firstByteFromResponseCrc) && (secondByteOfResponseCrc == secondByteFromResponseCrc);
        } catch (Exception ex) {
            // False lets the collection loop keep waiting for more bytes.
            return false;
        }
    }

    // Builds a 3-byte Modbus exception body without CRC, e.g. slave 5, function 3 gives 05 83 0B.
    private static byte[] getModbusErrorFrame(byte slaveAddress, byte function) {
        //exception response with code 0x0B - gateway target device failed to respond
        byte[] messageFrame = new byte[3];

        messageFrame[0] = slaveAddress;
        // Adding 128 sets the exception bit for function codes below 128.
        messageFrame[1] = (byte) (function + 128);
        messageFrame[2] = 0x0b;

        return messageFrame;
    }

    // Enum tags are passed as strings; the model also gets this component.
    private SerialCommunicationParametersModel getCommunicationParametersModel() {
        return new SerialCommunicationParametersModel(
                getPortCOM(),
                getBaudRate().getTag(),
                getDataBits().getTag(),
                getStopBits().getTag(),
                getParityBits().getTag(),
                getRsTimeout(),
                this);
    }

    // Configuration changes restart the listener thread so the new ports and settings are opened
    // fresh.
    public void changed(Property property, Context context) {
        // Status and faultCause changes are skipped because updateStatus writes them and would
        // otherwise trigger itself.
        if (!shouldProcessChangedEvent(property))
            return;

        // Disabling only stops; no new thread is started.
        if (property == enabled && !getEnabled()) {
            stopTransmission();
            updateStatus();
            return;
        }

        // sendModbusErrors is missing here because it is read on each request and needs no
        // restart.
        if (property == enabled || property == port || property == portCOM || property == baudRate || property == dataBits || property == stopBits || property == parityBits || property == retryCount || property == rsTimeout) {
            try {
                stopTransmission();
                // A new thread starts only when the COM port is valid and free; otherwise the
                // status set below explains why.
                if (validateComPort() && !isComPortDuplicated()) {
                    listenerThread = new Thread(this::startListening);
                    keepAlive = true;
                    listenerThread.start();
                }
            } catch (Exception ex) {
                log.severe("Handling changed event: " + ex.getMessage());
            }
        }

        updateStatus();
    }

    // Stops the thread before leaving the shared list so the duplicate check keeps seeing this
    // tunnel until its port is closed.
    public void stopped() {
        stopTransmission();
        existingIsmaTunnels.remove(this);
    }

    // join blocks until the listener notices keepAlive is false, which may wait for the accept
    // timeout or a pending client read.
    private void stopTransmission(){
        keepAlive = false;
        try {
            // Resources are closed only after the thread ends, so the thread is not using them at
            // that moment.
            listenerThread.join();
            endTransmission();
        } catch (Exception ex) {
            log.warning("Stopping transmission: " + ex.getMessage());
        }
        log.finest("Stopped transmission");
    }

    // Events are handled only after started has completed on a running component.
    private boolean shouldProcessChangedEvent(Property property) {
        return isRunning() && isNetworkStarted && property != status && property != faultCause;
    }

    // The first matching check wins: disabled, invalid port, duplicate, COM failure, socket
    // failure, then ok.
    private void updateStatus() {
        if(!this.getEnabled())
            networkStatus = Status.DISABLED;
        else if (!validateComPort())
            networkStatus = Status.INVALID_PORT;
        else if (isComPortDuplicated())
            networkStatus = Status.DUPLICATED_COM_PORT;
        else if(failedToOpenComPort)
            networkStatus = Status.COULD_NOT_OPEN_COM_PORT;
        else if (failedToOpenSocket)
            networkStatus = Status.COULD_NOT_OPEN_SOCKET;
        else
            networkStatus = Status.OK;

        setStatusAndFaultCauseSlots();
    }

    // Copies the current network status and its message into the slots; networkStatus must be set
    // before this is called.
    protected void setStatusAndFaultCauseSlots() {
        setStatus(networkStatus.getStatus());
        setFaultCause(networkStatus.getMessage());
    }

    //Strips all non-digit characters from the module version, e.g. "1.0" gives 10.
    public static byte getVersion() {
        String versionString = BuildConfig.MODULE_VERSION;
        // remove all characters that not a digit
        versionString = versionString.replaceAll("[^0-9]", "");
        try {
            // Versions whose digits exceed 127, such as 1.2.8 giving 128, do not fit a byte and
            // yield -1.
            return Byte.parseByte(versionString);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    // Sent as the second value of the who-is reply, after the version byte.
    public static final byte TUNNEL_DEVICE_ID = 127;
}
