/*
 * Runs one non-blocking TCP endpoint, either as a listening server, an outgoing client or a
 * connection accepted by a server, chosen by what linker holds. start() opens a selector and runs
 * run() on its own thread, which binds or connects and then loops over ready keys through
 * handle(). Each read is cut into segments whose last byte is a control flag, and dispatch() acts
 * on that flag against the channel's PushAttaches buffer. Accepted connections get no thread of
 * their own: they share the server's selector and are served by its loop. close() tears everything
 * down, and the loaded flag is what stops every loop.
 */
package com.elleno.push;

import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;

public class PushNioWorker implements PushService, Runnable {

    public static final Logger log = new Logger(PushNioWorker.class);
    /**
     * Unique identifier by PushManager
     */
    protected String key;
    /**
     * Null makes this a server, a SelectionKey marks a connection accepted by a server, and
     * anything else is used through toString() as the host to connect to.
     */
    protected Object linker;
    /**
     * server[null]: bind the port number
     * client[host]: connect to the host and port
     */
    protected int port;
    /**
     * Listen the socket and handle the receive
     * or how to process the receive data
     */
    protected PushReceiver receiver;
    /**
     * Verify the user identity
     * the same time to allow or deny the push message
     */
    protected PushAuthorizer authorizer;
    /**
     * read buffer of the socket data
     */
    protected ByteBuffer buffer;
    /**
     * Data state
     */
    protected boolean loaded, ready;
    /**
     * Polls for data when set, otherwise the selector blocks
     */
    protected PushPolling polling;
    /**
     * Read data network flow
     */
    protected Selector selector;
    /**
     * Key of this worker's own channel on the selector; its attachment is the PushAttaches that
     * gathers incoming bytes.
     */
    protected SelectionKey selection;
    protected SocketChannel client;
    protected ServerSocketChannel server;
    /**
     * Thread handle the data network
     */
    protected Thread thread;
    /**
     * Protocol: End of \n to ignore
     */
    protected boolean telnet;
    /**
     * Protocol: chunked if true
     */
    protected boolean chunk;
    /**
     * The key of the server that accepted this connection
     */
    protected String parentKey;

    public PushNioWorker(){}
    public PushNioWorker(String key, Object linker, int port){
        this.key = key;
        this.linker = linker;
        this.port = port;
    }

    @Override
    public String getParentKey() {
        return parentKey;
    }
    @Override
    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public Object getLinker() {
        return linker;
    }
    public void setLinker(Object linker) {
        this.linker = linker;
    }
    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public PushReceiver getReceiver() {
        return receiver;
    }
    public void setReceiver(PushReceiver receiver) {
        this.receiver = receiver;
    }
    public PushAuthorizer getAuthorizer() {
        return authorizer;
    }
    public void setAuthorizer(PushAuthorizer authorizer) {
        this.authorizer = authorizer;
    }
    public boolean isLoaded() {
        return loaded;
    }
    public boolean isReady() {
        return ready;
    }
    public PushPolling getPolling() {
        return polling;
    }
    public void setPolling(PushPolling polling) {
        this.polling = polling;
    }
    public boolean isTelnet() {
        return telnet;
    }
    public void setTelnet(boolean telnet) {
        this.telnet = telnet;
    }
    public boolean isChunk() {
        return chunk;
    }
    public void setChunk(boolean chunk) {
        this.chunk = chunk;
    }

    public Selector getSelector() {
        return selector;
    }
    public SelectionKey getSelection() {
        return selection;
    }
    public SocketChannel getClient() {
        return client;
    }
    public ServerSocketChannel getServer() {
        return server;
    }
    public Thread getThread() {
        return thread;
    }
    /**
     * Returns null until bind, connect or start has set the selection.
     */
    public PushAttaches getAttaches(){
        return (selection != null) ? (PushAttaches)selection.attachment() : null;
    }

