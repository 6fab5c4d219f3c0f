// Stand-in for LDLib2's RPCPacketDistributor: in-process dispatch to the @RPCPacket methods found by annotation.
package com.lowdragmc.lowdraglib2.networking.rpc;

import com.lowdragmc.lowdraglib2.syncdata.rpc.RPCSender;
import com.lowdragmc.lowdraglib2.utils.AnnotationScanner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * No sockets: client and server share the process. The host sets {@link #localClientPlayer} (the
 * server-side player of the in-process client) and the executors of the two threads. Tag arguments
 * are copied, as a wire would.
 */
public final class RPCPacketDistributor {
    public static volatile Supplier<ServerPlayer> localClientPlayer = () -> null;
    public static volatile Executor serverExecutor = Runnable::run;
    public static volatile Executor clientExecutor = Runnable::run;
    private static Map<String, Method> handlers;

    /** Client to server; dropped when no client is connected. */
    public static void rpcToServer(String id, Object... args) {
        ServerPlayer player = localClientPlayer.get();
        if (player == null) return;
        Object[] copy = copy(args);
        serverExecutor.execute(() -> dispatch(id, RPCSender.ofPlayer(player), copy));
    }

    /** Server to one player; only the in-process client's player has a client to receive it. */
    public static void rpcToPlayer(ServerPlayer player, String id, Object... args) {
        if (player == null || player != localClientPlayer.get()) return;
        Object[] copy = copy(args);
        clientExecutor.execute(() -> dispatch(id, RPCSender.ofServer(), copy));
    }

    public static void dispatch(String id, RPCSender sender, Object... args) {
        Method method = handlers().get(id);
        if (method == null) throw new IllegalArgumentException("Unknown RPC: " + id);
        Object[] full = new Object[args.length + 1];
        full[0] = sender;
        System.arraycopy(args, 0, full, 1, args.length);
        try {
            method.invoke(null, full);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(e.getCause());
        }
    }

    private static synchronized Map<String, Method> handlers() {
        if (handlers == null) {
            var found = new HashMap<String, Method>();
            for (Method method : AnnotationScanner.methodsWith(RPCPacket.class)) {
                if (!Modifier.isStatic(method.getModifiers())) continue;
                if (found.put(method.getAnnotation(RPCPacket.class).value(), method) != null)
                    throw new IllegalStateException("Duplicate RPC id: " + method.getAnnotation(RPCPacket.class).value());
            }
            handlers = found;
        }
        return handlers;
    }

    private static Object[] copy(Object[] args) {
        Object[] copy = args.clone();
        for (int i = 0; i < copy.length; i++) if (copy[i] instanceof Tag tag) copy[i] = tag.copy();
        return copy;
    }
}
