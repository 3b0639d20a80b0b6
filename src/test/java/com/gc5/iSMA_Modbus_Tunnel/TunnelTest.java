/*
 * Runs whole tunnels end to end. Each test starts tunnels from a settings string, talks Modbus TCP
 * to them over loopback sockets, and checks the replies, the RTU frames the responder thread
 * queued, and each tunnel's status and fault cause. The socat cable, the serial service and the
 * responder are set up once per class. Tunnels are collected per test and stopped after it, so
 * COM1 and the TCP ports are free for the next test. A client must pass the AES handshake before
 * its requests reach the serial line.
 */
package com.gc5.iSMA_Modbus_Tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.gc5.iSMA_Modbus_Tunnel.Communication.CRC16;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.baja.serial.BISerialService;
import javax.baja.status.BStatus;
import javax.baja.sys.Sys;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import station.BLocalSerialService;
import station.StationExample;

/**
 * Tunnels started as the station example starts them, on loopback. COM1 is one end of a socat pty
 * pair whose other end holds an RTU responder: address 1 answers a register read with each
 * register's own address, address 2 answers with a bad CRC, any other address stays silent.
 */
public class TunnelTest {
    /**
     * Kept for the whole class so stopSerialCable can end socat, which takes the pty pair away
     * from the responder.
     */
    private static Process socat;
    /**
     * Filled by the responder thread and read by the tests. Every complete request whose CRC
     * checks is queued, including those for addresses that get no reply.
     */
    private static final BlockingQueue<byte[]> serialRequests = new LinkedBlockingQueue<>();
    /**
     * Holds every tunnel a test starts, including ones expected to fault, so stopTunnels can
     * release their ports afterwards.
     */
    private final List<BIsmaModbusTunnel> tunnels = new ArrayList<>();

