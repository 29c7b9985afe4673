/*
 * Future that reports its outcome to EagleEye tracing before it completes normally.
 * storeEagleEyeContext captures the caller's RPC context and pops it. The first of setResult or
 * setException then works out a numeric result code, reinstates the captured context to record the
 * client receive, and completes the base future. Finally it puts back whatever context the
 * completing thread had.
 */
package com.taobao.tair.async;

import com.taobao.eagleeye.EagleEye;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.packet.BasePacket;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EagleEyeFuture<T> extends TairFutureImp<T> {
	private static final Logger log = LoggerFactory.getLogger(EagleEyeFuture.class);
	Object ctx;
	int ns;
	/**
	 * Shared by setResult and setException, so only the first completion of either kind is traced
	 * and delivered; later calls return without effect.
	 */
	private AtomicBoolean isSetEagleEyeAttribute = new AtomicBoolean(false);

	public EagleEyeFuture(int timeout, int ns) {
		super(timeout);
		this.ns = ns;
	}

	public void storeEagleEyeContext() {
		this.ctx = EagleEye.getRpcContext();
		EagleEye.popRpcContext();
	}

	private void endEagleEyeContext(Object result) {
		// Stays UNKNOW for null, for unrecognised types and for exceptions other than
		// TairErrorCodeException.
		int rc = ResultCode.UNKNOW.getCode();

		if (result instanceof BasePacket) {
			rc = ((BasePacket) result).getResultCode();
		} else if (result instanceof ResultCode) {
			rc = ((ResultCode) result).getCode();
		} else if (result instanceof Result) {
			rc = ((Result) result).getRc().getCode();
		} else if (result instanceof Exception) { 
			if(result instanceof TairErrorCodeException) {
				rc = ((TairErrorCodeException) result).getResultCode().getCode();
			} else {
				log.error("EagleEyeFuture.endEagleEyeContext unexpect Exception " + result);
			}
		} else {
			log.error("EagleEyeFuture.endEagleEyeContext unknow result " + result);
		}

		// ctx is null unless storeEagleEyeContext ran before completion.
		EagleEye.setRpcContext(ctx);
		EagleEye.rpcClientRecv(String.valueOf(rc), 5, String.valueOf(ns));
	}

	@Override
	public void setResult(T result) {
		if(!isSetEagleEyeAttribute.compareAndSet(false, true)) {
			return;
		}
		Object oldCtx = EagleEye.getRpcContext();
		try {
			endEagleEyeContext(result);
			super.setResult(result);
		} finally {
			EagleEye.setRpcContext(oldCtx);
		}
	}

	@Override
	public void setException(Exception exception) {
		if(!isSetEagleEyeAttribute.compareAndSet(false, true)) {
			return;
		}
		Object oldCtx = EagleEye.getRpcContext();
		try {
			endEagleEyeContext(exception);
			super.setException(exception);
		} finally {
			EagleEye.setRpcContext(oldCtx);
		}
	}

}