    /**
     * Registered only for OP_ACCEPT, so every later client arrives through the isAcceptable branch
     * of handle().
     */
    private void bind() throws Exception {
        // listen the client connector
        ServerSocketChannel server = ServerSocketChannel.open();
        server.configureBlocking(false);
        server.socket().bind(new InetSocketAddress(port));
        // server socket selection and key
        this.selection = server.register(selector, SelectionKey.OP_ACCEPT,
                new PushAttaches(key, this)
        );
        this.server = server;
        // add to push manager
        PushManager.add(key, this);
    }
    /**
     * connect() does not block here, so the connection is finished later in the isConnectable
     * branch of handle(), which is also where ready becomes true.
     */
    private void connect() throws Exception {
        // connect to the server
        SocketChannel client = SocketChannel.open();
        client.configureBlocking(false);
        client.connect(new InetSocketAddress(linker.toString(), port));
        // client socket selection and key
        this.selection = client.register(selector, 
            SelectionKey.OP_READ | SelectionKey.OP_CONNECT,
            new PushAttaches(key, this)
        );
        this.client = client;
        // add to push manager
        PushManager.add(key, this);
    }
    /**
     * handle() returns true only once loaded has gone false, so this loop runs until close().
     */
    private void select() throws Exception {
        // block until channels are ready and handle them
        while (loaded && !(selector.select() > 0 && handle())){}
    }
    /**
     * selectNow() never blocks. When no channel is ready, polling.polling() decides whether to try
     * again at once; otherwise the thread waits on the polling monitor for up to its timeout. The
     * interrupt sent by close() breaks the wait and ends the loop.
     */
    private void polling() throws Exception {
        // polling the selector count of ready selectable channels without wait
        while (loaded && !(selector.selectNow() > 0 && handle())){
            // find polling data, that no send data, loop again
            if(loaded && polling.polling()) continue;
            // lost polling data, loop again if no terminate.
            if(loaded){
                try {
                    synchronized (polling){
                        polling.wait(polling.getTimeout());
                    }
                }catch (Exception e) {
                    log.d("polling is interrupted");
                    break;
                }
            }
        }
    }

