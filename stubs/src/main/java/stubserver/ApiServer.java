// Stands in for the app's API server (every Constants.API_* endpoint the app calls, under
// http://api-server.example) and for the video-upload target that the VOD upload client PUTs to.
// The app reaches it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so requests
// are dispatched on the path of the request URI. State lives in memory, seeded from seed.json on the
// class path; verify codes are "sent" by printing them to this server's log.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Each request has its body read and its query and url-encoded form parameters merged, then goes
 * to route while holding the class lock, which the static test hooks also take. A route's result
 * is sent as JSON, or as raw bytes with its own content type when it is a StoredFile; a Fail
 * becomes a plain-text body with its status, and any other runtime exception a 500. Endpoints that
 * call auth need a Bearer token from LoginJwt or RegisterStudent. A course needs
 * CreateUploadAddress, then a PUT to /vod/bucket/file carrying that UploadAuth. Calling start
 * again reloads the seed and discards all run-time state.
 */
public final class ApiServer {
    static final String BASE = "http://api-server.example";
    static final String NAME_PREFIX = "盛开用户_";
    static final String DEFAULT_PASSWORD = "sk123456";
    static final int TOKEN_SECONDS = 7200;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();

    // ---- state (the seed's shape, plus what only exists at run time) ----
    static class User {
        String ID, Role, Mobile, Password, Name, Email = "", Gender = "", PersonalHonor, PersonalNotice;
        String RegisterPlatform = "App", PhotoId, RegisterTime, RecommendBy, Remark = "";
        boolean IsValid = true, IsAppAdmin, IsNoticeOpen;
        List<String> Teachers = new ArrayList<>();
    }
    static class Catalog { String ID, Name, ParentId; int VideoLimit; }
    static class Course {
        String ID, TeacherID, CatalogID, Title, KnowledgePoints, VideoUrl, VideoId, PosterId, CreateTime;
        String VideoWidth = "", VideoHeight = "", VideoDuration = "";
        boolean IsAudit; int ViewTimes;
        Map<String, Integer> DayViews = new HashMap<>();
    }
    static class Comment { String Id, CourseID, UserId, Comment, Date, ReplyTo; boolean IsAudit = true; }
    static class Record { String StudentID, CourseID, Date; int Times, Duration; }
    static class Remark { String TeacherID, StudentID, Remark; }
    static class Option { String Title; int Score; }
    static class Lottery { String StudentID, CourseID, Title, Date; int Score; }
    static class Share { String Code, CourseID, UserId, ToStudent, Date; }
    static class Banner { String FileId; }
    static class SeedFile { String id, name, color; int width = 200, height = 200; }
    static class App { int versionCode; String downloadUrl; }
    static class StoredFile { final String name, type; final byte[] bytes; StoredFile(String n, String t, byte[] b) { name = n; type = t; bytes = b; } }
    static class Token { String userId; long expiresAt; }
    static class Code { String code; long expiresAt; }
    static class Upload { String videoId, bucket, fileName, auth, teacherId; boolean uploaded; }

    static class State {
        App app = new App();
        List<SeedFile> files = new ArrayList<>();
        List<User> teachers = new ArrayList<>(), students = new ArrayList<>();
        List<Catalog> catalogs = new ArrayList<>();
        List<Course> courses = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Record> studyRecords = new ArrayList<>();
        List<Remark> remarks = new ArrayList<>();
        List<Option> lotteryOptions = new ArrayList<>();
        List<Lottery> lotteryResults = new ArrayList<>();
        List<Banner> banners = new ArrayList<>();
        List<Share> shares = new ArrayList<>();
        transient Map<String, StoredFile> stored = new HashMap<>();
        transient Map<String, byte[]> vod = new HashMap<>();
        transient Map<String, Token> tokens = new HashMap<>();
        transient Map<String, Code> codes = new HashMap<>();
        transient Map<String, String> lastCodes = new HashMap<>();
        transient Map<String, Upload> uploads = new HashMap<>();
    }

    private static final Object LIFE = new Object();
    private static HttpServer server;
    private static volatile State st;
    private static int seq = 1000;

    /** HTTP error: the app's Volley layer turns the text body into the error's message. */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    private ApiServer() { }

    // ---- start / stop / test hooks ----

    /** Starts on 127.0.0.1 (port 0 picks a free one) with fresh state from seed.json; returns the bound port. */
    public static int start(int port) throws java.io.IOException {
        synchronized (LIFE) {
            stop();
            State fresh = loadSeed();
            synchronized (ApiServer.class) { st = fresh; }
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", ApiServer::handle);
            server.start();
            int bound = server.getAddress().getPort();
            log("listening on 127.0.0.1:" + bound);
            return bound;
        }
    }

