/*
 * Checks two parts of the serial side. First, the Modbus RTU checksum against a known request.
 * Second, how tag strings from a tunnel's settings become enum constants and then the numbers the
 * serial port is set with.
 */
package com.gc5.iSMA_Modbus_Tunnel.Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters.BBaudrate;
import com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters.BDataBits;
import com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters.BParityBits;
import com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters.BStopBits;

import org.junit.Test;

public class SerialLineTest {

    @Test
    public void crcOfAKnownModbusFrame() {
        // Address 1, function 3 (read holding registers), start register 0, count 10.
        byte[] request = {0x01, 0x03, 0x00, 0x00, 0x00, 0x0A};
        // sent low byte first: C5 CD
        assertEquals(0xCDC5, CRC16.calc(request, 0, request.length));
    }

    @Test
    public void tunnelTagsBecomeThePortsSettings() {
        BBaudrate baudrate = BBaudrate.make("Baud_9600");
        BDataBits dataBits = BDataBits.make("DataBits7");
        BStopBits stopBits = BStopBits.make("StopBits2");
        BParityBits parity = BParityBits.make("Even");
        assertSame(BBaudrate.Baud_9600, baudrate);
        // make returns the same shared constant whether given the tag or the class's constant, so
        // these constants can be compared by identity.
        assertSame(baudrate, BBaudrate.make(BBaudrate.BAUD_9600));
        assertSame(BDataBits.DataBits7, BDataBits.make(BDataBits.DATA_BITS_7));
        assertSame(BStopBits.StopBits2, BStopBits.make(BStopBits.STOP_BITS_2));
        assertSame(BParityBits.Even, BParityBits.make(BParityBits.EVEN));

        // The model is built from tag strings, as a tunnel's settings hold them, not from the enum
        // constants.
        SerialCommunicationParametersModel model = new SerialCommunicationParametersModel("com1",
                baudrate.getTag(), dataBits.getTag(), stopBits.getTag(), parity.getTag(), 300, null);
        // The port name is upper-cased, so "com1" and "COM1" name the same port.
        assertEquals("COM1", model.comPort);
        assertEquals(9600, model.baudrate.getBaudRate());
        assertEquals(7, model.dataBits.getDataBits());
        assertEquals(2, model.stopBits.getStopBits());
        // Even maps to 2 and odd to 1, matching the numbering BSerialParity uses: 0 none, 1 odd, 2
        // even.
        assertEquals(2, model.parityBits.getParity());
        assertEquals(1, new SerialCommunicationParametersModel("COM1", "Baud_115200", "DataBits8", "StopBits1",
                BParityBits.Odd.getTag(), 300, null).parityBits.getParity());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownParityIsRefused() {
        // Mark is not one of the parity tags, so building the model throws instead of picking some
        // other parity.
        new SerialCommunicationParametersModel("COM1", "Baud_9600", "DataBits8", "StopBits1", "Mark", 300, null);
    }
}
