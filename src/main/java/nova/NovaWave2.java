package nova;

import app.codes.NovaValue;

/** Fields of a wireless or LTE interface object (path 20,0). Codes in NovaValue's scheme. */
public final class NovaWave2 {

    private NovaWave2() {
    }

    /** 0 when the interface sets itself up. */
    public static final NovaValue.U32Value MODE = new NovaValue.U32Value(0x10010);
    /** The MAC address of the physical interface, as its 6 bytes. */
    public static final NovaValue.RawValue IFACE_PHYMACADDR = new NovaValue.RawValue(0x10011);
}