    public boolean handle() throws Exception {
        // event handling for all ready channels
        Set<SelectionKey> selections = selector.selectedKeys();
        for(SelectionKey key : selections) {
            if (key.isValid()) {
                handle(key);
            }
            if (!loaded) return true;
        }
        selections.clear();
        return false;
    }
    protected void handle(SelectionKey selection) throws Exception {
        // receive data from socket channel and dispatch message
        int count;
        if(selection.isReadable()) {
            PushAttaches att = (PushAttaches)selection.attachment();
            SocketChannel client = (SocketChannel)selection.channel();
            try{
                buffer.clear();
                count = client.read(buffer);
            }catch (Exception e){
                count = -1;
                log.d(att.getKey() + " is lost");
            }
            // Any other negative count, including the -1 set by a failed read, closes the
            // channel's worker.
            if(count > 0) {
                byte[] data = buffer.array();
                // Binary mode: every byte from 1 to 12 ends a segment and becomes that segment's
                // flag. For example, "ab" 0x01 "cd" dispatches "ab" with flag 1, and then the tail
                // "cd". A false return from dispatch drops the rest of this read.
                if(!telnet) {
                    int offset = 0;
                    for(int i=0; i < count; i++) {
                        if(data[i] < 1 || data[i] > 12) {
                            continue;
                        }
                        if(dispatch(selection, att, client, data, offset, i + 1 - offset)) {
                            offset = i + 1;
                        }else{
                            return;
                        }
                    }
                    // The tail has no byte from 1 to 12, so dispatch takes its last ordinary byte
                    // as the flag, which normally falls to the default branch and is buffered.
                    if(offset < count) {
                        dispatch(selection, att, client, data, offset, count - offset);
                    }
                }else{
                    // Telnet mode: trailing bytes at or below a space are trimmed, and a "^"
                    // followed by a digit becomes that flag. For "hello^3\r\n", 9 bytes trim to 7,
                    // then "^3" becomes byte 3 and dispatch gets "hello" plus flag 3.
                    if(count > 1){
                        while(count > 0 && data[count-1] <= ' ') count --;
                    }
                    if(count > 0) {
                        if(count > 1){
                            if(data[count-2] == '^'){
                                data[count - 2] = (byte)(data[count - 1] - '0');
                                count --;
                            }
                            dispatch(selection, att, client, data, 0, count);
                        }else if(data[0] == '^' && att.size() > 0) {
                            byte[] ba = att.read();
                            ba[ba.length-1] = (byte)(ba[ba.length-1] - '0');
                            dispatch(selection, att, client, ba, 0, ba.length);
                        }
                    }else {
                        log.d(att.getKey() + " is keep alive");
                    }
                }
            }else if(count == -1) {
                PushNioWorker worker = (PushNioWorker)att.getService();
                worker.close();
            }
        }else if(selection.isConnectable()) {
            SocketChannel client = (SocketChannel)selection.channel();
            if(client.isConnectionPending()) {
                client.finishConnect();
                this.ready = true;
                log.d(this.key + " connect to " + client.socket().getRemoteSocketAddress());
                if(!onConnect()){
                    if(authorizer != null) {
                        String authKey = authorizer.authorize("certificate");
                        if (authKey != null) send(authKey, PushManager.FLAG_USER);
                    }
                }
            }
        }else if(selection.isAcceptable()) {
            SocketChannel client = server.accept();
            client.configureBlocking(false);
            PushAttaches att = new PushAttaches();
            SelectionKey sel = client.register(selector, SelectionKey.OP_READ, att);
            PushNioWorker worker;
            // A subclass needs a public (String, Object, int) constructor, because getConstructor
            // only finds public ones. The SelectionKey passed as linker makes start() treat the
            // worker as accepted.
            if(this.getClass() == PushNioWorker.class) worker = new PushNioWorker(key, sel, 0);
            else{
                Constructor<? extends PushNioWorker> c = this.getClass().
                    getConstructor(String.class, Object.class, Integer.TYPE);
                worker = c.newInstance(key, sel, 0);
            }
            worker.telnet = this.telnet;
            worker.start();
            att.setKey(worker.getKey());
            att.setService(worker);
            log.d(this.key + " accept from " + client.socket().getRemoteSocketAddress());
            // If no subclass handled the accept and telnet is on, the new peer is sent the flag
            // list.
            if(!onAccept(worker)){
                if(this.telnet) worker.send(PushManager.getFlags());
            }
        }
    }
    /**
     * Hooks for subclasses. Returning true skips the default handling: the certificate
     * authorization after connect, and the flag list after accept.
     */
    protected boolean onConnect() throws Exception {
        return false;
    }
    protected boolean onAccept(PushNioWorker worker) throws Exception {
        return false;
    }
    /**
     * Handles one segment whose last byte is its flag. It returns false to stop the caller from
     * processing more segments of the same read. The flags act on the channel's worker, while
     * authorizer and server come from the worker running the selector.
     */
    protected boolean dispatch(
        SelectionKey sel, PushAttaches att, SocketChannel client,
        byte[] data, int offset, int len
    ) throws Exception {
        // the last byte of the segment is the control flag
        int flag = data[offset+len-1];
        boolean ec, result = true;
        PushNioWorker worker = (PushNioWorker)att.getService();
        // In chunk mode only the chunk flag matters. Its segment is buffered, and if the buffer
        // then ends with "CHUNK" that marker is stripped and chunk mode ends. Otherwise the flag
        // byte itself is kept as data, so flag bytes pass through as content.
        if(worker.chunk) {
            // chunk mode ends when the data ends with "CHUNK" before flag 4
            if(flag == PushManager.FLAG_CHUNK){
                if(len > 1) {
                    att.write(data, offset, len - 1);
                }
                int cen = "CHUNK".length();
                if(att.size() >= cen){
                    byte[] ba = att.flip();
                    ec = LangUtil.string(ba, ba.length - cen, cen).equals("CHUNK");
                    if(ec){
                        att.clear();
                        att.write(ba, 0, ba.length - cen);
                        worker.chunk = false;
                        return true;
                    }
                }
                att.write(flag);
            }else {
                att.write(data, offset, len);
            }
            return true;
        }
        switch(flag) {
            case PushManager.FLAG_DATA:
                if(len > 1) {
                    att.write(data, offset, len - 1);
                }
                // Payload plus any earlier buffered bytes goes to receive(), which clears the
                // buffer.
                receive(att);
                break;
            case PushManager.FLAG_POST:
                if(len > 1) {
                    att.write(data, offset, len - 1);
                }
                // A non-empty buffer is stored in the cache ending in a data flag. An empty one
                // only logs what the cache holds for this key.
                if(att.size() > 0) {
                    att.write(PushManager.FLAG_DATA);
                    PushManager.writeCache(att.getKey(), att.read());
                }else{
                    byte[] ba = PushManager.readCache(att.getKey());
                    if(ba != null && ba.length > 0) {
                        log.d(att.getKey() + " ignore cache: " + LangUtil.string(ba, 0, -1));
                    }
                }
                break;
            case PushManager.FLAG_FLIP:
                if(len > 1) {
                    att.write(data, offset, len - 1);
                }
                // Echoes the buffered text back to the sender. A failed send stops the rest of the
                // read.
                if(!worker.send(LangUtil.string(att.flip(), 0, 0))){
                    result = false;
                }
                break;
            case PushManager.FLAG_LIVE:
                att.clear();
                String key = att.getKey();
                log.d(key + " is live");
                // Clears the buffer and then lets PushManager act on any cached data for this key.
                PushManager.checkCache(key);
                break;
            case PushManager.FLAG_TELNET:
                if(len > 1) {
                    att.write(data, offset, len - 1);
                }
                worker.telnet = !worker.telnet;
                break;
            case PushManager.FLAG_CHUNK:
                if(len > 1) {
                    att.write(data, offset, len - 1);
                }
                worker.chunk = !worker.chunk;
                break;
            case PushManager.FLAG_HEAD:
                if(len > 1) {
                    att.write(data, offset, len - 1);
                }
                String head = "telnet: " + worker.telnet + ", chunk: " + worker.chunk
                        + ", size: " + att.size();
                log.d(att.getKey() + " -> " + head);
                if(!worker.send(head)) {
                    result = false;
                }
                break;
            case PushManager.FLAG_OPTION:
                if(len > 1) {
                    att.write(data, offset, len - 1);
                }
                head = PushManager.getFlags();
                log.d(att.getKey() + " -> " + head);
                if(!worker.send(head)) {
                    result = false;
                }
                break;
            case PushManager.FLAG_USER:
                if(len > 1) {
                    att.write(data, offset, len - 1);
                }
                // The buffered text is the requested key. On a server it is passed to the
                // authorizer, and a null result is answered with "anonymous". Otherwise the
                // granted key is echoed back with the same flag. On a client the authorizer maps
                // the key sent by the server, and a null result leaves the key unchanged.
                key = LangUtil.string(att.read(), 0, 0).trim();
                String oldKey = att.getKey();
                if(key.length() == 0) {
                    log.d(oldKey + " NOT allow empty key");
                    return true;
                }
                if(authorizer != null) {
                    if(server != null) {
                        String newKey = authorizer.authorize(key);
                        if (newKey == null) {
                            log.d(oldKey + " authorize failed with " + key);
                            return worker.send("anonymous", PushManager.FLAG_USER);
                        }
                        // same as data verify
                        key = newKey;
                        att.setAuthorize(true);
                        // notify the change of key
                        ec = worker.send(key, PushManager.FLAG_USER);
                        if(!ec) {
                            result = false;
                            break;
                        }
                    }else {
                        String newKey = authorizer.authorize(key);
                        if (newKey == null){
                            log.d(oldKey + " authorize failed from server");
                            break;
                        }else {
                            // same as data verify
                            key = newKey;
                            att.setAuthorize(true);
                        }
                    }
                }
                // The worker's key, its attachment key and its PushManager entry are renamed
                // together, so lookups by key keep working.
                if(key.equals(oldKey)){
                    log.d(oldKey + " equal new key");
                }else {
                    PushManager.replace(oldKey, worker, key);
                    worker.setKey(key); att.setKey(key);
                    log.d(oldKey + " change to " + key);
                }
                PushManager.checkCache(key);
                break;
            case PushManager.FLAG_CLEAR:
                oldKey = att.getKey();
                if(att.size() > 0) {
                    log.d(oldKey + " clear: " + att.size() + ", data: " + LangUtil.string(att.read(), 0, 0));
                }else {
                    log.d(oldKey + " clear");
                }
                break;
            case PushManager.FLAG_SEND:
                if(len > 1) att.write(data, offset, len - 1);
                // Only connections marked authorized by the user flag may broadcast. Unauthorized
                // data is read out and logged so that it is discarded.
                if(att.isAuthorize()) {
                    if(att.size() > 0){
                        PushManager.send(att.read());
                    }
                }else{
                    log.d(att.getKey() + " NOT authorized! Ignore: " +
                            LangUtil.string(att.read(), 0, 0));
                }
                break;
            case PushManager.FLAG_FIN:
                worker.close();
                result = false;
                break;
            // A last byte that is not a known flag is kept as data, and it stays buffered until a
            // later flag consumes it.
            default:
                att.write(data, offset, len);
        }
        return result;
    }
    @Override
    public void run(){
        try {
            // A server is ready as soon as it is bound, and a client only after finishConnect. A
            // failure here leaves selection null, so the loop is skipped and the worker is closed.
            if(linker == null) {
                bind(); ready = true;
            }else if(linker != null){
                connect();
            }
            log.d("connection is running");
        } catch (Exception e) {
            log.d("connection create error", e);
        }
        try {
            if(selection != null){
                if(polling == null) select();
                else polling();
            }
        } catch (Exception e) {
            log.d("connection is closed", (e instanceof InterruptedException) ? null : e);
        }
        // thread is cleared before close() so close() does not interrupt the thread that is
        // running it.
        thread = null;
        if(loaded){
            close();
        }
    }

