/*
 * Runs a small HTTP server on its own thread so another device on the network can fetch a page and
 * upload files. run accepts one connection at a time and hands each to an HttpRequest, which
 * parses it from a 2048-byte buffer. GET is answered with the page set through setHTML or a
 * bundled image. A multipart POST body is stored in an external folder chosen by file extension,
 * and upload progress and the stored file name are sent to the Handler as messages. setAlive
 * closes the listening socket, which ends the accept loop.
 */
package com.quanovia.book;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Enumeration;

public class HttpServer extends Thread {
    private final Context context;
    private final ServerSocket serverSocket;
    private final Handler handler;
    private String html;
    private String pathname;
    private boolean alive;

    public HttpServer(Context context, int port, Handler handler) throws IOException {
        serverSocket = new ServerSocket(port);
        this.context = context;
        this.handler = handler;
        alive = true;
    }

    /**
     * Permits network calls on the calling thread through StrictMode. It then returns the first
     * IPv4 address that is neither loopback nor link-local as an http URL with the listening port,
     * or a fixed message when there is none.
     */
    public String getIpPort() {
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                NetworkInterface network = enumeration.nextElement();
                Enumeration<InetAddress> address = network.getInetAddresses();
                while (address.hasMoreElements()) {
                    InetAddress ip = address.nextElement();
                    if (!ip.isLinkLocalAddress() && !ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        return "http://"+ip.getHostAddress()+":"+serverSocket.getLocalPort();
                    }
                }
            }
        }
        catch (IOException e) {e.printStackTrace();}
        return "网络无连接";
    }

    public void setHTML(String html) {this.html = html;}

    public void setPathname(String pn) {pathname = pn;}

    /**
     * Closing the socket makes a blocked accept in run throw, and the IOException branch then
     * leaves the loop because the socket is closed. This happens whatever value is passed here.
     */
    public void setAlive(boolean alive) {
        try {serverSocket.close();}
        catch (IOException e){/*ignore*/}
        this.alive = alive;
    }

    @Override
    public void run() {
        while (alive) {
            // Connections are handled one after another on this thread, and try-with-resources
            // closes each socket once its reply is written.
            try (Socket socket = serverSocket.accept()) {
                // A client that sends nothing for five seconds makes read throw
                // SocketTimeoutException. That is logged and the loop moves on to the next client.
                socket.setSoTimeout(5000);
                HttpRequest request = new HttpRequest(context, socket);
                request.response();
            }
            catch (SocketTimeoutException e) {e.printStackTrace();}
            catch (IOException e) {e.printStackTrace(); if (serverSocket.isClosed()) break;}
        }
    }


    private class HttpRequest {
        private final Context context;
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;
        /**
         * buf first holds the single read of the request; pos is the parse cursor into it and len
         * the count of valid bytes. doPost may swap in a larger array that holds the whole body.
         */
        private byte[] buf;
        private int len, pos, contentLength;
        private String method, request, boundary;
        private boolean multipart;

        public HttpRequest(Context context, Socket socket) throws IOException {
            this.context = context;
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
            buf = new byte[2048];
        }

        public void response() throws IOException {
            pos = 0;
            // Only one read is made for the headers, so the request line and all headers must
            // arrive in it; getLine never reads from the stream.
            if ((len = in.read(buf)) <= 0) return;
            String[] head = getLine().split(" ");
            if (head.length != 3) return;
            method = head[0];
            request = head[1];
            contentLength = 0;
            multipart = false;
            String line;
            parser:
            while ((line=getLine()) != null) {
                // The empty line ends the headers, and the body, if any, starts at pos.
                if ("".equals(line)) {
                    if ("GET".equalsIgnoreCase(method)) doGet();
                    else if ("POST".equalsIgnoreCase(method)) doPost();
                    break parser;
                }
                if (line.indexOf("Content-Length") != -1) {
                    // Skips the 16 characters of "Content-Length: ", so the number must follow the
                    // colon and a single space.
                    contentLength = Integer.parseInt(line.substring(line.indexOf("Content-Length")+16));
                }
                else if (line.indexOf("multipart/form-data") != -1) {
                    multipart = true;
                    // Skips "boundary=" and keeps only the boundary value, which lacks the leading
                    // "--" used in the body.
                    boundary = line.substring(line.indexOf("boundary")+9);
                }
            }
        }

        private void doGet() throws IOException {
            byte[] body;
            // Paths other than those below get no reply bytes before the socket closes.
            if (request.equals("/")) {
                body = html.getBytes();
                String reply = "HTTP/1.1 200 OK\r\nContent-Type: text/html;charset=utf-8\r\nContent-Length: "+body.length+"\r\n\r\n";
                out.write(reply.getBytes()); out.write(body);
            }
            else if (request.equals("/img/books.png") || request.equals("/favicon.ico")) {
                body = Utils.loadAssetBin(context, "img/books.png");
                String reply = "HTTP/1.1 200 OK\r\nContent-Type: image/x-png\r\nContent-Length: "+body.length+"\r\n\r\n";
                out.write(reply.getBytes()); out.write(body);
            }
            else if (request.endsWith("_name.jpg")) {
            }
        }

        private void doPost() throws IOException {
            int file_end;
            if (!multipart) {
                System.out.println("multipart: false");
                if (pos < len) System.out.println(getLine());
            }
            else if (contentLength > 0) {
                // The body is complete in buf only when it ends exactly at len. Example: with len
                // 2048, headers ending at pos 400 and Content-Length 100000, 1648 bytes are copied
                // and the loop reads the other 98352, reporting progress after each read.
                if (pos + contentLength != len) {
                    // body not fully in the first read: copy what we have and read the rest
                    int received = len - pos;
                    byte[] b = new byte[contentLength];
                    if (received > 0) System.arraycopy(buf, pos, b, 0, received);
                    else received += in.read(b, received, contentLength - received);
                    if (received < 0) throw new IOException("上传中断");
                    buf = b; pos = 0; len = received;
                    // With buf and pos pointing at the new array, getLine reads the part headers
                    // from it.
                    String filename = getFileName();
                    setProgressBar(received, contentLength);
                    while (received < contentLength) {
                        int n = in.read(b, received, contentLength - received);
                        if (n < 0) throw new IOException("上传中断");
                        received += n;
                        setProgressBar(received, contentLength);
                    }
                    len = received;
                    // The reverse search finds the closing delimiter, and subtracting 4 drops the
                    // "\r\n--" before it, so file_end lands just past the last file byte. If the
                    // boundary is not found the result is -1-4 = -5 and nothing is saved.
                    file_end = indexOfBoundary(true) - 4;
                    if (filename != null && file_end > 0) {
                        saveExternal(filename, Arrays.copyOfRange(b, pos, file_end));
                        setFileName(filename);
                    }
                }
                else {
                    String filename = getFileName();
                    setFileName(filename);
                    setProgressBar(contentLength, contentLength);
                    file_end = indexOfBoundary(true) - 4;
                    if (filename != null && file_end > 0) {
                        saveExternal(filename, Arrays.copyOfRange(buf, pos, file_end));
                    }
                }
            }
            // Every POST gets this 200 reply, whether or not a file was saved.
            out.write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n<span style='color:red'>完成</span>".getBytes());
        }

        /**
         * Routes by case-sensitive extension. .pdf and .html go to pdf/, inside the pathname
         * subfolder when one is set; .mp3 and .wav go to music/; anything else goes to book/.
         */
        private void saveExternal(String filename, byte[] data) {
            if (filename.endsWith(".pdf") || filename.endsWith(".html")) {
                if (pathname != null && pathname.length() > 0) {
                    Utils.saveExternal(context, "pdf/" + pathname + "/", filename, data);
                }
                else Utils.saveExternal(context, "pdf/", filename, data);
            }
            else if (filename.endsWith(".mp3") || filename.endsWith(".wav")) {
                Utils.saveExternal(context, "music/", filename, data);
            }
            else Utils.saveExternal(context, "book/", filename, data);
        }

        /**
         * Returns the next line of buf without its "\n" or "\r\n", or the remaining bytes when no
         * newline is left, and null once pos reaches len. For "ab\r\n", pos stops at the '\n' at
         * index 3 and moves to 4. Index 2 is '\r', so the length is 4-0-2 = 2, giving "ab".
         */
        private String getLine() {
            if (pos >= len) return null;
            int start = pos;
            while (pos < len && buf[pos] != '\n') pos++;
            if (pos == len) {
                return new String(buf, start, pos-start);
            }
            pos++;
            int diff = 1;
            if (pos >= 2 && buf[pos-2] == '\r') diff = 2;
            return new String(buf, start, pos - start - diff);
        }

        /**
         * Compares bytes one by one to find the boundary between pos and len. When reversed, it
         * scans back from the last position a match could start at and so returns the last match;
         * otherwise it returns the first. Returns -1 when the boundary is absent.
         */
        private int indexOfBoundary(boolean reversed) {
            int boundaryLen = boundary.length();
            byte[] bar = boundary.getBytes();
            int step, offset;
            if (reversed) {
                for (step = len - boundaryLen; step >= pos; step--) {
                    if (buf[step] == bar[0]) {
                        for (offset=1; offset<boundaryLen; offset++) {
                            if (buf[step + offset] != bar[offset]) break;
                        }
                        if (offset == boundaryLen) return step;
                    }
                }
            }
            else {
                for (step = pos; step + boundaryLen <= len; step++) {
                    if (buf[step] == bar[0]) {
                        for (offset=1; offset<boundaryLen; offset++) {
                            if (buf[step + offset] != bar[offset]) break;
                        }
                        if (offset == boundaryLen) return step;
                    }
                }
            }
            return -1;
        }

        /**
         * Reads up to four lines: the opening boundary, Content-Disposition, Content-Type and the
         * blank line, which leaves pos at the first file byte. The name comes from the second
         * line, where +10 skips filename=" and the name runs to the next quote.
         */
        private String getFileName() {
            String[] array = new String[4];
            for (int i = 0; i < array.length; i++) {
                array[i] = getLine();
                if (array[i] == null) {
                    array = Arrays.copyOf(array, i);
                    break;
                }
            }
            int start, end;
            if (array.length > 1) {
                start = array[1].indexOf("filename") + 10;
                end = array[1].indexOf("\"", start);
                if (start > 0 && end > 0) {
                    return baseName(array[1].substring(start, end));
                }
            }
            return null;
        }

        /**
         * Keeps only the text after the last '/' or '\\'. An empty result, "." or ".." gives null,
         * and a null name means the upload is not saved.
         */
        private String baseName(String name) {
            String n = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            if (n.isEmpty() || n.equals(".") || n.equals("..")) return null;
            return n;
        }

        /**
         * Message code 0x123 carries the stored file name to the handler.
         */
        private void setFileName(String filename) {
            if (filename == null) return;
            Message msg = new Message();
            msg.what = 0x123;
            msg.obj = filename;
            handler.sendMessage(msg);
        }

        /**
         * Message code 0x124 carries the percentage in arg1, and out-of-range values send nothing.
         * For 1648 of 100000 bytes it is 164800/100000 = 1.
         */
        private void setProgressBar(int received, int total) {
            if (received < 0 || received > total || total <= 0) return;
            Message msg = new Message();
            msg.what = 0x124;
            msg.arg1 = (received*100) / total;
            handler.sendMessage(msg);
        }
    }
}
