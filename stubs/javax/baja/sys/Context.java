// Stand-in for the Niagara framework host API: only the members this module calls.
package javax.baja.sys;

public interface Context {
}
