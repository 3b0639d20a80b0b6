// Stand-in for the Niagara framework host API: only the members this module calls.
package com.tridium.nre.firewall;

public enum IpProtocol {
    TCP
}
