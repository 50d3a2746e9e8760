/*
 * Runs a small HTTP server on a free loopback port that answers XML-RPC calls for logging in and
 * out, listing languages and searching subtitles, and serves gzip downloads, all from a local
 * folder. start must run before getUrl or getBaseUrl, since both read the port of the server
 * socket it opens. Its daemon accept thread gives each connection its own thread, and serve reads
 * one request per connection. Requests to /xml-rpc go through handleCall, which parses the DOM,
 * dispatches on the method name and encodes the result map. Requests to /download/ go to the file
 * gzipped. The accounts, tokens and downloads maps are shared by these threads and touched only
 * under the instance lock. A download id exists only after a search has returned that file through
 * describe, so a link works only once a search has handed it out.
 */
package com.daltevo.opensubs.standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the subtitle service's XML-RPC endpoint (the one com.daltevo.opensubs.OpenSubtitles
 * names), on loopback, for runs and tests. Point the client at {@link #getUrl()} with the system
 * property com.daltevo.opensubs.url.
 *
 * It serves the methods the client calls: LogIn, LogOut, GetSubLanguages, SearchSubtitles (by
 * movie hash and size, or by words of the name) and the download links it hands out (gzip data),
 * working over a folder laid out as:
 *   folder/LANG/Name.srt   a subtitle file; LANG is the 3-letter language id (eng, fre, ...)
 *   folder/Name.EXT        optional video whose hash matches the subtitles named Name
 * A wrong user name or password gets "401 Unauthorized" with no data; a search with no match gets
 * an empty data array.
 */
public class SubtitleServiceStandIn implements AutoCloseable {
    private static final int HASH_CHUNK = 64 * 1024;

    private final File folder;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Integer, File> downloads = new HashMap<>();
    private ServerSocket serverSocket;
    private Thread thread;

    public SubtitleServiceStandIn(File folder) {
        this.folder = folder;
    }

    public synchronized void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(this::acceptLoop, "subtitle-service-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public String getUrl() {
        return getBaseUrl() + "/xml-rpc";
    }

    @Override
    public void close() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "subtitle-service-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            int contentLength = 0;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[contentLength];
            int read = 0;
            while (read < contentLength) {
                int n = in.read(body, read, contentLength - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            OutputStream out = s.getOutputStream();
            if (method.equals("POST") && path.equals("/xml-rpc")) {
                byte[] response = handleCall(body).getBytes(StandardCharsets.UTF_8);
                writeResponse(out, 200, "OK", "text/xml", response);
            } else if (method.equals("GET") && path.startsWith("/download/")) {
                File file = getDownload(path.substring("/download/".length()));
                if (file == null) {
                    writeResponse(out, 404, "Not Found", "text/plain", new byte[0]);
                } else {
                    writeResponse(out, 200, "OK", "application/x-gzip", gzip(Files.readAllBytes(file.toPath())));
                }
            } else {
                writeResponse(out, 404, "Not Found", "text/plain", new byte[0]);
            }
        } catch (Exception ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }

    private static void writeResponse(OutputStream out, int code, String reason, String contentType, byte[] body)
            throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }

    private synchronized File getDownload(String name) {
        try {
            int dot = name.indexOf('.');
            return downloads.get(Integer.parseInt(dot < 0 ? name : name.substring(0, dot)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- XML-RPC

    private String handleCall(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element root = doc.getDocumentElement();
        String methodName = firstChild(root, "methodName").getTextContent().trim();
        List<Object> params = new ArrayList<>();
        Element paramsElement = firstChild(root, "params");
        if (paramsElement != null) {
            for (Element param : children(paramsElement, "param")) {
                // The client writes a param's typed value with no <value> around it.
                Element value = firstChild(param, "value");
                params.add(decodeValue(value != null ? value : param));
            }
        }
        Map<String, Object> result;
        switch (methodName) {
            case "LogIn":
                result = logIn(params);
                break;
            case "LogOut":
                result = logOut(params);
                break;
            case "GetSubLanguages":
                result = getSubLanguages();
                break;
            case "SearchSubtitles":
                result = searchSubtitles(params);
                break;
            default:
                return "<?xml version=\"1.0\"?><methodResponse><fault><value><struct>"
                        + "<member><name>faultCode</name><value><int>-32601</int></value></member>"
                        + "<member><name>faultString</name><value><string>Unknown method</string></value></member>"
                        + "</struct></value></fault></methodResponse>";
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><methodResponse><params><param><value>");
        encodeValue(sb, result);
        sb.append("</value></param></params></methodResponse>");
        return sb.toString();
    }

    /**
     * Only the first two params, user and password, are read; the service's own LogIn also takes a
     * language and a user agent, which this stub accepts and ignores. A login succeeds only for a
     * pair given to addAccount beforehand, so with no accounts added every login gets 401.
     */
    private synchronized Map<String, Object> logIn(List<Object> params) {
        Map<String, Object> result = new LinkedHashMap<>();
        String user = (String) params.get(0);
        String password = (String) params.get(1);
        if (user == null || password == null || !password.equals(accounts.get(user))) {
            result.put("status", "401 Unauthorized");
            result.put("seconds", 0.01);
            return result;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("UserNickName", user);
        data.put("Content-Location", getUrl());
        result.put("token", token);
        result.put("status", "200 OK");
        result.put("data", data);
        result.put("seconds", 0.01);
        return result;
    }

    private synchronized Map<String, Object> logOut(List<Object> params) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", tokens.remove((String) params.get(0)) != null ? "200 OK" : "406 No session");
        return result;
    }

    private Map<String, Object> getSubLanguages() {
        List<Object> data = new ArrayList<>();
        for (File dir : sortedFiles(folder)) {
            if (dir.isDirectory()) {
                Map<String, Object> language = new LinkedHashMap<>();
                language.put("SubLanguageID", dir.getName());
                language.put("LanguageName", languageName(dir.getName()));
                language.put("ISO639", iso639(dir.getName()));
                data.add(language);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "200 OK");
        result.put("data", data.toArray());
        return result;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> searchSubtitles(List<Object> params) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        synchronized (this) {
            if (!tokens.containsKey((String) params.get(0))) {
                result.put("status", "401 Unauthorized");
                return result;
            }
        }
        Object[] queries = (Object[]) params.get(1);
        int limit = Integer.MAX_VALUE;
        if (params.size() > 2 && params.get(2) instanceof Map) {
            Object l = ((Map<String, Object>) params.get(2)).get("limit");
            if (l instanceof Integer) {
                limit = (Integer) l;
            }
        }
        List<Object> data = new ArrayList<>();
        for (Object q : queries) {
            Map<String, Object> query = (Map<String, Object>) q;
            for (File languageDir : languageDirs((String) query.get("sublanguageid"))) {
                for (File subtitle : sortedFiles(languageDir)) {
                    if (data.size() >= limit) {
                        break;
                    }
                    String matchedBy = match(query, subtitle);
                    if (matchedBy != null) {
                        data.add(describe(subtitle, languageDir.getName(), matchedBy));
                    }
                }
            }
        }
        result.put("status", "200 OK");
        result.put("data", data.toArray());
        return result;
    }

    private List<File> languageDirs(String subLanguageIds) {
        List<File> dirs = new ArrayList<>();
        if (subLanguageIds == null || subLanguageIds.isEmpty() || subLanguageIds.equals("all")) {
            for (File dir : sortedFiles(folder)) {
                if (dir.isDirectory()) {
                    dirs.add(dir);
                }
            }
        } else {
            for (String id : subLanguageIds.split(",")) {
                File dir = new File(folder, id.trim());
                if (dir.isDirectory()) {
                    dirs.add(dir);
                }
            }
        }
        return dirs;
    }

    /**
     * A movie hash (with its byte size) matches the subtitles named like a video in the folder
     * root whose hash it is; query text matches when every word of it is a word of the name.
     */
    private String match(Map<String, Object> query, File subtitle) throws IOException {
        String name = baseName(subtitle.getName());
        Object hash = query.get("moviehash");
        if (hash != null) {
            long wanted = Long.parseLong(hash.toString());
            Object size = query.get("moviebytesize");
            for (File video : sortedFiles(folder)) {
                if (video.isFile() && baseName(video.getName()).equals(name)
                        && (size == null || Long.parseLong(size.toString()) == video.length())
                        && movieHash(video) == wanted) {
                    return "moviehash";
                }
            }
        }
        Object text = query.get("query");
        if (text != null && !text.toString().trim().isEmpty()) {
            List<String> words = Arrays.asList(words(name));
            for (String word : words(text.toString())) {
                if (!words.contains(word)) {
                    return null;
                }
            }
            return "fulltext";
        }
        return null;
    }

    /**
     * Ids count from 1 in the order files are first returned during this run, not the service's
     * own file ids. A file handed out before keeps its id, so its download link stays the same
     * across searches.
     */
    private synchronized Map<String, Object> describe(File subtitle, String languageId, String matchedBy) {
        int id = downloads.size() + 1;
        for (Map.Entry<Integer, File> e : downloads.entrySet()) {
            if (e.getValue().equals(subtitle)) {
                id = e.getKey();
            }
        }
        downloads.put(id, subtitle);
        String fileName = subtitle.getName();
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("MatchedBy", matchedBy);
        item.put("IDSubtitleFile", Integer.toString(id));
        item.put("SubFileName", fileName);
        item.put("SubSize", Long.toString(subtitle.length()));
        item.put("SubLanguageID", languageId);
        item.put("SubFormat", fileName.substring(fileName.lastIndexOf('.') + 1));
        item.put("MovieName", baseName(fileName));
        item.put("ISO639", iso639(languageId));
        item.put("LanguageName", languageName(languageId));
        item.put("SubDownloadLink", getBaseUrl() + "/download/" + id + ".gz");
        return item;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The service's movie hash: the file size plus the little-endian 64-bit words of the first and
     * the last 64 KiB.
     */
    public static long movieHash(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long size = raf.length();
            long hash = size;
            int chunk = (int) Math.min(HASH_CHUNK, size);
            hash += sumWords(raf, 0, chunk);
            hash += sumWords(raf, Math.max(0, size - HASH_CHUNK), chunk);
            return hash;
        }
    }

    private static long sumWords(RandomAccessFile raf, long offset, int length) throws IOException {
        byte[] buffer = new byte[length];
        raf.seek(offset);
        raf.readFully(buffer);
        long sum = 0;
        for (int i = 0; i + 8 <= length; i += 8) {
            long word = 0;
            for (int b = 7; b >= 0; b--) {
                word = (word << 8) | (buffer[i + b] & 0xFF);
            }
            sum += word;
        }
        return sum;
    }

    private static String[] words(String text) {
        return text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
    }

    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    private static File[] sortedFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static Locale localeOf(String languageId) {
        for (String iso : Locale.getISOLanguages()) {
            Locale locale = new Locale(iso);
            if (locale.getISO3Language().equals(languageId)) {
                return locale;
            }
        }
        return new Locale(languageId);
    }

    private static String languageName(String languageId) {
        return localeOf(languageId).getDisplayLanguage(Locale.ENGLISH);
    }

    private static String iso639(String languageId) {
        return localeOf(languageId).getLanguage();
    }

    private static Element firstChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Object decodeValue(Element value) {
        List<Element> typed = children(value, null);
        if (typed.isEmpty()) {
            return value.getTextContent();
        }
        Element t = typed.get(0);
        String text = t.getTextContent();
        switch (t.getTagName()) {
            case "int":
            case "i4":
                return Integer.parseInt(text.trim());
            case "boolean":
                return text.trim().equals("1");
            case "double":
                return Double.parseDouble(text.trim());
            case "nil":
                return null;
            case "array": {
                List<Object> items = new ArrayList<>();
                for (Element v : children(firstChild(t, "data"), null)) {
                    // items come with or without a <value> around them
                    items.add(v.getTagName().equals("value") ? decodeValue(v) : decodeValue(wrap(v)));
                }
                return items.toArray();
            }
            case "struct": {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Element member : children(t, "member")) {
                    map.put(firstChild(member, "name").getTextContent(), decodeValue(firstChild(member, "value")));
                }
                return map;
            }
            default:
                return text;
        }
    }

    /** A detached <value> holding a copy of the typed element, so decodeValue reads it. */
    private static Element wrap(Element typed) {
        Element value = typed.getOwnerDocument().createElement("value");
        value.appendChild(typed.cloneNode(true));
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void encodeValue(StringBuilder sb, Object value) {
        if (value instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                sb.append("<member><name>").append(escape(e.getKey())).append("</name><value>");
                encodeValue(sb, e.getValue());
                sb.append("</value></member>");
            }
            sb.append("</struct>");
        } else if (value instanceof Object[]) {
            sb.append("<array><data>");
            for (Object item : (Object[]) value) {
                sb.append("<value>");
                encodeValue(sb, item);
                sb.append("</value>");
            }
            sb.append("</data></array>");
        } else if (value instanceof Integer) {
            sb.append("<int>").append(value).append("</int>");
        } else if (value instanceof Double) {
            sb.append("<double>").append(value).append("</double>");
        } else {
            sb.append("<string>").append(escape(String.valueOf(value))).append("</string>");
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
