/*
 * Lock-and-condition future with one optional listener. A completing thread stores the result or
 * exception, sets done and wakes waiters under the lock. It then runs the listener at most once:
 * on a per-future executor, on the shared static one, or inline. getWithException waits up to the
 * timeout and turns an unfinished wait into a TIMEOUT error.
 */
package com.taobao.tair.async;

import com.taobao.eagleeye.EagleEye;
import com.taobao.eagleeye.RpcContext_inner;
import com.taobao.tair.ResultCode;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TairFutureImp<T> implements TairFuture<T> {
	private static final Logger log = LoggerFactory.getLogger(TairFutureImp.class);
	/**
	 * Static, so one setting serves every future that has no executor of its own; if both are
	 * null, listeners run on the completing thread.
	 */
	private static Executor callbackExecutor;
	public static void setCallbackExecutor(Executor callbackExecutor) {
		TairFutureImp.callbackExecutor = callbackExecutor;
	}
	protected int timeout;
	protected T result;

	protected Exception errorCodeException;
	protected volatile TairFutureListener listener;

	protected ReentrantLock lock = new ReentrantLock();
	protected Condition cond = lock.newCondition();
	
	protected volatile boolean done;
	protected AtomicBoolean isCallback = new AtomicBoolean(false);
	protected Executor onceCallbackExecutor;

	public TairFutureImp(int timeout) {
		this.done = false;
		this.timeout = timeout;

	}

	public boolean isDone() {
		return done;
	}

	protected void innerWait(long timeout, TimeUnit unit) throws InterruptedException {
		try {
			lock.lock();
			// done is checked under the lock, and completion sets done before taking the lock to
			// signal, so a waiter cannot miss the signal between this check and await.
			if(!isDone()) {
				// A timeout of 0 waits with no limit; only one await is made, so callers must
				// re-check done afterwards.
				if(timeout == 0) {
					cond.await();
				} else {
					cond.await(timeout, unit);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	protected void innerNotifyAll() {
		try {
			lock.lock();
			cond.signalAll();
		} finally {
			lock.unlock();
		}
	}

	protected void callback() {
		if(listener != null && isCallback.compareAndSet(false, true)) {
			// The completing thread's EagleEye context is installed on the pool thread around the
			// listener, then cleared.
			final RpcContext_inner rpcContext = EagleEye.getRpcContext();
			final Executor callbackExecutor = onceCallbackExecutor != null ? onceCallbackExecutor : TairFutureImp.callbackExecutor;
			if(callbackExecutor != null) {
				try {
					callbackExecutor.execute(new Runnable() {
						TairFutureListener innerListener = listener;
						@Override
						public void run() {
							try {
								EagleEye.setRpcContext(rpcContext);
								innerListener.operationComplete(TairFutureImp.this);
							} finally {
								EagleEye.clearRpcContext();
							}
						}
					});
				} catch (RejectedExecutionException re) {
					log.error("TairFutureImp.callback thread pool full");
					// On rejection the listener runs inline, and this error replaces any stored
					// result, so getWithException then throws CALLBACK_THREADPOOL_FULL.
					errorCodeException = new TairErrorCodeException(ResultCode.CALLBACK_THREADPOOL_FULL);
					listener.operationComplete(TairFutureImp.this);
				} catch(Exception e) {
					// Other failures are only logged; isCallback is already true, so the listener
					// never runs.
					log.error("TairFutureImp.callback fail", e);
				}
			} else {
				listener.operationComplete(TairFutureImp.this);
			}
		}
	}

	@Override
	public T get() {
		throw new UnsupportedOperationException();
	}

	public T getWithException() throws Exception {
		try {
			innerWait(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			//use done indicate timeout
		}

		// An interrupt and an elapsed timeout both end up here, and done alone decides: with
		// timeout 100 and no completion by then, TIMEOUT is thrown.
		if(!isDone()){
			throw new TairErrorCodeException(ResultCode.TIMEOUT);
		}
		
		if(errorCodeException != null) {
			throw errorCodeException;
		} else {
			return result;
		}
	}

	public TairFuture<T> addListener(TairFutureListener<? super T> listener, Executor executor) {
		this.onceCallbackExecutor = executor;
		return this.addListener(listener);
	}
	
	@Override
	public TairFuture<T> addListener(TairFutureListener<? super T> listener) {
		this.listener = listener;
		// isCallback makes this path and callback() exclusive, so a listener added after
		// completion runs once on the caller's thread. A later addListener only replaces the
		// field.
		if(isDone() && isCallback.compareAndSet(false, true)) {
			listener.operationComplete(this);
		}
		return this;
	}

	
	public void setResult(T result) {
            this.result = result;
	    done = true;
	    innerNotifyAll();

            callback();
	}

	public void setException(Exception exception) {
		this.errorCodeException = exception;
		done = true;
		innerNotifyAll();
		
		callback();
	}
}
