/*
 * Stand-in for an Exchange ActiveSync server (no registry serves one). It runs on loopback with the
 * JDK's com.sun.net.httpserver, speaks HTTP + WBXML at /Microsoft-Server-ActiveSync, and keeps
 * folders, mail with attachments, calendar items, contacts and directory entries in memory, loaded
 * from a small data file at start (default: stubs/standin/eas/mailbox.txt). It answers the commands
 * the client sends: OPTIONS, Provision, FolderSync, Sync (sync keys), Ping, ItemOperations,
 * GetAttachment, SendMail, SmartReply/SmartForward, MoveItems, MeetingResponse, Search (GAL) and
 * Settings, changing the store where a command changes it: a client's Add or Change is kept under
 * the field names that its answers read, a Sync body is cut to the TruncationSize the client asks
 * for, and ItemOperations fetches it whole. A request whose Basic authorization is not the user and
 * password of its settings (changePassword changes it at the server) is answered 401.
 *
 * Start: java -cp <classes> standin.eas.EasStandInServer [port] [data file]
 */
package standin.eas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class EasStandInServer {

    // WBXML tags: page << 6 | id (MS-ASWBXML code pages)
    static final int SYNC = 0x05, RESPONSES = 0x06, ADD = 0x07, CHANGE = 0x08, DELETE = 0x09, FETCH = 0x0A,
            SYNC_KEY = 0x0B, CLIENT_ID = 0x0C, SERVER_ID = 0x0D, STATUS = 0x0E, COLLECTION = 0x0F, CLASS = 0x10,
            COLLECTION_ID = 0x12, MORE_AVAILABLE = 0x14, WINDOW_SIZE = 0x15, COMMANDS = 0x16, OPTIONS = 0x17,
            TRUNCATION = 0x19, COLLECTIONS = 0x1C, APPLICATION_DATA = 0x1D;
    static final int C_EMAIL1 = 64 + 0x1B, C_FILE_AS = 64 + 0x1E, C_FIRST = 64 + 0x1F, C_LAST = 64 + 0x29,
            C_MOBILE = 64 + 0x2B, C_PHONE = 64 + 0x13, C_COMPANY = 64 + 0x19, C_JOB_TITLE = 64 + 0x28,
            C_WORK_CITY = 64 + 0x0D, C_WORK_STREET = 64 + 0x11;
    static final int E_ATTACHMENT = 128 + 0x05, E_ATTACHMENTS = 128 + 0x06, E_ATT_NAME = 128 + 0x07,
            E_ATT_SIZE = 128 + 0x08, E_ATT_ID = 128 + 0x09, E_ATT_METHOD = 128 + 0x0A, E_BODY = 128 + 0x0C,
            E_BODY_SIZE = 128 + 0x0D, E_BODY_TRUNCATED = 128 + 0x0E,
            E_DATE = 128 + 0x0F, E_DISPLAY_TO = 128 + 0x11, E_MESSAGE_CLASS = 128 + 0x13, E_SUBJECT = 128 + 0x14,
            E_READ = 128 + 0x15, E_TO = 128 + 0x16, E_FROM = 128 + 0x18, E_MEETING_REQUEST = 128 + 0x22,
            E_START = 128 + 0x31, E_END = 128 + 0x1E, E_LOCATION = 128 + 0x21, E_ORGANIZER = 128 + 0x23,
            E_GLOBAL_OBJ_ID = 128 + 0x34;
    static final int CAL_DTSTAMP = 256 + 0x11, CAL_END = 256 + 0x12, CAL_LOCATION = 256 + 0x17,
            CAL_ORGANIZER_EMAIL = 256 + 0x19, CAL_SUBJECT = 256 + 0x26, CAL_START = 256 + 0x27, CAL_UID = 256 + 0x28;
    static final int MOVE_ITEMS = 320 + 0x05, MOVE = 320 + 0x06, SRC_MSG_ID = 320 + 0x07, SRC_FLD_ID = 320 + 0x08,
            DST_FLD_ID = 320 + 0x09, MOVE_RESPONSE = 320 + 0x0A, MOVE_STATUS = 320 + 0x0B, DST_MSG_ID = 320 + 0x0C;
    static final int F_FOLDERS_ADD = 448 + 0x0F, F_DISPLAY_NAME = 448 + 0x07, F_SERVER_ID = 448 + 0x08,
            F_PARENT_ID = 448 + 0x09, F_TYPE = 448 + 0x0A, F_STATUS = 448 + 0x0C, F_CHANGES = 448 + 0x0E,
            F_SYNC_KEY = 448 + 0x12, F_FOLDER_SYNC = 448 + 0x16, F_COUNT = 448 + 0x17;
    static final int MR_CALENDAR_ID = 512 + 0x05, MR_COLLECTION_ID = 512 + 0x06, MR_MEETING_RESPONSE = 512 + 0x07,
            MR_REQUEST_ID = 512 + 0x08, MR_REQUEST = 512 + 0x09, MR_RESULT = 512 + 0x0A, MR_STATUS = 512 + 0x0B,
            MR_USER_RESPONSE = 512 + 0x0C;
    static final int PING = 832 + 0x05, PING_STATUS = 832 + 0x07, PING_HEARTBEAT = 832 + 0x08,
            PING_FOLDERS = 832 + 0x09, PING_FOLDER = 832 + 0x0A, PING_ID = 832 + 0x0B;
    static final int PROVISION = 896 + 0x05, POLICIES = 896 + 0x06, POLICY = 896 + 0x07, POLICY_TYPE = 896 + 0x08,
            POLICY_KEY = 896 + 0x09, DATA = 896 + 0x0A, P_STATUS = 896 + 0x0B, REMOTE_WIPE = 896 + 0x0C,
            PROVISION_DOC = 896 + 0x0D, PW_ENABLED = 896 + 0x0E, PW_ALPHANUMERIC = 896 + 0x0F,
            PW_MIN_LENGTH = 896 + 0x14, MAX_INACTIVITY = 896 + 0x15, PW_MAX_FAILS = 896 + 0x16;
    static final int S_SEARCH = 960 + 0x05, S_STORE = 960 + 0x07, S_NAME = 960 + 0x08, S_QUERY = 960 + 0x09,
            S_RANGE = 960 + 0x0B, S_STATUS = 960 + 0x0C, S_RESPONSE = 960 + 0x0D, S_RESULT = 960 + 0x0E,
            S_PROPERTIES = 960 + 0x0F, S_TOTAL = 960 + 0x10;
    static final int G_DISPLAY_NAME = 1024 + 0x05, G_PHONE = 1024 + 0x06, G_FIRST = 1024 + 0x0B,
            G_LAST = 1024 + 0x0C, G_MOBILE = 1024 + 0x0E, G_EMAIL = 1024 + 0x0F;
    static final int B_TYPE = 1088 + 0x06, B_BODY = 1088 + 0x0A, B_DATA = 1088 + 0x0B, B_SIZE = 1088 + 0x0C,
            B_TRUNCATED = 1088 + 0x0D, B_ATTACHMENTS = 1088 + 0x0E, B_ATTACHMENT = 1088 + 0x0F,
            B_DISPLAY_NAME = 1088 + 0x10, B_FILE_REFERENCE = 1088 + 0x11, B_METHOD = 1088 + 0x12,
            B_CONTENT_TYPE = 1088 + 0x17, B_TRUNCATION_SIZE = 1088 + 0x07, B_BODY_PREFERENCE = 1088 + 0x05;
    static final int SET_SETTINGS = 1152 + 0x05, SET_STATUS = 1152 + 0x06, SET_GET = 1152 + 0x07,
            SET_DEVICE_INFORMATION = 1152 + 0x16, SET_USER_INFORMATION = 1152 + 0x1D,
            SET_EMAIL_ADDRESSES = 1152 + 0x1E, SET_SMTP_ADDRESS = 1152 + 0x1F;
    static final int IO_ITEM_OPERATIONS = 1280 + 0x05, IO_FETCH = 1280 + 0x06, IO_STORE = 1280 + 0x07,
            IO_OPTIONS = 1280 + 0x08, IO_PROPERTIES = 1280 + 0x0B, IO_DATA = 1280 + 0x0C, IO_STATUS = 1280 + 0x0D,
            IO_RESPONSE = 1280 + 0x0E;

    /** One element of a WBXML document. */
    public static class Node {
        public final int tag;
        public String text;
        public final List<Node> children = new ArrayList<Node>();

        Node(int tag) {
            this.tag = tag;
        }

        public Node child(int t) {
            for (Node n : children) {
                if (n.tag == t) {
                    return n;
                }
            }
            return null;
        }

        public List<Node> all(int t) {
            List<Node> r = new ArrayList<Node>();
            for (Node n : children) {
                if (n.tag == t) {
                    r.add(n);
                }
            }
            return r;
        }

        public String value(int t) {
            Node n = child(t);
            return n == null ? null : (n.text == null ? "" : n.text);
        }

        public Node add(int t, String value) {
            Node n = new Node(t);
            n.text = value;
            children.add(n);
            return n;
        }

        public Node add(int t) {
            return add(t, null);
        }
    }

    /** WBXML 1.3 reader/writer for the tag, inline string and opaque tokens that EAS uses. */
    public static Node decode(byte[] b) throws IOException {
        int[] p = {0};
        p[0]++; // version
        readMbInt(b, p); // public id
        readMbInt(b, p); // charset
        int strTable = readMbInt(b, p);
        p[0] += strTable;
        int page = 0;
        Node root = new Node(-1);
        List<Node> stack = new ArrayList<Node>();
        stack.add(root);
        while (p[0] < b.length) {
            int id = b[p[0]++] & 0xFF;
            Node cur = stack.get(stack.size() - 1);
            if (id == 0) {
                page = b[p[0]++] & 0xFF;
            } else if (id == 1) {
                stack.remove(stack.size() - 1);
            } else if (id == 3) {
                int start = p[0];
                while (b[p[0]] != 0) {
                    p[0]++;
                }
                String s = new String(b, start, p[0] - start, StandardCharsets.UTF_8);
                p[0]++;
                cur.text = cur.text == null ? s : cur.text + s;
            } else if (id == 0xC3) {
                int len = readMbInt(b, p);
                cur.text = new String(b, p[0], len, StandardCharsets.UTF_8);
                p[0] += len;
            } else {
                Node n = new Node(page << 6 | (id & 0x3F));
                cur.children.add(n);
                if ((id & 0x40) != 0) {
                    stack.add(n);
                }
            }
        }
        if (root.children.isEmpty()) {
            throw new IOException("empty WBXML document");
        }
        return root.children.get(0);
    }

    private static int readMbInt(byte[] b, int[] p) {
        int r = 0;
        int i;
        do {
            i = b[p[0]++] & 0xFF;
            r = (r << 7) | (i & 0x7F);
        } while ((i & 0x80) != 0);
        return r;
    }

    public static byte[] encode(Node root) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3);
        out.write(1);
        out.write(106);
        out.write(0);
        int[] page = {0};
        write(out, root, page);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Node n, int[] page) {
        int pg = n.tag >> 6;
        if (pg != page[0]) {
            out.write(0);
            out.write(pg);
            page[0] = pg;
        }
        boolean content = n.text != null || !n.children.isEmpty();
        out.write((n.tag & 0x3F) | (content ? 0x40 : 0));
        if (!content) {
            return;
        }
        if (n.text != null) {
            out.write(3);
            byte[] s = n.text.getBytes(StandardCharsets.UTF_8);
            out.write(s, 0, s.length);
            out.write(0);
        }
        for (Node c : n.children) {
            write(out, c, page);
        }
        out.write(1);
    }

    /** A folder, mail, calendar item or contact kept by the server. */
    public static class Item {
        public String serverId;
        public String folderId;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public boolean read;

        public String get(String k) {
            return fields.get(k);
        }
    }

    public static class Folder {
        public String serverId, parentId, name;
        public int type;
    }

    private final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
    private final Map<String, Item> items = new LinkedHashMap<String, Item>();
    private final Map<String, byte[]> attachments = new HashMap<String, byte[]>();
    private final List<Map<String, String>> directory = new ArrayList<Map<String, String>>();
    private final Map<String, String> settings = new HashMap<String, String>();
    /** collection id -> sync key -> the item states (server id -> read flag) the client holds at that key */
    private final Map<String, Map<String, Map<String, Boolean>>> syncStates = new HashMap<String, Map<String, Map<String, Boolean>>>();
    private final Map<String, Integer> folderSyncKeys = new HashMap<String, Integer>();
    private final List<String> sentLog = new ArrayList<String>();
    private final List<String> commands = new ArrayList<String>();
    private int nextId = 100;
    private String tempPolicyKey;
    private String policyKey;
    private HttpServer http;

    public EasStandInServer(InputStream data) throws IOException {
        load(data);
    }

    /** Reads the data file: key=value settings and folder|, mail|, attachment|, calendar|, contact|, gal| lines. */
    private void load(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("folder")) {
                Folder fo = new Folder();
                fo.serverId = f[1];
                fo.parentId = f[2];
                fo.type = Integer.parseInt(f[3]);
                fo.name = f[4];
                folders.put(fo.serverId, fo);
            } else if (f[0].equals("mail") || f[0].equals("calendar") || f[0].equals("contact")) {
                Item it = new Item();
                it.folderId = f[1];
                it.serverId = f[1] + ":" + (nextId++);
                for (int i = 2; i < f.length; i++) {
                    int eq = f[i].indexOf('=');
                    it.fields.put(f[i].substring(0, eq), f[i].substring(eq + 1));
                }
                it.read = "1".equals(it.get("read"));
                items.put(it.serverId, it);
            } else if (f[0].equals("attachment")) {
                attachments.put(f[1], f[2].getBytes(StandardCharsets.UTF_8));
            } else if (f[0].equals("gal")) {
                Map<String, String> e = new HashMap<String, String>();
                for (int i = 1; i < f.length; i++) {
                    int eq = f[i].indexOf('=');
                    e.put(f[i].substring(0, eq), f[i].substring(eq + 1));
                }
                directory.add(e);
            } else {
                int eq = line.indexOf('=');
                settings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/Microsoft-Server-ActiveSync", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public synchronized Map<String, Item> getItems() {
        return new LinkedHashMap<String, Item>(items);
    }

    /** The commands received, in order (OPTIONS, Provision, FolderSync, Sync...). */
    public synchronized List<String> getCommands() {
        return new ArrayList<String>(commands);
    }

    public synchronized List<String> getSent() {
        return new ArrayList<String>(sentLog);
    }

    /** Puts a new message into a folder, as mail arriving at the mailbox; wakes waiting Pings. */
    public synchronized Item deliver(String folderId, String from, String subject, String body) {
        Item it = new Item();
        it.folderId = folderId;
        it.serverId = folderId + ":" + (nextId++);
        it.fields.put("from", from);
        it.fields.put("to", settings.get("user"));
        it.fields.put("subject", subject);
        it.fields.put("date", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.now()));
        it.fields.put("body", body);
        items.put(it.serverId, it);
        notifyAll();
        return it;
    }

    /** The server's sync state was reset (a mailbox restore): the collection sync keys it gave are unknown. */
    public synchronized void resetSyncState() {
        syncStates.clear();
    }

    /** The administrator changed the device policy: the policy key the device holds is no longer current. */
    public synchronized void changePolicy() {
        policyKey = String.valueOf(1000 + nextId++);
    }

    /** The user's password was changed at the server: requests must carry the new one. */
    public synchronized void changePassword(String password) {
        settings.put("password", password);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = new HashMap<String, String>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) {
                        q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            if (ex.getRequestHeaders().getFirst("MS-ASProtocolVersion") != null) {
                q.put("protocolVersion", ex.getRequestHeaders().getFirst("MS-ASProtocolVersion"));
            }
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                commands.add("OPTIONS".equals(ex.getRequestMethod()) ? "OPTIONS" : q.get("Cmd"));
            }
            if ("OPTIONS".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().add("MS-Server-ActiveSync", "8.1");
                ex.getResponseHeaders().add("MS-ASProtocolVersions", "2.5,12.0");
                ex.getResponseHeaders().add("MS-ASProtocolCommands", "Sync,SendMail,SmartForward,SmartReply,"
                        + "GetAttachment,FolderSync,MoveItems,GetItemEstimate,MeetingResponse,Search,Settings,"
                        + "Ping,ItemOperations,Provision");
                reply(ex, 200, null, null);
                return;
            }
            if (!authorized(ex)) {
                reply(ex, 401, null, null);
                return;
            }
            String cmd = q.get("Cmd");
            if (!"Provision".equals(cmd) && "1".equals(settings.get("policy"))) {
                String key = ex.getRequestHeaders().getFirst("X-MS-PolicyKey");
                if (policyKey == null || !policyKey.equals(key)) {
                    reply(ex, 449, null, null);
                    return;
                }
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Node req = body.length > 0 && (type == null || !type.startsWith("message/")) ? decode(body) : null;
            Node res;
            if ("Provision".equals(cmd)) {
                res = provision(req);
            } else if ("FolderSync".equals(cmd)) {
                res = folderSync(req);
            } else if ("Sync".equals(cmd)) {
                res = sync(req, q);
            } else if ("Ping".equals(cmd)) {
                res = ping(req);
            } else if ("ItemOperations".equals(cmd)) {
                res = itemOperations(req);
            } else if ("GetAttachment".equals(cmd)) {
                byte[] att = attachments.get(q.get("AttachmentName"));
                if (att == null) {
                    reply(ex, 500, null, null);
                } else {
                    reply(ex, 200, att, "application/octet-stream");
                }
                return;
            } else if ("SendMail".equals(cmd) || "SmartReply".equals(cmd) || "SmartForward".equals(cmd)) {
                send(cmd, q, body);
                reply(ex, 200, null, null);
                return;
            } else if ("MoveItems".equals(cmd)) {
                res = moveItems(req);
            } else if ("MeetingResponse".equals(cmd)) {
                res = meetingResponse(req);
            } else if ("Search".equals(cmd)) {
                res = search(req);
            } else if ("Settings".equals(cmd)) {
                res = settings(req);
            } else {
                reply(ex, 400, null, null);
                return;
            }
            reply(ex, 200, encode(res), "application/vnd.ms-sync.wbxml");
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, null, null);
        }
    }

    private synchronized boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = settings.get("user") + ":" + settings.get("password");
        return auth != null && auth.startsWith("Basic ")
                && expected.equals(new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        ex.close();
    }

    private synchronized Node provision(Node req) {
        Node res = new Node(PROVISION);
        res.add(P_STATUS, "1");
        Node policy = req == null ? null : req.child(POLICIES) == null ? null : req.child(POLICIES).child(POLICY);
        Node rp = res.add(POLICIES).add(POLICY);
        String type = policy == null ? "MS-EAS-Provisioning-WBXML" : policy.value(POLICY_TYPE);
        rp.add(POLICY_TYPE, type);
        String ackKey = policy == null ? null : policy.value(POLICY_KEY);
        if (ackKey != null && ackKey.equals(tempPolicyKey)) {
            // acknowledgement of the policy: the final key
            policyKey = String.valueOf(1000 + nextId++);
            rp.add(P_STATUS, "1");
            rp.add(POLICY_KEY, policyKey);
        } else {
            tempPolicyKey = String.valueOf(nextId++);
            rp.add(P_STATUS, "1");
            rp.add(POLICY_KEY, tempPolicyKey);
            Node data = rp.add(DATA);
            if ("MS-WAP-Provisioning-XML".equals(type)) {
                data.text = "<wap-provisioningdoc><characteristic type=\"SecurityPolicy\"><parm name=\"4131\" value=\""
                        + ("1".equals(settings.get("passwordRequired")) ? "0" : "1")
                        + "\"/></characteristic></wap-provisioningdoc>";
            } else {
                Node doc = data.add(PROVISION_DOC);
                doc.add(PW_ENABLED, "1".equals(settings.get("passwordRequired")) ? "1" : "0");
                doc.add(PW_ALPHANUMERIC, settings.getOrDefault("alphanumeric", "0"));
                doc.add(PW_MIN_LENGTH, settings.getOrDefault("minPasswordLength", "0"));
                doc.add(MAX_INACTIVITY, settings.getOrDefault("maxInactivity", "0"));
                doc.add(PW_MAX_FAILS, settings.getOrDefault("maxPasswordFails", "0"));
            }
        }
        if ("1".equals(settings.get("remoteWipe"))) {
            res.add(REMOTE_WIPE);
        }
        return res;
    }

    private synchronized Node folderSync(Node req) {
        Node res = new Node(F_FOLDER_SYNC);
        String key = req.value(F_SYNC_KEY);
        if (!"0".equals(key) && !folderSyncKeys.containsKey(key)) {
            res.add(F_STATUS, "9");
            return res;
        }
        res.add(F_STATUS, "1");
        String newKey = String.valueOf(folderSyncKeys.size() + 1);
        folderSyncKeys.put(newKey, 1);
        res.add(F_SYNC_KEY, newKey);
        Node changes = res.add(F_CHANGES);
        if ("0".equals(key)) {
            changes.add(F_COUNT, String.valueOf(folders.size()));
            for (Folder f : folders.values()) {
                Node a = changes.add(F_FOLDERS_ADD);
                a.add(F_SERVER_ID, f.serverId);
                a.add(F_PARENT_ID, f.parentId);
                a.add(F_DISPLAY_NAME, f.name);
                a.add(F_TYPE, String.valueOf(f.type));
            }
        } else {
            changes.add(F_COUNT, "0");
        }
        return res;
    }

    private synchronized Node sync(Node req, Map<String, String> q) {
        Node res = new Node(SYNC);
        Node cols = res.add(COLLECTIONS);
        for (Node c : req.child(COLLECTIONS).all(COLLECTION)) {
            String id = c.value(COLLECTION_ID);
            String key = c.value(SYNC_KEY);
            Node rc = cols.add(COLLECTION);
            if (c.value(CLASS) != null) {
                rc.add(CLASS, c.value(CLASS));
            }
            Map<String, Map<String, Boolean>> states = syncStates.get(id);
            if (states == null) {
                states = new HashMap<String, Map<String, Boolean>>();
                syncStates.put(id, states);
            }
            if (!folders.containsKey(id) || (!"0".equals(key) && !states.containsKey(key))) {
                rc.add(SYNC_KEY, key);
                rc.add(COLLECTION_ID, id);
                rc.add(STATUS, "3"); // invalid sync key
                continue;
            }
            Map<String, Boolean> known = "0".equals(key) ? new LinkedHashMap<String, Boolean>()
                    : new LinkedHashMap<String, Boolean>(states.get(key));
            String newKey = String.valueOf(Integer.parseInt("0".equals(key) ? "0" : key) + 1);
            int limit = truncationSize(c.child(OPTIONS));
            rc.add(SYNC_KEY, newKey);
            rc.add(COLLECTION_ID, id);
            rc.add(STATUS, "1");
            Node responses = new Node(RESPONSES);
            Node cmds = c.child(COMMANDS);
            if (cmds != null && !"0".equals(key)) {
                for (Node cmd : cmds.children) {
                    String sid = cmd.value(SERVER_ID);
                    Item it = sid == null ? null : items.get(sid);
                    if (cmd.tag == CHANGE && it != null) {
                        Node data = cmd.child(APPLICATION_DATA);
                        if (data != null && data.value(E_READ) != null) {
                            it.read = "1".equals(data.value(E_READ));
                        }
                        keep(it, data);
                        known.put(sid, it.read);
                    } else if (cmd.tag == DELETE && it != null) {
                        items.remove(sid);
                        known.remove(sid);
                        String trash = deletedFolder();
                        if (trash != null && !trash.equals(id) && !"0".equals(c.value(0x1E))) {
                            // deleted mail goes to Deleted Items unless DeletesAsMoves is 0
                            it.folderId = trash;
                            it.serverId = trash + ":" + (nextId++);
                            items.put(it.serverId, it);
                        }
                    } else if (cmd.tag == ADD) {
                        Item n = new Item();
                        n.folderId = id;
                        n.serverId = id + ":" + (nextId++);
                        keep(n, cmd.child(APPLICATION_DATA));
                        items.put(n.serverId, n);
                        known.put(n.serverId, false);
                        Node a = responses.add(ADD);
                        a.add(CLIENT_ID, cmd.value(CLIENT_ID));
                        a.add(SERVER_ID, n.serverId);
                        a.add(STATUS, "1");
                    } else if (cmd.tag == FETCH) {
                        Node f = responses.add(FETCH);
                        f.add(SERVER_ID, sid);
                        f.add(STATUS, it == null ? "8" : "1");
                        if (it != null) {
                            appData(f, it, q, -1);
                        }
                    } else if (it == null && (cmd.tag == CHANGE || cmd.tag == DELETE)) {
                        Node r = responses.add(cmd.tag);
                        r.add(SERVER_ID, sid);
                        r.add(STATUS, "8");
                    }
                }
            }
            if (!"0".equals(key)) {
                int window = c.value(WINDOW_SIZE) == null ? 100 : Integer.parseInt(c.value(WINDOW_SIZE));
                Node out = new Node(COMMANDS);
                int count = 0;
                boolean more = false;
                for (Item it : items.values()) {
                    if (!it.folderId.equals(id)) {
                        continue;
                    }
                    Boolean read = known.get(it.serverId);
                    if (read != null && read == it.read) {
                        continue;
                    }
                    if (count == window) {
                        more = true;
                        break;
                    }
                    Node a = out.add(read == null ? ADD : CHANGE);
                    a.add(SERVER_ID, it.serverId);
                    if (read == null) {
                        appData(a, it, q, limit);
                    } else {
                        a.add(APPLICATION_DATA).add(E_READ, it.read ? "1" : "0");
                    }
                    known.put(it.serverId, it.read);
                    count++;
                }
                for (String sid : new ArrayList<String>(known.keySet())) {
                    Item it = items.get(sid);
                    if ((it == null || !it.folderId.equals(id)) && count < window) {
                        out.add(DELETE).add(SERVER_ID, sid);
                        known.remove(sid);
                        count++;
                    }
                }
                if (more) {
                    rc.children.add(2, new Node(MORE_AVAILABLE));
                }
                if (!out.children.isEmpty()) {
                    rc.children.add(out);
                }
            }
            if (!responses.children.isEmpty()) {
                rc.children.add(responses);
            }
            states.put(newKey, known);
        }
        return res;
    }

    /** 2.5's truncation codes: the sizes they stand for (8 and above: all). */
    private static final int[] TRUNCATION_SIZES = {0, 4096, 5120, 7168, 10240, 20480, 51200, 102400};

    /** The body size the client's Sync options ask for (12.0 BodyPreference, 2.5 Truncation code); -1 for all. */
    private static int truncationSize(Node options) {
        if (options == null) {
            return -1;
        }
        Node preference = options.child(B_BODY_PREFERENCE);
        if (preference != null && preference.value(B_TRUNCATION_SIZE) != null) {
            return Integer.parseInt(preference.value(B_TRUNCATION_SIZE));
        }
        String code = options.value(TRUNCATION);
        return code == null || Integer.parseInt(code) >= TRUNCATION_SIZES.length ? -1 : TRUNCATION_SIZES[Integer.parseInt(code)];
    }

    /** The item's ApplicationData; a mail body longer than limit (when not -1) is cut to it. */
    private void appData(Node parent, Item it, Map<String, String> q, int limit) {
        Node d = parent.add(APPLICATION_DATA);
        Folder f = folders.get(it.folderId);
        int type = f == null ? 2 : f.type;
        if (type == 8 || type == 13) {
            d.add(CAL_DTSTAMP, compact(it.get("start")));
            for (Map.Entry<Integer, String> field : fields(type).entrySet()) {
                String value = it.get(field.getValue());
                d.add(field.getKey(), field.getKey() == CAL_START || field.getKey() == CAL_END ? compact(value) : value);
            }
        } else if (type == 9 || type == 14) {
            d.add(C_FILE_AS, it.get("last") + ", " + it.get("first"));
            for (Map.Entry<Integer, String> field : fields(type).entrySet()) {
                d.add(field.getKey(), it.get(field.getValue()));
            }
        } else {
            d.add(E_TO, it.get("to"));
            d.add(E_FROM, it.get("from"));
            d.add(E_SUBJECT, it.get("subject"));
            d.add(E_DATE, it.get("date"));
            d.add(E_DISPLAY_TO, it.get("to"));
            d.add(E_READ, it.read ? "1" : "0");
            String body = it.get("body") == null ? "" : it.get("body");
            boolean truncated = limit >= 0 && body.length() > limit;
            String data = truncated ? body.substring(0, limit) : body;
            boolean v25 = !"12.0".equals(q.get("protocolVersion"));
            if (v25) {
                d.add(E_BODY, data);
                if (truncated) {
                    d.add(E_BODY_SIZE, String.valueOf(body.length()));
                    d.add(E_BODY_TRUNCATED, "1");
                }
            } else {
                Node b = d.add(B_BODY);
                b.add(B_TYPE, "1");
                b.add(B_SIZE, String.valueOf(body.length()));
                if (truncated) {
                    b.add(B_TRUNCATED, "1");
                }
                b.add(B_DATA, data);
            }
            String att = it.get("attachment");
            if (att != null) {
                if (v25) {
                    Node a = d.add(E_ATTACHMENTS).add(E_ATTACHMENT);
                    a.add(E_ATT_METHOD, "1");
                    a.add(E_ATT_SIZE, String.valueOf(attachments.get(att) == null ? 0 : attachments.get(att).length));
                    a.add(E_ATT_NAME, att);
                } else {
                    Node a = d.add(B_ATTACHMENTS).add(B_ATTACHMENT);
                    a.add(B_DISPLAY_NAME, att);
                    a.add(B_FILE_REFERENCE, att);
                    a.add(B_METHOD, "1");
                    a.add(B_SIZE, String.valueOf(attachments.get(att) == null ? 0 : attachments.get(att).length));
                }
            }
            if (it.get("uid") != null) {
                d.add(E_MESSAGE_CLASS, "IPM.Schedule.Meeting.Request");
                Node m = d.add(E_MEETING_REQUEST);
                m.add(E_START, it.get("start"));
                m.add(E_END, it.get("end"));
                m.add(E_LOCATION, it.get("location"));
                m.add(E_ORGANIZER, it.get("from"));
                m.add(E_GLOBAL_OBJ_ID, it.get("uid"));
            } else {
                d.add(E_MESSAGE_CLASS, "IPM.Note");
            }
        }
        d.children.removeIf(n -> n.text == null && n.children.isEmpty() && n.tag != E_MEETING_REQUEST);
    }

    /** The fields of a folder type's items (calendar, contacts, else mail) by the tag that carries each. */
    private static Map<Integer, String> fields(int type) {
        Map<Integer, String> m = new LinkedHashMap<Integer, String>();
        if (type == 8 || type == 13) {
            m.put(CAL_START, "start");
            m.put(CAL_END, "end");
            m.put(CAL_SUBJECT, "subject");
            m.put(CAL_LOCATION, "location");
            m.put(CAL_UID, "uid");
            m.put(CAL_ORGANIZER_EMAIL, "organizer");
        } else if (type == 9 || type == 14) {
            m.put(C_FIRST, "first");
            m.put(C_LAST, "last");
            m.put(C_EMAIL1, "email");
            m.put(C_MOBILE, "mobile");
            m.put(C_PHONE, "phone");
            m.put(C_COMPANY, "company");
            m.put(C_JOB_TITLE, "title");
            m.put(C_WORK_STREET, "workStreet");
            m.put(C_WORK_CITY, "workCity");
        } else {
            m.put(E_TO, "to");
            m.put(E_FROM, "from");
            m.put(E_SUBJECT, "subject");
            m.put(E_DATE, "date");
        }
        return m;
    }

    /** Keeps what a client's Add or Change carries, under the field names that appData reads. */
    private void keep(Item it, Node data) {
        if (data == null) {
            return;
        }
        Folder f = folders.get(it.folderId);
        Map<Integer, String> names = fields(f == null ? 2 : f.type);
        for (Node d : data.children) {
            if (names.containsKey(d.tag)) {
                it.fields.put(names.get(d.tag), d.text);
            }
        }
    }

    /** 2026-12-17T08:00:00.000Z -> 20261217T080000Z (calendar date form) */
    private static String compact(String iso) {
        if (iso == null) {
            return null;
        }
        return iso.replace("-", "").replace(":", "").replaceAll("\\.\\d+", "");
    }

    private synchronized Node ping(Node req) throws InterruptedException {
        Node res = new Node(PING);
        List<String> ids = new ArrayList<String>();
        int heartbeat = 480;
        if (req != null) {
            if (req.value(PING_HEARTBEAT) != null) {
                heartbeat = Integer.parseInt(req.value(PING_HEARTBEAT));
            }
            Node fs = req.child(PING_FOLDERS);
            if (fs != null) {
                for (Node f : fs.all(PING_FOLDER)) {
                    ids.add(f.value(PING_ID));
                }
            }
        }
        long maxWait = Long.parseLong(settings.getOrDefault("pingWaitMillis", "" + heartbeat * 1000L));
        long end = System.currentTimeMillis() + Math.min(maxWait, heartbeat * 1000L);
        Map<String, Integer> before = counts(ids);
        while (true) {
            List<String> changed = new ArrayList<String>();
            for (String id : ids) {
                // Changes since the client's last Sync of the folder count as well.
                if (unsynced(id)) {
                    before.put(id, null);
                }
            }
            Map<String, Integer> now = counts(ids);
            for (String id : ids) {
                if (!now.get(id).equals(before.get(id))) {
                    changed.add(id);
                }
            }
            if (!changed.isEmpty()) {
                res.add(PING_STATUS, "2");
                Node fs = res.add(PING_FOLDERS);
                for (String id : changed) {
                    fs.add(PING_FOLDER, id);
                }
                return res;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                res.add(PING_STATUS, "1");
                return res;
            }
            wait(left);
        }
    }

    /** Whether the folder's items differ from the state the client got with its latest sync key. */
    private boolean unsynced(String id) {
        Map<String, Map<String, Boolean>> states = syncStates.get(id);
        if (states == null || states.isEmpty()) {
            return false;
        }
        int latest = 0;
        for (String key : states.keySet()) {
            latest = Math.max(latest, Integer.parseInt(key));
        }
        Map<String, Boolean> now = new HashMap<String, Boolean>();
        for (Item it : items.values()) {
            if (it.folderId.equals(id)) {
                now.put(it.serverId, it.read);
            }
        }
        Map<String, Boolean> known = states.get(String.valueOf(latest));
        return known != null && !now.equals(new HashMap<String, Boolean>(known));
    }

    private Map<String, Integer> counts(List<String> ids) {
        Map<String, Integer> m = new HashMap<String, Integer>();
        for (String id : ids) {
            int n = 0;
            for (Item it : items.values()) {
                if (it.folderId.equals(id)) {
                    n = n * 31 + it.serverId.hashCode() + (it.read ? 1 : 0);
                }
            }
            m.put(id, n);
        }
        return m;
    }

    private synchronized Node itemOperations(Node req) {
        Node res = new Node(IO_ITEM_OPERATIONS);
        res.add(IO_STATUS, "1");
        Node response = res.add(IO_RESPONSE);
        for (Node f : req.all(IO_FETCH)) {
            Node rf = response.add(IO_FETCH);
            String ref = f.value(B_FILE_REFERENCE);
            byte[] att = ref == null ? null : attachments.get(ref);
            // a mail item (collection id + server id): its body, cut to the truncation size asked for
            Item mail = ref == null ? items.get(f.value(SERVER_ID)) : null;
            if (mail != null && mail.folderId.equals(f.value(COLLECTION_ID))) {
                String body = mail.get("body") == null ? "" : mail.get("body");
                Node options = f.child(IO_OPTIONS);
                Node preference = options == null ? null : options.child(B_BODY_PREFERENCE);
                String limit = preference == null ? null : preference.value(B_TRUNCATION_SIZE);
                boolean truncated = limit != null && Integer.parseInt(limit) < body.length();
                rf.add(IO_STATUS, "1");
                rf.add(COLLECTION_ID, mail.folderId);
                rf.add(SERVER_ID, mail.serverId);
                Node b = rf.add(IO_PROPERTIES).add(B_BODY);
                b.add(B_TYPE, "1");
                b.add(B_SIZE, String.valueOf(body.length()));
                b.add(B_TRUNCATED, truncated ? "1" : "0");
                b.add(B_DATA, truncated ? body.substring(0, Integer.parseInt(limit)) : body);
                continue;
            }
            rf.add(IO_STATUS, att == null ? "6" : "1");
            if (att != null) {
                rf.add(B_FILE_REFERENCE, ref);
                Node p = rf.add(IO_PROPERTIES);
                p.add(B_CONTENT_TYPE, "application/octet-stream");
                p.add(IO_DATA, Base64.getEncoder().encodeToString(att));
            }
        }
        return res;
    }

    private synchronized void send(String cmd, Map<String, String> q, byte[] mime) {
        String text = new String(mime, StandardCharsets.UTF_8);
        Item it = new Item();
        it.folderId = sentFolder();
        it.serverId = it.folderId + ":" + (nextId++);
        it.read = true;
        for (String line : text.split("\r?\n")) {
            if (line.length() == 0) {
                break;
            }
            int c = line.indexOf(':');
            if (c > 0) {
                it.fields.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
            }
        }
        int bodyAt = text.indexOf("\r\n\r\n");
        String body = bodyAt < 0 ? "" : text.substring(bodyAt + 4);
        Item original = q.get("ItemId") == null ? null : items.get(q.get("ItemId"));
        if (original != null) {
            // SmartReply and SmartForward quote the original; a forward carries its attachment too
            body = body + "\r\n\r\n" + original.get("body");
            if ("SmartForward".equals(cmd) && original.get("attachment") != null) {
                it.fields.put("attachment", original.get("attachment"));
            }
        }
        it.fields.put("body", body);
        it.fields.put("command", cmd);
        if (!"F".equals(q.get("SaveInSent"))) {
            items.put(it.serverId, it);
        }
        sentLog.add(cmd + ":" + it.get("to") + ":" + it.get("subject"));
        notifyAll();
    }

    /** Deleted Items (type 4), or null when the mailbox has none. */
    private String deletedFolder() {
        for (Folder f : folders.values()) {
            if (f.type == 4) {
                return f.serverId;
            }
        }
        return null;
    }

    private String sentFolder() {
        for (Folder f : folders.values()) {
            if (f.type == 5) {
                return f.serverId;
            }
        }
        return "4";
    }

    private synchronized Node moveItems(Node req) {
        Node res = new Node(MOVE_ITEMS);
        for (Node m : req.all(MOVE)) {
            Node r = res.add(MOVE_RESPONSE);
            String src = m.value(SRC_MSG_ID);
            String dst = m.value(DST_FLD_ID);
            r.add(SRC_MSG_ID, src);
            Item it = items.get(src);
            if (it == null) {
                r.add(MOVE_STATUS, "1"); // invalid source
            } else if (!folders.containsKey(dst)) {
                r.add(MOVE_STATUS, "2"); // invalid destination
            } else {
                items.remove(src);
                it.folderId = dst;
                it.serverId = dst + ":" + (nextId++);
                items.put(it.serverId, it);
                r.add(MOVE_STATUS, "3");
                r.add(DST_MSG_ID, it.serverId);
            }
        }
        notifyAll();
        return res;
    }

    private synchronized Node meetingResponse(Node req) {
        Node res = new Node(MR_MEETING_RESPONSE);
        for (Node r : req.all(MR_REQUEST)) {
            Node out = res.add(MR_RESULT);
            String reqId = r.value(MR_REQUEST_ID);
            out.add(MR_REQUEST_ID, reqId);
            Item mail = items.get(reqId);
            if (mail == null || mail.get("uid") == null) {
                out.add(MR_STATUS, "2");
                continue;
            }
            out.add(MR_STATUS, "1");
            String response = r.value(MR_USER_RESPONSE);
            items.remove(reqId);
            if (!"3".equals(response)) {
                Item cal = new Item();
                cal.folderId = calendarFolder();
                cal.serverId = cal.folderId + ":" + (nextId++);
                cal.fields.put("subject", mail.get("subject"));
                cal.fields.put("start", mail.get("start"));
                cal.fields.put("end", mail.get("end"));
                cal.fields.put("location", mail.get("location"));
                cal.fields.put("uid", mail.get("uid"));
                cal.fields.put("organizer", mail.get("from"));
                items.put(cal.serverId, cal);
                out.add(MR_CALENDAR_ID, cal.serverId);
            }
        }
        notifyAll();
        return res;
    }

    private String calendarFolder() {
        for (Folder f : folders.values()) {
            if (f.type == 8) {
                return f.serverId;
            }
        }
        return "6";
    }

    private synchronized Node search(Node req) {
        Node res = new Node(S_SEARCH);
        res.add(S_STATUS, "1");
        Node store = req.child(S_STORE);
        String query = store == null ? "" : store.value(S_QUERY).toLowerCase();
        Node rs = res.add(S_RESPONSE).add(S_STORE);
        rs.add(S_STATUS, "1");
        int n = 0;
        for (Map<String, String> e : directory) {
            boolean match = false;
            for (String v : e.values()) {
                match |= v.toLowerCase().startsWith(query);
            }
            if (!match) {
                continue;
            }
            Node p = rs.add(S_RESULT).add(S_PROPERTIES);
            p.add(G_DISPLAY_NAME, e.get("name"));
            p.add(G_FIRST, e.get("first"));
            p.add(G_LAST, e.get("last"));
            p.add(G_EMAIL, e.get("email"));
            p.add(G_PHONE, e.get("phone"));
            p.add(G_MOBILE, e.get("mobile"));
            p.children.removeIf(x -> x.text == null);
            n++;
        }
        if (n > 0) {
            rs.add(S_RANGE, "0-" + (n - 1));
        }
        rs.add(S_TOTAL, String.valueOf(n));
        return res;
    }

    private Node settings(Node req) {
        Node res = new Node(SET_SETTINGS);
        res.add(SET_STATUS, "1");
        if (req.child(SET_DEVICE_INFORMATION) != null) {
            res.add(SET_DEVICE_INFORMATION).add(SET_STATUS, "1");
        }
        if (req.child(SET_USER_INFORMATION) != null) {
            Node u = res.add(SET_USER_INFORMATION);
            u.add(SET_STATUS, "1");
            u.add(SET_GET).add(SET_EMAIL_ADDRESSES).add(SET_SMTP_ADDRESS, settings.get("user"));
        }
        return res;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        InputStream data = new FileInputStream(args.length > 1 ? args[1] : "stubs/standin/eas/mailbox.txt");
        EasStandInServer s = new EasStandInServer(data);
        System.out.println("EAS stand-in on http://127.0.0.1:" + s.start(port) + "/Microsoft-Server-ActiveSync");
    }
}
