/*
 * Sends encoded request packets to one server over a lazily opened Netty connection and routes
 * each reply back to the listener registered for it. send patches a fresh id into a copy of the
 * packet, records the listener with the caller's tracing context in pending, connects or reuses
 * the connection, writes, and schedules a timeout. The reply handler, the timeout task and
 * connection failures all finish a request by removing its id from pending, so whichever comes
 * first calls the listener and the others find nothing. All clients share one static event loop
 * group.
 */
package com.taobao.tair.comm;

import com.taobao.eagleeye.EagleEye;
import com.taobao.tair.NetTrafficStatistic;
import com.taobao.tair.ResultCode;
import com.taobao.tair.comm.spi.EventLoopGroupFactory;
import com.taobao.tair.etc.TairUtil;
import com.taobao.tair.packet.BasePacket;
import com.taobao.tair.packet.MReturnPacket;
import com.taobao.tair.packet.ResponseGetGroupPacket;
import com.taobao.tair.packet.ResponseGetPacket;
import com.taobao.tair.packet.ResponseIncDecBoundedPacket;
import com.taobao.tair.packet.ResponsePrefixGetsPacket;
import com.taobao.tair.packet.ResponsePrefixIncDecBoundedPacket;
import com.taobao.tair.packet.ResponseSimplePrefixGetsPacket;
import com.taobao.tair.packet.ResponseStatisticsPacket;
import com.taobao.tair.packet.ReturnPacket;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteBuffer;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One connection to one server. Requests get a channel id, the reply with that id completes them;
 * a request without a reply fails with TIMEOUT, a lost connection with CONNERROR and a reply that
 * cannot be decoded with SERIALIZEERROR. Replies are decoded on the I/O thread, under the tracing
 * context the request was sent with, and the listener also runs there.
 */
public class TairClient {
    public enum SERVER_TYPE {
        DATA_SERVER, CONFIG_SERVER
    }

    /** Receives the decoded reply of one request, or the code it failed with. */
    public interface ResponseListener {
        void responseReceived(BasePacket packet);

        void exceptionCaught(ResultCode resultCode);
    }

    /** A sent request's listener and the tracing context it was sent with. */
    private static final class PendingRequest {
        final ResponseListener listener;
        final Object context;

