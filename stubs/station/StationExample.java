// Stand-in for the Niagara station: does the host's part for the tunnels and no more.
package station;

import com.gc5.iSMA_Modbus_Tunnel.BIsmaModbusTunnel;
import com.tridium.nre.firewall.IpProtocol;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.baja.firewall.BServerPort;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

/**
 * Usage: {@code StationExample "port=1502,portCOM=COM1,baudRate=Baud_9600" ...}, one argument per
 * tunnel. Each line of standard input, {@code N property=value}, sets a property on tunnel N (an
 * empty line only prints); the statuses are printed after each line. End of input stops the tunnels.
 */
public final class StationExample {
    private StationExample() {
    }

    public static void main(String[] args) throws Exception {
        Sys.addService(new BLocalSerialService());
        List<BIsmaModbusTunnel> tunnels = new ArrayList<>();
        for (String settings : args) {
            tunnels.add(createTunnel(settings));
        }
        for (BIsmaModbusTunnel tunnel : tunnels) {
            tunnel.start();
        }
        printStatuses(tunnels);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] parts = line.trim().split("\\s+", 2);
            try {
                if (parts.length == 2) {
                    set(tunnels.get(Integer.parseInt(parts[0])), parts[1]);
                }
            } catch (Exception ex) {
                System.out.println("Not applied: " + line + " (" + ex + ")");
            }
            printStatuses(tunnels);
        }

        for (BIsmaModbusTunnel tunnel : tunnels) {
            tunnel.stop();
        }
    }

    /** Creates a tunnel from a comma-separated list of property=value. */
    public static BIsmaModbusTunnel createTunnel(String settings) throws ReflectiveOperationException {
        BIsmaModbusTunnel tunnel = new BIsmaModbusTunnel();
        for (String assignment : settings.split(",")) {
            set(tunnel, assignment);
        }
        return tunnel;
    }

    /**
     * Sets one property=value as the station's property sheet does: by the property's name, with
     * the value read as the property's own type (an enum by its tag, the port by its number).
     */
    public static void set(BComponent component, String assignment) throws ReflectiveOperationException {
        String[] pair = assignment.split("=", 2);
        Property property = (Property) component.getClass().getField(pair[0].trim()).get(null);
        Object current = component.get(property);
        String text = pair[1].trim();
        Object value = text;
        if (current instanceof Boolean) {
            value = Boolean.parseBoolean(text);
        } else if (current instanceof Integer) {
            value = Integer.parseInt(text);
        } else if (current instanceof BFrozenEnum) {
            value = ((BFrozenEnum) current).getRange().get(text);
        } else if (current instanceof BServerPort) {
            value = new BServerPort(Integer.parseInt(text), IpProtocol.TCP);
        }
        component.set(property, value, null);
    }

    private static void printStatuses(List<BIsmaModbusTunnel> tunnels) {
        for (int i = 0; i < tunnels.size(); i++) {
            BIsmaModbusTunnel tunnel = tunnels.get(i);
            System.out.println(i + ": " + tunnel.getStatus() + " " + tunnel.getFaultCause());
        }
    }
}
