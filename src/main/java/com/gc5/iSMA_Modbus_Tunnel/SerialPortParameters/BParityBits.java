/*
 * Niagara frozen enum for the parity choices none, even and odd. It can be resolved by ordinal or
 * tag and defaults to None.
 */
package com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Enumeration containing all possible Parity_Bit configurations
 */
@NiagaraType
@NiagaraEnum(range = {
        @Range("None"),
        @Range("Even"),
        @Range("Odd")
},
        defaultValue = "None"
)
public final class BParityBits extends BFrozenEnum
{
    // Ordinal order is None, Even, Odd and must match the Range list, so Odd is 2.
    public static final int NONE = 0;
    public static final int EVEN = 1;
    public static final int ODD = 2;

    public static final BParityBits None  = new BParityBits( NONE );
    public static final BParityBits Even  = new BParityBits( EVEN );
    public static final BParityBits Odd  = new BParityBits( ODD );

    public static BParityBits make(int ordinal) {
        return (BParityBits)None.getRange().get(ordinal, false);
    }

    public static BParityBits make(String tag) {
        // Tags are the Range names, so Even resolves to ordinal 1.
        return (BParityBits)None.getRange().get(tag);
    }

    private BParityBits(int ordinal) {
        super(ordinal);
    }

    // Matches the annotation default.
    public static final BParityBits DEFAULT = None;

    public Type getType() { return TYPE; }
    // Type registration that getType returns for every constant.
    public static final Type TYPE = Sys.loadType(BParityBits.class);
}