    @Override
    public void receive(PushAttaches attaches) {
        if(receiver != null) {
            try {
                receiver.receive(attaches);
            }catch (Exception e){
                log.d(attaches.getKey() + " receive error", e);
            }
            // Whatever the receiver left unread is dropped, so the next message starts with an
            // empty buffer.
            if(attaches.isAvailable() && attaches.size() > 0) {
                attaches.clear();
            }
        }else {
            log.d(key + ": " + LangUtil.string(attaches.read(), 0, 0));
        }
    }

    @Override
    public void start() {
        // A second call does nothing while loaded. An accepted worker registers under "anonymous"
        // plus the remote address and keeps the server key as parentKey. It is ready at once,
        // without a thread or a selector of its own.
        if(loaded) return;
        if(buffer == null) buffer = ByteBuffer.allocate(1024);
        if(linker instanceof SelectionKey){
            // accepted by other
            selection = (SelectionKey)linker;
            client = (SocketChannel)selection.channel();
            parentKey = key; key = "anonymous";
            try{
                key = key + client.socket().getRemoteSocketAddress();
                log.d(key + " connect to " + parentKey);
            }catch (Exception e){
                log.d("anonymous address unavailable");
            }
            PushManager.add(key, this);
            loaded = true; ready = true;
        }else{
            try {
                // loaded is set before the thread starts because run() and its loops exit as soon
                // as it is false.
                if(selector == null) selector = Selector.open();
                loaded = true;
                thread = TaskDispatcher.start(this,
                    "Push-" + ((linker == null) ? "Server" : "Client") + "@" + port
                );
            } catch (Exception e) {
                loaded = false;
                log.d("selector create error", e);
            }
        }
    }

