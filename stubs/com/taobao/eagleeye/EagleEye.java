/*
 * Stand-in for outside tracing code that no package registry serves under this name: keeps a
 * thread-local stack of RPC contexts with their user data, and logs one line through slf4j for
 * every finished call.
 */
package com.taobao.eagleeye;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracing calls. Each thread has a current context (or none); a context's parent is the one below
 * it on the stack. startRpc pushes, popRpcContext and rpcClientRecv pop, setRpcContext replaces
 * the top with any context, also one taken from another thread.
 */
public final class EagleEye {

    private static final Logger log = LoggerFactory.getLogger(EagleEye.class);

    private static final ThreadLocal<RpcContext_inner> current = new ThreadLocal<RpcContext_inner>();

    private EagleEye() {
    }

    /** The top of this thread's stack, or null. */
    public static RpcContext_inner getRpcContext() {
        return current.get();
    }

    /**
     * Makes ctx (a RpcContext_inner or null) this thread's current context; its parents become
     * the rest of the stack. Anything else than a RpcContext_inner counts as null.
     */
    public static void setRpcContext(Object ctx) {
        if (ctx instanceof RpcContext_inner) {
            current.set((RpcContext_inner) ctx);
        } else {
            current.remove();
        }
    }

    /** Drops the top context; its parent becomes current. */
    public static void popRpcContext() {
        RpcContext_inner ctx = current.get();
        if (ctx != null) {
            setRpcContext(ctx.getParent());
        }
    }

    /** Empties this thread's stack. */
    public static void clearRpcContext() {
        current.remove();
    }

    /** Pushes a context for one call; it shares the user data of its parent. */
    public static void startRpc(String serviceName, String methodName) {
        current.set(new RpcContext_inner(current.get(), serviceName, methodName));
    }

    /** Marks the send time of the current call. */
    public static void rpcClientSend() {
        RpcContext_inner ctx = current.get();
        if (ctx != null) {
            ctx.setSendTime(System.currentTimeMillis());
        }
    }

    /**
     * Finishes the current call: records the result code, logs one line, and pops back to the
     * parent context. Does nothing when there is no current context.
     */
    public static void rpcClientRecv(String resultCode, int rpcType, String appendMsg) {
        RpcContext_inner ctx = current.get();
        if (ctx == null) {
            return;
        }
        ctx.setResultCode(resultCode);
        long elapsed = System.currentTimeMillis() - ctx.getStartTime();
        log.info("rpc|{}|{}|{}|{}|{}|{}ms", ctx.getServiceName(), ctx.getMethodName(), resultCode,
                rpcType, appendMsg, elapsed);
        setRpcContext(ctx.getParent());
    }

    /** User data of the current context, or null. */
    public static String getUserData(String key) {
        RpcContext_inner ctx = current.get();
        if (ctx == null || key == null) {
            return null;
        }
        return ctx.getUserDataMap().get(key);
    }

    /**
     * Sets user data on the current context, creating a root context when there is none. A null
     * value removes the key.
     */
    public static void putUserData(String key, String value) {
        if (key == null) {
            return;
        }
        RpcContext_inner ctx = current.get();
        if (ctx == null) {
            ctx = new RpcContext_inner();
            current.set(ctx);
        }
        if (value == null) {
            ctx.getUserDataMap().remove(key);
        } else {
            ctx.getUserDataMap().put(key, value);
        }
    }
}
