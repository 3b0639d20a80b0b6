/*
 * Pairs a display message with a Niagara status flag and offers shared constants for the tunnel's
 * outcomes. There are no setters, so the constants stay as built.
 */
package com.gc5.iSMA_Modbus_Tunnel;

import javax.baja.status.BStatus;

/** A holder class for a Modbus Tunnel status message and its {@link BStatus}.
 */
public class Status {
    public Status(String message, BStatus bStatus) {
        this.message = message;
        this.bStatus = bStatus;
    }

    public String getMessage() {
        return this.message;
    }

    public BStatus getStatus() {
        return this.bStatus;
    }

    private String message;
    private BStatus bStatus;

    /**
     * Error outcomes carry the fault status, while DISABLED uses disabled.
     */
    public static final Status COULD_NOT_OPEN_COM_PORT = new Status("Could not open COM port", BStatus.fault);
    public static final Status COULD_NOT_OPEN_SOCKET = new Status("Could not open socket", BStatus.fault);
    public static final Status DISABLED = new Status("Disabled", BStatus.disabled);
    public static final Status DUPLICATED_COM_PORT = new Status("Duplicated COM Port", BStatus.fault);
    public static final Status INVALID_PORT = new Status("Invalid Port", BStatus.fault);
    /**
     * Success carries an empty message.
     */
    public static final Status OK = new Status("", BStatus.ok);
}
