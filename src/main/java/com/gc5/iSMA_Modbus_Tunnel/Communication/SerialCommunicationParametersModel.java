/*
 * Turns text settings into the typed values the serial port expects. The constructor runs one
 * parser per field and stores the timeout and owning network as given. Parsing failures surface
 * from the constructor as runtime exceptions.
 */
package com.gc5.iSMA_Modbus_Tunnel.Communication;

import com.gc5.iSMA_Modbus_Tunnel.BIsmaModbusTunnel;

import javax.baja.serial.BSerialBaudRate;
import javax.baja.serial.BSerialDataBits;
import javax.baja.serial.BSerialParity;
import javax.baja.serial.BSerialStopBits;

public class SerialCommunicationParametersModel {
    public SerialCommunicationParametersModel(String comPort, String baudrate, String dataBits, String stopBits, String parityBits, int timeout, BIsmaModbusTunnel network) {
        this.setComPort(comPort);
        this.setBaudrate(baudrate);
        this.setDataBits(dataBits);
        this.setStopBits(stopBits);
        this.setParityBits(parityBits);
        this.timeout = timeout;
        this.network = network;
    }

    private void setComPort(String comPort) {
        // Upper-casing makes com1 and COM1 name the same port.
        this.comPort = comPort.toUpperCase();
    }

    private void setBaudrate(String baudrate) {
        // Keeps only digits and dots, so Baud_115200 becomes 115200; text left with a dot or with
        // no digits fails in parseInt.
        this.baudrate = BSerialBaudRate.make(Integer.parseInt(baudrate.replaceAll("[^\\d.]", "")));
    }

    private void setDataBits(String dataBits) {
        // Only the last character counts, so DataBits8 gives 8, and a non-digit ending throws
        // NumberFormatException.
        this.dataBits = BSerialDataBits.make(Integer.parseInt(Character.toString(dataBits.charAt(dataBits.length()-1))));
    }

    private void setStopBits(String stopBits) {
        // Uses the same last-character rule as data bits, so StopBits2 gives 2.
        this.stopBits = BSerialStopBits.make(Integer.parseInt(Character.toString(stopBits.charAt(stopBits.length()-1))));
    }

    private void setParityBits(String parity) {
        // Matching ignores case, so None and NONE both work; any other text throws.
        switch(parity.toLowerCase()) {
            case "none":
                this.parityBits = BSerialParity.make(0);
                break;
            case "odd":
                this.parityBits = BSerialParity.make(1);
                break;
            case "even":
                this.parityBits = BSerialParity.make(2);
                break;
            default:
                throw new IllegalArgumentException("Parity: " + parity);
        }
    }

    public String comPort;
    public BSerialBaudRate baudrate;
    public BSerialDataBits dataBits;
    public BSerialStopBits stopBits;
    public BSerialParity parityBits;
    public int timeout;
    public BIsmaModbusTunnel network;
}
