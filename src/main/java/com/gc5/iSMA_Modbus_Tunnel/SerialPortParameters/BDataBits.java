/*
 * Niagara frozen enum offering seven or eight data bits, with lookups by ordinal or tag and eight
 * as the default.
 */
package com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Enumeration containing all possible number of dataBits
 */
@NiagaraType
@NiagaraEnum(range = {
        @Range("DataBits7"),
        @Range("DataBits8")
        },
        defaultValue = "DataBits8"
)
public final class BDataBits extends BFrozenEnum
{
    // Ordinals are positions, so eight data bits is ordinal 1; keep them aligned with the Range
    // order.
    public static final int DATA_BITS_7 = 0;
    public static final int DATA_BITS_8 = 1;

    public static final BDataBits DataBits7  = new BDataBits( DATA_BITS_7 );
    public static final BDataBits DataBits8  = new BDataBits( DATA_BITS_8 );

    public static BDataBits make(int ordinal) {
        return (BDataBits)DataBits7.getRange().get(ordinal, false);
    }

    public static BDataBits make(String tag) {
        // Tag lookup uses the Range names, so DataBits7 resolves to ordinal 0.
        return (BDataBits)DataBits7.getRange().get(tag);
    }

    private BDataBits(int ordinal) {
        super(ordinal);
    }

    public static final BDataBits DEFAULT = DataBits8;

    public Type getType() { return TYPE; }
    // Type registration that getType returns.
    public static final Type TYPE = Sys.loadType(BDataBits.class);
}