    @Override
    public boolean send(byte[] data) {
        boolean result = false;
        if(loaded && ready) {
            // A server does not write itself: it sends the bytes to every service
            // PushManager.getAll returns for its key.
            if(server != null) {
                for(PushService p : PushManager.getAll(key)) {
                    PushManager.send(p.getKey(), data);
                }
                result = true;
            }else{
                try {
                    // Locking the channel keeps concurrent sends from mixing bytes. Data goes out
                    // in pieces of the read buffer's size, so 2500 bytes with the 1024-byte
                    // default go out as 1024, 1024 and 452, and each piece is written until
                    // nothing remains.
                    synchronized (client) {
                        ByteBuffer buffer = ByteBuffer.allocate(this.buffer.capacity());
                        if(telnet) {
                            // This changes the caller's array: its last byte is replaced with a
                            // newline.
                            data[data.length - 1] = '\n';
                        }
                        for(int offset = 0, clip, max = buffer.capacity();
                            offset < data.length; offset += clip)
                        {
                            buffer.clear();
                            clip = Math.min(data.length - offset, max);
                            buffer.put(data, offset, clip);
                            buffer.flip();
                            while(buffer.hasRemaining()) client.write(buffer);
                        }
                    }
                    result = true;
                } catch (Exception e) {
                    log.d("client write error", e);
                    // A failed write closes this worker, and the method returns false.
                    close();
                }
            }
        }
        return result;
    }
    public boolean send(String text, int flag) {
        byte[] data = PushManager.wrap(text, flag);
        // A null from wrap means nothing to send, and it counts as success.
        if(data == null) return true;
        return send(data);
    }
    public boolean send(String data) {
        return send(data, PushManager.FLAG_DATA);
    }
    public boolean send(int flag) {
        return send(null, flag);
    }

