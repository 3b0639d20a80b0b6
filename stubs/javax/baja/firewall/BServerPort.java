// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.firewall;

import com.tridium.nre.firewall.IpProtocol;

/** A server port number; this stand-in binds to every interface and speaks TCP only. */
public final class BServerPort {
    private final int bindingPort;

    public BServerPort(int bindingPort, IpProtocol protocol) {
        this.bindingPort = bindingPort;
    }

    public int getBindingPort() {
        return bindingPort;
    }

    public boolean getBindToLoopback() {
        return false;
    }
}
