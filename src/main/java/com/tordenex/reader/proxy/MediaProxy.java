/*
 * Runs a local NanoHTTPD server on a loopback port so the reader can load book media from one
 * place, whether it comes from the packaged book, device storage or an online host. Each request
 * passes serve, which checks the Host header and an authToken cookie against this proxy's random
 * token, settles the MIME type and collapses repeated slashes. handleRequest then routes it: paths
 * containing basePath go to resourceLoader, paths containing "/storage" are read from disk or from
 * an entry of a zip opened by prepareZip, and the rest are fetched from onlineBaseUrl. Range
 * requests are answered with 206 and a Content-Range built from a known length. Online requests
 * share the etag and contentLength fields, which fetchMetadata fills just before serveOnline reads
 * them. init must run before getInstance returns non-null, and release stops the server and clears
 * the singleton.
 */
package com.tordenex.reader.proxy;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.EncryptedBookReader;
import com.tordenex.reader.mediator.ReaderViewMediator;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.FileUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;

public class MediaProxy {
    /**
     * Set only by init, and read by fetchMetadata and openStream for the Referer flag, so init
     * must run before any online request arrives.
     */
    private static Context context;
    private static MediaProxy instance;
    /**
     * Reads packaged book entries by relative path; handleRequest creates a default reader when
     * none has been set.
     */
    private EncryptedBookReader resourceLoader;
    /**
     * When non-null, storage requests are redirected into a zip that prepareZip closes and reopens
     * on every such request.
     */
    private EncryptedBookReader zipLoader;
    private ProxyServer server;
    /**
     * Directory prefix kept by setBasePath; any request path containing it is served from
     * resourceLoader.
     */
    private String basePath;
    /**
     * Entry name inside the open zip, written by prepareZip and read by serveLocalFile and
     * openInputStream.
     */
    private String zipPath;
    private ReaderViewMediator eventListener;
    /**
     * Encoded value that prepareZip decodes with Constants.keyBytes to open the zip.
     */
    private String bookPath = "";
    /**
     * Written by fetchMetadata and read by serveOnline; handleRequest holds the proxy lock across
     * both so they describe the same request.
     */
    String etag = "";
    long contentLength = 0l;
    private String onlineBaseUrl = "";
    private String lastUrl = "";
    // The reader's cookie value, new for each proxy, so no other local process knows it.
    private final String authToken = UUID.randomUUID().toString();

