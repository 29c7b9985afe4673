/*
 * Unchecked exception carrying a ResultCode, which EagleEyeFuture and TairFutureImp read to report
 * failures.
 */
package com.taobao.tair.async;

import com.taobao.tair.ResultCode;

public class TairErrorCodeException extends RuntimeException {
	private ResultCode resultCode;
	public TairErrorCodeException(ResultCode resultCode) {
		this.resultCode = resultCode;
	}
	public ResultCode getResultCode() {
		return resultCode;
	}
}
