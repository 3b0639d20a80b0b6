/*
 * Niagara frozen enum for one or two stop bits, looked up by ordinal or tag, with one stop bit as
 * the default.
 */
package com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration containing all possible number of stop bits
 */
@NiagaraType
@NiagaraEnum(range = {
        @Range("StopBits1"),
        @Range("StopBits2"),
},
        defaultValue = "StopBits1"
)
public final class BStopBits extends BFrozenEnum {

    // The ordinal is one less than the bit count, so StopBits2 is ordinal 1.
    public static final int STOP_BITS_1 = 0;
    public static final int STOP_BITS_2 = 1;


    public static final BStopBits StopBits1  = new BStopBits( STOP_BITS_1 );
    public static final BStopBits StopBits2  = new BStopBits( STOP_BITS_2 );

    public static BStopBits make(int ordinal) {
        return (BStopBits)StopBits1.getRange().get(ordinal, false);
    }

    public static BStopBits make(String tag) {
        // Resolves a Range name such as StopBits1 to its shared instance.
        return (BStopBits)StopBits1.getRange().get(tag);
    }

    private BStopBits(int ordinal) {
        super(ordinal);
    }

    public static final BStopBits DEFAULT = StopBits1;

    public Type getType() { return TYPE; }
    // Type registration that getType reports.
    public static final Type TYPE = Sys.loadType(BStopBits.class);
}
