// Stand-in for the app's server (the real one can't be had), written for this project. It answers the
// app's HTTP/XML API (the calls the README lists, in the form the app code uses) from
// in-memory state seeded by stubs/server/seed.txt. Start it from the repository root:
//     java stubs/server/StubServer.java 8080        (port optional, default 8080)
// Tests start it in-process with StubServer.start(0) and stop() it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Serves the app's HTTP API as XML and its pictures from memory. handle sends /media paths to
 * stored bytes; for every other path it merges the query and the POST form into one map and passes
 * it to answer, which switches on the call name. All state lives in the maps and lists below and
 * is first filled by loadSeed. The API, file and seed methods lock the instance while four pool
 * threads serve requests. Each reply is wrapped in an envelope: status ok, or fail with a Fail's
 * message.
 */
public class StubServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    static final String SEED = "stubs/server/seed.txt";
    static final long DAY = 24L * 60 * 60 * 1000;
    static final byte[] KEY = "fernfahrer-api-k".getBytes(StandardCharsets.US_ASCII);
    static final byte[] IV = "fernfahrer-api-v".getBytes(StandardCharsets.US_ASCII);
    // a few bytes standing in for a seeded video, which has no file (the start of an MP4 "ftyp" box)
    static final byte[] VIDEO_PLACEHOLDER = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    static class User {
        int id;
        String email, username, firstName, lastName, password;
    }

    static class Category {
        int id;
        String title, image;
    }

    static class Mission {
        int id;
        String title, text, image;
        LocalDate end; // null: no limit
    }

    static class Media {
        int id, userId, width, height;
        String type; // "image" or "video"
        String description, pic, thumb, video, lat = "", lon = "";
        Set<Integer> categories, missions;
        boolean bought;
        long created;
    }

    static class Comment {
        int id, mediaId, userId, parentId; // parentId 0: a top-level comment
        String type, content;
        long created;
    }

    static class Like {
        String type;
        int mediaId, userId;
        long time;
    }

    static class Notification {
        int id, userId, actorId, mediaId, commentId;
        String mediaType, kind, content; // kind: "like" or "comment"
        long created;
        boolean read;
    }

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message, null, false, false);
        }
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Category> categories = new LinkedHashMap<>();
    private final Map<Integer, Mission> missions = new LinkedHashMap<>();
    private final Map<Integer, Media> images = new LinkedHashMap<>();
    private final Map<Integer, Media> videos = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final Map<Integer, Notification> notifications = new LinkedHashMap<>();
    private final List<Like> likes = new ArrayList<>();
    private final List<Like> flags = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextUser = 1, nextImage = 1, nextVideo = 1, nextComment = 1, nextNotification = 1, pictures;
    private byte[] missingPicture;
    private HttpServer http;
    private ExecutorService pool;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.loadSeed();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "StubServer");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        System.out.println("StubServer listening on http://localhost:" + s.port() + "/api/ (media http://localhost:"
                + s.port() + "/media)");
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized int addUser(String email, String username, String firstName, String lastName, String password) {
        User u = new User();
        u.id = nextUser++;
        u.email = email;
        u.username = username;
        u.firstName = firstName;
        u.lastName = lastName;
        u.password = password;
        users.put(u.id, u);
        return u.id;
    }

    public synchronized int addImage(int userId, String description, String categories, String missions, boolean bought) {
        BufferedImage img = placeholder();
        return store("image", userId, description, categories, missions, bought, jpeg(img), img, null).id;
    }

    public synchronized int addVideo(int userId, String description, String categories, String missions) {
        BufferedImage img = placeholder();
        return store("video", userId, description, categories, missions, false, jpeg(img), img, null).id;
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] body;
            String type;
            if (path.equals("/media") || path.startsWith("/media/")) {
                String file = path.substring("/media".length());
                type = file.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
                body = file(file);
            } else {
                String name = path.startsWith("/api/") ? path.substring(5) : path.substring(1);
                while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
                Map<String, String> q = new HashMap<>();
                form(ex.getRequestURI().getRawQuery(), q);
                if ("POST".equalsIgnoreCase(ex.getRequestMethod())) form(read(ex.getRequestBody()), q);
                String xml;
                try {
                    xml = envelope("ok", answer(name, q));
                } catch (Fail f) {
                    xml = envelope("fail", "<error><message>" + esc(f.getMessage()) + "</message></error>");
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    xml = envelope("fail", "<error><message>" + esc("Serverfehler: " + e) + "</message></error>");
                }
                type = "text/xml; charset=UTF-8";
                body = xml.getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // Parses "a=1&b=2" into the map. Values may come raw: a bad %-sequence leaves the value as it is,
    // and raw UTF-8 bytes that the server read as ISO-8859-1 are read again as UTF-8.
    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        if (raw.chars().anyMatch(c -> c > 0x7f) && raw.chars().allMatch(c -> c <= 0xff)) {
            raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String envelope(String status, String payload) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xml><dict><status>" + status + "</status>" + payload
                + "</dict></xml>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "")
                .replace("\n", "&#10;");
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + (value == null ? "" : esc(String.valueOf(value))) + "</" + name + ">";
    }

    private synchronized byte[] file(String path) {
        byte[] b = files.get(path);
        if (b != null) return b;
        if (path.endsWith(".mp4")) return VIDEO_PLACEHOLDER;
        if (missingPicture == null) {
            BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
            fill(img, Color.LIGHT_GRAY);
            missingPicture = jpeg(img);
        }
        return missingPicture;
    }

    // ---- API -----------------------------------------------------------------------------------

    private synchronized String answer(String name, Map<String, String> q) {
        String kind = name.contains("Image") ? "image" : name.contains("Video") ? "video" : "";
        long now = System.currentTimeMillis();
        switch (name) {
            case "getCategories": {
                StringBuilder sb = new StringBuilder();
                for (Category c : categories.values()) {
                    sb.append("<category>").append(tag("id", c.id)).append(tag("title", c.title))
                            .append(tag("lead_image", c.image)).append("</category>\n");
                }
                return sb.toString();
            }
            case "getCategory": {
                Category c = categories.get(num(q, "id"));
                if (c == null) throw new Fail("Rubrik nicht gefunden.");
                return list(images.values(), m -> m.categories.contains(c.id), newest());
            }
            case "getMissions": {
                StringBuilder sb = new StringBuilder();
                for (Mission m : missions.values()) sb.append(mission(m));
                return sb.toString();
            }
            case "getMission": {
                Mission mission = missions.get(num(q, "id"));
                if (mission == null) throw new Fail("Auftrag nicht gefunden.");
                return mission(mission) + list(images.values(), m -> m.missions.contains(mission.id), newest());
            }
            case "latestImages":
            case "getImages":
                return list(images.values(), m -> true, newest());
            case "popularImages":
                return list(images.values(), m -> true,
                        Comparator.comparingInt((Media m) -> -likeCount(m, now - 30 * DAY)).thenComparing(newest()));
            case "bestImages":
                return list(images.values(), m -> true,
                        Comparator.comparingInt((Media m) -> -likeCount(m, 0)).thenComparing(newest()));
            case "boughtImages":
                return list(images.values(), m -> m.bought, newest());
            case "getVideos":
                return list(videos.values(), m -> true, newest());
            case "getApplicationUsers": {
                StringBuilder sb = new StringBuilder();
                for (User u : users.values()) {
                    sb.append("<user>").append(tag("id", u.id)).append(tag("username", u.username))
                            .append(tag("total_like", totalLikes(u.id))).append("</user>\n");
                }
                return sb.toString();
            }
            case "getImage":
            case "getVideo": {
                Media m = media(kind, num(q, "id"));
                int userId = num(q, "user_id");
                boolean liked = likes.stream().anyMatch(l -> same(l, m) && l.userId == userId);
                return "<data>" + tag("id", m.id) + tag("description", m.description)
                        + (m.type.equals("video") ? tag("video_url", m.video) : "")
                        + tag("info_text", ago(m.created)) + tag("created_at_label", ago(m.created))
                        + tag("username", username(m.userId)) + tag("numberOfLikes", likeCount(m, 0))
                        + tag("liked_by_me", liked ? 1 : 0) + tag("user_id", m.userId)
                        + tag("user_likes", totalLikes(m.userId)) + "</data>";
            }
            case "getImageComments":
            case "getVideoComments":
                return comments(media(kind, num(q, "id")), p(q, "sort"));
            case "likeImage":
            case "likeVideo":
                like(media(kind, num(q, "id")), user(q), now);
                return "";
            case "unlikeImage":
            case "unlikeVideo": {
                Media m = media(kind, num(q, "id"));
                User u = user(q);
                likes.removeIf(l -> same(l, m) && l.userId == u.id);
                return "";
            }
            case "deleteImage":
            case "deleteVideo":
                delete(media(kind, num(q, "id")), num(q, "user_id"));
                return "";
            case "flagImage":
            case "flagVideo": {
                Like f = new Like();
                Media m = media(kind, num(q, "id"));
                f.type = m.type;
                f.mediaId = m.id;
                f.userId = user(q).id;
                f.time = now;
                flags.add(f);
                return "";
            }
            case "updateImage":
            case "updateVideo":
                media(kind, num(q, "id")).description = p(q, "description");
                return "";
            case "login": {
                User u = find(p(q, "email"));
                String password = decrypt(p(q, "password"));
                if (u == null || u.password == null || !u.password.equals(password)) {
                    throw new Fail("E-Mail oder Passwort ist falsch.");
                }
                return tag("id", u.id) + tag("username", u.username) + tag("first_name", u.firstName)
                        + tag("last_name", u.lastName) + tag("total_like", totalLikes(u.id));
            }
            case "register":
                return register(q);
            case "passwordReset": {
                User u = find(p(q, "email"));
                if (u == null) throw new Fail("Diese E-Mail-Adresse ist nicht bekannt.");
                StringBuilder pw = new StringBuilder();
                SecureRandom random = new SecureRandom();
                for (int i = 0; i < 8; i++) pw.append("abcdefghkmnpqrstuvwxyz23456789".charAt(random.nextInt(30)));
                u.password = pw.toString();
                System.out.println("MAIL to " + u.email + ": Ihr neues Passwort: " + u.password);
                return "";
            }
            case "getUploadedImages":
            case "getUploadedVideos": {
                int userId = num(q, "user_id");
                return list(kind.equals("image") ? images.values() : videos.values(), m -> m.userId == userId, newest());
            }
            case "getFavouriteImages": {
                int userId = num(q, "user_id");
                StringBuilder sb = new StringBuilder();
                likes.stream().filter(l -> l.userId == userId && l.type.equals("image"))
                        .sorted(Comparator.comparingLong((Like l) -> l.time).reversed())
                        .forEach(l -> sb.append(record(images.get(l.mediaId))));
                return sb.toString();
            }
            case "getUserComments": {
                int userId = num(q, "user_id");
                StringBuilder sb = new StringBuilder();
                comments.values().stream().filter(c -> c.userId == userId).sorted(newestComment()).forEach(c -> {
                    Media m = media(c.type, c.mediaId);
                    sb.append("<datum>").append(tag("id", c.id)).append(tag("thumb_url", m.thumb))
                            .append(tag("image_url_hd", m.pic)).append(tag("content", c.content))
                            .append(tag("created_at_label", ago(c.created))).append(tag("commentable_id", m.id))
                            .append(tag("commentable_type", m.type)).append("</datum>\n");
                });
                return sb.toString();
            }
            case "getNotifications": {
                int userId = num(q, "user_id");
                StringBuilder sb = new StringBuilder();
                notifications.values().stream().filter(n -> n.userId == userId)
                        .sorted(Comparator.comparingLong((Notification n) -> n.created)
                                .thenComparingInt(n -> n.id).reversed())
                        .forEach(n -> {
                            Media m = media(n.mediaType, n.mediaId);
                            sb.append("<notification>").append(tag("id", n.id)).append(tag("media_id", m.id))
                                    .append(tag("thumb_url", m.thumb)).append(tag("image_url_hd", m.pic))
                                    .append(tag("content", n.content)).append(tag("created_at_label", ago(n.created)))
                                    .append(tag("username", username(n.actorId))).append(tag("read", n.read ? 1 : 0))
                                    .append(tag("type", n.mediaType + "_" + n.kind))
                                    .append(tag("comment_id", n.commentId)).append("</notification>\n");
                            n.read = true;
                        });
                return sb.toString();
            }
            case "getUnreadNotificationsCount": {
                int userId = num(q, "user_id");
                return tag("count", notifications.values().stream().filter(n -> n.userId == userId && !n.read).count());
            }
            case "addImageComment":
            case "addVideoComment":
                return tag("id", addComment(media(kind, num(q, "id")), user(q), num(q, "parent_id"), p(q, "content"), now));
            case "uploadImage":
            case "uploadVideo":
                return upload(kind, q);
            default:
                throw new Fail("Unbekannte Anfrage: " + name);
        }
    }

    private String register(Map<String, String> q) {
        String email = p(q, "email").trim(), username = p(q, "username").trim();
        String first = p(q, "firstname").trim(), last = p(q, "lastname").trim();
        boolean social = !p(q, "fb_id").isEmpty() || !p(q, "gplus_id").isEmpty();
        String password = social ? null : decrypt(p(q, "password"));
        if (email.isEmpty() || (!social && (password == null || password.isEmpty()))) {
            throw new Fail("Bitte E-Mail-Adresse und Passwort angeben.");
        }
        if (username.isEmpty()) username = (first + " " + last).trim();
        if (username.isEmpty()) username = email.replaceAll("@.*", "");
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) throw new Fail("Diese E-Mail-Adresse ist bereits registriert.");
            if (u.username.equalsIgnoreCase(username)) throw new Fail("Dieser Benutzername ist bereits vergeben.");
        }
        return tag("id", addUser(email, username, first, last, password))
                + tag("message", "Die Registrierung war erfolgreich.");
    }

    private String upload(String kind, Map<String, String> q) {
        User u = user(q);
        byte[] still = base64(p(q, "image"));
        BufferedImage img = null;
        try {
            if (still != null) img = ImageIO.read(new ByteArrayInputStream(still));
        } catch (IOException e) {
            img = null;
        }
        if (img == null) throw new Fail("Es wurde kein Bild übermittelt.");
        byte[] video = kind.equals("video") ? base64(p(q, "video")) : null;
        if (kind.equals("video") && video == null) throw new Fail("Es wurde kein Video übermittelt.");
        Media m = store(kind, u.id, p(q, "description"), p(q, "categories"), p(q, "missions"), false, still, img, video);
        m.lat = p(q, "lat");
        m.lon = p(q, "long");
        return tag("id", m.id);
    }

    private static byte[] base64(String s) {
        if (s.trim().isEmpty()) return null;
        try {
            return Base64.getDecoder().decode(s.replaceAll("[\\r\\n]", "").replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String decrypt(String hex) {
        try {
            hex = hex.trim();
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return new String(c.doFinal(b), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- state ---------------------------------------------------------------------------------

    private Media store(String type, int userId, String description, String categories, String missions,
                        boolean bought, byte[] jpeg, BufferedImage img, byte[] video) {
        Media m = new Media();
        m.type = type;
        m.id = type.equals("image") ? nextImage++ : nextVideo++;
        m.userId = userId;
        m.description = description;
        m.categories = ids(categories);
        m.missions = ids(missions);
        m.bought = bought;
        m.created = System.currentTimeMillis();
        m.width = img.getWidth();
        m.height = img.getHeight();
        String base = "/" + type + "s/" + m.id;
        m.pic = base + ".jpg";
        m.thumb = base + "_thumb.jpg";
        files.put(m.pic, jpeg);
        files.put(m.thumb, jpeg(scale(img, 300)));
        if (type.equals("video")) {
            m.video = base + ".mp4";
            if (video != null) files.put(m.video, video);
        }
        (type.equals("image") ? images : videos).put(m.id, m);
        return m;
    }

    private void like(Media m, User u, long time) {
        if (likes.stream().anyMatch(l -> same(l, m) && l.userId == u.id)) return;
        Like l = new Like();
        l.type = m.type;
        l.mediaId = m.id;
        l.userId = u.id;
        l.time = time;
        likes.add(l);
        notify(m, u, "like", 0, m.type.equals("image") ? "gefällt dein Foto." : "gefällt dein Video.", time);
    }

    private int addComment(Media m, User u, int parentId, String content, long time) {
        if (content.trim().isEmpty()) throw new Fail("Der Kommentar ist leer.");
        Comment parent = comments.get(parentId);
        if (parentId != 0 && (parent == null || !parent.type.equals(m.type) || parent.mediaId != m.id)) {
            throw new Fail("Kommentar nicht gefunden.");
        }
        Comment c = new Comment();
        c.id = nextComment++;
        c.type = m.type;
        c.mediaId = m.id;
        c.userId = u.id;
        c.parentId = parentId;
        c.content = content;
        c.created = time;
        comments.put(c.id, c);
        notify(m, u, "comment", c.id, content, time);
        return c.id;
    }

    private void notify(Media m, User actor, String kind, int commentId, String content, long time) {
        if (actor.id == m.userId) return;
        Notification n = new Notification();
        n.id = nextNotification++;
        n.userId = m.userId;
        n.actorId = actor.id;
        n.mediaType = m.type;
        n.mediaId = m.id;
        n.kind = kind;
        n.commentId = commentId;
        n.content = content;
        n.created = time;
        notifications.put(n.id, n);
    }

    private void delete(Media m, int userId) {
        if (m.userId != userId) throw new Fail("Nicht erlaubt");
        (m.type.equals("image") ? images : videos).remove(m.id);
        likes.removeIf(l -> same(l, m));
        comments.values().removeIf(c -> c.type.equals(m.type) && c.mediaId == m.id);
        notifications.values().removeIf(n -> n.mediaType.equals(m.type) && n.mediaId == m.id);
        files.remove(m.pic);
        files.remove(m.thumb);
        if (m.video != null) files.remove(m.video);
    }

    private String comments(Media m, String sort) {
        List<Comment> all = comments.values().stream().filter(c -> c.type.equals(m.type) && c.mediaId == m.id)
                .collect(Collectors.toList());
        List<Comment> roots = all.stream().filter(c -> c.parentId == 0).collect(Collectors.toList());
        if (sort.equals("best")) {
            roots.sort(Comparator.comparingInt((Comment c) -> -replies(c, all)).thenComparing(newestComment()));
        } else {
            roots.sort(newestComment());
        }
        StringBuilder sb = new StringBuilder();
        for (Comment root : roots) thread(sb, root, all);
        return sb.toString();
    }

    private void thread(StringBuilder sb, Comment c, List<Comment> all) {
        Comment parent = comments.get(c.parentId);
        sb.append("<datum>").append(tag("id", c.id)).append(tag("parent_id", c.parentId == 0 ? "" : c.parentId))
                .append(tag("content", c.content)).append(tag("username", username(c.userId)))
                .append(tag("user_id", c.userId)).append(tag("created_at_label", ago(c.created)))
                .append(tag("parent_user_id", parent == null ? 0 : parent.userId))
                .append(tag("parent_username", parent == null ? "" : username(parent.userId))).append("</datum>\n");
        all.stream().filter(r -> r.parentId == c.id).sorted(newestComment().reversed())
                .forEach(r -> thread(sb, r, all));
    }

    private int replies(Comment c, List<Comment> all) {
        int n = 0;
        for (Comment r : all) if (r.parentId == c.id) n += 1 + replies(r, all);
        return n;
    }

    private String mission(Mission m) {
        LocalDate today = LocalDate.now();
        String label = m.end == null ? "Kein limit" : "Noch " + Math.max(0, ChronoUnit.DAYS.between(today, m.end)) + " Tage";
        return "<mission>" + tag("id", m.id) + tag("title", m.title) + tag("lead_image", m.image)
                + tag("lead_text", m.text) + tag("mission_end_labal", label)
                + tag("ended", m.end != null && m.end.isBefore(today) ? 1 : 0) + "</mission>\n";
    }

    private String list(Collection<Media> all, Predicate<Media> filter, Comparator<Media> order) {
        StringBuilder sb = new StringBuilder();
        all.stream().filter(filter).sorted(order).forEach(m -> sb.append(record(m)));
        return sb.toString();
    }

    private String record(Media m) {
        return "<" + m.type + ">" + tag("id", m.id) + tag("image_url_hd", m.pic) + tag("thumb_url", m.thumb)
                + (m.type.equals("video") ? tag("video_url", m.video) : "") + tag("img_width", m.width)
                + tag("img_height", m.height) + tag("description", m.description) + tag("user_id", m.userId)
                + tag("username", username(m.userId)) + tag("created_at_label", ago(m.created)) + "</" + m.type + ">\n";
    }

    private static Comparator<Media> newest() {
        return Comparator.comparingLong((Media m) -> m.created).thenComparingInt(m -> m.id).reversed();
    }

    private static Comparator<Comment> newestComment() {
        return Comparator.comparingLong((Comment c) -> c.created).thenComparingInt(c -> c.id).reversed();
    }

    private static boolean same(Like l, Media m) {
        return l.type.equals(m.type) && l.mediaId == m.id;
    }

    private int likeCount(Media m, long since) {
        return (int) likes.stream().filter(l -> same(l, m) && l.time >= since).count();
    }

    private int totalLikes(int userId) {
        return (int) likes.stream().filter(l -> {
            Media m = (l.type.equals("image") ? images : videos).get(l.mediaId);
            return m != null && m.userId == userId;
        }).count();
    }

    private Media media(String type, int id) {
        Media m = (type.equals("image") ? images : videos).get(id);
        if (m == null) throw new Fail(type.equals("image") ? "Bild nicht gefunden." : "Video nicht gefunden.");
        return m;
    }

    private User user(Map<String, String> q) {
        User u = users.get(num(q, "user_id"));
        if (u == null) throw new Fail("Unbekannter Benutzer.");
        return u;
    }

    // a user by e-mail or user name, case-insensitively
    private User find(String key) {
        String k = key.trim();
        for (User u : users.values()) {
            if (!k.isEmpty() && (k.equalsIgnoreCase(u.email) || k.equalsIgnoreCase(u.username))) return u;
        }
        return null;
    }

    private String username(int userId) {
        User u = users.get(userId);
        return u == null ? "" : u.username;
    }

    private static String ago(long time) {
        long days = (System.currentTimeMillis() - time) / DAY;
        return days <= 0 ? "seit heute" : days == 1 ? "seit 1 Tag" : "seit " + days + " Tagen";
    }

    private static String p(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    private static int num(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(p(q, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Set<Integer> ids(String csv) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String s : (csv == null ? "" : csv).split(",")) {
            try {
                ids.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                // an empty or non-numeric entry names nothing
            }
        }
        return ids;
    }

    // ---- pictures ------------------------------------------------------------------------------

    private BufferedImage placeholder() {
        BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        fill(img, Color.getHSBColor((pictures++ * 0.618034f) % 1f, 0.55f, 0.85f));
        return img;
    }

    private static void fill(BufferedImage img, Color color) {
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
    }

    private static BufferedImage scale(BufferedImage img, int maxWidth) {
        int w = Math.min(maxWidth, img.getWidth());
        int h = Math.max(1, (int) Math.round(img.getHeight() * (double) w / img.getWidth()));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- seed ----------------------------------------------------------------------------------

    private synchronized void loadSeed() throws IOException {
        long now = System.currentTimeMillis();
        for (String line : Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\|", -1);
            switch (f[0]) {
                case "category": {
                    Category c = new Category();
                    c.id = categories.size() + 1;
                    c.title = f[1];
                    c.image = "/categories/" + c.id + ".jpg";
                    files.put(c.image, jpeg(placeholder()));
                    categories.put(c.id, c);
                    break;
                }
                case "mission": {
                    Mission m = new Mission();
                    m.id = missions.size() + 1;
                    m.title = f[1];
                    m.text = f[2];
                    m.end = f[3].equals("-") ? null : LocalDate.now().minusDays(Integer.parseInt(f[3]));
                    m.image = "/missions/" + m.id + ".jpg";
                    files.put(m.image, jpeg(placeholder()));
                    missions.put(m.id, m);
                    break;
                }
                case "user":
                    addUser(f[1], f[2], f[3], f[4], f[5]);
                    break;
                case "image":
                    images.get(addImage(Integer.parseInt(f[1]), f[6], f[3], f[4], f[5].equals("1"))).created =
                            now - Integer.parseInt(f[2]) * DAY;
                    break;
                case "video":
                    videos.get(addVideo(Integer.parseInt(f[1]), f[5], f[3], f[4])).created = now - Integer.parseInt(f[2]) * DAY;
                    break;
                case "like":
                    like(media(f[2], Integer.parseInt(f[3])), users.get(Integer.parseInt(f[1])),
                            now - Integer.parseInt(f[4]) * DAY);
                    break;
                case "comment":
                    addComment(media(f[2], Integer.parseInt(f[3])), users.get(Integer.parseInt(f[1])),
                            Integer.parseInt(f[4]), f[6], now - Integer.parseInt(f[5]) * DAY);
                    break;
                default:
                    throw new IOException(SEED + ": unknown line: " + line);
            }
        }
    }
}
