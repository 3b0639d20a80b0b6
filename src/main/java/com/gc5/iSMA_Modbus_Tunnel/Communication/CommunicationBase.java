/*
 * Transport contract for sending a frame, reading a reply and releasing the link.
 */
package com.gc5.iSMA_Modbus_Tunnel.Communication;

import java.io.IOException;

public interface CommunicationBase {
    boolean write(byte[] data);
    byte[] receive() throws IOException;
    void close();
}
