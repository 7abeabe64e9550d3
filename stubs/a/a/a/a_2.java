// Stand-in for an obfuscated NanoHTTPD 2.x (a.a.a.a_2): a thin layer that hands on to the real
// NanoHTTPD 2.3.1 (fi.iki.elonen.NanoHTTPD). Subclasses override a(k) (serve).
package a.a.a;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public abstract class a_2 {
    private final NanoHTTPD server;

    public a_2(String hostname, int port) {
        server = new NanoHTTPD(hostname, port) {
            @Override
            public Response serve(IHTTPSession session) {
                m response = a_2.this.a(new k(session));
                return response != null ? response.response : null;
            }
        };
    }

    /** start */
    public void b() throws IOException {
        server.start();
    }

    /** stop */
    public void c() {
        server.stop();
    }

    /** serve: the response to one request */
    public abstract m a(k session);

    /** newFixedLengthResponse */
    public static m a(m.c_2 status, String mimeType, InputStream data, long totalBytes) {
        return new m(NanoHTTPD.newFixedLengthResponse(status.status, mimeType, data, totalBytes));
    }

    /** newChunkedResponse */
    public static m a(m.c_2 status, String mimeType, InputStream data) {
        return new m(NanoHTTPD.newChunkedResponse(status.status, mimeType, data));
    }

    /** IHTTPSession */
    public static class k {
        private final NanoHTTPD.IHTTPSession session;

        k(NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        /** getCookies */
        public d b() {
            NanoHTTPD.CookieHandler cookies = session.getCookies();
            return cookies != null ? new d(cookies) : null;
        }

        /** getHeaders (names in lower case) */
        public Map<String, String> c() {
            return session.getHeaders();
        }

        /** getUri */
        public String g() {
            return session.getUri();
        }
    }

    /** CookieHandler */
    public static class d {
        private final NanoHTTPD.CookieHandler cookies;

        d(NanoHTTPD.CookieHandler cookies) {
            this.cookies = cookies;
        }

        /** read: the value of the named cookie, or null */
        public String a(String name) {
            return cookies.read(name);
        }
    }

    /** Response */
    public static class m {
        private final NanoHTTPD.Response response;

        m(NanoHTTPD.Response response) {
            this.response = response;
        }

        /** addHeader */
        public void a(String name, String value) {
            response.addHeader(name, value);
        }

        /** Response.Status */
        public enum c_2 {
            OK(NanoHTTPD.Response.Status.OK),
            PARTIAL_CONTENT(NanoHTTPD.Response.Status.PARTIAL_CONTENT),
            FORBIDDEN(NanoHTTPD.Response.Status.FORBIDDEN),
            RANGE_NOT_SATISFIABLE(NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE);

            final NanoHTTPD.Response.Status status;

            c_2(NanoHTTPD.Response.Status status) {
                this.status = status;
            }
        }
    }
}