    public static void stop() {
        synchronized (LIFE) {
            if (server != null) { server.stop(0); server = null; }
        }
    }

    /** The last verify code "sent" to this mobile (null if none). */
    public static synchronized String lastCode(String mobile) { return st == null ? null : st.lastCodes.get(mobile); }

    /** The whole persistent state as JSON (users, courses, comments, records, lottery, shares, …). */
    public static synchronized String stateJson() { return GSON.toJson(st); }

    /** Bytes of an uploaded file (GetFile id), or null. */
    public static synchronized byte[] fileBytes(String id) { StoredFile f = st == null ? null : st.stored.get(id); return f == null ? null : f.bytes; }

    /** Bytes stored by a VOD PUT under this file name, or null. */
    public static synchronized byte[] vodBytes(String fileName) { return st == null ? null : st.vod.get(fileName); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 8089);
        start(port);
    }

    static void log(String s) { System.out.println("[ApiServer] " + s); }

    static State loadSeed() {
        InputStream in = ApiServer.class.getResourceAsStream("/stubserver/seed.json");
        if (in == null) throw new IllegalStateException("stubserver/seed.json not on the class path");
        State s = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), State.class);
        s.stored = new HashMap<>(); s.vod = new HashMap<>(); s.tokens = new HashMap<>();
        s.codes = new HashMap<>(); s.lastCodes = new HashMap<>(); s.uploads = new HashMap<>();
        for (User u : s.teachers) u.Role = "TEACHER";
        for (User u : s.students) u.Role = "STUDENT";
        for (SeedFile f : s.files) s.stored.put(f.id, new StoredFile(f.name, "image/png", png(f.width, f.height, f.color)));
        return s;
    }

    // ---- HTTP plumbing ----

    static void handle(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            Object r;
            synchronized (ApiServer.class) { r = route(ex, path, params(ex, body), body); }
            if (r instanceof StoredFile) {
                StoredFile f = (StoredFile) r;
                type = f.type;
                out = f.bytes;
            } else {
                out = GSON.toJson(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            type = "text/plain; charset=utf-8";
            out = f.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain; charset=utf-8";
            out = ("服务器错误：" + e).getBytes(StandardCharsets.UTF_8);
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8), p);
        return p;
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok(String msg, Object data) { return m("ret", true, "msg", msg, "data", data); }
    static Map<String, Object> no(String msg) { return m("ret", false, "msg", msg); }
    static Map<String, Object> done() { return m("ret", true, "msg", "操作成功"); }

    static String arg(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
    /** The argument, or def when it is absent or blank. */
    static String arg(Map<String, String> p, String k, String def) { String v = arg(p, k); return v.isEmpty() ? def : v; }
    static String now() { return LocalDateTime.now().format(TIME); }
    static String newId(String prefix) { return prefix + "-" + (++seq); }
    static String hex(int bytes) { byte[] b = new byte[bytes]; RANDOM.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    static boolean isMobile(String s) { return s.matches("\\d{11}"); }
    static int num(String s, int def) { try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; } }

    // ---- lookups ----

    static User user(String id) {
        for (User u : st.teachers) if (u.ID.equals(id)) return u;
        for (User u : st.students) if (u.ID.equals(id)) return u;
        return null;
    }
    static User byMobile(String mobile) {
        for (User u : st.teachers) if (u.Mobile.equals(mobile)) return u;
        for (User u : st.students) if (u.Mobile.equals(mobile)) return u;
        return null;
    }
    static Course course(String id) { return st.courses.stream().filter(c -> c.ID.equals(id)).findFirst().orElse(null); }
    static Catalog catalog(String id) { return st.catalogs.stream().filter(c -> c.ID.equals(id)).findFirst().orElse(null); }
    static Comment comment(String id) { return st.comments.stream().filter(c -> c.Id.equals(id)).findFirst().orElse(null); }
    static String fileUrl(String id) { return id == null || id.isEmpty() ? "" : BASE + "/_Framework/GetFile?id=" + id; }
    static boolean teacher(User u) { return "TEACHER".equals(u.Role); }

    static User auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Token t = h != null && h.startsWith("Bearer ") ? st.tokens.get(h.substring(7).trim()) : null;
        User u = t == null || t.expiresAt < System.currentTimeMillis() ? null : user(t.userId);
        if (u == null) throw new Fail(401, "登录已过期，请重新登录！");
        return u;
    }
    static User asTeacher(HttpExchange ex) { User u = auth(ex); if (!teacher(u)) throw new Fail(403, "仅限老师使用！"); return u; }
    static User asStudent(HttpExchange ex) { User u = auth(ex); if (teacher(u)) throw new Fail(403, "仅限学生使用！"); return u; }
    static User asAdmin(HttpExchange ex) { User u = asTeacher(ex); if (!u.IsAppAdmin) throw new Fail(403, "仅限管理员使用！"); return u; }

    static User managedTeacher(Map<String, String> p) {
        User t = user(arg(p, "teacherId"));
        if (t == null || !teacher(t)) throw new Fail(400, "老师不存在！");
        return t;
    }

    static Map<String, Object> login(User u) {
        Token t = new Token();
        t.userId = u.ID;
        t.expiresAt = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        String token = hex(24);
        st.tokens.put(token, t);
        return m("access_token", token, "expires_in", TOKEN_SECONDS);
    }

    /** True once, for the code last sent to this mobile and not yet expired; the code is used up. */
    static boolean useCode(String mobile, String code) {
        Code c = st.codes.get(mobile);
        if (c == null || c.expiresAt < System.currentTimeMillis() || !c.code.equals(code)) return false;
        st.codes.remove(mobile);
        return true;
    }

    static User newUser(String role, String mobile, String password) {
        User u = new User();
        u.ID = newId(role.equals("TEACHER") ? "t" : "s");
        u.Role = role;
        u.Mobile = mobile;
        u.Password = password;
        u.Name = NAME_PREFIX + mobile.substring(mobile.length() - 4);
        u.RegisterTime = now();
        return u;
    }

    // ---- JSON shapes the app parses ----

    static Map<String, Object> courseJson(Course c) {
        User t = user(c.TeacherID);
        String poster = fileUrl(c.PosterId);
        return m("ID", c.ID, "Title", c.Title, "VideoPoster", poster, "VideoUrl", c.VideoUrl, "KnowledgePoints", c.KnowledgePoints,
                "VideoWidth", c.VideoWidth, "VideoHeight", c.VideoHeight, "VideoDuration", c.VideoDuration, "IsAudit", c.IsAudit,
                "CreateTime", c.CreateTime, "TeacherName", t == null ? "" : t.Name, "CoverUrl", poster);
    }

    static Map<String, Object> studentCourseJson(Course c) {
        return m("CourseCatalogID", c.CatalogID, "TeacherID", c.TeacherID, "Title", c.Title, "KnowledgePoints", c.KnowledgePoints,
                "VideoPoster", fileUrl(c.PosterId), "VideoUrl", c.VideoUrl, "VideoWidth", c.VideoWidth, "VideoHeight", c.VideoHeight,
                "VideoDuration", c.VideoDuration, "IsAudit", c.IsAudit, "CreateTime", c.CreateTime, "ID", c.ID);
    }

    static Map<String, Object> commentJson(Comment c, boolean withReplies) {
        User u = user(c.UserId);
        List<Object> replies = new ArrayList<>();
        if (withReplies) st.comments.stream().filter(r -> c.Id.equals(r.ReplyTo)).sorted(Comparator.comparing(r -> r.Date))
                .forEach(r -> replies.add(commentJson(r, false)));
        return m("Id", c.Id, "Comment", c.Comment, "Date", c.Date, "IsAudit", c.IsAudit, "UserId", c.UserId,
                "UserName", u == null ? "" : u.Name, "UserAvatar", u == null ? "" : fileUrl(u.PhotoId), "Comments", replies);
    }

    static String catalogPath(String id) {
        Catalog c = catalog(id);
        if (c == null) return "";
        String parent = c.ParentId == null ? "" : catalogPath(c.ParentId);
        return parent.isEmpty() ? c.Name : parent + "/" + c.Name;
    }

    static void collectCatalogs(String parentId, boolean full, List<Object> out) {
        for (Catalog c : st.catalogs) {
            if (!Objects.equals(c.ParentId, parentId)) continue;
            Catalog parent = c.ParentId == null ? null : catalog(c.ParentId);
            out.add(m("ID", c.ID, "Name", c.Name, "VideoLimit", c.VideoLimit, "ParentName", parent == null ? null : parent.Name, "ParentId", c.ParentId));
            if (full) collectCatalogs(c.ID, true, out);
        }
    }

    static List<User> studentsOf(String teacherId) {
        return st.students.stream().filter(s -> s.Teachers.contains(teacherId)).collect(Collectors.toList());
    }

    static LocalDate date(String s) {
        String[] p = s.trim().split("[-/ ]");
        return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }

    static String duration(int seconds) { return seconds / 60 + "分" + seconds % 60 + "秒"; }

    // ---- endpoints ----

    static Object route(HttpExchange ex, String path, Map<String, String> p, byte[] body) {
        if (path.startsWith("/vod/")) return vod(ex, path, body);
        switch (path) {
            case "/app/Account/LoginJwt": {
                User u = byMobile(arg(p, "account"));
                if (u == null || !u.Password.equals(arg(p, "password"))) throw new Fail(400, "登录失败，手机号码或密码错误！");
                if (!u.IsValid) throw new Fail(400, "账号待管理员审核，审核通过后才能登录！");
                return login(u);
            }
            case "/app/Account/GetVerifyCode": {
                String mobile = arg(p, "mobile");
                if (!isMobile(mobile)) return no("请输入正确的手机号！");
                Code c = new Code();
                c.code = String.format("%06d", RANDOM.nextInt(1_000_000));
                c.expiresAt = System.currentTimeMillis() + 5 * 60_000L;
                st.codes.put(mobile, c);
                st.lastCodes.put(mobile, c.code);
                log("[SMS] to " + mobile + ": 您的验证码是 " + c.code + "，5分钟内有效。");
                return ok("验证码已发送", null);
            }
            case "/app/Account/CheckRegister": {
                boolean free = byMobile(arg(p, "mobile")) == null;
                return m("ret", free, "msg", free ? "该手机号码未注册" : "该手机号码已注册");
            }
            case "/app/Account/RegisterTeacher": {
                String mobile = arg(p, "Account"), password = arg(p, "Password");
                if (!isMobile(mobile)) return no("请输入正确的手机号！");
                if (byMobile(mobile) != null) return no("该手机号码已注册！");
                if (password.length() < 6) return no("请输入密码，密码不能少于6位！");
                if (!useCode(mobile, arg(p, "VerifyCode"))) return no("验证码错误或已过期！");
                User u = newUser("TEACHER", mobile, password);
                u.IsValid = false;
                st.teachers.add(u);
                return ok("申请信息提交成功，待管理员审核！", null);
            }
            case "/app/Account/RegisterStudent": {
                String mobile = arg(p, "Account");
                if (!isMobile(mobile)) return no("请输入正确的手机号！");
                User u = byMobile(mobile);
                if (u != null && teacher(u)) return no("该手机号码已注册为老师，请使用老师登录！");
                if (!useCode(mobile, arg(p, "VerifyCode"))) return no("验证码错误或已过期！");
                if (u == null) {
                    u = newUser("STUDENT", mobile, DEFAULT_PASSWORD);
                    st.students.add(u);
                }
                return ok("登录成功", login(u));
            }
            case "/app/Account/ResetPassword": {
                String mobile = arg(p, "Account"), password = arg(p, "NewPwd");
                User u = byMobile(mobile);
                if (u == null) return no("该手机号码未注册！");
                if (password.length() < 6) return no("密码不能少于6位！");
                if (!useCode(mobile, arg(p, "VerifyCode"))) return no("验证码错误或已过期！");
                u.Password = password;
                return ok("密码重置成功", null);
            }
            case "/app/Account/GetTeacherInfo": {
                User u = asTeacher(ex);
                List<Course> own = st.courses.stream().filter(c -> c.TeacherID.equals(u.ID)).collect(Collectors.toList());
                List<User> students = studentsOf(u.ID);
                return m("Email", u.Email, "Gender", u.Gender, "CellPhone", u.Mobile, "PersonalHonor", u.PersonalHonor,
                        "PersonalNotice", u.PersonalNotice, "IsNoticeOpen", u.IsNoticeOpen, "IsAppAdmin", u.IsAppAdmin,
                        "RegisterPlatform", u.RegisterPlatform, "ITCode", u.Mobile, "Name", u.Name, "IsValid", u.IsValid,
                        "PhotoId", u.PhotoId, "ID", u.ID, "CourseCount", own.size(),
                        "CourseViewTimes", own.stream().mapToInt(c -> c.ViewTimes).sum(),
                        "Users", m("App", students.stream().filter(s -> "App".equals(s.RegisterPlatform)).count(),
                                "Wechat", students.stream().filter(s -> "Wechat".equals(s.RegisterPlatform)).count()));
            }
            case "/app/Account/GetStudentInfo": {
                User u = asStudent(ex);
                return ok("OK", m("id", u.ID, "name", u.Name, "userType", "STUDENT", "cellPhone", u.Mobile, "itCode", u.Mobile,
                        "photoId", u.PhotoId, "email", u.Email, "gender", u.Gender, "registerPlatform", u.RegisterPlatform));
            }
            case "/app/Account/UpdateNameAndPassword": {
                User u = auth(ex);
                String name = arg(p, "userName"), password = arg(p, "password");
                if (name.isEmpty() && password.isEmpty()) throw new Fail(400, "没有需要修改的内容！");
                if (!name.isEmpty() && teacher(u) && !u.Name.startsWith(NAME_PREFIX)) throw new Fail(400, "修改姓名请联系管理员！");
                if (!password.isEmpty() && password.length() < 6) throw new Fail(400, "密码不能少于6位！");
                if (!name.isEmpty()) u.Name = name;
                if (!password.isEmpty()) u.Password = password;
                return done();
            }
            case "/app/Account/UpdateAvatar": {
                User u = auth(ex);
                String id = arg(p, "photoId");
                if (!st.stored.containsKey(id)) throw new Fail(400, "头像文件不存在！");
                u.PhotoId = id;
                return done();
            }
            case "/app/Account/UpdatePersonalHonor": asTeacher(ex).PersonalHonor = arg(p, "honor"); return done();
            case "/app/Account/UpdatePersonalNotice": asTeacher(ex).PersonalNotice = arg(p, "notice"); return done();
            case "/app/Account/SetPersonalNoticeStatus": asTeacher(ex).IsNoticeOpen = "true".equals(arg(p, "enabled")); return done();
            case "/app/Account/GetAllTeachers": {
                asAdmin(ex);
                List<Object> list = new ArrayList<>();
                for (User t : st.teachers) {
                    User r = t.RecommendBy == null ? null : user(t.RecommendBy);
                    list.add(m("RegisterTime", t.RegisterTime, "Name", t.Name, "ITCode", t.Mobile, "RecommendName", r == null ? "" : r.Name,
                            "RecommendPhone", r == null ? "" : r.Mobile, "Email", t.Email, "CellPhone", t.Mobile,
                            "RegisterPlatform", t.RegisterPlatform, "IsValid", t.IsValid, "IsAppAdmin", t.IsAppAdmin, "Remark", t.Remark, "ID", t.ID));
                }
                return ok("OK", list);
            }
            case "/app/Account/ToggleUserIsValid": { asAdmin(ex); User t = managedTeacher(p); t.IsValid = !t.IsValid; return done(); }
            case "/app/Account/ToggleUserIsAppAdmin": { asAdmin(ex); User t = managedTeacher(p); t.IsAppAdmin = !t.IsAppAdmin; return done(); }
            case "/app/Account/UpdateUserRemark": { asAdmin(ex); managedTeacher(p).Remark = arg(p, "remark"); return done(); }
            case "/app/Account/GetRecommendTeacher": {
                User u = asTeacher(ex);
                String id = arg(p, "teacherId", u.ID);
                List<Object> list = new ArrayList<>();
                for (User t : st.teachers) if (id.equals(t.RecommendBy)) list.add(m("ID", t.ID, "Name", t.Name, "ITCode", t.Mobile, "RegisterTime", t.RegisterTime));
                return ok("OK", list);
            }
            case "/api/_file/UploadImage": {
                auth(ex);
                StoredFile f = multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), body);
                String id = UUID.randomUUID().toString();
                st.stored.put(id, f);
                return m("Id", id, "Name", f.name);
            }
            case "/_Framework/GetFile": {
                StoredFile f = st.stored.get(arg(p, "id"));
                if (f == null) throw new Fail(404, "文件不存在！");
                return f;
            }
            case "/app/CourseCatalog/GetCourseCatalogsList": {
                auth(ex);
                String parent = arg(p, "parentId");
                List<Object> list = new ArrayList<>();
                collectCatalogs(parent.isEmpty() ? null : parent, "true".equals(arg(p, "full")), list);
                return ok("OK", list);
            }
            case "/app/TeacherCourse/GetTeacherCourseList": {
                User u = auth(ex);
                String id = arg(p, "TeacherId", u.ID);
                Map<String, List<Object>> groups = new LinkedHashMap<>();
                st.courses.stream().filter(c -> c.TeacherID.equals(id)).sorted(Comparator.comparing((Course c) -> c.CreateTime).reversed())
                        .forEach(c -> groups.computeIfAbsent(c.CatalogID, k -> new ArrayList<>()).add(courseJson(c)));
                List<Object> list = new ArrayList<>();
                groups.forEach((catalogId, courses) -> {
                    Catalog cat = catalog(catalogId);
                    list.add(m("CatalogID", catalogId, "CatalogName", cat == null ? "" : cat.Name, "Courses", courses));
                });
                return ok("OK", list);
            }
            case "/app/TeacherCourse/GetTeacherCourseDetail": {
                User u = auth(ex);
                Course c = course(arg(p, "courseId"));
                if (c == null || (!teacher(u) && !c.IsAudit)) return no("课程不存在！");
                String today = LocalDate.now().toString();
                if (!teacher(u)) {
                    c.ViewTimes++;
                    c.DayViews.merge(today, 1, Integer::sum);
                    Record r = st.studyRecords.stream().filter(x -> x.StudentID.equals(u.ID) && x.CourseID.equals(c.ID) && x.Date.equals(today)).findFirst().orElse(null);
                    if (r == null) {
                        r = new Record();
                        r.StudentID = u.ID; r.CourseID = c.ID; r.Date = today;
                        st.studyRecords.add(r);
                    }
                    r.Times++;
                }
                return ok("OK", m("Stat", m("ViewTimes", c.ViewTimes, "TodayViewTimes", c.DayViews.getOrDefault(today, 0)),
                        "CourseDetail", courseJson(c), "Catalog", catalogPath(c.CatalogID)));
            }
            case "/app/TeacherCourse/CreateTeacherCourse": {
                User u = asTeacher(ex);
                if (catalog(arg(p, "Entity.CourseCatalogID")) == null) throw new Fail(400, "请先选择课程分类！");
                if (arg(p, "Entity.Title").isEmpty()) throw new Fail(400, "课程标题不能为空！");
                Upload up = st.uploads.get(arg(p, "Entity.VideoId"));
                if (up == null || !up.teacherId.equals(u.ID) || !up.uploaded) throw new Fail(400, "视频尚未上传完成！");
                Course c = new Course();
                c.ID = newId("k");
                c.TeacherID = u.ID;
                c.CatalogID = arg(p, "Entity.CourseCatalogID");
                c.Title = arg(p, "Entity.Title");
                c.KnowledgePoints = arg(p, "Entity.KnowledgePoints");
                c.VideoUrl = arg(p, "Entity.VideoUrl").isEmpty() ? BASE + "/vod/" + up.bucket + "/" + up.fileName : arg(p, "Entity.VideoUrl");
                c.VideoId = up.videoId;
                c.VideoWidth = arg(p, "Entity.VideoWidth");
                c.VideoHeight = arg(p, "Entity.VideoHeight");
                c.VideoDuration = arg(p, "Entity.VideoDuration");
                c.CreateTime = now();
                c.PosterId = "poster-" + c.ID;
                st.stored.put(c.PosterId, new StoredFile(c.PosterId + ".png", "image/png", png(320, 180, String.format("#%06x", c.Title.hashCode() & 0x7f7f7f))));
                st.courses.add(c);
                return m("Ret", true, "Message", "课程上传成功，管理员审核通过后将在首页显示。");
            }
            case "/app/TeacherCourse/DeleteCourse": {
                User u = asTeacher(ex);
                Course c = course(arg(p, "courseId"));
                if (c == null) throw new Fail(400, "课程不存在！");
                if (!c.TeacherID.equals(u.ID) && !u.IsAppAdmin) throw new Fail(403, "无权删除该课程！");
                st.courses.remove(c);
                st.comments.removeIf(x -> x.CourseID.equals(c.ID));
                st.studyRecords.removeIf(x -> x.CourseID.equals(c.ID));
                st.lotteryResults.removeIf(x -> x.CourseID.equals(c.ID));
                st.shares.removeIf(x -> x.CourseID.equals(c.ID));
                return done();
            }
            case "/app/TeacherCourse/SaveComment": {
                User u = auth(ex);
                Course c = course(arg(p, "courseID"));
                if (c == null) throw new Fail(400, "课程不存在！");
                if (arg(p, "content").isEmpty()) throw new Fail(400, "留言内容不能为空！");
                Comment x = new Comment();
                String replyId = arg(p, "replyCommentId");
                if (!replyId.isEmpty()) {
                    Comment to = comment(replyId);
                    if (to == null || !to.CourseID.equals(c.ID)) throw new Fail(400, "回复的留言不存在！");
                    x.ReplyTo = to.ReplyTo == null ? to.Id : to.ReplyTo;
                }
                x.Id = newId("m");
                x.CourseID = c.ID;
                x.UserId = u.ID;
                x.Comment = arg(p, "content");
                x.Date = now();
                st.comments.add(x);
                return done();
            }
            case "/app/TeacherCourse/GetCourseComments": {
                auth(ex);
                Course c = course(arg(p, "courseId"));
                if (c == null) return no("课程不存在！");
                List<Object> list = new ArrayList<>();
                st.comments.stream().filter(x -> x.CourseID.equals(c.ID) && x.ReplyTo == null)
                        .sorted(Comparator.comparing((Comment x) -> x.Date).reversed()).forEach(x -> list.add(commentJson(x, true)));
                return ok("OK", list);
            }
            case "/app/TeacherCourse/DeleteComment": {
                User u = auth(ex);
                Comment x = comment(arg(p, "commentId"));
                if (x == null) throw new Fail(400, "留言不存在！");
                Course c = course(x.CourseID);
                if (!x.UserId.equals(u.ID) && !u.IsAppAdmin && (c == null || !c.TeacherID.equals(u.ID))) throw new Fail(403, "无权删除该留言！");
                st.comments.removeIf(y -> y.Id.equals(x.Id) || x.Id.equals(y.ReplyTo));
                return done();
            }
            case "/app/CheckUpdate": {
                boolean newer = st.app.versionCode > num(arg(p, "v"), 0);
                return ok(newer ? "检测到新版本" : "已是最新版", newer ? st.app.downloadUrl : null);
            }
            case "/app/GetAppDownloadUrl": return ok("OK", st.app.downloadUrl);
            case "/app/Students/GetStudentCourses": {
                User u = asStudent(ex);
                List<Object> list = new ArrayList<>();
                for (String tid : u.Teachers) {
                    User t = user(tid);
                    if (t == null) continue;
                    list.add(m("Teacher", t.Name, "Courses", st.courses.stream().filter(c -> c.TeacherID.equals(tid) && c.IsAudit)
                            .sorted(Comparator.comparing((Course c) -> c.CreateTime).reversed()).map(ApiServer::studentCourseJson).collect(Collectors.toList())));
                }
                return ok(list.isEmpty() ? "暂无课程" : "OK", list);
            }
            case "/app/studyrecord/query": return studyRecords(asTeacher(ex), p);
            case "/app/studyrecord/Remarker": {
                User u = asTeacher(ex);
                String tid = arg(p, "teacherId", u.ID), sid = arg(p, "studentId");
                if (!tid.equals(u.ID) && !u.IsAppAdmin) throw new Fail(403, "无权修改备注！");
                if (user(sid) == null) throw new Fail(400, "学生不存在！");
                Remark r = st.remarks.stream().filter(x -> x.TeacherID.equals(tid) && x.StudentID.equals(sid)).findFirst().orElse(null);
                if (r == null) {
                    r = new Remark();
                    r.TeacherID = tid; r.StudentID = sid;
                    st.remarks.add(r);
                }
                r.Remark = arg(p, "remarker");
                return done();
            }
            case "/app/Lottery/GetLotteryOptions": auth(ex); return ok(st.lotteryOptions.isEmpty() ? "暂无抽奖配置" : "OK", st.lotteryOptions);
            case "/app/Lottery/PostLotteryResult": {
                User u = asStudent(ex);
                Course c = course(arg(p, "CourseID"));
                if (c == null) return no("课程不存在！");
                int score = num(arg(p, "LotteryScore"), Integer.MIN_VALUE);
                Option o = st.lotteryOptions.stream().filter(x -> x.Score == score).findFirst().orElse(null);
                if (o == null) return no("抽奖结果无效！");
                if (st.lotteryResults.stream().anyMatch(x -> x.StudentID.equals(u.ID) && x.CourseID.equals(c.ID))) return no("您已经参与过本课程的抽奖了！");
                Lottery l = new Lottery();
                l.StudentID = u.ID; l.CourseID = c.ID; l.Title = o.Title; l.Score = o.Score; l.Date = now();
                st.lotteryResults.add(l);
                return ok("抽奖结果已保存", List.of(o));
            }
            case "/app/AppBanner/GetBannerList": {
                auth(ex);
                List<Object> list = new ArrayList<>();
                for (Banner b : st.banners) if (st.stored.containsKey(b.FileId)) list.add(m("ImageUrl", fileUrl(b.FileId)));
                return ok(list.isEmpty() ? "暂无Banner" : "OK", list);
            }
            case "/app/Share/CreateShare": {
                User u = auth(ex);
                Course c = course(arg(p, "courseId"));
                if (c == null) return no("课程不存在！");
                if (!c.IsAudit) return no("这个视频暂未审核通过，请等待管理员审核后再分享！");
                String to = arg(p, "toStudent");
                if (!to.isEmpty() && (user(to) == null || teacher(user(to)))) return no("学生不存在！");
                Share s = new Share();
                s.Code = hex(4); s.CourseID = c.ID; s.UserId = u.ID; s.ToStudent = to; s.Date = now();
                st.shares.add(s);
                return ok("OK", "http://courses.example/wechat/course/detail?scid=" + c.ID + "&share=" + s.Code);
            }
            case "/app/VOD/CreateUploadAddress": {
                User u = asTeacher(ex);
                if (arg(p, "fileName").isEmpty()) throw new Fail(400, "文件名不能为空！");
                Upload up = new Upload();
                up.videoId = hex(16);
                up.bucket = "videos";
                up.fileName = up.videoId + ".mp4";
                up.auth = hex(24);
                up.teacherId = u.ID;
                st.uploads.put(up.videoId, up);
                String address = GSON.toJson(m("Endpoint", BASE + "/vod", "Bucket", up.bucket, "FileName", up.fileName));
                return m("UploadAddress", Base64.getEncoder().encodeToString(address.getBytes(StandardCharsets.UTF_8)),
                        "VideoId", up.videoId, "RequestId", UUID.randomUUID().toString(), "UploadAuth", up.auth);
            }
            default:
                throw new Fail(404, "接口不存在：" + path);
        }
    }

    static Object studyRecords(User u, Map<String, String> p) {
        String tid = arg(p, "teacherId", u.ID);
        if (!tid.equals(u.ID) && !u.IsAppAdmin) throw new Fail(403, "无权查看该老师的学习记录！");
        String start = arg(p, "startDate"), end = arg(p, "endDate"), search = arg(p, "search");
        if (start.isEmpty() != end.isEmpty()) return no("开始日期和结束日期需要同时填写！");
        LocalDate from, to;
        try {
            from = start.isEmpty() ? LocalDate.MIN : date(start);
            to = end.isEmpty() ? LocalDate.MAX : date(end);
        } catch (RuntimeException e) {
            return no("日期格式不正确！");
        }
        int skip = Math.max(0, num(arg(p, "skip"), 0)), limit = Math.max(1, num(arg(p, "limit"), 10));
        List<Object> list = new ArrayList<>();
        st.studyRecords.stream().filter(r -> {
            Course c = course(r.CourseID);
            User s = user(r.StudentID);
            LocalDate d = date(r.Date);
            return c != null && s != null && c.TeacherID.equals(tid) && !d.isBefore(from) && !d.isAfter(to) && s.Mobile.contains(search);
        }).sorted(Comparator.comparing((Record r) -> date(r.Date)).reversed().thenComparing(r -> r.StudentID).thenComparing(r -> r.CourseID))
                .skip(skip).limit(limit).forEach(r -> {
                    Course c = course(r.CourseID);
                    User s = user(r.StudentID);
                    Remark rm = st.remarks.stream().filter(x -> x.TeacherID.equals(tid) && x.StudentID.equals(s.ID)).findFirst().orElse(null);
                    list.add(m("SPlatform", s.RegisterPlatform, "ID", s.ID + "_" + c.ID + "_" + r.Date, "SId", s.ID, "CId", c.ID,
                            "CCat", catalogPath(c.CatalogID), "SAvatar", fileUrl(s.PhotoId), "SName", s.Name, "Mobile", s.Mobile,
                            "SRegTime", s.RegisterTime, "CName", c.Title, "Times", String.valueOf(r.Times), "Duration", duration(r.Duration),
                            "VDuration", c.VideoDuration, "Date", date(r.Date).toString(), "Remark", rm == null ? "" : rm.Remark));
                });
        return ok("OK", list);
    }

    /** The upload target: PUT stores the object when Authorization is the UploadAuth issued for it; GET serves it back. */
    static Object vod(HttpExchange ex, String path, byte[] body) {
        String[] parts = path.substring("/vod/".length()).split("/");
        String fileName = parts[parts.length - 1];
        if ("PUT".equals(ex.getRequestMethod())) {
            Upload up = st.uploads.values().stream().filter(u -> parts.length == 2 && u.bucket.equals(parts[0]) && u.fileName.equals(fileName)).findFirst().orElse(null);
            if (up == null) throw new Fail(404, "上传地址不存在！");
            if (!up.auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) throw new Fail(403, "上传凭证无效！");
            if (body.length == 0) throw new Fail(400, "上传内容为空！");
            st.vod.put(fileName, body);
            up.uploaded = true;
            log("stored video " + up.bucket + "/" + fileName + " (" + body.length + " bytes)");
            return m("VideoId", up.videoId, "Size", body.length);
        }
        byte[] bytes = st.vod.get(fileName);
        if (bytes == null) throw new Fail(404, "视频不存在！");
        return new StoredFile(fileName, "video/mp4", bytes);
    }

    /** Reads the part named "file" of a multipart/form-data body. */
    static StoredFile multipartFile(String contentType, byte[] body) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "请使用multipart/form-data上传文件！");
        String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int at = text.indexOf(boundary); at >= 0; ) {
            int next = text.indexOf("\r\n" + boundary, at + boundary.length());
            if (next < 0) break;
            int headEnd = text.indexOf("\r\n\r\n", at);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(text.substring(at, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                if (head.matches("(?is).*name=\"file\".*")) {
                    int f = head.indexOf("filename=\"");
                    String name = f < 0 ? "file" : head.substring(f + 10, head.indexOf('"', f + 10));
                    byte[] data = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                    String lower = name.toLowerCase();
                    String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
                    return new StoredFile(name, type, data);
                }
            }
            at = next + 2;
        }
        throw new Fail(400, "没有上传文件！");
    }

    /** A solid-colour RGB PNG, for the seeded avatars, banners and posters. */
    static byte[] png(int w, int h, String color) {
        int rgb = Integer.parseInt(color.replace("#", ""), 16);
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) { raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb; }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
