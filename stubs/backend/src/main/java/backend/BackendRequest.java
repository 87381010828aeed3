// Stand-in for the app's backend: one parsed request (query, form fields, multipart parts, headers) for BackendStandIn.
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The parts of a request the stand-in reads, taken the way Retrofit and OkHttp send them. */
class BackendRequest {

    /** One part of a multipart body. */
    static class Part {
        String name;
        String fileName;
        String contentType;
        byte[] content;
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    final String method;
    final String path;
    final HttpExchange exchange;
    final Map<String, String> params = new HashMap<>();
    final List<Part> parts = new ArrayList<>();
    /** Groups of the route pattern that matched ({id}, {kind}). */
    Matcher match;

    BackendRequest(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        // From the raw target, so that "//user/x" stays a path (URI would read "user" as a host)
        String target = exchange.getRequestURI().toString();
        int query = target.indexOf('?');
        String rawPath = query < 0 ? target : target.substring(0, query);
        this.path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        parseUrlEncoded(query < 0 ? null : target.substring(query + 1)); // @Query
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentType = header("Content-Type");
        if (contentType == null) {
            return;
        }
        String type = contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("application/x-www-form-urlencoded")) { // @FormUrlEncoded + @Field
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/")) {
            Matcher m = BOUNDARY.matcher(contentType);
            if (m.find()) {
                parseMultipart(body, m.group(1));
            }
        }
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    String param(String name) {
        return params.get(name);
    }

    /** The bearer token of the Authorization header, or null. */
    String bearerToken() {
        String auth = header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return auth.substring(7).trim();
    }

    /** The X-KEYPASS header decoded (the app sends Base64 of the password, possibly with a line break), or null. */
    String keyPass() {
        String value = header("X-KEYPASS");
        if (value == null) {
            return null;
        }
        try {
            return new String(Base64.getMimeDecoder().decode(value.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A multipart text part's value, by case-insensitive name, or null. */
    String partValue(String name) {
        for (Part part : parts) {
            if (part.fileName == null && name.equalsIgnoreCase(part.name)) {
                return new String(part.content, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void parseUrlEncoded(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int headersStart = start + 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, headerEnd, headersStart);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(body, nextDelimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    Matcher name = NAME.matcher(value);
                    part.name = name.find() ? name.group(1) : null;
                    Matcher fileName = FILE_NAME.matcher(value);
                    part.fileName = fileName.find() ? fileName.group(1) : null;
                } else if (key.equals("content-type")) {
                    part.contentType = value;
                }
            }
            int contentStart = headersEnd + 4;
            part.content = java.util.Arrays.copyOfRange(body, contentStart, next);
            parts.add(part);
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
