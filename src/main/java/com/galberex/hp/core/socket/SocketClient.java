/*
 * Keeps one TCP client connection to a host and port through Apache MINA, reports connection
 * events and incoming text to a SocketCallback, and rebuilds picture data sent over several reads.
 * connect opens the connection on a new thread and retries a bounded number of times; send writes
 * a string; disconnect tears everything down on another thread. Incoming messages are decoded as
 * UTF-8 text unless a text message mentions "picture". That switches the handler to collecting raw
 * bytes until the announced total arrives, and the message after that completes the picture. The
 * collection state lives in instance fields shared across messageReceived calls.
 */
package com.galberex.hp.core.socket;

import com.galberex.hp.core.constant.EventKeys;
import com.galberex.hp.core.helper.FileManager;
import com.galberex.hp.util.Logger;

import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONObject;

public class SocketClient {

    /**
     * The code below uses these methods as follows: onMessage carries the connection failure
     * event, onError carries the success event and ordinary text, and onMessages delivers a
     * finished picture as its closing text plus the saved file path.
     */
    public interface SocketCallback {
        void onMessage(String msg);

        void onError(String error);

        void onMessages(String... messages);

    }

    private IoSession session;
    /**
     * Replaced by each createInstance call and cleared by disconnect.
     */
    private static SocketClient instance;
    private NioSocketConnector connector;
    private ConnectFuture connectFuture;
    private String host;
    private int port;
    private SocketCallback callback;
    /**
     * Counts calls to connect; the retry check below stops reconnecting once it reaches 10.
     */
    private int retryCount = 0;
    /**
     * Non-null while picture bytes are being collected; receivedLength and totalLength track
     * progress against the announced size.
     */
    private ByteBuffer pendingBuffer = null;
    private int receivedLength = 0;
    private int totalLength = 0;

    private SocketClient(String host, int port, SocketCallback callback) {
        this.retryCount = 0;
        this.host = host;
        this.port = port;
        this.callback = callback;
    }

