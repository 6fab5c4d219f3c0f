// Stand-in for LDLib2's @RPCPacket: marks a static method (first parameter RPCSender) as the handler of an RPC id.
package com.lowdragmc.lowdraglib2.networking.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RPCPacket {
    /** RPC id ({@code namespace:path}). */
    String value();
}
