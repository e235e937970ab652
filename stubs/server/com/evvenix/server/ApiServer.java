// Stands in for the app's content API (common.gameapi.example, lol.gameapi.example), its item pages
// (common.infosite.example) and media hosts (img/video.gameapi.example). JDK only; the app reaches it
// as an HTTP proxy. Data comes from seed.txt beside this file (or the path given).
package com.evvenix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ApiServer {
    static final int PAGE = 10;
    static final String IMG = "http://img.gameapi.example", VID = "http://video.gameapi.example";
    static final Set<String> COMMON = Set.of("i_", "t_", "p_", "v_", "a_", "pkg_", "d_", "osv_", "version");
    static final Set<String> WRITES = Set.of("usersservice/login", "usersservice/reg", "usersservice/newavatar",
            "usersservice/commentitem", "usersservice/interactitem", "usersservice/favrole", "usersservice/defavrole");

    static final class Menu { String id, parent, cattype, name, desc; }
    static final class Item { String id, menu, roleid, title, desc, content; long published; boolean pic; int good, bad; List<String> videos = new ArrayList<>(); }
    static final class Comment { String id, item, user, content; long created; int likes; }
    static final class User { String id, email, hash, nick, avatar; }
    static final class Role { String id, en, name, nick; List<String> duo; }
    static final class Media { String id, role, name; }
    static final class Ans { String code = "200", msg; Object data; }
    static final class Ver { int n; String body; }

    final Map<String, Menu> menus = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Role> roles = new LinkedHashMap<>();
    final Map<String, Media> papers = new LinkedHashMap<>(), rings = new LinkedHashMap<>();
    final List<String[]> ads = new ArrayList<>();
    final Map<String, String> config = new HashMap<>();
    final Map<String, LinkedHashSet<String>> favs = new HashMap<>(), roleFavs = new HashMap<>();
    final Set<String> goods = new HashSet<>(), bads = new HashSet<>();
    final Map<String, byte[]> uploads = new HashMap<>(), images = new HashMap<>();
    final Map<String, Ver> versions = new HashMap<>();
    HttpServer http;
    ExecutorService pool;
    int nextComment, nextUser, nextUpload;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer s = args.length > 1 ? start(port, Path.of(args[1])) : start(port);
        System.out.println(s.port());
    }

    public static ApiServer start(int port) {
        String prop = System.getProperty("apiserver.seed");
        for (String p : prop != null ? List.of(prop) : List.of("stubs/server/seed.txt", "seed.txt", "server/seed.txt"))
            if (Files.isRegularFile(Path.of(p))) return start(port, Path.of(p));
        throw new IllegalStateException("seed.txt not found (run from the project root or set -Dapiserver.seed)");
    }

    public static ApiServer start(int port, Path seed) {
        System.setProperty("java.awt.headless", "true");
        ApiServer s = new ApiServer();
        try {
            s.load(Files.readAllLines(seed, StandardCharsets.UTF_8));
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        s.pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "api-server"); t.setDaemon(true); return t; });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    // ---------- seed ----------
    void load(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "user" -> { User u = new User(); u.id = f[1]; u.email = f[2]; u.hash = f[3].toLowerCase(); u.nick = f[4];
                    u.avatar = IMG + "/pic/avatar" + u.id + ".png"; users.put(u.id, u); }
                case "menu" -> { Menu m = new Menu(); m.id = f[1]; m.parent = f[2]; m.cattype = f[3]; m.name = f[4]; m.desc = f[5]; menus.put(m.id, m); }
                case "role" -> { Role r = new Role(); r.id = f[1]; r.en = f[2]; r.name = f[3]; r.nick = f[4];
                    r.duo = f[5].isEmpty() ? List.of() : List.of(f[5].split(",")); roles.put(r.id, r); }
                case "item" -> { Item i = new Item(); i.id = f[1]; i.menu = f[2]; i.roleid = f[3]; i.published = Long.parseLong(f[4]);
                    i.pic = f[5].equals("y"); if (!f[6].isEmpty()) i.videos.addAll(List.of(f[6].split(",")));
                    i.good = Integer.parseInt(f[7]); i.bad = Integer.parseInt(f[8]); i.title = f[9]; i.desc = f[10]; i.content = f[11];
                    items.put(i.id, i); }
                case "ad" -> ads.add(new String[]{f[1], f[2], f[3]});
                case "comment" -> { Comment c = new Comment(); c.id = f[1]; c.item = f[2]; c.user = f[3]; c.created = Long.parseLong(f[4]);
                    c.likes = Integer.parseInt(f[5]); c.content = f[6]; comments.add(c); }
                case "fav" -> favs.computeIfAbsent(f[1], k -> new LinkedHashSet<>()).add(f[2]);
                case "favrole" -> roleFavs.computeIfAbsent(f[1], k -> new LinkedHashSet<>()).add(f[2]);
                case "good" -> goods.add(f[1] + "|" + f[2]);
                case "bad" -> bads.add(f[1] + "|" + f[2]);
                case "paper", "ring" -> { Media m = new Media(); m.id = f[1]; m.role = f[2]; m.name = f[3]; (f[0].equals("paper") ? papers : rings).put(m.id, m); }
                case "config" -> config.put(f[1], f[2]);
                default -> throw new IllegalArgumentException("bad seed line: " + line);
            }
        }
        nextComment = comments.stream().mapToInt(c -> Integer.parseInt(c.id)).max().orElse(0);
        nextUser = users.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0);
    }

    // ---------- http ----------
    void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            Map<String, String> q = parseQuery(uri.getRawQuery());
            if ((host.equals("common.gameapi.example") || host.equals("lol.gameapi.example")) && path.startsWith("/apis/rest/")) {
                String svc = path.substring("/apis/rest/".length()).toLowerCase();
                byte[] upload = null;
                if ("POST".equalsIgnoreCase(ex.getRequestMethod())) upload = readMultipart(ex, q);
                String out;
                synchronized (this) { out = api(svc, q, upload); }
                if (out == null) send(ex, 404, "text/plain", "no such service".getBytes());
                else send(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("common.infosite.example") && path.startsWith("/mobiles/item/")) {
                String page;
                synchronized (this) { page = itemPage(path.substring("/mobiles/item/".length())); }
                if (page == null) send(ex, 404, "text/plain", "no such item".getBytes());
                else send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("img.gameapi.example")) {
                media(ex, image(path));
            } else if (host.equals("video.gameapi.example")) {
                media(ex, video(path));
            } else send(ex, 404, "text/plain", ("unknown host " + host).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return q;
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** Puts the text fields of a multipart body into q and returns the "file" part's bytes. */
    static byte[] readMultipart(HttpExchange ex, Map<String, String> q) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readNBytes(4 << 20);
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!bm.find()) return null;
        String all = new String(body, StandardCharsets.ISO_8859_1), file = null;
        for (String part : all.split(Pattern.quote("--" + bm.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = part.substring(0, h), content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!nm.find()) continue;
            if (head.contains("filename=")) { if (nm.group(1).equals("file")) file = content; }
            else q.put(nm.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return file == null ? null : file.getBytes(StandardCharsets.ISO_8859_1);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    void media(HttpExchange ex, Object[] m) throws IOException {
        if (m == null) { send(ex, 404, "text/plain", "not found".getBytes()); return; }
        byte[] b = (byte[]) m[1];
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (r != null && r.matches()) {
            int from = Integer.parseInt(r.group(1)), to = r.group(2).isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(r.group(2)));
            if (from >= b.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            send(ex, 206, (String) m[0], Arrays.copyOfRange(b, from, to + 1));
        } else send(ex, 200, (String) m[0], b);
    }

    // ---------- API ----------
    String api(String svc, Map<String, String> q, byte[] upload) throws Exception {
        Ans a = new Ans();
        switch (svc) {
            case "testservice/t" -> a.data = map("items", items.size(), "users", users.size(), "comments", comments.size());
            case "menusservice/menuchildren" -> menuChildren(q, a);
            case "menusservice/menuupdatetime" -> a.data = menus.values().stream().filter(m -> m.cattype.equals(q.get("cattype")))
                    .filter(m -> items.values().stream().anyMatch(i -> i.menu.equals(m.id)))
                    .map(m -> map("id", m.id, "updated", "" + newest(m.id))).collect(Collectors.toList());
            case "itemsservice/lists" -> a.data = page(items.values().stream().filter(i -> listFilter(i, q)), q, this::itemJson);
            case "itemsservice/ads" -> a.data = ads.stream().map(this::adJson).filter(Objects::nonNull).collect(Collectors.toList());
            case "itemsservice/detail" -> { Item i = items.get(q.get("id")); if (i == null) return err(a, "404", "no such item");
                Map<String, Object> d = itemJson(i); d.put("content", i.content); d.put("page_url", pageUrl(i)); a.data = d; }
            case "itemsservice/userdegree" -> { Item i = items.get(q.get("id")); if (i == null) return err(a, "404", "no such item");
                String u = q.getOrDefault("userid", "") + "|" + i.id;
                a.data = map("good", "" + i.good, "bad", "" + i.bad, "comment", "" + commentsOf(i.id).size(),
                        "user_good", goods.contains(u), "user_bad", bads.contains(u),
                        "user_fav", favs.getOrDefault(q.getOrDefault("userid", ""), new LinkedHashSet<>()).contains(i.id)); }
            case "itemsservice/comments" -> { if (!items.containsKey(q.get("id"))) return err(a, "404", "no such item");
                a.data = page(commentsOf(q.get("id")).stream(), q, this::commentJson); }
            case "itemsservice/gethotcomments" -> a.data = commentsOf(q.get("itemid")).stream()
                    .sorted(Comparator.comparingInt((Comment c) -> -c.likes)).limit(3)
                    .map(c -> "<p><b>" + html(users.get(c.user).nick) + "</b>：" + html(c.content) + "</p>").collect(Collectors.joining());
            case "itemsservice/videoinfo" -> { Item i = items.get(q.get("itemid"));
                if (i == null || i.videos.isEmpty()) return err(a, "404", "no video for this item");
                a.data = map("sd_url", videoUrl(i, "sd"), "hd_url", videoUrl(i, "hd"), "shd_url", videoUrl(i, "shd")); }
            case "searchservice/item" -> { String k = q.getOrDefault("keyword", "").trim().toLowerCase();
                a.data = page(items.values().stream().filter(i -> !k.isEmpty() && (i.title + "\n" + i.desc + "\n" + i.content).toLowerCase().contains(k)), q, this::itemJson); }
            case "usersservice/login" -> { String who = q.getOrDefault("user", "");
                User u = users.values().stream().filter(x -> x.email.equalsIgnoreCase(who) || x.nick.equals(who)).findFirst().orElse(null);
                if (u == null || !u.hash.equalsIgnoreCase(q.getOrDefault("pwd", ""))) return err(a, "702", "用户名或密码错误");
                a.data = loginJson(u); }
            case "usersservice/reg" -> reg(q, a);
            case "usersservice/newavatar" -> { User u = auth(q, a); if (u == null) return finish(svc, q, a);
                if (upload == null || upload.length == 0) return err(a, "701", "no file");
                String file = "u" + u.id + "_" + (++nextUpload) + ((upload[0] & 0xFF) == 0xFF ? ".jpg" : ".png");
                uploads.put(file, upload);
                u.avatar = IMG + "/avatar/" + file;
                a.data = u.avatar; }
            case "usersservice/commentitem" -> { User u = auth(q, a); if (u == null) return finish(svc, q, a);
                String text = q.getOrDefault("content", "").trim();
                if (!items.containsKey(q.get("itemid"))) return err(a, "404", "no such item");
                if (text.isEmpty()) return err(a, "701", "评论内容不能为空");
                Comment c = new Comment(); c.id = "" + (++nextComment); c.item = q.get("itemid"); c.user = u.id; c.content = text;
                c.created = System.currentTimeMillis() / 1000; comments.add(c);
                a.data = c.id; }
            case "usersservice/interactitem" -> interact(q, a);
            case "usersservice/myfavitem" -> { User u = auth(q, a); if (u == null) return finish(svc, q, a);
                List<String> ids = new ArrayList<>(favs.getOrDefault(u.id, new LinkedHashSet<>())); Collections.reverse(ids);
                a.data = pageList(ids.stream().map(items::get).filter(Objects::nonNull).map(this::itemJson).collect(Collectors.toList()), q); }
            case "usersservice/mycomment" -> { User u = auth(q, a); if (u == null) return finish(svc, q, a);
                a.data = page(comments.stream().filter(c -> c.user.equals(u.id)).sorted(Comparator.comparingLong((Comment c) -> -c.created)), q, c -> {
                    Map<String, Object> m = commentJson(c); m.put("title", items.get(c.item).title); return m; }); }
            case "usersservice/isrolefaved", "usersservice/favrole", "usersservice/defavrole" -> {
                User u = auth(q, a); if (u == null) return finish(svc, q, a);
                if (!roles.containsKey(q.get("roleid"))) return err(a, "404", "no such role");
                Set<String> s = roleFavs.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
                boolean r = svc.endsWith("isrolefaved") ? s.contains(q.get("roleid")) : svc.endsWith("/favrole") ? s.add(q.get("roleid")) : s.remove(q.get("roleid"));
                a.data = r ? "TRUE" : "FALSE"; }
            case "usersservice/myfavrole" -> { User u = auth(q, a); if (u == null) return finish(svc, q, a);
                a.data = roleFavs.getOrDefault(u.id, new LinkedHashSet<>()).stream().map(roles::get).map(this::roleJson).collect(Collectors.toList()); }
            case "systemservice/checkupdate" -> a.data = config.getOrDefault("checkUpdate", "true");
            case "rolesservice/paper", "aroundservice/paper" -> { String role = svc.startsWith("around") ? "0" : q.getOrDefault("roleid", "");
                String size = size(q.get("size"), 480, 800);
                a.data = page(papers.values().stream().filter(p -> p.role.equals(role)), q, p -> map("id", p.id, "name", p.name,
                        "thumb_url", IMG + "/paper/" + p.id + "_160x240.png", "pic_url", IMG + "/paper/" + p.id + "_" + size + ".png")); }
            case "rolesservice/ring", "aroundservice/ring" -> { String role = svc.startsWith("around") ? "0" : q.getOrDefault("roleid", "");
                a.data = page(rings.values().stream().filter(r -> r.role.equals(role)), q, r -> map("id", r.id, "name", r.name,
                        "url", VID + "/r/" + r.id + ".mp3", "size", "" + ring(r.id).length)); }
            case "rolesservice/duolist" -> { Role r = roles.values().stream().filter(x -> x.en.equalsIgnoreCase(q.getOrDefault("enname", ""))).findFirst().orElse(null);
                if (r == null) return err(a, "404", "no such role");
                a.data = r.duo.stream().map(en -> roles.values().stream().filter(x -> x.en.equals(en)).findFirst().orElse(null))
                        .filter(Objects::nonNull).map(this::roleJson).collect(Collectors.toList()); }
            default -> { return null; }
        }
        return finish(svc, q, a);
    }

    /** Adds code and version. Read answers get a version that rises whenever their content changes. */
    String finish(String svc, Map<String, String> q, Ans a) {
        if (!a.code.equals("200")) return "{\"code\":\"" + a.code + "\",\"version\":\"0\",\"msg\":" + json(a.msg) + "}";
        String body = json(a.data);
        if (WRITES.contains(svc)) return "{\"code\":\"200\",\"version\":\"0\",\"data\":" + body + "}";
        TreeMap<String, String> key = new TreeMap<>(q);
        key.keySet().removeAll(COMMON);
        Ver v = versions.computeIfAbsent(svc + key, k -> new Ver());
        if (!body.equals(v.body)) { v.n++; v.body = body; }
        if (String.valueOf(v.n).equals(q.get("version"))) return "{\"code\":\"304\",\"version\":\"" + v.n + "\"}";
        return "{\"code\":\"200\",\"version\":\"" + v.n + "\",\"data\":" + body + "}";
    }

    static String err(Ans a, String code, String msg) {
        a.code = code; a.msg = msg;
        return "{\"code\":\"" + code + "\",\"version\":\"0\",\"msg\":" + json(msg) + "}";
    }

    User auth(Map<String, String> q, Ans a) {
        User u = users.get(q.getOrDefault("userid", ""));
        if (u != null && token(u).equals(q.get("token"))) return u;
        a.code = "703"; a.msg = "请重新登录";
        return null;
    }

    void menuChildren(Map<String, String> q, Ans a) {
        List<Menu> parents = q.containsKey("menu_id") ? (menus.containsKey(q.get("menu_id")) ? List.of(menus.get(q.get("menu_id"))) : List.of())
                : menus.values().stream().filter(m -> m.parent.equals("0") && m.cattype.equals(q.get("cattype"))).collect(Collectors.toList());
        if (parents.isEmpty()) { a.code = "404"; a.msg = "no such menu"; return; }
        boolean two = "1".equals(q.get("two_level_children")) || !q.containsKey("menu_id");
        List<Object> out = new ArrayList<>();
        for (Menu p : parents)
            for (Menu c : children(p.id)) {
                Map<String, Object> m = menuJson(c);
                if (two) m.put("children", children(c.id).stream().map(this::menuJson).collect(Collectors.toList()));
                if ("1".equals(q.get("with_newest"))) m.put("updated", "" + newest(c.id));
                out.add(m);
            }
        a.data = out;
    }

    void reg(Map<String, String> q, Ans a) throws Exception {
        String email = q.getOrDefault("email", "").trim(), pwd = q.getOrDefault("pwd", ""), nick = q.getOrDefault("nickname", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+") || pwd.isEmpty()) { err(a, "701", "邮箱或密码格式错误"); return; }
        if (users.values().stream().anyMatch(u -> u.email.equalsIgnoreCase(email))) { err(a, "704", "该邮箱已注册"); return; }
        User u = new User(); u.id = "" + (++nextUser); u.email = email; u.nick = nick.isEmpty() ? email.substring(0, email.indexOf('@')) : nick;
        u.hash = pwd.matches("[0-9a-fA-F]{32}") ? pwd.toLowerCase() : md5(pwd);
        u.avatar = IMG + "/pic/avatar" + u.id + ".png";
        users.put(u.id, u);
        a.data = loginJson(u);
    }

    void interact(Map<String, String> q, Ans a) {
        User u = auth(q, a);
        if (u == null) return;
        Item i = items.get(q.get("itemid"));
        if (i == null) { err(a, "404", "no such item"); return; }
        String key = u.id + "|" + i.id, act = q.getOrDefault("action", "");
        boolean judged = goods.contains(key) || bads.contains(key), changed;
        switch (act) {
            case "good" -> { changed = !judged && goods.add(key); if (changed) i.good++; }
            case "bad" -> { changed = !judged && bads.add(key); if (changed) i.bad++; }
            case "fav" -> changed = favs.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(i.id);
            case "defav" -> changed = favs.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).remove(i.id);
            default -> { err(a, "701", "unknown action"); return; }
        }
        a.data = changed ? "TRUE" : "FALSE";
    }

    // ---------- data helpers ----------
    List<Menu> children(String id) { return menus.values().stream().filter(m -> m.parent.equals(id)).collect(Collectors.toList()); }

    boolean under(String menu, String ancestor) {
        for (Menu m = menus.get(menu); m != null; m = menus.get(m.parent)) if (m.id.equals(ancestor)) return true;
        return false;
    }

    boolean listFilter(Item i, Map<String, String> q) {
        String mid = q.get("menu_id"), cat = q.get("catid"), ct = q.get("cattype"), role = q.get("roleid");
        Menu m = menus.get(i.menu);
        return (mid == null || under(i.menu, mid)) && (cat == null || under(i.menu, cat))
                && (ct == null || (m != null && m.cattype.equals(ct))) && (role == null || i.roleid.equals(role));
    }

    long newest(String menu) { return items.values().stream().filter(i -> under(i.menu, menu)).mapToLong(i -> i.published).max().orElse(0); }

    List<Comment> commentsOf(String item) {
        return comments.stream().filter(c -> c.item.equals(item)).sorted(Comparator.comparingLong((Comment c) -> -c.created)).collect(Collectors.toList());
    }

    <T> List<Object> page(java.util.stream.Stream<T> s, Map<String, String> q, java.util.function.Function<T, Map<String, Object>> f) {
        return pageList(s.map(f).collect(Collectors.toList()), q);
    }

    static List<Object> pageList(List<? extends Object> all, Map<String, String> q) {
        int p;
        try { p = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))); } catch (NumberFormatException e) { p = 1; }
        int from = Math.min(all.size(), (p - 1) * PAGE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    Map<String, Object> itemJson(Item i) {
        return map("id", i.id, "item_id", i.id, "title", i.title, "desc", i.desc, "published", "" + i.published,
                "pic_url", i.pic ? IMG + "/pic/item" + i.id + ".png" : "", "video_url", i.videos.isEmpty() ? "" : videoUrl(i, i.videos.get(0).replace(".m3u8", "")));
    }

    Map<String, Object> menuJson(Menu m) { return map("id", m.id, "name", m.name, "desc", m.desc, "pic_url", IMG + "/pic/menu" + m.id + ".png"); }

    Map<String, Object> commentJson(Comment c) {
        User u = users.get(c.user);
        return map("id", c.id, "itemid", c.item, "userid", c.user, "nickname", u.nick, "avatar", u.avatar,
                "content", c.content, "created", "" + c.created, "good", "" + c.likes);
    }

    Map<String, Object> roleJson(Role r) { return map("id", r.id, "enname", r.en, "name", r.name, "nickname", r.nick, "pic_url", IMG + "/pic/role" + r.id + ".png"); }

    Map<String, Object> loginJson(User u) { return map("userid", u.id, "nickname", u.nick, "token", token(u), "avatar", u.avatar); }

    Map<String, Object> adJson(String[] ad) {
        Map<String, Object> p;
        if (ad[1].equals("item")) {
            Item i = items.get(ad[2]);
            if (i == null) return null;
            Menu m = menus.get(i.menu);
            boolean album = m != null && menus.containsKey(m.parent) && !menus.get(m.parent).parent.equals("0");
            p = map("itemid", i.id, "cattype", m == null ? "" : m.cattype, "catid", album ? m.parent : i.menu, "catwordid", album ? m.id : "", "roleid", i.roleid.equals("0") ? "" : i.roleid);
        } else p = map("itemid", "", "cattype", "", "catid", "", "catwordid", "", "roleid", ad[2]);
        return map("id", ad[0], "goto_target", ad[1], "pic_ad_url", IMG + "/pic/ad" + ad[0] + ".png", "goto_param", p);
    }

    String videoUrl(Item i, String quality) {
        for (String v : i.videos) if (v.replace(".m3u8", "").equals(quality)) return VID + "/v/" + i.id + "_" + v + (v.endsWith(".m3u8") ? "" : ".mp4");
        return "";
    }

    String pageUrl(Item i) { return "http://common.infosite.example/mobiles/item/" + i.id; }

    String token(User u) { return md5("token|" + u.id + "|" + u.email + "|" + u.hash); }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String size(String s, int w, int h) {
        Matcher m = s == null ? null : Pattern.compile("(\\d+)\\D+(\\d+)").matcher(s);
        if (m != null && m.find()) { w = Integer.parseInt(m.group(1)); h = Integer.parseInt(m.group(2)); }
        return Math.max(16, Math.min(2048, w)) + "x" + Math.max(16, Math.min(2048, h));
    }

    // ---------- pages and media ----------
    String itemPage(String id) {
        Item i = items.get(id.replaceAll("[/?].*", ""));
        if (i == null) return null;
        String sd = i.videos.isEmpty() ? "" : videoUrl(i, "sd"), pic = i.pic ? IMG + "/pic/item" + i.id + ".png" : "";
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">")
                .append("<title>").append(html(i.title)).append("</title><style>img{max-width:100%}</style></head><body>")
                .append("<h1>").append(html(i.title)).append("</h1><p class=\"time\">").append(java.time.Instant.ofEpochSecond(i.published).atZone(java.time.ZoneId.systemDefault()).toLocalDate()).append("</p>");
        if (i.pic) b.append("<img src=\"").append(pic).append("\" onclick=\"android.showRawImage(this.src)\">");
        b.append("<div class=\"content\">").append(html(i.content)).append("</div>");
        if (!sd.isEmpty()) b.append("<button onclick=\"android.playVideo('").append(i.id).append("','").append(sd).append("','").append(js(i.title)).append("')\">播放</button>")
                .append("<button id=\"dl\" onclick=\"android.offlineVideo('").append(i.id).append("','").append(sd).append("','").append(js(i.title))
                .append("','").append(js(i.desc)).append("','").append(pic).append("')\">离线</button>");
        return b.append("<button onclick=\"android.checkUserStatus('share','").append(i.id).append("')\">分享</button><div id=\"hot\"></div><script>")
                .append("function setHotComment(h){document.getElementById('hot').innerHTML=h;}")
                .append("function changeDownload(){var d=document.getElementById('dl');if(d){d.innerHTML='已离线';d.disabled=true;}}")
                .append("function ajaxInterActive(u,t,a,c){var x=new XMLHttpRequest();x.open('GET','http://common.gameapi.example/apis/rest/UsersService/InteractItem?&itemtype=item&userid='")
                .append("+encodeURIComponent(u)+'&token='+encodeURIComponent(t)+'&itemid='+encodeURIComponent(c)+'&action='+encodeURIComponent(a));")
                .append("x.onload=function(){android.showTips('操作成功');};x.send();}</script></body></html>").toString();
    }

    Object[] image(String path) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("/avatar/([\\w.]+)").matcher(path)).matches()) {
            byte[] b; synchronized (this) { b = uploads.get(m.group(1)); }
            return b == null ? null : new Object[]{m.group(1).endsWith(".jpg") ? "image/jpeg" : "image/png", b};
        }
        int w = 64, h = 64;
        if ((m = Pattern.compile("/paper/(\\d+)_(\\d+)x(\\d+)\\.png").matcher(path)).matches()) {
            synchronized (this) { if (!papers.containsKey(m.group(1))) return null; }
            w = Math.min(2048, Integer.parseInt(m.group(2))); h = Math.min(2048, Integer.parseInt(m.group(3)));
        } else if (!path.matches("/pic/[\\w-]+\\.png")) return null;
        synchronized (images) {
            byte[] b = images.get(path);
            if (b == null) {
                BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = img.createGraphics();
                g.setColor(new Color(path.replaceAll("_\\d+x\\d+", "").hashCode() & 0xFFFFFF));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                images.put(path, b = out.toByteArray());
            }
            return new Object[]{"image/png", b};
        }
    }

    Object[] video(String path) {
        Matcher m = Pattern.compile("/v/(\\d+)_(sd|hd|shd)(?:_(\\d))?\\.(mp4|m3u8|ts)").matcher(path);
        if (m.matches()) {
            Item i;
            synchronized (this) { i = items.get(m.group(1)); }
            if (i == null) return null;
            String q = m.group(2), ext = m.group(4);
            boolean hls = i.videos.contains(q + ".m3u8"), mp4 = i.videos.contains(q);
            String base = VID + "/v/" + i.id + "_" + q;
            if (ext.equals("mp4") && mp4 && m.group(3) == null) return new Object[]{"video/mp4", mp4Bytes(i.id, q)};
            if (ext.equals("m3u8") && hls && m.group(3) == null)
                return new Object[]{"application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:0\n"
                        + "#EXTINF:5.0,\n" + base + "_0.ts\n#EXTINF:5.0,\n" + base + "_1.ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8)};
            if (ext.equals("ts") && hls && m.group(3) != null && Integer.parseInt(m.group(3)) < 2) {
                byte[] b = new byte[188 * 16];
                for (int k = 0; k < b.length; k++) b[k] = (byte) (k % 188 == 0 ? 0x47 : (k * 7 + m.group(3).hashCode()));
                return new Object[]{"video/mp2t", b};
            }
            return null;
        }
        if ((m = Pattern.compile("/r/(\\d+)\\.mp3").matcher(path)).matches()) {
            synchronized (this) { if (!rings.containsKey(m.group(1))) return null; }
            return new Object[]{"audio/mpeg", ring(m.group(1))};
        }
        return null;
    }

    static byte[] mp4Bytes(String id, String q) {
        byte[] b = new byte[4096 * (q.equals("sd") ? 1 : q.equals("hd") ? 2 : 3)];
        for (int k = 0; k < b.length; k++) b[k] = (byte) (k * 31 + id.hashCode());
        byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, b, 0, head.length);
        int n = b.length - 24;
        byte[] mdat = {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 'm', 'd', 'a', 't'};
        System.arraycopy(mdat, 0, b, 24, 8);
        return b;
    }

    static byte[] ring(String id) {
        byte[] b = new byte[2048 + 512 * Integer.parseInt(id)];
        for (int k = 0; k < b.length; k++) b[k] = (byte) (k * 13 + id.hashCode());
        b[0] = 'I'; b[1] = 'D'; b[2] = '3'; b[3] = 3; b[4] = 0; b[5] = 0; b[6] = b[7] = b[8] = b[9] = 0;
        return b;
    }

    // ---------- json ----------
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(ApiServer::json).collect(Collectors.joining(",", "[", "]"));
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;").replace("\\", "&#92;").replace("\n", "<br>");
    }

    static String js(String s) { return html(s.replace("\\", "\\\\").replace("'", "\\'")); }
}
