/*
 * Keeps per-thread call-tracking state in a ThreadLocal: whether a call has started, whether it
 * was sent, a custom group and a result code. Each static accessor goes through get(), which
 * creates the thread's instance on first use. Because of that, the null checks in the accessors
 * never take their fallback branch. The result code starts as ERROR_BEFORE_SEND until a caller
 * records another one.
 */
package com.taobao.tair;

/**
 * 
 * 基于ThreadLocal，支持请求的状态跟踪
 * 
 */
public class EagleEyeState {
	public static ThreadLocal<EagleEyeState> local = new ThreadLocal<EagleEyeState>();

	private boolean isStartCall = false;// 是否已进入调用
	private boolean isSendCall = false;// 是否已发送
	private String customGroup;
	private ResultCode code = ResultCode.ERROR_BEFORE_SEND;

	/**
	 * Lazily creates and binds a fresh instance for the calling thread, so it never returns null.
	 */
	public static EagleEyeState get() {
		EagleEyeState state = local.get();
		if (state == null) {
			state = new EagleEyeState();
			local.set(state);
		}
		return state;
	}

	public static ResultCode getResultCode() {
		EagleEyeState state = get();
		if (state != null) {
			return state.code;
		}
		return ResultCode.ERROR_BEFORE_SEND;
	}

	public static boolean setResultCode(ResultCode code) {
		EagleEyeState state = get();
		if (state != null) {
			state.code = code;
			return true;
		}
		return false;
	}

	public static boolean isStartCall() {
		EagleEyeState state = get();
		return state != null ? state.isStartCall : false;
	}

	public static void setCustomGroup(String customGroup) {
		EagleEyeState state = get();
		state.customGroup = customGroup;
	}

	public static String getCustomGroup() {
		EagleEyeState state = get();
		return state.customGroup;
	}

	public static boolean isSendCall() {
		EagleEyeState state = get();
		return state != null ? state.isSendCall : false;
	}

	public static void setStart(boolean b) {
		EagleEyeState state = get();
		if (state != null)
			state.isStartCall = b;
	}

	public static void setSend(boolean b) {
		EagleEyeState state = get();
		if (state != null) {
			state.isSendCall = b;
		}
	}

}