    @Override
    public void close() {
        // Setting loaded to false first makes the selection loops and handle() stop. A server also
        // closes every service under its key before its selector is closed.
        if(loaded) {
            loaded = false; ready = false;
            if(server != null || client != null) {
                PushManager.remove(key, this);
            }
            if(client != null) {
                try{
                    client.socket().close();
                    client.close();
                }catch (Exception e){
                    log.d("client close error", e);
                }
                client = null;
            }
            if(selection != null) {
                try{
                    ((PushAttaches)selection.attachment()).close();
                    selection.cancel();
                }catch (Exception e){
                    log.d("selection close error", e);
                }
                selection = null;
            }
            if(thread != null) {
                try {
                    thread.interrupt();
                }catch (Exception e){
                    log.d("thread close error", e);
                }
            }
            if(server != null) {
                try{
                    server.socket().close();
                    server.close();
                }catch (Exception e){
                    log.d("server close error", e);
                }
                server = null;
                for(PushService p : PushManager.getAll(key)) {
                    p.close();
                }
            }
            if (selector != null) {
                try{
                    selector.close();
                }catch (Exception e){
                    log.d("selector close error", e);
                }
                selector = null;
            }
            buffer = null;
            log.d(key + " is closed");
        }
    }

    public void dump(JsonModal item) {
        if(parentKey != null) {
            item.put("parent", parentKey);
        }
        item.put("key", key);
        if(client != null) {
            item.put("local", client.socket().getLocalAddress().toString());
            item.put("remote", client.socket().getRemoteSocketAddress().toString());
        }else if(server != null) {
            item.put("local", server.socket().getLocalSocketAddress().toString());
        }
    }

    /**
     * Each service PushManager returns, and each member of a PushGroup, must be a PushNioWorker,
     * or the cast fails. Every entry is written between its own push and pop.
     */
    public static void dumpAll(JsonModal data){
        for(PushService p : PushManager.getAll()){
            if(p instanceof PushGroup){
                for(PushService i : ((PushGroup)p)){
                    data.push(false);
                    ((PushNioWorker)i).dump(data);
                    data.pop();
                }
            }else {
                data.push(false);
                ((PushNioWorker) p).dump(data);
                data.pop();
            }
        }
    }

    /**
     * For a server (null linker) it lists the server and then the services under its key. For any
     * other worker it lists the worker and then its parent server, if that is still registered.
     */
    public static void dumpAll(String key, JsonModal data){
        PushService p = PushManager.get(key);
        if(p instanceof PushGroup){
            for(PushService i : ((PushGroup)p)){
                data.push(false);
                ((PushNioWorker)i).dump(data);
                data.pop();
            }
        }else if(p != null) {
            PushNioWorker w = (PushNioWorker)p;
            if(w.getLinker() == null) {
                data.push(false);
                w.dump(data);
                data.pop();
                for (PushService i : PushManager.getAll(key)) {
                    data.push(false);
                    ((PushNioWorker) i).dump(data);
                    data.pop();
                }
            }else {
                data.push(false);
                w.dump(data);
                data.pop();
                if(w.getParentKey() != null) {
                    PushNioWorker w1 = (PushNioWorker)PushManager.get(w.getParentKey());
                    if(w1 != null) {
                        data.push(false);
                        w1.dump(data);
                        data.pop();
                    }
                }
            }
        }
    }
}
