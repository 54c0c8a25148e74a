/*
 * Pairs a name with a one-byte code in a serializable holder whose fields are final.
 */
package utils;

import java.io.Serializable;

/** Parell nom → codi (byte). */
public class NamedCode implements Serializable {
    public final String name;
    public final byte   code;
    public NamedCode(String name, byte code) { this.name = name; this.code = code; }
}