        PendingRequest(ResponseListener listener, Object context) {
            this.listener = listener;
            this.context = context;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(TairClient.class);
    /**
     * Shared by every TairClient and created once in getWorkerGroup; close does not shut it down.
     */
    private static NioEventLoopGroup workerGroup;

    private final long serverId;
    private final Transcoder transcoder;
    private final Bootstrap bootstrap;
    /**
     * Ids count from 1 per client; a reply is matched by the id written at offset 4 of its
     * request.
     */
    private final AtomicInteger chid = new AtomicInteger();
    /**
     * Removal from this map is what grants the right to call a listener, which keeps each listener
     * to a single call.
     */
    private final ConcurrentHashMap<Integer, PendingRequest> pending = new ConcurrentHashMap<Integer, PendingRequest>();
    /**
     * Read and replaced only inside synchronized connect and close.
     */
    private ChannelFuture connectFuture;

    public TairClient(long serverId, Transcoder transcoder, int connectTimeout) {
        this.serverId = serverId;
        this.transcoder = transcoder;
        this.bootstrap = new Bootstrap().group(getWorkerGroup()).channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Frames are cut by the 4-byte body length at offset 12, after flag, id
                        // and pcode, so a frame is 16 header bytes plus the body; frames over 64
                        // << 20 = 67108864 bytes are rejected.
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(64 << 20, 12, 4),
                                new ReplyHandler());
                    }
                });
    }

    /**
     * The group of the registered EventLoopGroupFactory with the highest priority.
     */
    static synchronized NioEventLoopGroup getWorkerGroup() {
        // Synchronized, so concurrent first calls still build one group. With equal priorities the
        // strict greater-than keeps the factory found first, and without any registered factory
        // the default factory is used.
        if (workerGroup == null) {
            EventLoopGroupFactory chosen = null;
            for (EventLoopGroupFactory f : ServiceLoader.load(EventLoopGroupFactory.class)) {
                if (chosen == null || f.priority() > chosen.priority()) {
                    chosen = f;
                }
            }
            workerGroup = (chosen != null ? chosen : new DefaultEventLoopGroupFactory()).newWorker();
        }
        return workerGroup;
    }

    private synchronized ChannelFuture connect() {
        ChannelFuture cf = connectFuture;
        // A new attempt starts when there was none, when the last one finished unsuccessfully, or
        // when its channel is no longer active; an attempt still in progress is shared by
        // concurrent sends.
        if (cf == null || (cf.isDone() && (!cf.isSuccess() || !cf.channel().isActive()))) {
            String address = TairUtil.idToAddress(serverId);
            // Splits at the last colon, so "host:5191" yields host "host" and port 5191.
            int colon = address.lastIndexOf(':');
            cf = bootstrap.connect(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            connectFuture = cf;
        }
        return cf;
    }

    /**
     * Sends an encoded packet; the listener is called once, on an I/O thread.
     */
    public void send(BasePacket packet, int timeout, ResponseListener listener) {
        // This failure is reported on the calling thread before send returns, not on an I/O
        // thread.
        if (packet.getByteBuffer() == null) {
            listener.exceptionCaught(ResultCode.SERIALIZEERROR);
            return;
        }
        final int id = chid.incrementAndGet();
        // duplicate leaves the packet's own buffer position untouched, and the copy lets each send
        // carry its own id without changing the packet.
        final ByteBuf buf = Unpooled.copiedBuffer(packet.getByteBuffer().duplicate());
        buf.setInt(4, id);
        final int size = buf.readableBytes();
        // Registered before connecting so that a failure or reply arriving on the I/O thread can
        // already find it; the tracing context is captured on the calling thread.
        pending.put(id, new PendingRequest(listener, EagleEye.getRpcContext()));
        final ChannelFuture cf = connect();
        cf.addListener(f -> {
            if (!f.isSuccess()) {
                // The buffer is freed here because it was never handed to a write.
                buf.release();
                fail(id, ResultCode.CONNERROR);
                return;
            }
            cf.channel().writeAndFlush(buf).addListener(w -> {
                if (w.isSuccess()) {
                    // Only bytes actually written are counted.
                    NetTrafficStatistic.addUp(size);
                } else {
                    fail(id, ResultCode.CONNERROR);
                }
            });
        });
        // The timeout is scheduled for every request and counts from send, including connect time;
        // once a reply has removed the entry, this task does nothing.
        workerGroup.schedule(() -> fail(id, ResultCode.TIMEOUT), timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Remove first, then notify: a second fail for the same id, or a late reply, finds no entry.
     */
    private void fail(int id, ResultCode rc) {
        PendingRequest request = pending.remove(id);
        if (request != null) {
            request.listener.exceptionCaught(rc);
        }
    }

    /**
     * Closing the channel makes channelInactive fail every pending request with CONNERROR; the
     * next send reconnects because the channel is no longer active.
     */
    public synchronized void close() {
        if (connectFuture != null) {
            connectFuture.channel().close();
        }
    }

    /**
     * An unknown pcode yields null, which then throws inside the decode try of channelRead0 and
     * reaches the listener as SERIALIZEERROR.
     */
    static BasePacket createReply(int pcode, Transcoder transcoder) {
        switch (pcode) {
        case 101: return new ReturnPacket(transcoder);
        case 102: return new ResponseGetPacket(transcoder);
        case 103: return new MReturnPacket(transcoder);
        case 105: return new ResponseIncDecBoundedPacket(transcoder);
        case 127: return new ResponsePrefixIncDecBoundedPacket(transcoder);
        case 130: return new ResponsePrefixGetsPacket(transcoder);
        case 137: return new ResponseSimplePrefixGetsPacket(transcoder);
        case 1003: return new ResponseGetGroupPacket(transcoder);
        case 1005: return new ResponseStatisticsPacket(transcoder);
        default: return null;
        }
    }

    class ReplyHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
            // Counts the whole frame, header included.
            NetTrafficStatistic.addDown(frame.readableBytes());
            // The fields are read in header order: flag, id, pcode, body length, body.
            frame.readInt(); // flag
            int id = frame.readInt();
            int pcode = frame.readInt();
            byte[] body = new byte[frame.readInt()];
            frame.readBytes(body);
            // Removed before decoding so the timeout task can no longer fire for this request.
            PendingRequest request = pending.remove(id);
            if (request == null) {
                return; // already timed out
            }
            ResponseListener listener = request.listener;
            BasePacket packet = createReply(pcode, transcoder);
            // The I/O thread's own context is saved and put back in finally, so the request's
            // context applies only while decoding, also when decoding throws.
            Object ioContext = EagleEye.getRpcContext();
            EagleEye.setRpcContext(request.context); // keys come back as PressiveTestController.switchKey sent them
            try {
                packet.setByteBuffer(ByteBuffer.wrap(body));
                packet.decode();
            } catch (Exception e) {
                log.error("decode reply of pcode " + pcode + " failed: " + e);
                listener.exceptionCaught(ResultCode.SERIALIZEERROR);
                return;
            } finally {
                EagleEye.setRpcContext(ioContext);
            }
            // Called outside the try, so an exception thrown by the listener is not turned into
            // SERIALIZEERROR.
            listener.responseReceived(packet);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // fail removes entries during the loop, which the concurrent map allows; requests
            // added meanwhile may or may not be seen here.
            for (Integer id : pending.keySet()) {
                fail(id, ResultCode.CONNERROR);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("connection to " + TairUtil.idToAddress(serverId) + " failed: " + cause);
            // Closing leads to channelInactive, which fails the pending requests.
            ctx.close();
        }
    }
}
