/*
 * Defines the fixed set of baud-rate choices as a Niagara frozen enum, with one shared instance
 * per rate. Ordinals are list positions, not speeds, and make looks up an instance by ordinal or
 * by tag.
 */
package com.gc5.iSMA_Modbus_Tunnel.SerialPortParameters;

import javax.baja.nre.annotations.NiagaraEnum;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.annotations.Range;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Enumeration containing all possible baudrates
 */
@NiagaraType
@NiagaraEnum(range = {
        @Range("Baud_2400"),
        @Range("Baud_4800"),
        @Range("Baud_9600"),
        @Range("Baud_19200"),
        @Range("Baud_38400"),
        @Range("Baud_57600"),
        @Range("Baud_76800"),
        @Range("Baud_115200")
},
        defaultValue = "Baud_115200"
)
public final class BBaudrate extends BFrozenEnum {

    // Ordinals must follow the order of the Range annotation, so Baud_9600 is ordinal 2, not 9600.
    public static final int BAUD_2400 = 0;
    public static final int BAUD_4800 = 1;
    public static final int BAUD_9600 = 2;
    public static final int BAUD_19200 = 3;
    public static final int BAUD_38400 = 4;
    public static final int BAUD_57600 = 5;
    public static final int BAUD_76800 = 6;
    public static final int BAUD_115200 = 7;

    public static final BBaudrate Baud_2400  = new BBaudrate( BAUD_2400 );
    public static final BBaudrate Baud_4800  = new BBaudrate( BAUD_4800 );
    public static final BBaudrate Baud_9600  = new BBaudrate( BAUD_9600 );
    public static final BBaudrate Baud_19200  = new BBaudrate( BAUD_19200 );
    public static final BBaudrate Baud_38400  = new BBaudrate( BAUD_38400 );
    public static final BBaudrate Baud_57600  = new BBaudrate( BAUD_57600 );
    public static final BBaudrate Baud_76800  = new BBaudrate( BAUD_76800 );
    public static final BBaudrate Baud_115200  = new BBaudrate( BAUD_115200 );

    public static BBaudrate make(int ordinal) {
        // Resolves through the shared range, so an ordinal maps back to the same constant
        // instance.
        return (BBaudrate)Baud_2400.getRange().get(ordinal, false);
    }

    public static BBaudrate make(String tag)
    {
        // The tag must match a Range name, so Baud_19200 gives ordinal 3.
        return (BBaudrate)Baud_2400.getRange().get(tag);
    }

    private BBaudrate(int ordinal)
    {
        super(ordinal);
    }

    // Matches the annotation default of 115200.
    public static final BBaudrate DEFAULT = Baud_115200;

    public Type getType() { return TYPE; }
    // Registers the class with the Niagara type system; getType reports it for every instance.
    public static final Type TYPE = Sys.loadType(BBaudrate.class);
}
