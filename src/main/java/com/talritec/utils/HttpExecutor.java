/*
 * Sends a GET or POST request with Apache HttpClient and returns the response body as a string, or
 * null when the request throws. The shorter overloads and openUrl2 all end in the seven-argument
 * openUrl, and those taking name/path pairs turn them into PostFile entries on the way. That
 * method builds a new client for each call and puts params in the query string, in a url-encoded
 * form or in multipart parts. It then executes the request and shuts the client's connection
 * manager down. POST bodies are wrapped in ProgressEntity, whose ProgressOutputStream counts bytes
 * as they are written and reports them through ProgressCallback to
 * HttpProgressListener.onWriteProgress.
 */
package com.talritec.utils;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpExecutor {

    /**
     * Passes every byte on to the wrapped stream and, after each write, reports the running total
     * rather than the size of that write.
     */
    private class ProgressOutputStream extends FilterOutputStream {
        private ProgressCallback callback;
        private long bytesWritten = 0L;
        ProgressOutputStream(OutputStream out, ProgressCallback callback) {
            super(out);
            this.callback = callback;
        }
        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            ++bytesWritten;

            if (callback != null)
                callback.onBytesWritten(bytesWritten);
        }
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            bytesWritten += length;

            if (callback != null)
                callback.onBytesWritten(bytesWritten);
        }
    }

    private class ProgressEntity extends HttpEntityWrapper {
        private ProgressCallback callback;
        public ProgressEntity(HttpEntity entity, ProgressCallback callback) {
            super(entity);
            this.callback = callback;
        }

        /**
         * An output that is already a ProgressOutputStream is used as it is, so bytes are not
         * counted twice.
         */
        @Override
        public void writeTo(OutputStream out) throws IOException {
            OutputStream output = out;
            if (!(output instanceof ProgressOutputStream))
                output = new ProgressOutputStream(out, callback);
            wrappedEntity.writeTo(output);
        }
    }

    private interface ProgressCallback {
        void onBytesWritten(long bytesWritten);
    }

    /**
     * onWriteProgress gets the request entity's length as total and the bytes sent so far as done,
     * both cast to int; total is negative when the entity does not know its length.
     */
    public interface HttpProgressListener {
        public void onWriteProgress(int total, int done);
        public void onReadProgress(int total, int done);
    }

    /**
     * A file part: file is the path on disk, name is the form field, and fileName is the name sent
     * with the part, which falls back to the file's own name when null or empty.
     */
    public static class PostFile {
        public String file;
        public String name;
        public String fileName;

        public PostFile() {

        }

        public PostFile(String name, String path) {
            file = path;
            this.name = name;
        }

        public PostFile(String name, String path, String fileName) {
            file = path;
            this.name = name;
            this.fileName = fileName;
        }
    }
    public HttpExecutor() {

    }

    /**
     * SSL socket factory whose sockets come from its own TLS context rather than from the key
     * store passed to the superclass.
     */
    class SystemTrustSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public SystemTrustSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // use the platform's default trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }

        /**
         * Wraps an already connected socket in TLS for the given host and port; autoClose decides
         * whether closing the TLS socket also closes the underlying one.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }
    }

    /**
     * Reads the stream as lines in the platform default charset and joins them without line
     * breaks, so "a", newline, "b" comes back as "ab". The stream is closed after a full read, and
     * a null stream returns null.
     */
    private String readStream(InputStream stream) throws IOException {
        if (stream == null)
            return null;

        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 1000);
        for (String line = reader.readLine(); line != null; line = reader.readLine())
            builder.append(line);
        stream.close();
        return builder.toString();
    }

    /**
     * Sends with multipart on and no cookie.
     */
    public String openUrl(String urlPath, String method, ArrayList<Pair<String, String>> params, ArrayList<Pair<String, String>> files, HttpProgressListener l) {
        return openUrl(urlPath, method, params, files, true, l);
    }

    /**
     * Like the pair-based overload, but adds a cookie header and always sends multipart.
     */
    public String openUrl(String urlPath, String method, ArrayList<Pair<String, String>> params, ArrayList<Pair<String, String>> files, String cookie, HttpProgressListener l) {
        ArrayList<PostFile> allFiles = new ArrayList<PostFile>();

        if (files != null) {
            for (int i = 0; i < files.size(); ++i) {
                Pair<String, String> pair = files.get(i);
                PostFile file = new PostFile();
                file.name = pair.first;
                file.file = pair.second;
                allFiles.add(file);
            }
        }

        return openUrl(urlPath, method, params, allFiles, cookie, true, l);
    }

    /**
     * Returns the body whatever the status code, and null when executing the request or reading
     * its body throws.
     */
    public String openUrl(String urlPath, String method, ArrayList<Pair<String, String>> params, ArrayList<PostFile> files, String cookie, boolean isMulPart, HttpProgressListener l) {
        String body = null;
        int timeout = 30000;

        // The socket read timeout grows with the upload at 30 s per file, so three files give
        // 90000 ms; the connection timeout stays at 30000 ms.
        if (files != null && files.size() > 0)
            timeout = 30000 * files.size();

        DefaultHttpClient httpclient;
        if (urlPath.startsWith("https")) {
            SchemeRegistry registry = null;
            ThreadSafeClientConnManager ccm = null;
            SSLSocketFactory factory = null;
            try {
                // The empty key store only satisfies the superclass constructor; the sockets come
                // from SystemTrustSocketFactory's own context.
                KeyStore trustStore = KeyStore.getInstance(KeyStore
                        .getDefaultType());
                trustStore.load(null, null);

                factory = new SystemTrustSocketFactory(trustStore);
                factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                BasicHttpParams hp = new BasicHttpParams();
                HttpProtocolParams.setVersion(hp, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(hp, "ISO-8859-1");
                // Expect: 100-continue lets the server refuse a request before its body is sent.
                HttpProtocolParams.setUseExpectContinue(hp, true);
                // The longest wait, in milliseconds, for a free connection from the connection
                // manager.
                ConnManagerParams.setTimeout(hp, 30000L);

                HttpConnectionParams.setConnectionTimeout(hp, 30000);
                HttpConnectionParams.setSoTimeout(hp, timeout);

                registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory
                        .getSocketFactory(), 80));
                registry.register(new Scheme("https", factory, 443));
                ccm = new ThreadSafeClientConnManager(hp, registry);

                httpclient = new DefaultHttpClient(ccm, hp);
                httpclient.getParams().setParameter("http.connection.timeout", 30000);
                httpclient.getParams().setParameter("http.socket.timeout", timeout);
            } catch (Exception e) {
                e.printStackTrace();
                httpclient = new DefaultHttpClient();
                httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                httpclient.getParams().setParameter("http.connection.timeout", 30000);
                httpclient.getParams().setParameter("http.socket.timeout", timeout);
            }
        }
        else {
            httpclient = new DefaultHttpClient();
            httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            httpclient.getParams().setParameter("http.connection.timeout", 30000);
            httpclient.getParams().setParameter("http.socket.timeout", timeout);
        }

        HttpUriRequest request = null;
        // Any method other than exactly "GET" is sent as a POST.
        if (method.equals("GET")) {
            if (params != null) {
                // Values are URL-encoded in UTF-8: "/p" with (a,1),(b,"x y") becomes
                // "/p?a=1&b=x+y".
                if (!urlPath.contains("?"))
                    urlPath = urlPath + "?";

                for (int i = 0; i < params.size(); ++i) {
                    Pair<String, String> pair = params.get(i);

                    if (i != 0)
                        urlPath = urlPath + "&";

                    urlPath = urlPath + pair.first + "=" + encode(pair.second);
                }
            }
            HttpGet get = new HttpGet(urlPath);
            request = get;

            // A null or empty cookie adds no header.
            if (cookie != null && cookie.length() > 0)
                get.addHeader("Cookie", cookie);
        }
        else {
            HttpEntity entity = null;
            if (isMulPart) {
                MultipartEntityBuilder memEntity = MultipartEntityBuilder.create();
                memEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                // Each param becomes a binary part holding its value's bytes in the platform
                // default charset; files become application/octet-stream parts.
                if (params != null && params.size() > 0) {
                    for (int i = 0; i < params.size(); ++i) {
                        Pair<String, String> pair = params.get(i);
                        memEntity.addBinaryBody(pair.first, pair.second.getBytes());
                    }
                }

                if (files != null && files.size() > 0) {
                    for (int i = 0; i < files.size(); ++i) {
                        PostFile file = files.get(i);

                        if (file.fileName != null && file.fileName.length() > 0)
                            memEntity.addBinaryBody(file.name, new File(file.file), ContentType.APPLICATION_OCTET_STREAM, file.fileName);
                        else
                            memEntity.addBinaryBody(file.name, new File(file.file), ContentType.APPLICATION_OCTET_STREAM, new File(file.file).getName());
                    }
                }

                entity = memEntity.build();
            }
            else {
                String postDataString = "";
                if (params != null) {
                    for (int i = 0; i < params.size(); ++i) {
                        Pair<String, String> pair = params.get(i);

                        if (i != 0)
                            postDataString += "&";

                        // Builds a body such as "a=1&b=x+y", each value URL-encoded in UTF-8.
                        postDataString += pair.first + "=" + encode(pair.second);
                    }
                }
                // getBytes without a charset uses the platform default; the values are already
                // ASCII after encode.
                entity = new ByteArrayEntity(postDataString.getBytes());
            }

            //totalLength
            final long contentLength = entity.getContentLength();

            // contentLength is read once, before sending; each write then reports it as total
            // along with the running byte count, and nothing is reported when l is null.
            ProgressEntity countingEntity = new ProgressEntity(entity, new ProgressCallback() {
                @Override
                public void onBytesWritten(long bytesWritten) {
                    if (l != null)
                        l.onWriteProgress((int) contentLength, (int) bytesWritten);
                }
            });

            HttpPost post = new HttpPost(urlPath);
            request = post;

            post.setEntity(countingEntity);

            if (cookie != null && cookie.length() > 0)
                post.addHeader("Cookie", cookie);

            // The multipart entity supplies its own content type, with the boundary, so these
            // headers are set only for the url-encoded form.
            if (!isMulPart) {
                post.setHeader("Charset", "UTF-8");
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        }

        try {
            HttpResponse response = httpclient.execute(request);
            InputStream inputStream = response.getEntity().getContent();

            // A non-200 body is also printed to standard output and returned; the finally block
            // still runs before that return.
            if (response.getStatusLine().getStatusCode() == 200) { // success
                body = readStream(inputStream);
            } else {
                body = readStream(inputStream);

                System.out.println(body);

                return body;
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = null;
        } finally {
            // Shutting the manager down closes this call's connections, so a client serves only
            // one request; this also runs on the early return above.
            if (httpclient != null && httpclient.getConnectionManager() != null)
                httpclient.getConnectionManager().shutdown();
        }

        return body;
    }

    /**
     * A form value in UTF-8 URL encoding; null is sent as "null".
     */
    private static String encode(String value) {
        // UTF-8 is a charset every Java platform must support, so this exception is not expected.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Converts name/path pairs into PostFile entries with no fileName and sends without a cookie.
     */
    public String openUrl(String urlPath, String method, ArrayList<Pair<String, String>> params, ArrayList<Pair<String, String>> files, boolean isMulPart, HttpProgressListener l) {
        ArrayList<PostFile> allFiles = new ArrayList<PostFile>();

        if (files != null) {
            for (int i = 0; i < files.size(); ++i) {
                Pair<String, String> pair = files.get(i);
                PostFile file = new PostFile();
                file.name = pair.first;
                file.file = pair.second;
                allFiles.add(file);
            }
        }

        return openUrl(urlPath, method, params, allFiles, null, isMulPart, l);
    }

    /**
     * Takes PostFile entries directly, so each can carry its own fileName; always sends multipart.
     */
    public String openUrl2(String urlPath, String method, ArrayList<Pair<String, String>> params, ArrayList<PostFile> files, String cookie, HttpProgressListener l) {
        return openUrl(urlPath, method, params, files, cookie, true, l);
    }
}
