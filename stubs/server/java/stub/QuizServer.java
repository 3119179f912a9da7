/*
 * Stand-in for the app's own quiz server (http://quiz.example/), which cannot be had, and for two
 * outside pages the app calls: the carrier's HamiPass AuthCS subscription check
 * (http://hamifans.emome.net/HamiPass/AuthCS, a billing check) and the vendor's HamiPass count page
 * (http://www.vendor.example/ews/soap/hami_open.php).
 *
 * A JDK HttpServer on a free loopback port. start() points the JVM's http.proxyHost/http.proxyPort
 * at it, so it receives the absolute URI of every http:// request the app makes and answers by host
 * and path; anything else gets 404. Accounts, questions, seeded answer records, the word list,
 * products and speaking sentences come from the JSON files in stubs/server/data (read relative to
 * the working directory, the project root); all state is kept in memory, so every start begins
 * afresh from those files.
 *
 * AuthCS answers "not rented" (a masked subscriber number) unless a test calls setHamiPassRented.
 * A test can also make the quiz server answer with an HTTP error (setFailStatus) and read the last
 * request body sent to a path (lastRequest).
 * The speaking score is a plain stand-in for speech assessment, not an assessment: it splits the
 * recording evenly over the sentence's words and scores each part by its loudness.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuizServer {
    private static final File DATA = new File("stubs/server/data");
    // the check code's salt, as TestLogin.getLoginCheckCode has it
    private static final String HASH_IV = "YOUR_HASH_IV";
    private static final String HASH_KEY = "YOUR_HASH_KEY";
    private static final String EMAIL = "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+";
    private static final int PAGE_TIME = 60;       // seconds allowed per answer page (sub-question)
    private static final int NORMAL_TIME = 1800;   // type 4, normal test
    private static final int TEN_MIN_TIME = 600;   // type 3, ten-minute test
    private static final int TEN_MIN_PAGES = 10;

    private HttpServer http;
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> questions = new ArrayList<>();   // QuestionData as the app reads it
    private final Map<Integer, String> searchText = new HashMap<>(); // questionNo -> its texts, lower case
    private final List<String> words = new ArrayList<>();
    private final JsonObject products;
    private final JsonArray sentences;
    private final Map<String, String> bound = new HashMap<>();       // hardware -> userId
    private final Map<String, Set<String>> own = new HashMap<>();    // userId -> "questionNo_subIndex"
    private final List<Rec> records = new ArrayList<>();
    private String rentedSubNo;
    private int failStatus;                                          // test-only: answer quiz.example with it
    private final Map<String, JsonObject> lastRequests = new HashMap<>(); // path -> last request body

    /** One uploaded answer page: status 0 right, 1 wrong, 2 not answered; time in ms. */
    private static class Rec {
        String user, key, date;
        int no, status;
        long ms;
    }

    /** Per-user totals from the records. */
    private static class Stat {
        int pages, answered, correct;
        long ms;
        Set<String> days = new HashSet<>();

        double correctRate() { return answered == 0 ? 0 : 100.0 * correct / answered; }

        // level 0..5: the correct rate in fifths, at most 1 + answered / 10 (so it takes practice)
        int level() { return answered == 0 ? 0 : Math.min(Math.min(5, (int) (correctRate() / 20)), 1 + answered / 10); }
    }

    private QuizServer() throws IOException {
        for (JsonElement e : read("users.json").getAsJsonArray()) users.add(e.getAsJsonObject());
        for (JsonElement e : read("questions.json").getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            StringBuilder sb = new StringBuilder();
            texts(c, sb);
            searchText.put(c.get("no").getAsInt(), sb.toString().toLowerCase());
            questions.add(expand(c));
        }
        for (JsonElement e : read("words.json").getAsJsonArray()) words.add(e.getAsString());
        products = read("products.json").getAsJsonObject();
        sentences = read("speech.json").getAsJsonArray();
        List<String> pages = new ArrayList<>();
        for (JsonObject q : questions) for (JsonElement s : q.getAsJsonArray("subQuestions")) pages.add(key(q, s));
        for (JsonElement e : read("records.json").getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            String answers = s.get("answers").getAsString();
            for (int i = 0; i < answers.length(); i++) {
                String k = pages.get(i % pages.size());
                record(s.get("userId").getAsString(), Integer.parseInt(k.split("_")[0]), Integer.parseInt(k.split("_")[1]),
                        answers.charAt(i) - '0', s.get("ms").getAsLong(), s.get("date").getAsString());
            }
        }
    }

    /** Starts on a free loopback port and routes the JVM's http:// traffic to it through the proxy setting. */
    public static QuizServer start() throws IOException {
        QuizServer s = new QuizServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.http.getAddress().getPort()));
        System.clearProperty("http.nonProxyHosts");
        return s;
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Test-only: makes AuthCS answer that this subscriber (at least 10 characters) rents the service. */
    public synchronized void setHamiPassRented(String subNo) {
        rentedSubNo = subNo;
    }

    /** Test-only: the quiz server answers every request with this HTTP status and no body; 0 serves again. */
    public synchronized void setFailStatus(int status) {
        failStatus = status;
    }

    /** Test-only: the body of the last request to this quiz-server path. */
    public synchronized JsonObject lastRequest(String path) {
        return lastRequests.get(path);
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8", out = "";
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = uri.getPath();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (host.equals("quiz.example") && failStatus != 0) code = failStatus;
                else if (host.equals("quiz.example")) {
                    JsonElement data = api(path, query(uri.getRawQuery()), body);
                    if (data == null) code = 404;
                    else {
                        JsonObject o = new JsonObject();
                        o.add("data", data);
                        out = o.toString();
                    }
                } else if (host.equals("hamifans.emome.net") && path.equals("/HamiPass/AuthCS")) {
                    type = "text/xml; charset=utf-8";
                    out = authCS();
                } else if (host.equals("www.vendor.example") && path.equals("/ews/soap/hami_open.php")) {
                    type = "text/plain; charset=utf-8";
                    out = "OK";
                } else code = 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            type = "text/plain; charset=utf-8";
            out = String.valueOf(e);
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private JsonElement api(String path, Map<String, String> q, byte[] body) throws Exception {
        JsonObject b = body.length > 0 ? new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        lastRequests.put(path, b);
        String uid = q.getOrDefault("userId", "");
        switch (path) {
            case "/api/user/login":
            case "/beta/api/user/login": return login(b);
            case "/api/user/unbind":
            case "/beta/api/user/unbind": return unbind(b);
            case "/api/user/register": return register(b);
            case "/api/user/questions": return operateUserQuestions(b);
            case "/api/test/upload": return upload(b);
            case "/api/test/related": return related(b);
            case "/api/speech/score": return speechScore(b);
            case "/api/word/hot": return hotWord(num(q, "count"));
            case "/api/user/degree": return obj("userExamLevel", stat(uid).level());
            case "/api/user/best": return best();
            case "/api/speech/data": return sentences;
            case "/api/user/product": return products.has(uid) ? products.get(uid) : new JsonArray();
            case "/api/user/statistics": return statistics(uid);
            case "/api/test/data": return testData(uid, num(q, "type"), num(q, "count"));
            case "/api/test/bank": return testBank(uid, num(q, "type"), num(q, "sort"), q.getOrDefault("offset", "0_0"), num(q, "line"));
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private JsonElement login(JsonObject b) throws Exception {
        String pw = str(b, "passWord"), hw = str(b, "hardware");
        JsonObject u = user(str(b, "userName"));
        String status;
        if (!checkCode(b)) status = "FA0020";
        else if (u == null) status = "FA0002";
        else if (pw.isEmpty() ? hw.isEmpty() || !str(u, "userId").equals(bound.get(hw)) : !pw.equals(str(u, "password")))
            status = "FA0001";                     // an empty password is the bound device's re-login
        else if (LocalDate.parse(str(u, "expireDate")).isBefore(LocalDate.now())) status = "FA0003";
        else {
            if (!hw.isEmpty()) bound.put(hw, str(u, "userId"));
            status = "SUCCESS";
        }
        JsonObject d = obj("status", status);
        if (status.equals("SUCCESS")) {
            JsonObject r = new JsonObject();
            for (String k : new String[]{"userId", "userSex", "expireDate", "userEmail", "userName"}) r.add(k, u.get(k));
            d.add("result", r);
        }
        return d;
    }

    /** The SHA-256 check code as TestLogin.getLoginCheckCode builds it (a missing hardware id reads "null" there). */
    private static boolean checkCode(JsonObject b) throws Exception {
        String hw = b.has("hardware") && !b.get("hardware").isJsonNull() ? str(b, "hardware") : "null";
        String s = "HashIV=" + HASH_IV + "&function_code=" + str(b, "functionCode") + "&hardware=" + hw
                + "&timestamp=" + str(b, "timestamp") + "&user_name=" + URLEncoder.encode(str(b, "userName"), "UTF-8")
                + "&version=" + str(b, "version") + "&HashKey=" + HASH_KEY;
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", x));
        return hex.toString().equalsIgnoreCase(str(b, "checkCode"));
    }

    private JsonElement unbind(JsonObject b) {
        String hw = str(b, "hardware"), uid = str(b, "userId");
        if (uid.isEmpty() || uid.equals(bound.get(hw))) bound.remove(hw);
        return obj("status", "SUCCESS");
    }

    private JsonElement register(JsonObject b) {
        String mail = str(b, "email").trim(), pw = str(b, "password");
        if (!mail.matches(EMAIL) || pw.isEmpty()) return obj("status", "FA0003");
        JsonObject u = user(mail), d = obj("status", "SUCCESS");
        d.addProperty("active", true);
        d.addProperty("newUser", u == null);
        if (u == null) {
            int id = 0;
            for (JsonObject x : users) id = Math.max(id, Integer.parseInt(str(x, "userId")));
            u = obj("userId", String.valueOf(id + 1), "userName", mail, "password", pw, "userEmail", mail,
                    "expireDate", LocalDate.now().plusYears(1).toString());
            u.addProperty("userSex", 0);
            users.add(u);
        }
        return d;
    }

    private JsonObject user(String name) {
        for (JsonObject u : users)
            if (str(u, "userName").equalsIgnoreCase(name) || str(u, "userEmail").equalsIgnoreCase(name)) return u;
        return null;
    }

    // ---------------------------------------------------------------- questions

    /** Turns a question of the compact data file into QuestionData as the app reads it. */
    private static JsonObject expand(JsonObject c) {
        int type = c.get("type").getAsInt();
        JsonArray src = c.getAsJsonArray("subs"), subs = new JsonArray();
        for (int i = 0; i < src.size(); i++) {
            JsonObject s = src.get(i).getAsJsonObject(), o = new JsonObject();
            JsonArray a = s.getAsJsonArray("answers"), answers = new JsonArray();
            for (int j = 0; j < a.size(); j++)
                answers.add(obj("answerText", a.get(j).getAsString(), "answerStatus", j == s.get("correct").getAsInt() ? "correct" : "wrong"));
            o.addProperty("subQuestionsIndex", i);
            o.addProperty("questionText", str(s, "q"));
            o.addProperty("timeRequired", PAGE_TIME);
            o.addProperty("isUserOwn", 0);
            o.add("subQuestionListenContent", listen(s));
            o.add("subQuestionAnalysis", items(s, "analysis"));
            o.add("answerData", answers);
            subs.add(o);
        }
        JsonObject q = new JsonObject();
        q.addProperty("questionNo", c.get("no").getAsInt());
        q.addProperty("typeId", type);
        q.addProperty("typeIsListen", type == 0 ? 1 : 0);
        q.addProperty("typeAnswerDisplay", 1);
        q.addProperty("subQuestionsCount", subs.size());
        q.addProperty("contentQuestionText", str(c, "text"));
        q.add("image", new JsonArray());
        q.add("voice", new JsonArray());
        q.add("listenContent", listen(c));
        q.add("questionAnalysis", items(c, "analysis"));
        q.add("subQuestions", subs);
        return q;
    }

    private static JsonArray listen(JsonObject o) {
        JsonArray out = new JsonArray();
        if (o.has("listen"))
            for (JsonElement e : o.getAsJsonArray("listen"))
                out.add(obj("pronoucePerson", e.getAsJsonArray().get(0).getAsString(), "itemContent", e.getAsJsonArray().get(1).getAsString()));
        return out;
    }

    private static JsonArray items(JsonObject o, String k) {
        JsonArray out = new JsonArray();
        if (o.has(k)) out.add(obj("itemContent", str(o, k)));
        return out;
    }

    private static void texts(JsonElement e, StringBuilder sb) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) texts(en.getValue(), sb);
        else if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) texts(x, sb);
        else if (e.getAsJsonPrimitive().isString()) sb.append(e.getAsString()).append('\n');
    }

    /**
     * A test of these questions for the user: consecutive questions of one type form an exercise,
     * questionCount counts answer pages, isUserOwn marks sub-questions in the user's bank.
     */
    private JsonObject test(String uid, List<JsonObject> qs, int time) {
        Set<String> mine = own.getOrDefault(uid, Collections.emptySet());
        JsonArray exercises = new JsonArray();
        JsonObject ex = null;
        int pages = 0;
        for (JsonObject q0 : qs) {
            JsonObject q = q0.deepCopy();
            int type = q.get("typeId").getAsInt();
            JsonArray subs = q.getAsJsonArray("subQuestions");
            for (JsonElement s : subs) s.getAsJsonObject().addProperty("isUserOwn", mine.contains(key(q, s)) ? 1 : 0);
            if (ex == null || ex.get("typeId").getAsInt() != type) {
                ex = obj("enName", type == 0 ? "Listening Comprehension" : "Reading Comprehension", "twName", type == 0 ? "聽力測驗" : "閱讀測驗");
                ex.addProperty("typeId", type);
                ex.addProperty("questionCount", 0);
                ex.addProperty("timeRequired", 0);
                ex.add("questionData", new JsonArray());
                exercises.add(ex);
            }
            ex.getAsJsonArray("questionData").add(q);
            ex.addProperty("questionCount", ex.get("questionCount").getAsInt() + subs.size());
            ex.addProperty("timeRequired", ex.get("timeRequired").getAsInt() + subs.size() * PAGE_TIME);
            pages += subs.size();
        }
        JsonObject d = new JsonObject();
        d.addProperty("questionCount", pages);
        d.addProperty("timeRequired", time > 0 ? time : pages * PAGE_TIME);
        d.add("exerciseData", exercises);
        return d;
    }

    /** Type 4: the normal test; 3: ten minutes of the user's weaker kind; 2: an AI practice set of count questions. */
    private JsonObject testData(String uid, int type, int count) {
        List<JsonObject> qs = new ArrayList<>();
        if (type == 4) return test(uid, questions, NORMAL_TIME);
        if (type == 3) {
            Map<Integer, Stat> byType = new HashMap<>();
            for (Rec r : records)
                if (r.user.equals(uid)) add(byType.computeIfAbsent(typeOf(r.no), k -> new Stat()), r);
            // the kind answered worse (a kind never answered counts worst), listening when even
            double listen = byType.containsKey(0) ? byType.get(0).correctRate() : -1, read = byType.containsKey(1) ? byType.get(1).correctRate() : -1;
            int kind = read < listen ? 1 : 0;
            List<JsonObject> pool = new ArrayList<>();
            for (JsonObject q : questions) if (q.get("typeId").getAsInt() == kind) pool.add(q);
            pool.sort(Comparator.comparingInt(q -> answeredCount(uid, no(q))));
            int pages = 0;
            for (JsonObject q : pool) {
                int n = q.getAsJsonArray("subQuestions").size();
                if (pages + n > TEN_MIN_PAGES) continue;
                qs.add(q);
                pages += n;
            }
            qs.sort(Comparator.comparingInt(QuizServer::no));
            return test(uid, qs, TEN_MIN_TIME);
        }
        if (type == 2) {
            // questions not yet all right first, each group least recently answered first
            Map<String, Integer> last = lastStatus(uid);
            qs.addAll(questions);
            qs.sort(Comparator.<JsonObject>comparingInt(q -> allRight(q, last) ? 1 : 0).thenComparingInt(q -> lastAnswered(uid, no(q))));
            return test(uid, qs.subList(0, Math.min(Math.max(count, 0), qs.size())), 0);
        }
        return test(uid, qs, 0);
    }

    /**
     * Type 5: questions with a sub-question whose last answer was wrong; 6: questions with a sub-question
     * in the user's bank. Whole questions are served, as the upload numbers sub-questions by position.
     * offset "start_serial": start counts questions; line questions a page. Sort 1 keeps the question
     * order (browse), sort 0 puts the least recently answered first (practice).
     */
    private JsonObject testBank(String uid, int type, int sort, String offset, int line) {
        Map<String, Integer> last = lastStatus(uid);
        Set<String> mine = own.getOrDefault(uid, Collections.emptySet());
        List<JsonObject> bank = new ArrayList<>();
        for (JsonObject q : questions)
            for (JsonElement s : q.getAsJsonArray("subQuestions")) {
                String k = key(q, s);
                if (type == 5 ? Integer.valueOf(1).equals(last.get(k)) : type == 6 && mine.contains(k)) {
                    bank.add(q);
                    break;
                }
            }
        if (sort == 0) bank.sort(Comparator.comparingInt(q -> lastAnswered(uid, no(q))));
        int start;
        try {
            start = Math.max(0, Integer.parseInt(offset.split("_")[0]));
        } catch (NumberFormatException e) {
            start = 0;
        }
        int from = Math.min(start, bank.size());
        return test(uid, bank.subList(from, Math.min(from + Math.max(line, 0), bank.size())), 0);
    }

    private JsonElement related(JsonObject b) {
        String word = str(b, "word").trim().toLowerCase();
        int count = b.has("count") ? b.get("count").getAsInt() : 1;
        List<JsonObject> qs = new ArrayList<>();
        for (JsonObject q : questions)
            if (!word.isEmpty() && qs.size() < count && searchText.get(no(q)).contains(word)) qs.add(q);
        return test(str(b, "userId"), qs, 0);
    }

    private JsonElement operateUserQuestions(JsonObject b) {
        Set<String> mine = own.computeIfAbsent(str(b, "userId"), k -> new HashSet<>());
        String action = str(b, "action");
        for (JsonElement q : array(b, "questionData"))
            for (JsonElement s : array(q.getAsJsonObject(), "subQuestions")) {
                String k = key(q.getAsJsonObject(), s);
                if (action.equals("open")) mine.add(k);
                else if (action.equals("close")) mine.remove(k);
            }
        return obj("status", "SUCCESS");
    }

    // ---------------------------------------------------------------- records and statistics

    private JsonElement upload(JsonObject b) {
        String uid = str(b, "userId"), today = LocalDate.now().toString();
        for (JsonElement ex : array(b, "exerciseData"))
            for (JsonElement q : array(ex.getAsJsonObject(), "questionData"))
                for (JsonElement s : array(q.getAsJsonObject(), "subQuestions")) {
                    JsonObject o = s.getAsJsonObject();
                    int no = q.getAsJsonObject().get("questionNo").getAsInt();
                    if (typeOf(no) >= 0)
                        record(uid, no, o.get("subQuestionsIndex").getAsInt(), o.get("userAnswerStatus").getAsInt(), o.get("userUsedTime").getAsLong(), today);
                }
        return obj("status", "SUCCESS");
    }

    private void record(String uid, int no, int sub, int status, long ms, String date) {
        Rec r = new Rec();
        r.user = uid;
        r.no = no;
        r.key = no + "_" + sub;
        r.status = status;
        r.ms = ms;
        r.date = date;
        records.add(r);
    }

    private static void add(Stat s, Rec r) {
        s.pages++;
        if (r.status == 2) return;
        s.answered++;
        if (r.status == 0) s.correct++;
        s.ms += r.ms;
        s.days.add(r.date);
    }

    private Stat stat(String uid) {
        Stat s = new Stat();
        for (Rec r : records) if (r.user.equals(uid)) add(s, r);
        return s;
    }

    private JsonElement statistics(String uid) {
        Stat s = stat(uid);
        JsonObject d = new JsonObject();
        d.addProperty("answerRate", s.pages == 0 ? 0 : round2(100.0 * s.answered / s.pages));
        d.addProperty("correctRate", round2(s.correctRate()));
        d.addProperty("dateCount", s.days.size());
        d.addProperty("averageAnswerTime", s.answered == 0 ? 0 : Math.round(s.ms / 1000.0 / s.answered));
        d.addProperty("total_answer_time", round2(s.ms / 1000.0));
        return d;
    }

    /** The names of the users with most answers, best correct rate and best level, from every user's records. */
    private JsonElement best() {
        Map<String, Stat> all = new LinkedHashMap<>();
        for (Rec r : records) add(all.computeIfAbsent(r.user, k -> new Stat()), r);
        String most = "", rate = "", level = "";
        Stat sMost = null, sRate = null, sLevel = null;
        for (JsonObject u : users) {
            Stat s = all.get(str(u, "userId"));
            if (s == null || s.answered == 0) continue;
            if (sMost == null || s.answered > sMost.answered) { sMost = s; most = str(u, "userName"); }
            if (sRate == null || s.correctRate() > sRate.correctRate() || s.correctRate() == sRate.correctRate() && s.answered > sRate.answered) {
                sRate = s;
                rate = str(u, "userName");
            }
            if (sLevel == null || s.level() > sLevel.level() || s.level() == sLevel.level() && s.answered > sLevel.answered) {
                sLevel = s;
                level = str(u, "userName");
            }
        }
        return obj("maxQuestionAnswerUser", most, "bestCorrectRateUser", rate, "bestLevelScoreUser", level);
    }

    /** The user's last answer (0 or 1; not-answered pages skipped) per "questionNo_subIndex". */
    private Map<String, Integer> lastStatus(String uid) {
        Map<String, Integer> last = new HashMap<>();
        for (Rec r : records) if (r.user.equals(uid) && r.status != 2) last.put(r.key, r.status);
        return last;
    }

    private static boolean allRight(JsonObject q, Map<String, Integer> last) {
        for (JsonElement s : q.getAsJsonArray("subQuestions")) if (!Integer.valueOf(0).equals(last.get(key(q, s)))) return false;
        return true;
    }

    /** Position of the user's latest record of this question, -1 if never answered. */
    private int lastAnswered(String uid, int no) {
        for (int i = records.size() - 1; i >= 0; i--) if (records.get(i).no == no && records.get(i).user.equals(uid)) return i;
        return -1;
    }

    private int answeredCount(String uid, int no) {
        int n = 0;
        for (Rec r : records) if (r.no == no && r.user.equals(uid)) n++;
        return n;
    }

    private int typeOf(int no) {
        for (JsonObject q : questions) if (no(q) == no) return q.get("typeId").getAsInt();
        return -1;
    }

    // ---------------------------------------------------------------- words, speech, HamiPass

    private JsonElement hotWord(int count) {
        JsonArray out = new JsonArray();
        long day = LocalDate.now().toEpochDay();
        for (int i = 0; i < Math.min(Math.max(count, 1), words.size()); i++)
            out.add(obj("diWord", words.get((int) ((day + i) % words.size()))));
        return out;
    }

    /**
     * Not speech assessment: the 16 kHz mono 16-bit little-endian PCM is split evenly over the
     * sentence's words, each part scored by loudness, 100 * min(1, rms / 3000); the total is the mean.
     */
    private JsonElement speechScore(JsonObject b) {
        String sentence = str(b, "sentence");
        if (sentence.isEmpty())
            for (JsonElement e : sentences)
                if (str(e.getAsJsonObject(), "sentenceId").equals(str(b, "sentenceId"))) sentence = str(e.getAsJsonObject(), "sentence");
        byte[] pcm = Base64.getMimeDecoder().decode(str(b, "audio"));
        List<String> ws = new ArrayList<>();
        for (String w : sentence.replaceAll("[^A-Za-z0-9' ]", " ").trim().split("\\s+")) if (!w.isEmpty()) ws.add(w);
        int samples = pcm.length / 2;
        JsonArray scores = new JsonArray();
        double total = 0;
        for (int i = 0; i < ws.size(); i++) {
            int from = samples * i / ws.size(), to = samples * (i + 1) / ws.size();
            double sum = 0;
            for (int j = from; j < to; j++) {
                int v = (short) ((pcm[2 * j] & 0xff) | (pcm[2 * j + 1] << 8));
                sum += (double) v * v;
            }
            double score = Math.round(1000 * Math.min(1, (to > from ? Math.sqrt(sum / (to - from)) : 0) / 3000)) / 10.0;
            total += score;
            JsonArray part = new JsonArray(), parts = new JsonArray(), word = new JsonArray();
            part.add(ws.get(i));
            part.add(score);
            parts.add(part);
            word.add(ws.get(i));
            word.add(parts);
            scores.add(word);
        }
        JsonObject d = new JsonObject();
        d.addProperty("totalScore", ws.isEmpty() ? 0 : Math.round(10 * total / ws.size()) / 10.0);
        d.add("wordsScore", scores);
        return d;
    }

    /**
     * AuthResult as Hamipass/HamiImsi parse it. Not rented: success with a masked subscriber number,
     * which the app turns into 16 (NoRentError); rented only after setHamiPassRented.
     */
    private String authCS() {
        String sub = rentedSubNo != null ? rentedSubNo : "0900***000";
        String trans = String.format("T-%010d", System.currentTimeMillis() % 10_000_000_000L);
        int mac = macSum(sub, trans.substring(2)) + (sub.lastIndexOf('*') > 0 ? 1890 : 0);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><AuthResult><result>success</result><userData><subNo>" + sub
                + "</subNo><transId>" + trans + "</transId><mac>" + mac + "</mac></userData></AuthResult>";
    }

    /** The sum that HamiImsi.checkMac recomputes from subNo and the ten characters after transId's dash. */
    private static int macSum(String s, String t) {
        return s.charAt(0) * 3 + t.charAt(0) * 4 * s.charAt(1) + t.charAt(1)
                + s.charAt(2) * 7 * t.charAt(2) - s.charAt(3) * 4 + t.charAt(3)
                + s.charAt(4) * 7 * t.charAt(4) + s.charAt(5) * 5 + t.charAt(5)
                + s.charAt(6) * 2 + t.charAt(6) + s.charAt(7) + t.charAt(7)
                - s.charAt(8) * 8 * t.charAt(8) * 4 * s.charAt(9) - t.charAt(9);
    }

    // ---------------------------------------------------------------- helpers

    private static JsonElement read(String name) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    private static int num(Map<String, String> q, String k) {
        try {
            return Integer.parseInt(q.getOrDefault(k, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static JsonArray array(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], String.valueOf(kv[i + 1]));
        return o;
    }

    private static int no(JsonObject q) {
        return q.get("questionNo").getAsInt();
    }

    private static String key(JsonObject q, JsonElement sub) {
        return no(q) + "_" + sub.getAsJsonObject().get("subQuestionsIndex").getAsInt();
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