    /**
     * Starts listening at once; a start failure is only printed, so the object still exists with a
     * server that is not listening.
     */
    public MediaProxy(Context context) {

        basePath = "";
        zipPath = "";
        server = new ProxyServer();
        try {
            server.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only the first call builds the proxy and stores the context; later calls change nothing
     * until release clears the instance.
     */
    public static void init(Context context) {
        if (instance == null) {
            MediaProxy.context = context;
            instance = new MediaProxy(context);
        }
    }

    public static MediaProxy getInstance() {
        return instance;
    }

    public void setResourceLoader(EncryptedBookReader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public void setZipLoader(EncryptedBookReader zipLoader) {
        this.zipLoader = zipLoader;
    }

    public void setEventListener(ReaderViewMediator eventListener) {
        this.eventListener = eventListener;
    }

    public void setBookPath(String path) {
        this.bookPath = path;
    }

    /**
     * After this the server field is null; a later init builds a new proxy with a new authToken.
     */
    public void release() {
        server.stop();
        instance = null;
        server = null;
    }

    /**
     * Keeps only the directory part of a path: "/OEBPS/text/ch1.xhtml" loses its leading slash and
     * is cut after the last slash, giving "OEBPS/text/"; "/book.opf" has no slash left after the
     * first cut and stays "book.opf".
     */
    public void setBasePath(String base) {
        String baseUrl = base;
        if (base.indexOf("/") == 0) {
            baseUrl = base.substring(1, base.length());
        }
        if (baseUrl.contains("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/') + 1);
        }
        basePath = baseUrl;
    }

    public void setOnlineBaseUrl(String onlineBaseUrl) {
        this.onlineBaseUrl = onlineBaseUrl;
    }

    /**
     * Sends a GET only to read the Etag header and the content length, then disconnects without
     * reading the body. Any exception reaches handleRequest, which logs it and leaves the earlier
     * etag and contentLength in place.
     */
    private void fetchMetadata(String url) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if ((urlConnection instanceof HttpURLConnection)) {
            HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
            httpConnection.setRequestMethod("GET");
            // The Referer header is sent only when the addRefererHeader resource flag is true;
            // openStream follows the same rule.
            if (context.getResources().getBoolean(R.bool.addRefererHeader)) {
                httpConnection.setRequestProperty("Referer", "http://reader-host.example/");
            } else {
                Log.d(getClass().getName(), "header not added");
            }
            httpConnection.connect();
            Log.d("Respose", "Response Code" + httpConnection.getResponseCode() + "  Content Length::" + httpConnection.getContentLength());
            etag = urlConnection.getHeaderField("Etag");
            contentLength = urlConnection.getContentLength();
            httpConnection.disconnect();
        } else {
            throw new IOException("URL is not an Http URL");
        }
    }

    /**
     * The range string becomes the Range header unless it is null or the literal "length_tag". The
     * buffered body stream is handed to the caller, and serveOnline puts it straight into the
     * response.
     */
    public InputStream openStream(String range, String url) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if ((urlConnection instanceof HttpURLConnection)) {
            HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
            httpConnection.setRequestMethod("GET");
            if (range != null && !range.equalsIgnoreCase("length_tag")) {
                httpConnection.setRequestProperty("Range", range);
            }
            if (context.getResources().getBoolean(R.bool.addRefererHeader)) {
                httpConnection.setRequestProperty("Referer", "http://reader-host.example/");
            } else {
                Log.d(getClass().getName(), "header not added");
            }
            httpConnection.connect();
            Log.d("Respose", "Response Code" + httpConnection.getResponseCode() + "  Content Length::" + httpConnection.getContentLength());
            return new BufferedInputStream(httpConnection.getInputStream());
        } else {
            throw new IOException("URL is not an Http URL");
        }
    }

    /**
     * The body length is whatever available() reports when the call is made; an IOException yields
     * null instead of a response.
     */
    private Response buildResponse(Response.Status status, String mimeType, InputStream inputStream, String path, int accessLevel) {
        Response response;
        try {
            Log.d("reader", status + "available:" + inputStream.available());
            response = NanoHTTPD.newFixedLengthResponse(status, mimeType, inputStream, inputStream.available());
        } catch (IOException e) {
            response = null;
            e.printStackTrace();
        }
        return response;

    }

    /**
     * MimeTypeMap takes the extension from the URL, so "/a/b.png" looks up "png"; an unknown
     * extension gives null.
     */
    public String getMimeType(String filePath) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        Log.d("" + filePath, "extension " + extension);
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * The reader must send this value as the authToken cookie, or serve turns the request away.
     */
    public String getAuthToken() {
        return authToken;
    }

    public String getServerUrl() {
        return "http://127.0.0.1:9543";
    }

    // Local HTTP server that serves book media from the package, local storage or the online host.
    private class ProxyServer extends NanoHTTPD {
        private String logTag = "JSLogs";
        /**
         * Stream opened by openInputStream for full-file answers; it is written and used only
         * inside synchronized(this), so two such requests cannot swap each other's stream.
         */
        private InputStream currentStream;

        public ProxyServer() {
            // Binds to the loopback interface only, on the same port that getServerUrl reports.
            super("127.0.0.1", 9543);
        }


        @Override
        public Response serve(IHTTPSession session) {
            String url = session.getUri();
            Map<String, String> headers = session.getHeaders();
            CookieHandler cookies = session.getCookies();
            Log.d(logTag + "_url", "Mediamanger urls in EpubMediaManager" + url);

            // A request whose Host header names anything other than the proxy's own address and
            // port gets null; a request with no Host header passes this check.
            String hostUrl = headers.get("host");
            if (hostUrl != null) {
                if (!hostUrl.equals("127.0.0.1:9543")) {
                    return null;
                }
            }
            String mimeType;
            String filePath;
            // No cookies, no authToken cookie, or a value different from authToken each end the
            // request with null.
            if (cookies != null) {

                String cookie = cookies.read("authToken");
                if (cookie != null) {
                    if (!cookie.equals(authToken)) {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }


            // Extension checks override MimeTypeMap: ".mp4" anywhere in the path, even before a
            // query such as "clip.mp4?t=1", forces video/mp4, and a path ending in "mp3" forces
            // audio/mp3.
            mimeType = getMimeType(url);
            if (url.toLowerCase().contains(".mp4")) {
                mimeType = "video/mp4";
            } else if (url.toLowerCase().endsWith("mp3")) {
                mimeType = "audio/mp3";
            }
            // Triple slashes are replaced first, then doubles, so "a///b" becomes "a/b".
            filePath = url.replace("///", "/").replace("//", "/");
            Log.d("JSLog mediamanager", "filePath ---- " + filePath);
            return handleRequest(filePath, headers, mimeType);


        }

        /**
         * Order of the tests decides the source: the basePath test comes first, so a storage path
         * that also contains basePath is read from resourceLoader.
         */
        public Response handleRequest(String url, Map<String, String> headers, String mimeType) {
            Response response;
            Log.d("handleRequest url", url);
            String mEventListenerUrl = getServerUrl();
            if (url.contains(basePath)) {
                if (resourceLoader == null) {
                    resourceLoader = new EncryptedBookReader();
                }
                // Entry names are relative, so "/OEBPS/img/a.png" becomes "OEBPS/img/a.png" before
                // the lookup.
                String newUrl = url.replace("//", "/");
                if (newUrl.indexOf("/") == 0) {
                    newUrl = newUrl.substring(1, newUrl.length());
                }
                InputStream inputStream = resourceLoader.openStream(newUrl);
                response = buildResponse(Response.Status.OK, mimeType, inputStream, newUrl, 0);
            } else {
                if (url.contains("/storage")) {
                    // Appending "/" makes a trailing "..", as in "/storage/x/..", match "/../"
                    // too; such paths get an empty 403.
                    if ((url + "/").contains("/../")) {
                        return respondWithLength(Response.Status.FORBIDDEN, "text/plain", null);
                    }
                    // Strips the server URL prefix where present; a path without that prefix
                    // passes through unchanged.
                    String filePath = url.replace(mEventListenerUrl + "/", "");
                    // With a zip loader set, prepareZip reopens the zip and the request is served
                    // from its .zip path instead.
                    if (zipLoader != null) {
                        filePath = prepareZip(url);
                    }
                    Log.d(logTag, "filePath" + filePath);
                    response = serveLocalFile(filePath, headers, mimeType);

                } else {
                    // The leading slash is dropped before joining, so a base ending in "/" plus
                    // "/v/a.mp4" gives the base followed by "v/a.mp4".
                    String filePath = onlineBaseUrl + url.substring(1);
                    Log.d("JSLog mediaproxy url", "filePath ---- " + filePath);
                    Log.d("JSLog mediaproxy url", "fileOnlineLength::" + contentLength + "::etag::" + etag);
                    // Both steps run under the proxy lock because fetchMetadata overwrites the
                    // shared etag and contentLength that serveOnline reads; without it a second
                    // request could change them between the two calls. This also means only one
                    // online request at a time is set up.
                    synchronized (MediaProxy.this) {
                        try {
                            fetchMetadata(filePath);
                        } catch (Exception e) {
                            Log.d("mediaproxy", "Exception throws" + e.toString());
                            e.printStackTrace();
                        }
                        response = serveOnline(filePath, headers, mimeType);
                    }
                }
            }
            return response;
        }

        /**
         * Builds an ETag and a total length for the source, parses any byte range, then answers
         * 416, 206 or 200; any IOException becomes an empty 403.
         */
        private Response serveLocalFile(String filePath, Map<String, String> headers, String mimeType) {
            Response response;
            Log.d("JSLog", "filePath2 ----  " + filePath);
            try {
                File file = null;
                String etag = "";
                if (filePath.contains("storage/")) {
                    if (!filePath.toLowerCase().contains(".zip")) {
                        file = new File(filePath);
                        // Hashes the absolute path, modification time and length, so the ETag
                        // changes whenever the file is replaced.
                        etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());
                    } else if (zipLoader.isOpen()) {

                        net.a.a.e.f entry = zipLoader.findEntry(zipPath);
                        // For a zip, the ETag hashes the file path together with two values read
                        // from the entry found for zipPath.
                        etag = Integer.toHexString((filePath + entry.b() + entry.e()).hashCode());
                    }

                }


                long startFrom = 0;
                long endAt = -1;
                String range = headers.get("range");
                Log.d("reader", "range:" + range);
                // "bytes=100-199" gives start 100 and end 199. For "bytes=100-" the end fails to
                // parse, so start stays 100 and end stays -1. "bytes=-500" has the dash at index 0
                // and is skipped, so it is treated as a range from 0.
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        try {
                            if (minus > 0) {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            }
                        } catch (NumberFormatException ex) {
                        }
                    }
                }

                long fileLen = 0;
                if (filePath.contains("storage/")) {
                    if (filePath.toLowerCase().contains(".zip")) {
                        fileLen = zipLoader.getEntrySize(zipPath);
                    } else {
                        fileLen = file.length();
                    }
                } else {
                    fileLen = resourceLoader.getEntrySize(filePath);
                }
                if (range != null && startFrom >= 0) {
                    // A start at or past the end is refused: with fileLen 1000, "bytes=1000-" gets
                    // 416 and "bytes 0-0/1000".
                    if (startFrom >= fileLen) {
                        response = respondWithLength(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", null);
                        response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                        response.addHeader("ETag", etag);
                    } else {
                        // An open end runs to the last byte: "bytes=200-" on a 1000-byte file
                        // gives end 999 and newLen 800.
                        if (endAt < 0) {
                            endAt = fileLen - 1;
                        }
                        long newLen = endAt - startFrom + 1;
                        if (newLen < 0) {
                            newLen = 0;
                        }

                        InputStream inputStream = null;
                        if (filePath.contains("storage/")) {
                            if (filePath.toLowerCase().contains(".zip")) {
                                inputStream = zipLoader.openStream(zipPath);
                            } else {
                                // available() is overridden to return the slice length, so
                                // respondWithLength sends exactly newLen bytes after the skip; zip
                                // and resource streams report their own available().
                                final long size = newLen;
                                inputStream = new FileInputStream(file) {
                                    @Override
                                    public int available() {
                                        return (int) size;
                                    }
                                };
                            }
                        } else {
                            inputStream = resourceLoader.openStream(filePath);
                        }
                        // The skip happens before the response is built, so the body starts at the
                        // requested offset.
                        inputStream.skip(startFrom);
                        response = respondWithLength(Response.Status.PARTIAL_CONTENT, mimeType, inputStream);
                        response.addHeader("Content-Length", "" + newLen);
                        response.addHeader("Content-Range", "bytes " + startFrom + "-" +
                                endAt + "/" + fileLen);
                        response.addHeader("ETag", etag);
                    }
                } else {

                    // currentStream is a shared field, so it is opened and wrapped under this
                    // lock; the headers are added after the lock is released.
                    synchronized (this) {
                        openInputStream(filePath);
                        response = respondWithLength(Response.Status.OK, mimeType, currentStream);
                    }
                    response.addHeader("Content-Length", "" + fileLen);
                    response.addHeader("ETag", etag);
                }
            } catch (IOException ioe) {
                response = respondWithLength(Response.Status.FORBIDDEN,
                        "text/plain", null);
            }
            return response;
        }

        /**
         * Uses contentLength from fetchMetadata as the total and forwards the computed range
         * upstream. With contentLength 5000, "bytes=0-" sends "bytes=0-4999" and reports newLen
         * 5000. Bodies are sent chunked through respond, so the length comes only from the
         * Content-Length header added here.
         */
        private Response serveOnline(String filePath, Map<String, String> headers, String mimeType) {
            Response response;
            try {
                String etag = MediaProxy.this.etag;
                long startFrom = 0;
                long endAt = -1;
                String range = headers.get("range");
                Log.d("reader", "online range:" + range);
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        try {
                            if (minus > 0) {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            }
                        } catch (NumberFormatException ex) {
                        }
                    }
                }

                long fileLen = contentLength;
                if (range != null && startFrom >= 0) {
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }
                    InputStream inputStream = openStream("bytes=" + startFrom + "-" + endAt, filePath);

                    response = respond(Response.Status.PARTIAL_CONTENT, mimeType, inputStream);
                    response.addHeader("Content-Length", "" + newLen);
                    response.addHeader("Content-Range", "bytes " + startFrom + "-" +
                            endAt + "/" + fileLen);
                    response.addHeader("ETag", etag);
                } else {
                    InputStream inputStream = openStream(null, filePath);
                    response = respond(Response.Status.OK, mimeType, inputStream);
                    response.addHeader("Content-Length", "" + fileLen);
                    response.addHeader("ETag", etag);
                }
            } catch (IOException ioe) {
                response = respondWithLength(Response.Status.FORBIDDEN,
                        "text/plain", null);
            }
            return response;
        }


