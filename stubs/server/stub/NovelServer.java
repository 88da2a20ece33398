/*
 * Stands in for the novel reader's book server, which cannot be had. Every answer is computed from
 * the request and the data file stubs/server/novels.xml (path relative to the working directory).
 * Paths are those the native library book-jni hands out (http://<host>/<path>, port 80); <host> in
 * the URLs it writes (covers, banners, icons, chapter sources) is the environment variable
 * BOOK_SERVER_HOST (default 127.0.0.1). Uploaded logs and feedback are kept in memory and appended
 * to files under target/stub-uploads/.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NovelServer {

    static final String DATA_PATH = "stubs/server/novels.xml";
    static final File UPLOAD_DIR = new File("target/stub-uploads");
    static final int CHAPTER_KEY = 16384;

    static class Novel {
        String md, id, category, title, author, updated, desc;
        int key, finish, readers, color;
        volatile int chapters;
        boolean recommended;
        String[] titles, sentences;
    }

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final String mHost = hostSetting();
    private final int mPageSize;
    private final String mSourceName, mMirrorHost;
    private final Map<String, String> mCategories = new LinkedHashMap<>();
    private final List<Element> mBillboards = new ArrayList<>();
    private final List<String> mHotWords = new ArrayList<>();
    private final List<Novel> mNovels = new ArrayList<>();
    private final List<String> mBanners = new ArrayList<>();
    private final List<Element> mApps = new ArrayList<>();
    private final Map<String, String> mReplies = new ConcurrentHashMap<>();
    private final Map<String, Long> mDelays = new ConcurrentHashMap<>();
    private volatile int mLatestCode;
    private volatile boolean mForce;
    private volatile String mLatestName, mMessage;

    private final AtomicInteger mSidCount = new AtomicInteger();
    private final Set<String> mSubscribed = Collections.synchronizedSet(new LinkedHashSet<>());
    private final List<String> mLogs = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> mFeedbacks = Collections.synchronizedList(new ArrayList<>());
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());

    private NovelServer(int port) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(DATA_PATH)).getDocumentElement();
        mPageSize = Integer.parseInt(root.getAttribute("pageSize"));
        mSourceName = root.getAttribute("source");
        mMirrorHost = root.getAttribute("mirror");
        Element version = (Element) root.getElementsByTagName("version").item(0);
        mLatestCode = Integer.parseInt(version.getAttribute("code"));
        mLatestName = version.getAttribute("name");
        mForce = !"0".equals(version.getAttribute("force"));
        mMessage = version.getTextContent().trim();
        for (Element e : children(root, "category")) {
            mCategories.put(e.getAttribute("key"), e.getAttribute("name"));
        }
        mBillboards.addAll(children(root, "billboard"));
        for (Element e : children(root, "hotword")) {
            mHotWords.add(e.getTextContent().trim());
        }
        for (Element e : children(root, "novel")) {
            Novel n = new Novel();
            n.md = e.getAttribute("md");
            n.key = Integer.parseInt(n.md);
            n.id = e.getAttribute("id");
            n.category = e.getAttribute("category");
            n.finish = Integer.parseInt(e.getAttribute("finish"));
            n.chapters = Integer.parseInt(e.getAttribute("chapters"));
            n.updated = e.getAttribute("updated");
            n.readers = Integer.parseInt(e.getAttribute("readers"));
            n.recommended = "1".equals(e.getAttribute("recommended"));
            n.color = Integer.parseInt(e.getAttribute("color"), 16);
            n.title = e.getAttribute("title");
            n.author = e.getAttribute("author");
            n.titles = e.getAttribute("titles").split(",");
            n.desc = children(e, "desc").get(0).getTextContent().trim();
            n.sentences = children(e, "text").get(0).getTextContent().trim().split("(?<=\\.)\\s+");
            mNovels.add(n);
        }
        for (Element e : children(root, "banner")) {
            mBanners.add(e.getAttribute("md"));
        }
        mApps.addAll(children(root, "app"));

        mServer = HttpServer.create(new InetSocketAddress(mHost, port), 0);
        mExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "novel-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static NovelServer start(int port) {
        try {
            return new NovelServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("novel server failed to start on port " + port, e);
        }
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Decoded `entry` texts of the statistics uploads, oldest first. */
    public List<String> getLogs() {
        return new ArrayList<>(mLogs);
    }

    /** Parameters of each feedback request, oldest first. */
    public List<Map<String, String>> getFeedbacks() {
        return new ArrayList<>(mFeedbacks);
    }

    /** Path and raw query of every request served, oldest first. */
    public List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    /** Latest version the version check compares against. */
    public void setLatestVersion(int code, boolean force, String message) {
        mLatestCode = code;
        mForce = force;
        mMessage = message;
    }

    /** Changes the chapter count of a book, e.g. to announce new chapters. */
    public void setChapterCount(String md, int count) {
        novelByMd(md).chapters = count;
    }

    /** Answers the path with this XML instead of the computed answer; null gives the computed one back. */
    public void setReply(String path, String xml) {
        if (xml == null) {
            mReplies.remove(path);
        } else {
            mReplies.put(path, xml);
        }
    }

    /** Holds every answer to the path this long, like a slow network; 0 answers at once. */
    public void setDelay(String path, long millis) {
        mDelays.put(path, millis);
    }

    public static void main(String[] a) {
        NovelServer server = start(a.length > 0 ? Integer.parseInt(a[0]) : 80);
        System.out.println("Novel server on port " + server.getPort() + ", host " + server.mHost);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            mRequests.add(path + (query != null ? "?" + query : ""));
            Map<String, String> p = params(ex);
            Thread.sleep(mDelays.getOrDefault(path, 0L));
            if (mReplies.containsKey(path)) {
                xml(ex, mReplies.get(path));
                return;
            }
            switch (path) {
                case "/touchsid":
                    xml(ex, "<result><returnCode>0</returnCode><sid>S"
                            + Long.toString(System.currentTimeMillis(), 36).toUpperCase(Locale.ROOT)
                            + mSidCount.incrementAndGet() + "</sid></result>");
                    return;
                case "/guess": xml(ex, books(guess(p.get("ids")))); return;
                case "/recommend": xml(ex, books(billboard("recommend"))); return;
                case "/relative": xml(ex, books(related(p.get("id")))); return;
                case "/summary": xml(ex, books(byMds(p.get("md")))); return;
                case "/push": xml(ex, books(byMds(p.get("mds")))); return;
                case "/category": category(ex, p); return;
                case "/search": search(ex, p); return;
                case "/smartbox": smartbox(ex, p); return;
                case "/hotword": hotwords(ex); return;
                case "/catalog": catalog(ex, p); return;
                case "/content": content(ex, p); return;
                case "/version": version(ex, p); return;
                case "/categories": categories(ex); return;
                case "/banners": banners(ex); return;
                case "/exapps": exapps(ex); return;
                case "/feedback":
                    mFeedbacks.add(p);
                    upload("feedback.txt", p.toString());
                    ok(ex);
                    return;
                case "/applog":
                    String entry = p.getOrDefault("entry", "");
                    mLogs.add(entry);
                    upload("applog.txt", entry);
                    ok(ex);
                    return;
                case "/subscribe/add": mSubscribed.add(p.getOrDefault("md", "")); ok(ex); return;
                case "/subscribe/del": mSubscribed.remove(p.getOrDefault("md", "")); ok(ex); return;
                case "/subscribe/fetch": xml(ex, books(byMds(String.join(",", mSubscribed)))); return;
                case "/qqbanner": send(ex, 200, "image/png", png(240, 60, 0x2d6cdf, 0xf0f0f0)); return;
                case "/image":
                    ex.getResponseHeaders().set("Location", p.getOrDefault("url", "/"));
                    ex.sendResponseHeaders(302, -1);
                    ex.close();
                    return;
                default:
                    served(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Covers, banner pictures, app icons and pages under fixed paths. */
    private void served(HttpExchange ex, String path) throws IOException {
        String[] part = path.split("/");
        Novel n = part.length == 3 && part[2].endsWith(".png")
                ? novelByMd(part[2].substring(0, part[2].length() - 4)) : null;
        if (n != null && "covers".equals(part[1])) {
            send(ex, 200, "image/png", png(56, 70, n.color, 0xf4efe4));
        } else if (n != null && "banners".equals(part[1])) {
            send(ex, 200, "image/png", png(320, 100, n.color, 0xffffff));
        } else if (part.length == 3 && "icons".equals(part[1]) && part[2].matches("\\d+\\.png")
                && Integer.parseInt(part[2].replace(".png", "")) < mApps.size()) {
            Element app = mApps.get(Integer.parseInt(part[2].replace(".png", "")));
            send(ex, 200, "image/png", png(48, 48, Integer.parseInt(app.getAttribute("color"), 16), 0xffffff));
        } else if (part.length == 3 && "apps".equals(part[1]) && part[2].matches("\\d+\\.html")
                && Integer.parseInt(part[2].replace(".html", "")) < mApps.size()) {
            Element app = mApps.get(Integer.parseInt(part[2].replace(".html", "")));
            html(ex, app.getAttribute("name"), app.getAttribute("desc"));
        } else if (part.length == 4 && ("source".equals(part[1]) || "mirror".equals(part[1]))
                && novelByMd(part[2]) != null && part[3].matches("\\d+\\.html")) {
            n = novelByMd(part[2]);
            int index = Integer.parseInt(part[3].replace(".html", "")) - 1;
            if (index < 0 || index >= n.chapters) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            html(ex, chapterName(n, index), chapterText(n, index, "mirror".equals(part[1])));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    // ------------------------------------------------------------------ endpoints

    private void category(HttpExchange ex, Map<String, String> p) throws IOException {
        String channel = p.getOrDefault("channel", "");
        List<Novel> list = mCategories.containsKey(channel) ? inCategory(channel) : billboard(channel);
        if (list == null) {
            xml(ex, "<result><returnCode>1</returnCode><totalPage>0</totalPage><totalNum>0</totalNum></result>");
            return;
        }
        xml(ex, page(list, intParam(p, "pageNo", 1) - 1));
    }

    private void search(HttpExchange ex, Map<String, String> p) throws IOException {
        String word = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<Novel> list = new ArrayList<>();
        for (Novel n : mNovels) {
            if (!word.isEmpty() && (n.title.toLowerCase(Locale.ROOT).contains(word)
                    || n.author.toLowerCase(Locale.ROOT).contains(word))) {
                list.add(n);
            }
        }
        xml(ex, list.isEmpty() ? "<result><returnCode>1</returnCode></result>" : page(list, intParam(p, "pageNo", 0)));
    }

    private void smartbox(HttpExchange ex, Map<String, String> p) throws IOException {
        String word = p.getOrDefault("key", "").trim().toLowerCase(Locale.ROOT);
        int max = intParam(p, "num", 5);
        Set<String> hits = new LinkedHashSet<>();
        for (Novel n : mNovels) {
            for (String s : new String[] {n.title, n.author}) {
                if (!word.isEmpty() && hits.size() < max && s.toLowerCase(Locale.ROOT).contains(word)) {
                    hits.add(s);
                }
            }
        }
        StringBuilder sb = new StringBuilder("{\"totalNum\":").append(hits.size()).append(",\"results\":[");
        String sep = "";
        for (String s : hits) {
            sb.append(sep).append("{\"text\":\"").append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
            sep = ",";
        }
        send(ex, 200, "application/json; charset=utf-8", sb.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void hotwords(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("<hotwords>");
        for (String w : mHotWords) {
            sb.append("<keyword>").append(cdata(w)).append("</keyword>");
        }
        xml(ex, sb.append("</hotwords>").toString());
    }

    private void catalog(HttpExchange ex, Map<String, String> p) throws IOException {
        Novel n = novelByMd(p.get("md"));
        if (n == null) {
            xml(ex, "<result><returnCode>1</returnCode><totalNum>0</totalNum></result>");
            return;
        }
        int total = n.chapters;
        int begin = Math.max(0, intParam(p, "begin", 0));
        int end = Math.min(total - 1, intParam(p, "end", total - 1));
        StringBuilder sb = new StringBuilder("<result><returnCode>0</returnCode><totalNum>")
                .append(total).append("</totalNum>");
        for (int i = begin; i <= end; i++) {
            sb.append("<chapter><cmd>").append((long) n.key * CHAPTER_KEY + i).append("</cmd><chapterName>")
                    .append(cdata(chapterName(n, i))).append("</chapterName><url>")
                    .append(cdata(chapterUrl(n, i, false))).append("</url></chapter>");
        }
        xml(ex, sb.append("</result>").toString());
    }

    private void content(HttpExchange ex, Map<String, String> p) throws IOException {
        long cmd = -1;
        try {
            cmd = Long.parseLong(p.getOrDefault("cmd", ""));
        } catch (NumberFormatException ignored) {
        }
        Novel n = null;
        for (Novel each : mNovels) {
            if (cmd >= 0 && each.key == cmd / CHAPTER_KEY) {
                n = each;
            }
        }
        int index = (int) (cmd % CHAPTER_KEY);
        if (n == null || index >= n.chapters) {
            xml(ex, "<root><returnCode>1</returnCode></root>");
            return;
        }
        boolean mirror = p.getOrDefault("url", "").contains("/mirror/");
        StringBuilder sb = new StringBuilder("<root><returnCode>0</returnCode><chapterContent>")
                .append(cdata(chapterText(n, index, mirror))).append("</chapterContent>");
        for (boolean m : new boolean[] {false, true}) {
            sb.append("<similarChapter><cmd>").append(cmd).append("</cmd><chapterName>")
                    .append(cdata(chapterName(n, index))).append("</chapterName><url>")
                    .append(cdata(chapterUrl(n, index, m))).append("</url></similarChapter>");
        }
        xml(ex, sb.append("</root>").toString());
    }

    private void version(HttpExchange ex, Map<String, String> p) throws IOException {
        int code;
        try {
            code = Integer.parseInt(p.getOrDefault("versioncode", ""));
        } catch (NumberFormatException e) {
            xml(ex, "<root><result>1</result></root>");
            return;
        }
        if (code >= mLatestCode) {
            xml(ex, "<root><result>0</result><upgrade>0</upgrade></root>");
            return;
        }
        xml(ex, "<root><result>0</result><upgrade>1</upgrade><force>" + (mForce ? 1 : 0) + "</force><message>"
                + cdata(mMessage) + "</message><url>" + cdata("http://" + mHost + "/download/book-" + mLatestName
                + ".apk") + "</url></root>");
    }

    private void categories(HttpExchange ex) throws IOException {
        StringBuilder items = new StringBuilder();
        for (Map.Entry<String, String> c : mCategories.entrySet()) {
            items.append("<category><key>").append(c.getKey()).append("</key><value>")
                    .append(cdata(c.getValue())).append("</value></category>");
        }
        xml(ex, "<categories><version>" + crc(items) + "</version>" + items + "</categories>");
    }

    private void banners(HttpExchange ex) throws IOException {
        StringBuilder items = new StringBuilder();
        for (String md : mBanners) {
            items.append("<banner><type>novel</type><key>").append(md).append("</key><value>")
                    .append(cdata("http://" + mHost + "/banners/" + md + ".png")).append("</value></banner>");
        }
        xml(ex, "<banners><version>" + crc(items) + "</version>" + items + "</banners>");
    }

    private void exapps(HttpExchange ex) throws IOException {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < mApps.size(); i++) {
            Element app = mApps.get(i);
            String base = "http://" + mHost + ":" + getPort();
            items.append("<app><order>").append(i).append("</order><appName>").append(cdata(app.getAttribute("name")))
                    .append("</appName><appDesc>").append(cdata(app.getAttribute("desc")))
                    .append("</appDesc><appIcon>").append(cdata(base + "/icons/" + i + ".png"))
                    .append("</appIcon><appLink>").append(cdata(base + "/apps/" + i + ".html"))
                    .append("</appLink></app>");
        }
        xml(ex, "<apps><version>" + crc(items) + "</version>" + items + "</apps>");
    }

    // ------------------------------------------------------------------ book lists

    private List<Novel> inCategory(String key) {
        List<Novel> list = new ArrayList<>();
        for (Novel n : mNovels) {
            if (n.category.equals(key)) {
                list.add(n);
            }
        }
        return list;
    }

    /** Books of a billboard by its rule in the data file; null for an unknown key. */
    private List<Novel> billboard(String key) {
        for (Element b : mBillboards) {
            if (!b.getAttribute("key").equals(key)) {
                continue;
            }
            List<Novel> list = new ArrayList<>();
            for (Novel n : mNovels) {
                String only = b.getAttribute("only");
                if (only.isEmpty() || ("finished".equals(only) && n.finish == 1)
                        || ("recommended".equals(only) && n.recommended)) {
                    list.add(n);
                }
            }
            if ("readers".equals(b.getAttribute("sort"))) {
                list.sort(Comparator.comparingInt((Novel n) -> n.readers).reversed());
            } else if ("updated".equals(b.getAttribute("sort"))) {
                list.sort(Comparator.comparing((Novel n) -> n.updated).reversed());
            }
            return list;
        }
        return null;
    }

    /** Books of the categories of the given group ids, without those books; else all others. */
    private List<Novel> guess(String ids) {
        Set<String> given = new HashSet<>();
        Set<String> cates = new HashSet<>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            given.add(id);
            for (Novel n : mNovels) {
                if (n.id.equals(id)) {
                    cates.add(n.category);
                }
            }
        }
        List<Novel> same = new ArrayList<>(), others = new ArrayList<>();
        for (Novel n : mNovels) {
            if (!given.contains(n.id)) {
                (cates.contains(n.category) ? same : others).add(n);
            }
        }
        return same.isEmpty() ? others : same;
    }

    private List<Novel> related(String id) {
        List<Novel> list = new ArrayList<>();
        for (Novel n : mNovels) {
            if (n.id.equals(id)) {
                for (Novel o : inCategory(n.category)) {
                    if (o != n) {
                        list.add(o);
                    }
                }
            }
        }
        return list;
    }

    private List<Novel> byMds(String mds) {
        List<Novel> list = new ArrayList<>();
        for (String md : (mds == null ? "" : mds).split(",")) {
            Novel n = novelByMd(md);
            if (n != null) {
                list.add(n);
            }
        }
        return list;
    }

    private Novel novelByMd(String md) {
        for (Novel n : mNovels) {
            if (n.md.equals(md)) {
                return n;
            }
        }
        return null;
    }

    /** One page (0-based) of a list with its counts. */
    private String page(List<Novel> list, int page) {
        int totalPage = (list.size() + mPageSize - 1) / mPageSize;
        int from = Math.max(0, page) * mPageSize;
        return "<result><returnCode>0</returnCode><totalPage>" + totalPage + "</totalPage><totalNum>" + list.size()
                + "</totalNum>" + bookElements(list.subList(Math.min(from, list.size()),
                Math.min(from + mPageSize, list.size()))) + "</result>";
    }

    private String books(List<Novel> list) {
        return "<result><returnCode>0</returnCode>" + bookElements(list) + "</result>";
    }

    private String bookElements(List<Novel> list) {
        StringBuilder sb = new StringBuilder();
        for (Novel n : list) {
            sb.append("<book><md>").append(n.md).append("</md><id>").append(n.id).append("</id><title>")
                    .append(cdata(n.title)).append("</title><imageURL>")
                    .append(cdata("http://" + mHost + "/covers/" + n.md + ".png")).append("</imageURL><author>")
                    .append(cdata(n.author)).append("</author><category>").append(cdata(mCategories.get(n.category)))
                    .append("</category><finish>").append(n.finish).append("</finish><updateTime>").append(n.updated)
                    .append("</updateTime><chapterNum>").append(n.chapters).append("</chapterNum><newChapter>")
                    .append(cdata(chapterName(n, n.chapters - 1))).append("</newChapter><source>")
                    .append(cdata(mSourceName)).append("</source><desc>").append(cdata(n.desc))
                    .append("</desc><readedCount>").append(n.readers).append("</readedCount></book>");
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ chapters

    private String chapterName(Novel n, int index) {
        return "Chapter " + (index + 1) + " " + n.titles[index % n.titles.length];
    }

    private String chapterUrl(Novel n, int index, boolean mirror) {
        return "http://" + (mirror ? mMirrorHost + "/mirror/" : mHost + "/source/") + n.md + "/" + (index + 1) + ".html";
    }

    /** The novel's sentences, rotated by the chapter index, under the chapter's own heading. */
    private String chapterText(Novel n, int index, boolean mirror) {
        StringBuilder sb = new StringBuilder();
        if (mirror) {
            sb.append("(copy from ").append(mMirrorHost).append(")\n");
        }
        sb.append(n.title).append(" - ").append(chapterName(n, index)).append('\n');
        int k = n.sentences.length;
        for (int para = 0; para < 3; para++) {
            sb.append("    ");
            for (int s = 0; s < k - 1; s++) {
                sb.append(n.sentences[(index + para + s) % k]).append(' ');
            }
            sb.append("(").append(index + 1).append('.').append(para + 1).append(")\n");
        }
        return sb.append("    End of chapter ").append(index + 1).append(" of ").append(n.chapters).append('.').toString();
    }

    // ------------------------------------------------------------------ helpers

    private static String hostSetting() {
        String h = System.getenv("BOOK_SERVER_HOST");
        return h != null && !h.isEmpty() ? h : "127.0.0.1";
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getParentNode() == parent) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }

    /** Query and (for POST) body, form-decoded as UTF-8 whatever the Content-Type. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            raw = raw == null || raw.isEmpty() ? body : raw + "&" + body;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        try {
            return Integer.parseInt(p.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Text as one CDATA section (the client reads only an element's first child node). */
    private static String cdata(String s) {
        return "<![CDATA[" + s.replace("]]>", "]] >") + "]]>";
    }

    private static String crc(CharSequence s) {
        CRC32 crc = new CRC32();
        crc.update(s.toString().getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }

    private static void upload(String file, String text) throws IOException {
        UPLOAD_DIR.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(UPLOAD_DIR, file), true),
                StandardCharsets.UTF_8)) {
            w.write(text + "\n----\n");
        }
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String title, String text) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + escape(title) + "</title></head><body><pre>" + escape(text) + "</pre></body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void ok(HttpExchange ex) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A w x h RGB PNG: background colour with one centred block of the second colour. A tEXt chunk
     * is added when needed so the MD5 never ends in 0x94 (the client takes such a cover for its
     * default one).
     */
    static byte[] png(int w, int h, int bg, int fg) {
        try {
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(rows)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        boolean in = x >= w / 4 && x < w - w / 4 && y >= h / 3 && y < h - h / 3;
                        int c = in ? fg : bg;
                        z.write(c >> 16);
                        z.write(c >> 8);
                        z.write(c);
                    }
                }
            }
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(head);
            ihdr.writeInt(w);
            ihdr.writeInt(h);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});
            for (int salt = 0; ; salt++) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
                chunk(out, "IHDR", head.toByteArray());
                if (salt > 0) {
                    chunk(out, "tEXt", ("Comment\0" + salt).getBytes(StandardCharsets.ISO_8859_1));
                }
                chunk(out, "IDAT", rows.toByteArray());
                chunk(out, "IEND", new byte[0]);
                byte[] png = out.toByteArray();
                byte[] md5 = MessageDigest.getInstance("MD5").digest(png);
                if ((md5[md5.length - 1] & 0xff) != 0x94) {
                    return png;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