    /**
     * The counter goes up on the caller's thread before the setup thread starts, so each retry is
     * counted even when it fails.
     */
    public void connect() {
        this.retryCount++;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Disposes the connector from an earlier attempt so that retries do not leave old
                // connectors running.
                if (connector != null) {
                    connector.dispose();
                }
                connector = new NioSocketConnector();
                connector.setConnectTimeoutMillis(60 * 1000);
                connector.setConnectTimeoutCheckInterval(10 * 1000);
                connector.getSessionConfig().setReuseAddress(true);
                connector.getFilterChain().addLast("logger", new LoggingFilter());
                // This read buffer size also sets the starting capacity of the picture buffer in
                // messageReceived.
                connector.getSessionConfig().setReadBufferSize(2048);
                connector.setHandler(new SocketMessageHandler());
                connectFuture = connector.connect(new InetSocketAddress(host, port));
                connectFuture.addListener(new IoFutureListener<IoFuture>() {
                    @Override
                    public void operationComplete(IoFuture future) {
                        Logger.checkEnabled("O2obSocketClient", "连接成功");
                        try {
                            // getSession throws when the connect failed, so a failure lands in the
                            // catch below. That catch either retries after 100 ms or, once
                            // retryCount has reached 10, reports SETUP_CLIENT_FAIL.
                            session = future.getSession();
                        } catch (Exception e) {
                            Logger.printThrowable("O2obSocketClient", e);

                            if (retryCount < 10) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e1) {
                                    Logger.printThrowable("O2obSocketClient", e1);
                                }
                                connect();
                            } else {
                                callback.onMessage(EventKeys.SETUP_CLIENT_FAIL);
                            }

                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Always builds a new client and replaces the stored instance; it does not connect, so connect
     * must be called afterwards.
     */
    public static synchronized SocketClient createInstance(String host, int port, SocketCallback callback) {
        Logger.verbose("O2obSocketClient", "newInstance");
        Logger.verbose("O2obSocketClient", "newInstance, mSocketClient == null, new it");
        Logger.verbose("O2obSocketClient", "newInstance, host == " + host);
        instance = new SocketClient(host, port, callback);
        return instance;
    }

    /**
     * Needs the session from a completed connect; obj is sent as its toString text.
     */
    public void send(Object obj) {
        Logger.checkEnabled("O2obSocketClient", "client发送信息" + obj.toString());
        session.write(toIoBuffer(obj.toString()));
    }

    private class SocketMessageHandler extends IoHandlerAdapter {
        public SocketMessageHandler() {

        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            Logger.printThrowable("Exception", cause);
            Logger.checkEnabled("O2obSocketClient", "session已关闭");
            // close(false) lets queued writes flush before closing. Disposing the service stops
            // the connector, and only then is the failure event reported.
            session.close(false);
            session.getService().dispose();
            callback.onMessage(EventKeys.SETUP_CLIENT_FAIL);
        }

        @Override
        public void sessionOpened(IoSession session) {
            // The success event is passed through onError.
            callback.onError(EventKeys.SETUP_CLIENT_SUCCESS);
        }

        @Override
        public void messageReceived(IoSession session, Object message) {
            // The string literal is interned, so this lock is shared with any code that
            // synchronizes on the same literal. It keeps the picture state consistent across
            // concurrent reads.
            synchronized ("O2obSocketClient") {
                String str = "";
                try {
                    if (message instanceof IoBuffer) {
                        IoBuffer ioBuffer = (IoBuffer) message;
                        byte[] bytes = new byte[ioBuffer.limit()];
                        ioBuffer.get(bytes);
                        // Text is decoded only when no picture is being collected; during
                        // collection str stays empty, so the picture test below cannot match raw
                        // bytes.
                        if (pendingBuffer == null) {
                            str = new String(bytes, "utf-8");
                        }
                        /**
                         * 含 picture 的消息给出图片总长度，之后收到的数据直接写入图片缓冲
                         */
                        if (str.contains("picture") && pendingBuffer == null) {
                            // The announcing message must be JSON. A missing totalLength gives 0,
                            // and a parse failure is caught below and leaves collection off.
                            JSONObject jobj = new JSONObject(str);
                            totalLength = jobj.optInt("totalLength", 0);
                            // The buffer starts no larger than one read buffer and grows as data
                            // arrives; for example, totalLength 5000 with a 2048-byte read buffer
                            // starts at 2048.
                            pendingBuffer = ByteBuffer.allocate(Math.min(totalLength, session.getConfig().getReadBufferSize()));
                            receivedLength = 0;
                            Logger.checkEnabled("O2obSocketClient", "字节数组长度:" + totalLength);
                        } else if (pendingBuffer != null) {
                            // Each chunk is added to the count and appended until the count equals
                            // totalLength.
                            if (receivedLength != totalLength) {
                                receivedLength = receivedLength + bytes.length;
                                Logger.checkEnabled("O2obSocketClient", "总长度：" + totalLength + "收到服务机的信息length：" + receivedLength);
                                pendingBuffer = growBuffer(pendingBuffer, bytes.length, totalLength);
                                pendingBuffer.put(bytes);
                            } else {
                                // With the count equal to totalLength, this message is taken as
                                // the closing text, not as picture data. The collected bytes
                                // overwrite photo.jpg in the picture directory.
                                String pictureStr = new String(bytes, "utf-8");
                                Logger.checkEnabled("O2obSocketClient", "收到服务机的信息：" + pictureStr);
                                String photoFilePath = FileManager.getPictureDir() + "/photo.jpg";
                                FileOutputStream fos = new FileOutputStream(photoFilePath);
                                try {
                                    // array() writes the whole backing array, whose capacity
                                    // equals totalLength by the time the received count matches
                                    // it.
                                    fos.write(pendingBuffer.array());
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                                pendingBuffer = null;
                                callback.onMessages(pictureStr, photoFilePath);
                            }
                        } else {
                            callback.onError(str);
                            Logger.checkEnabled("O2obSocketClient", "收到服务机的信息：" + str);
                        }
                    } else {
                        Logger.checkEnabled("O2obSocketClient", "收到服务机的信息：" + message.toString());
                    }

                } catch (Exception e) {
                    Logger.printThrowable("O2obSocketClient", e);
                    // Any error, including a chunk that overflows the capped buffer, drops the
                    // partial picture so that the next message is decoded as text.
                    pendingBuffer = null;
                }

            }
        }

        @Override
        public void sessionClosed(IoSession session) {
            Logger.checkEnabled("O2obSocketClient", "client与:" + session.getRemoteAddress().toString() + "断开连接");
        }

        @Override
        public void sessionCreated(IoSession session) {
            Logger.checkEnabled("O2obSocketClient", "client与:" + session.getRemoteAddress().toString() + "建立连接");
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) {
            Logger.checkEnabled("O2obSocketClient", "IDLE " + session.getIdleCount(status));
        }

    }

    /**
     * Returns the same buffer when the extra bytes fit. Otherwise it allocates max(required, twice
     * the capacity), capped at max, and copies the written bytes over; longs keep the sum and the
     * doubling from overflowing int. Example: position 4096, extra 904, max 5000 gives required
     * 5000 > 4096, so the new capacity is min(5000, max(5000, 8192)) = 5000.
     */
    private static ByteBuffer growBuffer(ByteBuffer buffer, int extra, int max) {
        long required = (long) buffer.position() + extra;
        if (required <= buffer.capacity()) {
            return buffer;
        }
        long newCapacity = Math.min((long) max, Math.max(required, (long) buffer.capacity() * 2));
        ByteBuffer grown = ByteBuffer.allocate((int) newCapacity);
        buffer.flip();
        grown.put(buffer);
        return grown;
    }

    public static IoBuffer toIoBuffer(String value) {
        // Encodes with the platform default charset, while received text is decoded as UTF-8.
        byte[] dataBytes = value.getBytes();
        IoBuffer buf = IoBuffer.allocate(dataBytes.length);
        buf.put(dataBytes, 0, dataBytes.length);
        buf.flip();
        return buf;
    }

    public void disconnect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread. Setting retryCount to 10 stops a pending retry in
                // the connect listener from reconnecting.
                instance = null;
                retryCount = 10;
                if (connector != null) {
                    connector.dispose();
                }
                if (session != null && !session.isClosing()) {
                    // close(true) closes at once without waiting for queued writes.
                    session.close(true);
                    session = null;
                }
                Logger.checkEnabled("O2obSocketClient", "connector 资源已释放");
            }
        }).start();

    }

}
