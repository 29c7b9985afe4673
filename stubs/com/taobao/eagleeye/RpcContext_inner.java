/*
 * Stand-in for outside tracing code that no package registry serves under this name: one RPC
 * context of the EagleEye stand-in (names, times, result code, a link to its parent and the user
 * data that it shares with its parent).
 */
package com.taobao.eagleeye;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One traced call, or a root context that only carries user data. Contexts form a stack through
 * their parent links; see {@link EagleEye}.
 */
public class RpcContext_inner {

    private final RpcContext_inner parent;
    private final String serviceName;
    private final String methodName;
    private final long startTime;
    private volatile long sendTime;
    private volatile String resultCode;
    /** Shared with the parent, so user data set before a call is seen during it and after. */
    private final Map<String, String> userData;

    /** A root context with empty user data and no call. */
    RpcContext_inner() {
        this(null, null, null);
    }

    /** A child of parent (which may be null) for one call, started now. */
    RpcContext_inner(RpcContext_inner parent, String serviceName, String methodName) {
        this.parent = parent;
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.startTime = System.currentTimeMillis();
        this.userData = parent != null ? parent.userData : new ConcurrentHashMap<String, String>();
    }

    public RpcContext_inner getParent() {
        return parent;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public long getStartTime() {
        return startTime;
    }

    /** 0 until rpcClientSend. */
    public long getSendTime() {
        return sendTime;
    }

    void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    /** null until rpcClientRecv. */
    public String getResultCode() {
        return resultCode;
    }

    void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /** The live user-data map (shared along the parent chain). */
    public Map<String, String> getUserDataMap() {
        return userData;
    }

    @Override
    public String toString() {
        return "RpcContext_inner[" + serviceName + "." + methodName + ", rc=" + resultCode + "]";
    }
}
