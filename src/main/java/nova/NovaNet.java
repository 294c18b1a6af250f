package nova;

import app.codes.NovaValue;

/** Fields of the router's network settings. Codes in NovaValue's scheme. */
public final class NovaNet {

    private NovaNet() {
    }

    /** The modem settings (path 20,107): the wired and the wireless interface the modem uses. */
    public static final class ModemSettings {

        private ModemSettings() {
        }

        public static final NovaValue.U32Value WIRED = new NovaValue.U32Value(1);
        public static final NovaValue.U32Value WIRELESS = new NovaValue.U32Value(2);
    }
}