        /**
         * Closes the zip opened for the previous request, remembers the requested file's base name
         * as the entry name, swaps the path's extension to "zip", and opens that zip with the
         * value decoded from bookPath.
         */
        private String prepareZip(String filePath) {
            zipLoader.close();
            zipPath = FileUtils.getBaseName(filePath);
            filePath = FileUtils.changeExtension(filePath, "zip");
            String decrypted = AppUtils.decodeXorBase64(bookPath, Constants.keyBytes);
            zipLoader.open(filePath, decrypted);
            return filePath;
        }

        /**
         * Chunked answer with no length computed up front, used for network streams and as the
         * fallback in respondWithLength.
         */
        private Response respond(Response.Status status, String mimeType, InputStream is) {
            Response re = newChunkedResponse(status, mimeType, is);
            return re;

        }

        /**
         * A null stream gives an empty body of length 0. Otherwise the length is taken from
         * available(), and if that throws the answer falls back to chunked.
         */
        private Response respondWithLength(Response.Status status, String mimeType, InputStream is) {
            Response response;
            try {
                if (is == null) return newFixedLengthResponse(status, mimeType, null, 0); // error answers carry no body
                Log.d("reader", "available:" + is.available());
                response = newFixedLengthResponse(status, mimeType, is, is.available());
            } catch (IOException e) {
                e.printStackTrace();
                response = respond(status, mimeType, is);
            }
            return response;
        }

        /**
         * Uses the same source choice as serveLocalFile; a missing storage file leaves
         * currentStream null.
         */
        private void openInputStream(String filePath) {
            // Opens the stream for the given path into currentStream
            if (filePath.contains("storage/")) {
                try {
                    if (filePath.toLowerCase().contains(".zip")) {
                        currentStream = zipLoader.openStream(zipPath);
                    } else {
                        currentStream = new FileInputStream(new File(filePath));
                    }
                } catch (FileNotFoundException e) {
                    currentStream = null;
                    e.printStackTrace();
                }
            } else {
                currentStream = resourceLoader.openStream(filePath);
            }
        }
    }
}
