/*
 * Client exception carrying only a message, used for decode failures in asynchronous result
 * handling.
 */
package com.taobao.tair.etc;

/**
 * 异步接口中ResultPacket.decode出现异常则抛一个新异常.
 * 由于decode内层还有decodetranscoder.decode,所以过来已为TairAsyncDecodeError或TairDecodeException.
 * 递归解决.
 * 
 *
 *
 */
public class TairAsyncDecodeError extends TairClientException {
    private static final long serialVersionUID = -1176054012941855847L;

    public TairAsyncDecodeError(String message) {
        super(message);
    }

}