    @BeforeClass
    public static void startSerialCable() throws Exception {
        Path dir = Files.createTempDirectory("tunnel");
        Path com1 = dir.resolve("COM1");
        Path device = dir.resolve("rtu");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + com1, "pty,raw,echo=0,link=" + device)
                .inheritIO().start();
        // Waits up to 100 × 50 ms = 5 s for socat to create both links.
        for (int i = 0; i < 100 && !(Files.exists(com1) && Files.exists(device)); i++) {
            Thread.sleep(50);
        }
        // BLocalSerialService maps port names through these properties. COM1 reaches the
        // responder, COM2 names a path with no device behind it, and COM3 is not mapped at all;
        // the status test relies on all three.
        System.setProperty("serial.COM1", com1.toString());
        System.setProperty("serial.COM2", dir.resolve("no-device").toString());
        // Registered before any tunnel starts, since Sys.getService throws when no service of the
        // type exists.
        Sys.addService(new BLocalSerialService());
        Thread responder = new Thread(() -> answerRtuRequests(device.toString()));
        responder.setDaemon(true);
        responder.start();
    }

    @AfterClass
    public static void stopSerialCable() {
        socat.destroy();
    }

    @After
    public void stopTunnels() {
        tunnels.forEach(BIsmaModbusTunnel::stop);
    }

    /**
     * Collects bytes across reads, since one RTU frame can arrive in pieces. The buffer counts as
     * a request once it has at least 4 bytes and ends in its own CRC; until then more bytes are
     * appended.
     */
    private static void answerRtuRequests(String device) {
        try (RandomAccessFile port = new RandomAccessFile(device, "rw")) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n; (n = port.read(buffer)) > 0; ) {
                frame.write(buffer, 0, n);
                byte[] request = frame.toByteArray();
                if (request.length < 4 || !crcMatches(request)) {
                    continue;
                }
                frame.reset();
                serialRequests.add(request);
                if (request[0] == 1 || request[0] == 2) {
                    // The reply holds address, function, byte count, two bytes per register and
                    // two CRC bytes. A count of 2 in request[5] gives 5 + 4 = 9 bytes. Only the
                    // low bytes of the count and start address are read.
                    byte[] reply = new byte[5 + 2 * request[5]];
                    reply[0] = request[0];
                    reply[1] = 3;
                    reply[2] = (byte) (2 * request[5]);
                    for (int i = 0; i < request[5]; i++) {
                        // Each register's high byte stays 0 and its low byte is the start address
                        // plus i, so start 5 with count 2 gives 00 05 00 06.
                        reply[4 + 2 * i] = (byte) (request[3] + i);
                    }
                    // For address 2 the CRC is off by one, so the tunnel receives a reply whose
                    // checksum fails.
                    int crc = CRC16.calc(reply, 0, reply.length - 2) + (request[0] == 2 ? 1 : 0);
                    reply[reply.length - 2] = (byte) crc;
                    reply[reply.length - 1] = (byte) (crc >> 8);
                    port.write(reply);
                }
            }
        } catch (IOException closed) {
            // the cable is gone
        }
    }

    /**
     * Compares the last two bytes, low byte first, with the CRC of everything before them. The
     * caller only passes frames of at least 4 bytes.
     */
    private static boolean crcMatches(byte[] frame) {
        int crc = CRC16.calc(frame, 0, frame.length - 2);
        return frame[frame.length - 2] == (byte) crc && frame[frame.length - 1] == (byte) (crc >> 8);
    }

    /**
     * The tunnel is recorded before start, so it is still stopped after the test if starting
     * throws.
     */
    private BIsmaModbusTunnel start(String settings) throws Exception {
        BIsmaModbusTunnel tunnel = StationExample.createTunnel(settings);
        tunnels.add(tunnel);
        tunnel.start();
        return tunnel;
    }

    /**
     * Binds port 0 so the system picks a free port, then releases it. The number stays free only
     * until something else binds it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * The listener may not be up when start returns, so connecting is retried every 50 ms and the
     * 101st failure is rethrown. The 3 s read timeout makes a missing reply fail the test instead
     * of hanging it.
     */
    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(3000);
                return socket;
            } catch (IOException notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Binding throws if anything still holds the port, which fails the test.
     */
    private static void assertPortFree(int port) throws IOException {
        new ServerSocket(port).close();
    }

    /**
     * Polls for up to 5 s, then asserts, so a timeout reports the cause actually found.
     */
    private static void awaitFaultCause(BIsmaModbusTunnel tunnel, String faultCause) throws InterruptedException {
        for (int i = 0; i < 100 && !faultCause.equals(tunnel.getFaultCause()); i++) {
            Thread.sleep(50);
        }
        assertEquals(faultCause, tunnel.getFaultCause());
    }

    /** Sends one Modbus TCP frame and returns the whole reply frame. */
    private static byte[] exchange(Socket socket, int transactionId, int... pdu) throws IOException {
        // Builds the MBAP header: the transaction id big-endian in bytes 0 and 1, protocol id 0 in
        // bytes 2 and 3, and the byte count after the header in byte 5, so pdu starts with the
        // unit id. exchange(s, 1, 1, 3, 0, 0, 0, 1) sends 00 01 00 00 00 06 01 03 00 00 00 01.
        byte[] request = new byte[6 + pdu.length];
        request[0] = (byte) (transactionId >> 8);
        request[1] = (byte) transactionId;
        request[5] = (byte) pdu.length;
        for (int i = 0; i < pdu.length; i++) {
            request[6 + i] = (byte) pdu[i];
        }
        socket.getOutputStream().write(request);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] reply = new byte[6];
        in.readFully(reply);
        // Reads the 6-byte header first, then exactly as many bytes as its length field gives.
        reply = Arrays.copyOf(reply, 6 + reply[5]);
        in.readFully(reply, 6, reply.length - 6);
        return reply;
    }

    /**
     * Keeps the low byte of each int, so values like 0x84 or 0xD4 can be written without casts.
     */
    private static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    private static byte[] encryptedSecret(Socket socket) throws IOException {
        // Unit 1, function 3, reading 8 registers from address 1. The 6 header bytes, unit id,
        // function and byte count come first, so the encrypted secret starts at index 9.
        byte[] reply = exchange(socket, 3, 1, 3, 0, 1, 0, 8);
        return Arrays.copyOfRange(reply, 9, reply.length);
    }

    private static byte[] answer(Socket socket, byte[] secret) throws IOException {
        // Function 16 writes 4 registers from address 1 with a byte count of 8. The first 8 bytes
        // of secret fill the register values from pdu index 7 on.
        int[] pdu = {1, 16, 0, 1, 0, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 8; i++) {
            pdu[7 + i] = secret[i];
        }
        return exchange(socket, 4, pdu);
    }

    private static Socket authorizedClient(int port) throws Exception {
        Socket socket = connect(port);
        answer(socket, AesHandshakeProviderTest.decrypt(encryptedSecret(socket)));
        return socket;
    }

    @Test
    public void handshakeThenARequestIsTunnelledToTheSerialPort() throws Exception {
        int port = freePort();
        BIsmaModbusTunnel tunnel = start("port=" + port + ",portCOM=COM1,baudRate=Baud_9600");
        serialRequests.clear();
        try (Socket client = connect(port)) {
            assertSame(BStatus.ok, tunnel.getStatus());
            // Before the handshake this read is answered by the tunnel itself, not the serial
            // line, as the empty queue checked below shows.
            assertArrayEquals(frame(0, 1, 0, 0, 0, 5, 1, 3, 2, 10, 127), exchange(client, 1, 1, 3, 0, 0, 0, 1));
            // Any other function before the handshake is refused with the function code plus 0x80
            // and exception code 10, so 4 becomes 0x84.
            assertArrayEquals(frame(0, 2, 0, 0, 0, 3, 1, 0x84, 10), exchange(client, 2, 1, 4, 0, 0, 0, 1));
            byte[] wrong = AesHandshakeProviderTest.decrypt(encryptedSecret(client));
            wrong[0] ^= 1;
            // A wrong answer is refused the same way, as 0x90 for function 16.
            assertArrayEquals(frame(0, 4, 0, 0, 0, 3, 1, 0x90, 10), answer(client, wrong));
            byte[] secret = AesHandshakeProviderTest.decrypt(encryptedSecret(client));
            // A correct answer gets the usual function 16 reply, echoing the start address and
            // register count.
            assertArrayEquals(frame(0, 4, 0, 0, 0, 6, 1, 16, 0, 1, 0, 4), answer(client, secret));
            assertEquals(0, serialRequests.size());

            // The RTU frame is the unit id and PDU with the MBAP header dropped and a CRC added.
            // The reply keeps the client's transaction id 0x1234 and carries the responder's
            // register values 5 and 6.
            byte[] reply = exchange(client, 0x1234, 1, 3, 0, 5, 0, 2);
            assertArrayEquals(frame(1, 3, 0, 5, 0, 2, 0xD4, 0x0A), serialRequests.poll(1, TimeUnit.SECONDS));
            assertArrayEquals(frame(0x12, 0x34, 0, 0, 0, 7, 1, 3, 4, 0, 5, 0, 6), reply);
        }
    }

    @Test
    public void noOrBadRtuReplyGivesExceptionElevenOnlyWithModbusErrorsOn() throws Exception {
        int port = freePort();
        BIsmaModbusTunnel tunnel = start("port=" + port + ",portCOM=COM1,rsTimeout=200");
        try (Socket client = authorizedClient(port)) {
            // Unit 9 never answers and unit 2 answers with a bad CRC. Both come back as exception
            // code 0x0B on function 3.
            assertArrayEquals(frame(0, 9, 0, 0, 0, 3, 9, 0x83, 0x0B), exchange(client, 9, 9, 3, 0, 0, 0, 1));
            assertArrayEquals(frame(0, 9, 0, 0, 0, 3, 2, 0x83, 0x0B), exchange(client, 9, 2, 3, 0, 0, 0, 1));

            // With sendModbusErrors off, the same failure gets no reply at all. The 1 s socket
            // timeout turns that silence into the expected SocketTimeoutException.
            StationExample.set(tunnel, "sendModbusErrors=false");
            client.setSoTimeout(1000);
            try {
                fail("Replied: " + Arrays.toString(exchange(client, 9, 9, 3, 0, 0, 0, 1)));
            } catch (SocketTimeoutException expected) {
                // no reply
            }
        }
    }

    @Test
    public void malformedFramesAndEndOfInputCloseTheConnection() throws Exception {
        int port = freePort();
        start("port=" + port + ",portCOM=COM1");
        // Each frame must make the tunnel close the connection, seen as end of stream on read,
        // rather than reply.
        byte[][] malformed = {
                frame(0, 1, 0, 1, 0, 6), // protocol id 1
                frame(0, 1, 0, 0, 0, 1), // length under 2
                frame(0, 1, 0, 0, 0, 6, 1, 3, 0), // fewer bytes than the length says
        };
        for (byte[] request : malformed) {
            try (Socket client = connect(port)) {
                client.getOutputStream().write(request);
                assertEquals(-1, client.getInputStream().read());
            }
        }
        try (Socket client = connect(port)) {
            client.shutdownOutput(); // a client that ends its side is closed too
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    public void statusSaysWhyATunnelDoesNotRun() throws Exception {
        // COM3 has no mapping and COM2 maps to a missing device, so the two give different fault
        // causes.
        awaitFaultCause(start("port=" + freePort() + ",portCOM=COM3"), "Invalid Port");
        awaitFaultCause(start("port=" + freePort() + ",portCOM=COM2"), "Could not open COM port");

        int port = freePort();
        BIsmaModbusTunnel running = start("port=" + port + ",portCOM=COM1");
        // Connecting shows the first tunnel's listener is up and holds COM1 before the second
        // tunnel asks for it.
        connect(port).close();
        BIsmaModbusTunnel second = start("port=" + freePort() + ",portCOM=COM1");
        awaitFaultCause(second, "Duplicated COM Port");
        assertSame(BStatus.fault, second.getStatus());
        second.stop(); // waits for its listener's own check, so it cannot take COM1 after the disable

        // Disabling through a property change, while the component runs, must also release the TCP
        // port.
        StationExample.set(running, "enabled=false");
        assertSame(BStatus.disabled, running.getStatus());
        assertEquals("Disabled", running.getFaultCause());
        assertPortFree(port);

        BIsmaModbusTunnel third;
        // The port is held by the test's own socket, so the tunnel cannot bind it. After the
        // socket closes and the tunnel moves to a new port, the fault must clear and status return
        // to ok. COM1 is free here because the running tunnel was disabled.
        try (ServerSocket taken = new ServerSocket(freePort())) {
            third = start("port=" + taken.getLocalPort() + ",portCOM=COM1");
            awaitFaultCause(third, "Could not open socket");
        }
        StationExample.set(third, "port=" + freePort());
        awaitFaultCause(third, "");
        assertSame(BStatus.ok, third.getStatus());
    }

    @Test(timeout = 20000)
    public void reconfiguringMovesTheListenerAndStoppingFreesThePorts() throws Exception {
        int port = freePort();
        int newPort = freePort();
        // changed at once, as a piped property sheet line would, before the listener is up
        BIsmaModbusTunnel tunnel = start("port=" + port + ",portCOM=COM1");
        // The port is changed right after start, possibly before the first listener is up, and the
        // old port must still end up free.
        StationExample.set(tunnel, "port=" + newPort);
        assertPortFree(port);
        connect(newPort).close();

        tunnel.stop();
        // Stopping must free both the TCP port and COM1. The service refuses to open a name that
        // is still open, so the next line checks the serial side.
        assertPortFree(newPort);
        ((BISerialService) Sys.getService(BISerialService.TYPE)).openPort("COM1", "test").close();
    }
}
