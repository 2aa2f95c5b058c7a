/*
 * Drives one SSL client connection. A plain SocketChannel makes the TCP connection, and its OS
 * file descriptor is read out by reflection and handed to SslApi, which runs the SSL layer over
 * that descriptor. After sslConnect the channel is made non-blocking and registered with a
 * Selector, so sslRecv can wait with a timeout before pulling data through SslApi. Calls go
 * constructor, sslConnect, sslSend or sslRecv, then releaseResource. Returned responses are
 * stamped with the cached descriptor.
 */
package com.zentafen.smf.api.ssl;

import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.exception.SmfException;
import com.zentafen.smf.model.response.ssl.SslResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class SslClient {

    private final SslApi sslApi;
    private SocketChannel ssc;
    private Selector selector;
    /**
     * Set by getSocketFd in sslConnect; it is 0 before that, and sslGetSocket returns it as-is.
     */
    private int socketFd;

    /**
     * A null client skips init, so SslApi gets no ctx; failure to open the channel or selector is
     * rethrown unchecked.
     */
    public SslClient(CertMgrClient client) {
        sslApi = new SslApi();
        try {
            if (null != client) {
                sslApi.init(client.getCtx());
            }
            ssc = SocketChannel.open();
            selector = Selector.open();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * connTimeOut goes to Socket.connect, so it is in milliseconds and 0 means no limit. Any
     * exception, including a refused or timed-out connect or a reflection failure, becomes
     * SMF_SERVER_CONNECT_ERROR. If sslNew fails, the handshake is skipped and the channel stays
     * blocking and unregistered, so a later sslRecv finds no key to wait on.
     */
    public SslResponse sslConnect(String host, int port, int connTimeOut, boolean isClientAuth) throws SmfException {
        SslResponse response;
        try {
            //连接服务器端
            ssc.socket().connect(new InetSocketAddress(host, port), connTimeOut);
            socketFd = this.getSocketFd(ssc.socket());

            response = sslApi.sslNew(isClientAuth);
            if (response.isSuccessful()) {
                //SSL连接同步socket
                response = sslApi.sslConnectSynSocket(socketFd);

                //将该socketChannel设置成非堵塞模式，并注册到selector上
                ssc.configureBlocking(false);
                // register throws IllegalBlockingModeException on a blocking channel, which is why
                // configureBlocking(false) comes first.
                ssc.register(selector, SelectionKey.OP_READ);
            }
        } catch (Exception e) {
            throw ErrorCode.SMF_SERVER_CONNECT_ERROR.toException(e);
        }

        // Set outside the try, so it lands on the response from whichever SslApi step ran last.
        response.setSocket(socketFd);
        return response;
    }

    public SslResponse sslGetClientAddress() {
        SslResponse response = sslApi.sslGetClientAddress();
        response.setSocket(socketFd);
        return response;
    }

    public SslResponse sslSend(byte[] reqMsg) {
        SslResponse response = sslApi.sslSend(reqMsg);
        response.setSocket(socketFd);
        return response;
    }

    /**
     * reqTimeOut goes to Selector.select, so it is in milliseconds: 0 waits without limit, and a
     * negative value throws. That exception, like any other inside the try, is reported as
     * SMF_SERVER_RESPONSE_TIMEOUT.
     */
    public SslResponse sslRecv(int reqTimeOut) throws SmfException {
        SslResponse response = new SslResponse();
        try {
            //等待可读事件，超时则返回0
            int result = selector.select(reqTimeOut);
            if (result > 0) {
                //获取选择器所在的SelectionKeys
                Set<SelectionKey> selectionKeys = selector.selectedKeys();
                Iterator<SelectionKey> it = selectionKeys.iterator();
                while (it.hasNext()) {
                    SelectionKey selectionKey = it.next();
                    //判断是否有可读的数据
                    if (selectionKey.isReadable()) {
                        ByteArrayOutputStream receiveMsg = new ByteArrayOutputStream();
                        // Gathers chunks into one buffer. Example: a first sslRecv returns code 2
                        // with 100 bytes, then one returns code 0 with 50 bytes while sslPending
                        // gives 0; the loop then ends holding 150 bytes.
                        do {
                            // 数据读取
                            response = sslApi.sslRecv();
                            byte[] data = response.getReceiveMsg();
                            if (null != data) {
                                receiveMsg.write(data);
                            }
                            // 仍有待读数据或返回码为2时继续读取
                        } while (sslApi.sslPending().getCode() > 0
                                || response.getCode() == 2);
                        // When nothing was gathered, the last response keeps whatever receive
                        // field sslRecv left on it; the code checked below is the last chunk's
                        // code.
                        if (receiveMsg.size() > 0) {
                            response.setReceiveMsg(receiveMsg.toByteArray());
                        }
                    }
                    // The selector never removes keys from its selected-key set itself, so
                    // removing it here keeps one read from being seen again on the next call.
                    it.remove();
                }
            } else {
                response.setCode(ErrorCode.SMF_SERVER_RESPONSE_TIMEOUT.getCode());
                response.setMsg(ErrorCode.SMF_SERVER_RESPONSE_TIMEOUT.getMessage());
            }
        } catch (Exception e) {
            throw ErrorCode.SMF_SERVER_RESPONSE_TIMEOUT.toException(e);
        }
        // Any non-success, including the timeout code set above, is thrown as SmfException with
        // that code and message.
        if (!response.isSuccessful()) {
            throw new SmfException(response.getCode(), response.getMsg());
        }
        response.setSocket(socketFd);
        return response;
    }

    /**
     * Closes the channel and selector first, and only prints their errors. sslFree always runs
     * after sslShutdown. If sslShutdown returned nonzero, the shutdown response is returned.
     */
    public SslResponse releaseResource() {
        try {
            ssc.close();
            selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        SslResponse response = sslApi.sslShutdown();
        SslResponse freeResponse = sslApi.sslFree();
        if (response.getCode() != 0) {
            return response;
        }
        return freeResponse;
    }

    public SslResponse sslClearSession() {
        return sslApi.sslClearSession();
    }

    public int sslGetSocket() {
        return socketFd;
    }

    /**
     * Reads the private Socket.impl field. If it is set, the descriptor comes from
     * SocketImpl.getFileDescriptor and the FileDescriptor.descriptor field; otherwise it comes
     * from the channel's getFDVal method. Where module rules deny setAccessible on these java.base
     * internals, the exception is rethrown unchecked, and sslConnect turns it into
     * SMF_SERVER_CONNECT_ERROR.
     */
    private int getSocketFd(Socket socket) {
        try {
            Field socketImpl = Class.forName("java.net.Socket").getDeclaredField("impl");
            socketImpl.setAccessible(true);
            SocketImpl impl = (SocketImpl) socketImpl.get(socket);

            int descriptor;
            if (impl != null)//非NIO的SOCKET
            {
                Method method = Class.forName("java.net.SocketImpl").getDeclaredMethod("getFileDescriptor");
                method.setAccessible(true);
                FileDescriptor fd = (FileDescriptor) method.invoke(impl);

                Field field = fd.getClass().getDeclaredField("descriptor");
                field.setAccessible(true);
                descriptor = (Integer) field.get(fd);
            } else {
                SocketChannel channel = socket.getChannel();
                Method method = channel.getClass().getDeclaredMethod("getFDVal");
                method.setAccessible(true);
                descriptor = (Integer) method.invoke(channel);
            }
            return descriptor;
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

}
