/**
 * Stand-in for the push relay (not the product's relay: a plain loopback server for runs and
 * tests). It speaks the client's transport framing (magic 0x7A37, version, opcode, size, source
 * and destination addresses, relay hint; 0xDADA keepalives), sends the registration challenge
 * when a client connects, answers RegisterDiffieHellman (content 1, command 4) with its own
 * Diffie-Hellman keys (RFC 3526 2048-bit MODP group, generator 2) and the client's profile, takes
 * challenge responses (content 1, command 2), answers keepalives and pings, and acknowledges
 * every data packet that asks for an ack. It takes report uploads (reporting content) and
 * acknowledges them, serves chunked downloads (data transfer content) of the attachments handed
 * to it with putAttachment, as the mail server behind a relay would hold them, and takes chunked
 * uploads (mail bodies and attachments, same content), keeping what arrived whole. It answers the
 * client's mail changes (mail sync content 256) with their results: a new outgoing mail is taken
 * (keeping its subject), or queued for its uploads when its attachments or long body follow and
 * taken once the last of them has arrived whole (its result sent then). It
 * takes profile updates (content 3, command 3). It lists
 * the connectors of its small data list (CONNECTORS) and the staged accounts of STAGED of the
 * service types asked for (provisioning content 2: the setup wizard's mail types or, with its IM
 * filter, the IM type; the push account's push type), looks up a connector's endpoint,
 * registers the client with that
 * endpoint (Diffie-Hellman, content 3; the key holds over the client's later links) and checks
 * the endpoint's logins (content 4, AES-encrypted
 * with the endpoint key) against the accounts of its lists (ACCOUNTS, STAGED; at a push endpoint
 * a service of PUSH_SERVICES, whose key the login registers; a login gets the first service its
 * endpoint grants, GRANTS: mail, push or IM): a wrong user name
 * or password, or at the Other connector servers that are not the user's, gets INVALID_CREDENTIALS;
 * an account whose subscription has expired (EXPIRED) signs in, but the endpoint nacks what it
 * sends (subscription expired) and the relay details that nack as expired (content 2, command 29). An
 * account's settings request (content 255) gets the states of the services that its connector
 * grants (GRANTS) and each value it sets confirmed; once mail and feeds are granted, the relay
 * sends the account the mails its
 * endpoint holds (INBOX) and its feed channels with their entries (FEEDS, FEED_ENTRIES) as sync
 * updates, again each second until acknowledged (the client's results answer them); push()
 * sends a registered key's client a push
 * (content 284) the same way. What an endpoint sends is encrypted with the key the client
 * registered with it. A directory search (content 261) gets the matching entries of its endpoint's
 * DIRECTORY, or, once the user's password changed at the mail server (changePassword: logins
 * then need the new one) and the account has not signed in with it, AUTHENTICATION_FAILED, as the
 * relay whose kept password is refused.
 * An IM account (content 283) that signs in (operation mode other than 0)
 * gets its gateway reported online and, at sign-in, its roster (ROSTER: a full roster update) and
 * each buddy's presence, each sent until answered; the account's presence and chat messages are
 * answered and kept (getImPresence, getImMessages), and imMessage() hands it a buddy's message
 * the same way. It answers the upgrade check (content 7) from UPGRADES and the
 * upgrades handed to it with offerUpgrade, a device's migration info request with the accounts of
 * its list (MIGRATED_ACCOUNTS), and serves resources (resource content 6) handed to it with
 * putResource. It answers the instance brand settings request (content 2, command 33) with the
 * domains of LOCK_DOMAINS, whose accounts the client locks with an app password; a client
 * whose profile names a phone number of BLOCKED_NUMBERS gets SMS validation to SMS_NUMBER that
 * blocks usage; receiveSms takes the validation SMS as the network hands it over and answers the
 * client that its token names (content 3, command 8): the number validated, or failed for a
 * blocked number. Payload maps use the client's value encoding (one type byte, then the value). It
 * reaches no mail or IM network.
 *
 * Start: java -cp target/classes standin.relay.RelayStandIn [port] (default 4244, the port that
 * the app pushes from general_relay_port; 0 = any free port); it listens on 127.0.0.1 only.
 */
package standin.relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RelayStandIn {

    static final short MAGIC = 0x7A37;
    static final short KEEPALIVE = (short) 0xDADA;
    static final byte OP_DATA = 0, OP_ACK = 1, OP_NACK = 2, OP_PING = 3;

    /** The relay's directory service: device 1 of the client's NOC brand, instance 0. */
    static final int RELAY_DEVICE = 1;

    /** The reporting content: the client uploads record blocks to the reporting service. */
    static final short REPORTING = 0x121;

    /** The data transfer content: chunked downloads and uploads. */
    static final short DATA_TRANSFER = 254;

    /** The resource content: resource info (command 1) and data (command 3) requests. */
    static final short RESOURCES = 6;

    /** The request's key that names the attachment (the client's attachment name field). */
    static final int KEY_ATTACHMENT_NAME = 3049;

    /** The mail sync content: the client's mail changes (sync package type 2). */
    static final short MAIL_SYNC = 256;

    // Keys of a sync package and of its items (the client's sync keys).
    static final int KEY_ITEM_LIST = 1025, KEY_PACKAGE_TYPE = 1033, KEY_ITEM_RESULT = 1026, KEY_SYNC_ID = 1021,
            KEY_PARENT_FOLDER_ID = 1034, KEY_LOCAL_CHANGE_COUNT = 1027, KEY_REMOTE_CHANGE_COUNT = 1043,
            KEY_UPDATE_TYPE = 1053;

    /** The item results the client reads: done, and queued for delivery (group 1, value 3). */
    static final int RESULT_OK = 0, RESULT_QUEUED = 1 << 16 | 3;

    /** The account settings content: an account's service states, as the endpoint grants them. */
    static final short SETTINGS = 255;

    /** The upgrade content: the client's upgrade check (command 1), answered by command 2. */
    static final short UPGRADE = 7;

    /**
     * The services each connector endpoint grants its accounts: endpoint name, then the content
     * ids (mail 256, calendar 257, search 261, feeds 282, IM 283, push 284).
     */
    static final String[][] GRANTS = {
        {"mail.acme.example", "256", "261", "282", "284"},
        {"other.relay.example", "256", "261"},
        {"push.acme.example", "284"},
        {"im.acme.example", "283"},
        {"exchange.acme.example", "256", "257"},
        {"owa.acme.example", "256"},
        {"calendar.acme.example", "256", "257"},
    };

    /**
     * The services that the push endpoints push for: endpoint name, then the service descriptors
     * (the app's broadcast action) whose keys a login at the endpoint registers.
     */
    static final String[][] PUSH_SERVICES = {
        {"push.acme.example", "com.example.PUSHED"},
    };

    /** The push content: pushed messages (command 3). */
    static final short PUSH = 284;

    // Keys of a push: the message list, and a message's service descriptor, service key and text.
    static final int KEY_PUSH_MESSAGE_LIST = 3082, KEY_SERVICE_DESCRIPTOR = 3088, KEY_SERVICE_KEY = 3089,
            KEY_TEXT_PAYLOAD = 3100;

    /**
     * The upgrades the relay offers: the platform and the build (major.minor.code.version, as the
     * client names its primary feature) that an upgrade replaces, the new build, its type (0
     * forced, 1 optional, 2 silent) and the resource id of its package.
     */
    static final List<String[]> UPGRADES = java.util.Arrays.asList(new String[][] {
        {"android2x", "28.44.9000.1", "28.45.100.1", "1", "7001"},
    });

    /**
     * The mails the connector endpoints hold for their accounts, which the relay hands an account
     * of the endpoint (mail sync content) once its mail service is granted: endpoint name, sender
     * address and name, subject, body and the file name of an attachment ("" for none), whose
     * bytes are those handed to putAttachment under that name.
     */
    static final String[][] INBOX = {
        {"mail.acme.example", "ops@acme.example", "Acme Ops", "Welcome", "Your mailbox is ready.", ""},
        {"mail.acme.example", "bob@acme.example", "Bob", "Report", "The report is attached.", "notes.txt"},
    };

    /**
     * The feed channels that the connector endpoints offer their accounts (feed content 282, once
     * the feed service is granted): endpoint name, channel title, site and feed address.
     */
    static final String[][] FEEDS = {
        {"mail.acme.example", "Acme News", "http://127.0.0.1/news/", "http://127.0.0.1/news/feed.xml"},
    };

    /** The entries of the feed channels: channel title, entry title, link and description. */
    static final String[][] FEED_ENTRIES = {
        {"Acme News", "Release", "http://127.0.0.1/news/release", "Out today."},
        {"Acme News", "Outage", "http://127.0.0.1/news/outage", "Fixed within the hour."},
    };

    /**
     * The directory behind each connector endpoint, which its accounts search (contact search
     * content 261): endpoint name, display name, first name, last name, e-mail address, phone.
     */
    static final String[][] DIRECTORY = {
        {"mail.acme.example", "Ann Archer", "Ann", "Archer", "ann@acme.example", "+15550200"},
        {"mail.acme.example", "Andy Avery", "Andy", "Avery", "andy@acme.example", "+15550201"},
        {"mail.acme.example", "Bea Brooks", "Bea", "Brooks", "bea@acme.example", "+15550202"},
    };

    /** The contact search content; the keys of its search string, failure and found contacts; the refused password's code. */
    static final short CONTACT_SEARCH = 261;
    static final int KEY_SEARCH_STRING = 3008, KEY_FAILURE = 900, KEY_CONTACT_ITEMS = 901, AUTHENTICATION_FAILED = 20;

    /** The feed content; the data type of a folder (a feed channel) in a sync item. */
    static final short FEED_SYNC = 282;
    static final int TYPE_FOLDER = 1, FIRST_FEED_ID = 2000;

    // Keys of a channel's and an entry's item data (the client's feed keys).
    static final int KEY_FEED_DATE = 3031, KEY_FEED_DESCRIPTION = 3032, KEY_FEED_LINK = 3035, KEY_FEED_TITLE = 3036,
            KEY_CHANNEL_TITLE = 3039, KEY_CHANNEL_SITE = 3094;

    /** The data type of a mail (and of a feed entry) in a sync item, the Inbox's sync id, the relay's first mail id. */
    static final int TYPE_MAIL = 101, INBOX_FOLDER = 1, FIRST_MAIL_ID = 1000;

    // Keys of a mail's item data (the client's mail keys) and of its attachments.
    static final int KEY_VERSION = 1054, KEY_PACKAGE_FLAGS = 1032, KEY_SESSION_ID = 1045, KEY_TRANSACTION_ID = 1046,
            KEY_STORE_CHANGE_COUNT = 1016, KEY_REMAINING = 1042, KEY_ITEM_DATA = 1024, KEY_DATA_TYPE = 1017,
            KEY_ATTACHMENTS = 1009, KEY_FILE_NAME = 1019, KEY_DATA_INFO = 1002, KEY_ESTIMATED_SIZE = 1035,
            KEY_FULL_SIZE = 1037, KEY_ADDRESS = 1200, KEY_DISPLAY_NAME = 1201, KEY_BODY = 1206,
            KEY_DELIVERY_TIME = 1209, KEY_RECIPIENTS_TO = 1225, KEY_SENDER = 1227, KEY_SUBJECT = 1229,
            KEY_UNREAD = 1231;

    /** The provisioning content: connector lists and connector lookups. */
    static final short PROVISIONING = 2;

    /** The endpoint registration (Diffie-Hellman) content. */
    static final short ENDPOINT_REGISTRATION = 3;

    /** The login content: an account's login at its connector endpoint. */
    static final short LOGIN = 4;

    /** The AES codec id (AES/CBC, zero IV, a random first block, padding) and deflate's. */
    static final int CODEC_AES = 64, CODEC_DEFLATE = 32;

    /** The error code the client reads as a wrong user name or password. */
    static final int INVALID_CREDENTIALS = 23;

    /**
     * The connectors behind the relay: display name, provider, service type (the account scope),
     * the name of the connector endpoint that the relay looks up, and the connector type (1 a
     * provider's, 3 the Other connector for the user's own IMAP server). Service type 3 is an
     * Outlook Web Access connector, whose sign-in asks for the user's OWA address first.
     */
    static final String[][] CONNECTORS = {
        {"Acme Mail", "acme", "2", "mail.acme.example", "1"},
        {"Other IMAP", "", "2", "other.relay.example", "3"},
        {"Work Mail", "work", "2", "mail.work.example", "1"},
        {"Acme Push", "acme", "6", "push.acme.example", "1"},
        {"Acme Chat", "jabber", "5", "im.acme.example", "1"},
        {"Acme Exchange", "eas", "8", "exchange.acme.example", "1"},
        {"Acme Outlook", "owa", "3", "owa.acme.example", "1"},
        {"Acme Calendar", "work", "2", "calendar.acme.example", "1"},
    };

    /**
     * The accounts each connector endpoint holds: endpoint name, user name, password; for the
     * Other connector also the user's own IMAP server, port and SSL, which the login must name.
     */
    static final String[][] ACCOUNTS = {
        {"mail.acme.example", "jane@acme.example", "secret"},
        {"other.relay.example", "joe@home.example", "pass", "mail.home.example", "993", "true"},
        {"im.acme.example", "jane@acme.example", "secret"},
        {"exchange.acme.example", "test@example.com", "secret"},
        {"owa.acme.example", "jane@acme.example", "secret"},
        {"calendar.acme.example", "test@example.com", "secret"},
    };

    /** The IM content: operation mode, presence, messages and the roster of an IM account. */
    static final short IM = 283;

    // Keys of the IM maps (the client's IM keys): user id, nickname, mode, both
    // subscriptions, gateway status, roster entries and full update; a message's recipient (3018),
    // sender (3033) and body (3072).
    static final int KEY_IM_USER = 1, KEY_IM_NICKNAME = 2, KEY_IM_MODE = 3, KEY_IM_FROM = 8,
            KEY_IM_TO = 9, KEY_IM_GATEWAY = 37, KEY_IM_ENTRIES = 39, KEY_IM_FULL_UPDATE = 40,
            KEY_IM_RECIPIENT = 3018, KEY_IM_SENDER = 3033, KEY_IM_BODY = 3072;

    /**
     * The buddies of the IM endpoints' accounts, with their presence (1 online, 2 away, 3 busy, 7
     * offline): endpoint name, buddy, nickname, presence mode.
     */
    static final String[][] ROSTER = {
        {"im.acme.example", "bob@acme.example", "Bob", "1"},
        {"im.acme.example", "ann@acme.example", "Ann", "2"},
    };

    /**
     * The accounts whose subscription has expired: endpoint name, user name, password. The
     * endpoint takes their login, then refuses what the account sends with a nack (reason
     * SUBSCRIPTION_EXPIRED_NACK), whose details (provisioning content, command 29) say expired.
     */
    static final String[][] EXPIRED = {
        {"mail.acme.example", "max@acme.example", "secret"},
    };

    /** The nack reason of a packet from an account whose subscription has expired. */
    static final byte SUBSCRIPTION_EXPIRED_NACK = 67;

    /** The nack details: the subscription expired, or none found (the client reads 3 so). */
    static final int DETAIL_EXPIRED = 1, DETAIL_NOT_FOUND = 3;

    /**
     * The phone numbers whose validation the relay blocks: a client whose profile names such a
     * number gets the validation settings with its instance brand settings (by SMS to SMS_NUMBER,
     * blocking usage until validated), and its validation SMS gets the failed answer.
     */
    static final String[] BLOCKED_NUMBERS = {"15550100"};

    /** The e-mail domains whose accounts the client locks with an app password (client.account_lock_domains). */
    static final String[] LOCK_DOMAINS = {"acme.example"};

    /** The number of the relay's SMS gateway, which takes the validation SMS. */
    static final String SMS_NUMBER = "15550199";

    /** The error code of a failed phone number validation. */
    static final int VALIDATION_FAILED = 64;

    /**
     * The accounts set up for this device in advance (staged invitations, offered with the
     * connector list): staged id, connector endpoint, user name. Fully staged: a login that names
     * the staged id needs no password.
     */
    static final String[][] STAGED = {
        {"7001", "mail.work.example", "sam@work.example"},
    };

    /**
     * The accounts an older client of a device used, which the relay hands a new client of that
     * device (provisioning content, command 35): device id (the IMEI the client sends), e-mail
     * address, user name, incoming server, outgoing server.
     */
    static final String[][] MIGRATED_ACCOUNTS = {
        {"imei-1", "jane@acme.example", "jane", "imap.acme.example", "smtp.acme.example"},
    };

    /** The connector endpoints' device ids start here, one per connector in list order. */
    static final int ENDPOINT_DEVICE_BASE = 0x100;

    static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.valueOf(2);
    static final int KEY_BYTES = 256;

    // Value type bytes of the client's encoding (com.pelvitec.util.Serializer).
    static final int T_NULL = 0, T_INT = 1, T_LONG = 2, T_SHORT = 3, T_BYTE = 4, T_BOOLEAN = 5, T_STRING = 6,
            T_BYTES = 7, T_DATE = 8, T_MAP = 9, T_LIST = 10, T_PRESENCE = 11, T_INTS = 12, T_LONGS = 13,
            T_FAILURE = 14, T_RESULT = 15, T_SHORTS = 16, T_TABLE = 17, T_CHAR = 18, T_DOUBLE = 19, T_FLOAT = 20;

    private final SecureRandom random = new SecureRandom();
    private final BigInteger privateKey;
    private final byte[] publicKey;
    private ServerSocket server;
    private Thread acceptor;
    private final List<Socket> clients = new ArrayList<Socket>();
    /** Packet ids of the packets the relay sends unasked. */
    private final java.util.concurrent.atomic.AtomicInteger nextPacketId = new java.util.concurrent.atomic.AtomicInteger(0x4000);
    /** Packet ids of the relay's own requests that the client acknowledged. */
    private final java.util.Set<Short> acked = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The accounts (client address and instance) that got the mails of their endpoint. */
    private final java.util.Set<String> mailed = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private volatile int registrations;
    private volatile int challengeResponses;
    private volatile int keepalives;
    private volatile int acksSent;
    private volatile int reportsReceived;
    private volatile int logins;
    private volatile boolean refuseUploads;
    /** Uploads in progress (data transfer content), by the encoded id of the uploaded item. */
    private final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
    /** The upgrades on offer: UPGRADES and those added with offerUpgrade. */
    private final List<String[]> upgrades = new java.util.concurrent.CopyOnWriteArrayList<String[]>(UPGRADES);
    private volatile int upgradeChecks;
    /** The subjects of the new mails that accounts sent (outgoing mail sync), oldest first. */
    private final List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<String>();
    /** Uploads that arrived whole, in the order they completed. */
    private final List<byte[]> uploaded = new java.util.concurrent.CopyOnWriteArrayList<byte[]>();
    /** Attachments behind the relay, by file name: what the mail server would hand the relay. */
    private final Map<String, byte[]> attachments = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
    /** The service keys registered at push endpoints (their logins), by key. */
    private final Map<String, PushKey> pushKeys = new java.util.concurrent.ConcurrentHashMap<String, PushKey>();
    /** Passwords changed at the mail servers behind the endpoints (changePassword), by endpoint and user. */
    private final Map<String, String> passwords = new java.util.concurrent.ConcurrentHashMap<String, String>();
    /** The endpoint, user and password of each account's last login (client address), which the relay keeps. */
    private final Map<String, String[]> signedIn = new java.util.concurrent.ConcurrentHashMap<String, String[]>();
    /** The signed-in IM accounts (operation mode other than 0), by endpoint name: their link and endpoint key. */
    private final Map<String, PushKey> imLinks = new java.util.concurrent.ConcurrentHashMap<String, PushKey>();
    /** The presence mode that each IM endpoint's account last set, by endpoint name. */
    private final Map<String, Object> imPresence = new java.util.concurrent.ConcurrentHashMap<String, Object>();
    /** The chat messages that IM accounts sent: recipient and body, oldest first. */
    private final List<String[]> imSent = new java.util.concurrent.CopyOnWriteArrayList<String[]>();
    /** The signed-in accounts whose subscription has expired: client (brand and device), "-", endpoint device. */
    private final java.util.Set<String> expiredLogins = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** The registered clients, by brand and device: their link, addresses and phone number. */
    private final Map<Long, Registered> registered = new java.util.concurrent.ConcurrentHashMap<Long, Registered>();
    /** Resources (images, texts of the setup screens) that the relay serves, by base id. */
    private final Map<String, byte[]> resources = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

    public RelayStandIn() {
        privateKey = new BigInteger(256, random).setBit(255);
        publicKey = toBytes(G.modPow(privateKey, P));
    }

    public static void main(String[] args) throws IOException {
        RelayStandIn relay = new RelayStandIn();
        relay.start(args.length > 0 ? Integer.parseInt(args[0]) : 4244);
        System.out.println("relay stand-in listening on 127.0.0.1:" + relay.getPort());
    }

    public synchronized void start(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "relay-standin");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public synchronized void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        dropClients();
    }

    /** Closes the clients' sockets, as a relay that drops its links; it keeps listening. */
    public void dropClients() {
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            clients.clear();
        }
    }

    /** Clients that completed the Diffie-Hellman registration. */
    public int getRegistrations() {
        return registrations;
    }

    public int getChallengeResponses() {
        return challengeResponses;
    }

    public int getKeepalives() {
        return keepalives;
    }

    public int getAcksSent() {
        return acksSent;
    }

    /** Makes the relay refuse the chunks of every upload, as a relay that can store no more. */
    public void refuseUploads() {
        refuseUploads = true;
    }

    /** Makes an attachment available for download (data transfer content) under its file name. */
    public void putAttachment(String name, byte[] data) {
        attachments.put(name, data);
    }

    /** Makes a resource available (resource content) under its base id. */
    public void putResource(String baseId, byte[] data) {
        resources.put(baseId, data);
    }

    /** Logins at a connector endpoint that the endpoint accepted. */
    public int getLogins() {
        return logins;
    }

    /** The data of the uploads (data transfer content) that arrived whole, oldest first. */
    public List<byte[]> getUploads() {
        return uploaded;
    }

    /**
     * Offers an upgrade to the clients of the platform that run the build (major.minor.code.version):
     * the new build, its type (0 forced, 1 optional, 2 silent) and its package's resource id.
     */
    public void offerUpgrade(String platform, String build, String newBuild, int type, long resourceId) {
        upgrades.add(new String[] {platform, build, newBuild, String.valueOf(type), String.valueOf(resourceId)});
    }

    /**
     * Changes the user's password at the mail server behind the endpoint, as the user does outside
     * the app: logins need the new one, and the relay's kept password is refused until then.
     */
    public void changePassword(String endpoint, String user, String password) {
        passwords.put(endpoint + " " + user.toLowerCase(), password);
    }

    /** Upgrade checks answered. */
    public int getUpgradeChecks() {
        return upgradeChecks;
    }

    /** The subjects of the new mails that accounts sent through the relay, oldest first. */
    public List<String> getSentMails() {
        return sent;
    }

    /**
     * Pushes the text to the client that registered the service key at a push endpoint (push
     * content, command 3, data from the endpoint to the account: a message list with the key's
     * service descriptor, the key and the text), again each second until acknowledged; false when
     * no client registered the key.
     */
    public boolean push(String serviceKey, String text) {
        PushKey registered = pushKeys.get(serviceKey);
        if (registered == null) {
            return false;
        }
        Map<Integer, Object> message = new LinkedHashMap<Integer, Object>();
        message.put(KEY_SERVICE_DESCRIPTOR, registered.service);
        message.put(KEY_SERVICE_KEY, serviceKey);
        message.put(KEY_TEXT_PAYLOAD, text);
        List<Object> messages = new ArrayList<Object>();
        messages.add(message);
        Map<Integer, Object> pushed = new LinkedHashMap<Integer, Object>();
        pushed.put(KEY_PUSH_MESSAGE_LIST, messages);
        sendUntilAcked(registered.out, registered.endpoint, registered.account, PUSH, (short) 3, (short) 0x01, pushed,
                registered.key);
        return true;
    }

    /**
     * Hands the signed-in IM account whose roster (ROSTER) holds the buddy a chat message from the
     * buddy (IM content, command 13 from its endpoint: sender and body), again each second until
     * acknowledged; false when no such account is signed in.
     */
    public boolean imMessage(String buddy, String body) {
        for (String[] entry : ROSTER) {
            PushKey link = imLinks.get(entry[0]);
            if (entry[1].equals(buddy) && link != null) {
                Map<Integer, Object> message = new LinkedHashMap<Integer, Object>();
                message.put(KEY_IM_SENDER, buddy);
                message.put(KEY_IM_BODY, body);
                sendUntilAcked(link.out, link.endpoint, link.account, IM, (short) 13, (short) 0x11, message, link.key);
                return true;
            }
        }
        return false;
    }

    /** The chat messages that IM accounts sent through the relay (recipient, body), oldest first. */
    public List<String[]> getImMessages() {
        return imSent;
    }

    /** The presence mode that the account of the IM endpoint last set, or null. */
    public Object getImPresence(String endpoint) {
        return imPresence.get(endpoint);
    }

    /** Report uploads (reporting content) taken and acknowledged. */
    public int getReportsReceived() {
        return reportsReceived;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                synchronized (clients) {
                    clients.add(s);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "relay-standin-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The keys of the connector endpoints that the client registered with, by address: kept over
     * the client's links, as the client keeps them when it connects again.
     */
    private final Map<Long, byte[]> endpointKeys = new java.util.concurrent.ConcurrentHashMap<Long, byte[]>();

    /** One client: challenge first, then answer what comes until the socket closes. */
    void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            Address client = new Address(0, 0);
            Address relay = new Address(0, RELAY_DEVICE);
            sendChallenge(out, relay, client);
            short nextId = 1;
            while (true) {
                short magic = in.readShort();
                if (magic == KEEPALIVE) {
                    keepalives++;
                    synchronized (out) {
                        out.writeShort(KEEPALIVE);
                        out.flush();
                    }
                    continue;
                }
                if (magic != MAGIC) {
                    throw new IOException("bad magic " + magic);
                }
                Header h = Header.read(in);
                byte[] body = new byte[h.size - h.headerSize];
                in.readFully(body);
                if (h.opcode == OP_DATA) {
                    onData(out, h, body, endpointKeys);
                } else if (h.opcode == OP_PING) {
                    onPing(out, h, body);
                } else if (h.opcode == OP_ACK && body.length >= 2) {
                    acked.add((short) ((body[0] & 0xFF) << 8 | body[1] & 0xFF));
                }
                // Acks, nacks and status packets from the client need no answer.
            }
        } catch (EOFException | SocketException e) {
            // client went away
        } catch (IOException e) {
            System.err.println("relay stand-in: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void sendChallenge(DataOutputStream out, Address from, Address to) throws IOException {
        Map<Integer, Object> args = new LinkedHashMap<Integer, Object>();
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        args.put(2, challenge);
        sendData(out, from, to, (short) 1, (short) 0x1, (short) 1, (short) 1, args);
    }

    private void onData(DataOutputStream out, Header h, byte[] body, Map<Long, byte[]> endpointKeys)
            throws IOException {
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
        short packetId = b.readShort();
        int flags = (b.readShort() & 0xFFFF) >> 2;
        if ((flags & 8) != 0) {
            b.readShort();
        }
        int codecBytes = b.readUnsignedByte();
        if (expiredLogins.contains(h.source.key() + "-" + h.destination.deviceId)) {
            sendNack(out, h, packetId, SUBSCRIPTION_EXPIRED_NACK);
            return;
        }
        if ((flags & 1) != 0) {
            sendAck(out, h, packetId);
        }
        byte[] key = endpointKeys.get(h.destination.key());
        if (codecBytes != 0) {
            // Encoded traffic: only that of a connector endpoint, whose key the relay holds, is
            // read; the rest is acknowledged only.
            if (key == null) {
                return;
            }
            byte[] codecs = new byte[codecBytes];
            b.readFully(codecs);
            byte[] rest = new byte[b.available()];
            b.readFully(rest);
            b = new DataInputStream(new ByteArrayInputStream(decode(codecs, key, rest)));
        }
        short contentId = b.readShort();
        short commandId = b.readShort();
        if (contentId == REPORTING && commandId == 1) {
            onReport(out, h, packetId, b.available());
            return;
        }
        if (contentId == SETTINGS && commandId == 0 && key != null) {
            onSettings(out, h, packetId, b, key);
            return;
        }
        Object payload = b.available() > 0 ? readValue(b) : null;
        if (contentId == DATA_TRANSFER && (flags & 0x10) != 0 && payload instanceof Map) {
            onTransfer(out, h, packetId, commandId, (Map) payload, key);
        } else if (contentId == 1 && commandId == 4 && payload instanceof Map) {
            onRegister(out, h, packetId, (Map) payload);
        } else if (contentId == 1 && commandId == 2) {
            challengeResponses++;
        } else if (contentId == PROVISIONING && commandId == 1 && payload instanceof Map) {
            onConnectorList(out, h, packetId, (Map) payload);
        } else if (contentId == PROVISIONING && commandId == 35 && payload instanceof Map) {
            onMigrationInfo(out, h, packetId, (Map) payload);
        } else if (contentId == PROVISIONING && commandId == 3 && payload instanceof Map) {
            onConnectorLookup(out, h, packetId, (Map) payload);
        } else if (contentId == PROVISIONING && commandId == 33 && payload instanceof Map) {
            onBrandSettings(out, h, packetId);
        } else if (contentId == PROVISIONING && commandId == 29 && payload instanceof Map) {
            onNackDetails(out, h, packetId, (Map) payload);
        } else if (contentId == ENDPOINT_REGISTRATION && commandId == 3) {
            // A profile update (the client's new profile in field 19): taken, answered by command 4.
            sendData(out, h.destination, h.source, ENDPOINT_REGISTRATION, (short) 4, packetId, (short) 0x20,
                    new LinkedHashMap<Integer, Object>());
        } else if (contentId == ENDPOINT_REGISTRATION && commandId == 1 && payload instanceof Map) {
            onEndpointRegister(out, h, packetId, (Map) payload, endpointKeys);
        } else if (contentId == LOGIN && commandId == 1 && key != null && payload instanceof Map) {
            onLogin(out, h, packetId, (Map) payload, key);
        } else if (contentId == RESOURCES && (commandId == 1 || commandId == 3) && payload instanceof Map) {
            onResources(out, h, packetId, commandId, (Map) payload);
        } else if (contentId == CONTACT_SEARCH && commandId == 0 && key != null && payload instanceof Map) {
            onContactSearch(out, h, packetId, (Map) payload, key);
        } else if (contentId == UPGRADE && commandId == 1 && payload instanceof Map) {
            onUpgradeCheck(out, h, packetId, (Map) payload);
        } else if (contentId == MAIL_SYNC && commandId == 2 && (flags & 0x10) != 0 && payload instanceof Map) {
            onMailChanges(out, h, packetId, (Map) payload, key);
        } else if ((flags & 0x20) != 0) {
            // The client's answer to a request of the relay (its results, for sync updates) stands for its ack.
            acked.add(packetId);
        } else if (contentId == IM && (flags & 0x10) != 0 && key != null && payload instanceof Map) {
            onIm(out, h, packetId, commandId, (Map) payload, key);
        }
    }

    /**
     * A directory search (contact search content, command 0: the search string 3008), encrypted
     * with the endpoint key. The endpoint reaches its directory with the password that the account
     * signed in with: once the mail server's password changed (changePassword) and the account has
     * not signed in with the new one, the answer (command 1) carries AUTHENTICATION_FAILED (field
     * 900); otherwise the endpoint's DIRECTORY entries that match (one of their names, address or
     * phone starts with the string, case aside) in field 901, each with its name (3), e-mail address
     * (5) and work phone (4) as label and value pairs.
     */
    private void onContactSearch(DataOutputStream out, Header h, short packetId, Map args, byte[] key) throws IOException {
        String endpoint = CONNECTORS[h.destination.deviceId - ENDPOINT_DEVICE_BASE][3];
        String[] login = signedIn.get(h.source.packedId + "-" + h.source.deviceId);
        String query = String.valueOf(args.get(KEY_SEARCH_STRING)).toLowerCase();
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        if (login != null && !login[2].equals(passwords.getOrDefault(login[0] + " " + login[1], login[2]))) {
            response.put(KEY_FAILURE, new FailureValue(AUTHENTICATION_FAILED, "the mail server refused the password"));
        } else {
            List<Object> contacts = new ArrayList<Object>();
            for (String[] entry : DIRECTORY) {
                boolean match = false;
                for (String value : java.util.Arrays.asList(entry).subList(1, entry.length)) {
                    match |= value.toLowerCase().startsWith(query);
                }
                if (entry[0].equals(endpoint) && match) {
                    Map<Integer, Object> work = new LinkedHashMap<Integer, Object>();
                    work.put(0, java.util.Arrays.asList("WORK"));
                    Map<Integer, Object> contact = new LinkedHashMap<Integer, Object>();
                    contact.put(3, java.util.Arrays.asList(new LinkedHashMap<Integer, Object>(), entry[1]));
                    contact.put(5, java.util.Arrays.asList("", entry[4]));
                    contact.put(4, java.util.Arrays.asList(work, entry[5]));
                    contacts.add(contact);
                }
            }
            response.put(KEY_CONTACT_ITEMS, contacts);
        }
        sendData(out, h.destination, h.source, CONTACT_SEARCH, (short) 1, packetId, (short) 0x20, response, key);
    }

    /**
     * An IM account's request (IM content, encrypted with its endpoint's key): operation mode
     * (command 8: mode), presence (11: mode, status) and a chat message (13: recipient, body) are
     * answered by the next command with an empty result, and the presence and messages are kept.
     * A mode other than 0 signs the account in: the endpoint reports its gateway online (data,
     * command 10) and, at sign-in, sends the account's ROSTER (a full roster update, command 15:
     * each buddy with its nickname, subscribed both ways) and each buddy's presence (command 11),
     * in that order; mode 0 signs it out (gateway offline).
     */
    private void onIm(DataOutputStream out, Header h, short packetId, short commandId, Map args, byte[] key)
            throws IOException {
        String endpoint = CONNECTORS[h.destination.deviceId - ENDPOINT_DEVICE_BASE][3];
        List<Object[]> packets = new ArrayList<Object[]>();
        if (commandId == 8) {
            boolean online = !Integer.valueOf(0).equals(args.get(KEY_IM_MODE));
            Map<Integer, Object> gateway = new LinkedHashMap<Integer, Object>();
            gateway.put(KEY_IM_GATEWAY, online ? 1 : 2);
            packets.add(new Object[] {(short) 10, (short) 0x01, gateway});
            PushKey link = online ? imLinks.put(endpoint, new PushKey(out, h.destination, h.source, endpoint, key))
                    : imLinks.remove(endpoint);
            if (online && (link == null || link.out != out)) {
                List<Object> entries = new ArrayList<Object>();
                for (String[] buddy : ROSTER) {
                    if (buddy[0].equals(endpoint)) {
                        Map<Integer, Object> entry = new LinkedHashMap<Integer, Object>();
                        entry.put(KEY_IM_USER, buddy[1]);
                        entry.put(KEY_IM_NICKNAME, buddy[2]);
                        entry.put(KEY_IM_FROM, 1);
                        entry.put(KEY_IM_TO, 1);
                        entries.add(entry);
                        Map<Integer, Object> presence = new LinkedHashMap<Integer, Object>();
                        presence.put(KEY_IM_USER, buddy[1]);
                        presence.put(KEY_IM_MODE, Integer.valueOf(buddy[3]));
                        packets.add(new Object[] {(short) 11, (short) 0x11, presence});
                    }
                }
                Map<Integer, Object> roster = new LinkedHashMap<Integer, Object>();
                roster.put(KEY_IM_ENTRIES, entries);
                roster.put(KEY_IM_FULL_UPDATE, Boolean.TRUE);
                packets.add(1, new Object[] {(short) 15, (short) 0x11, roster});
            }
        } else if (commandId == 11) {
            imPresence.put(endpoint, args.get(KEY_IM_MODE));
        } else if (commandId == 13) {
            imSent.add(new String[] {String.valueOf(args.get(KEY_IM_RECIPIENT)), String.valueOf(args.get(KEY_IM_BODY))});
        } else {
            return;
        }
        sendData(out, h.destination, h.source, IM, (short) (commandId + 1), packetId, (short) 0x20,
                new LinkedHashMap<Integer, Object>(), key);
        sendInOrder(out, h.destination, h.source, packets, key);
    }

    /**
     * The IM packets of an endpoint (command, flags, payload), sent one after the other: each
     * again each second until the client acknowledges it, ten times at most, before the next.
     */
    private void sendInOrder(final DataOutputStream out, final Address from, final Address to,
            final List<Object[]> packets, final byte[] key) {
        Thread sender = new Thread(new Runnable() {
            public void run() {
                try {
                    for (Object[] packet : packets) {
                        short packetId = (short) nextPacketId.getAndIncrement();
                        for (int i = 0; i < 200 && !acked.contains(packetId); i++) {
                            if (i % 20 == 0) {
                                sendData(out, from, to, IM, (Short) packet[0], packetId, (Short) packet[1],
                                        (Map<Integer, Object>) packet[2], key);
                            }
                            Thread.sleep(50);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            }
        }, "relay-standin-im");
        sender.setDaemon(true);
        sender.start();
    }

    /**
     * A migration info request (command 35: the device's IMEI 1 and IMSI 2): the answer (command
     * 36) lists the device's migrated accounts (field 24; e-mail 23, user name 4, incoming server
     * 5, outgoing server 2), none for a device the relay doesn't know.
     */
    private void onMigrationInfo(DataOutputStream out, Header h, short packetId, Map args) throws IOException {
        List<Object> accounts = new ArrayList<Object>();
        for (String[] a : MIGRATED_ACCOUNTS) {
            if (a[0].equals(args.get(1))) {
                Map<Integer, Object> account = new LinkedHashMap<Integer, Object>();
                account.put(23, a[1]);
                account.put(4, a[2]);
                account.put(5, a[3]);
                account.put(2, a[4]);
                accounts.add(account);
            }
        }
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        response.put(24, accounts);
        sendData(out, h.destination, h.source, PROVISIONING, (short) 36, packetId, (short) 0x20, response);
    }

    /** The key of a mail's body info, sent for a body too long for the item, which follows as an upload. */
    static final int KEY_BODY_INFO = 1207;

    /** The key of an upload's id that carries the sync id of the mail it belongs to. */
    static final int KEY_UPLOAD_ITEM = 3029;

    /**
     * A new mail queued for its uploads: how many are still to arrive whole, and the results
     * package that its endpoint (with its key) sends once they have.
     */
    private static final class QueuedMail {
        final java.util.concurrent.atomic.AtomicInteger due;
        final Address endpoint;
        final Map<Integer, Object> results = new LinkedHashMap<Integer, Object>();
        final byte[] key;

        QueuedMail(int due, Address endpoint, byte[] key) {
            this.due = new java.util.concurrent.atomic.AtomicInteger(due);
            this.endpoint = endpoint;
            this.key = key;
        }
    }

    /** Mails queued for their uploads, by client address and the mail's sync id. */
    private final Map<String, QueuedMail> queuedMails = new java.util.concurrent.ConcurrentHashMap<String, QueuedMail>();

    /**
     * The client's mail changes (mail sync content, command 2: a sync package of type 2). The
     * relay answers with a results package (type 5, command 5) that names each change as the
     * client sent it (sync id, folder, both change counts) with its result: a new mail (update
     * type 1) in the outbox is taken for the mail server behind the relay, or, when its
     * attachments or its long body follow as uploads, queued for them; the other changes are done.
     * Once a queued mail's uploads have all arrived whole, the relay sends its result, done, in a
     * results package of its own (command 5), the change counts given from the
     * relay's side (the client's count as the remote one), as data asking for an ack.
     */
    private void onMailChanges(DataOutputStream out, Header h, short packetId, Map changes, byte[] endpointKey)
            throws IOException {
        List<Object> results = new ArrayList<Object>();
        List<QueuedMail> queued = new ArrayList<QueuedMail>();
        for (Object item : listOf(changes.get(KEY_ITEM_LIST))) {
            if (!(item instanceof Map)) {
                continue;
            }
            Map change = (Map) item;
            Map<Integer, Object> result = new LinkedHashMap<Integer, Object>();
            for (int key : new int[] {KEY_SYNC_ID, KEY_PARENT_FOLDER_ID, KEY_LOCAL_CHANGE_COUNT,
                    KEY_REMOTE_CHANGE_COUNT}) {
                if (change.get(key) != null) {
                    result.put(key, change.get(key));
                }
            }
            if (Integer.valueOf(1).equals(change.get(KEY_UPDATE_TYPE)) && change.get(KEY_ITEM_DATA) instanceof Map) {
                sent.add(String.valueOf(((Map) change.get(KEY_ITEM_DATA)).get(KEY_SUBJECT)));
            }
            result.put(KEY_UPDATE_TYPE, 8);
            Map data = change.get(KEY_ITEM_DATA) instanceof Map ? (Map) change.get(KEY_ITEM_DATA) : new LinkedHashMap();
            int due = listOf(data.get(KEY_ATTACHMENTS)).size() + (data.get(KEY_BODY_INFO) != null ? 1 : 0);
            boolean queue = Integer.valueOf(1).equals(change.get(KEY_UPDATE_TYPE)) && due > 0;
            result.put(KEY_ITEM_RESULT, queue ? RESULT_QUEUED : RESULT_OK);
            results.add(result);
            if (queue) {
                // Its later result, once the uploads are in: the relay's count first, the client's as remote.
                Map<Integer, Object> done = new LinkedHashMap<Integer, Object>(result);
                done.put(KEY_LOCAL_CHANGE_COUNT, change.get(KEY_REMOTE_CHANGE_COUNT));
                done.put(KEY_REMOTE_CHANGE_COUNT, change.get(KEY_LOCAL_CHANGE_COUNT));
                done.put(KEY_ITEM_RESULT, RESULT_OK);
                QueuedMail mail = new QueuedMail(due, h.destination, endpointKey);
                mail.results.put(KEY_ITEM_LIST, java.util.Collections.singletonList(done));
                queued.add(mail);
                queuedMails.put(h.source.packedId + "-" + h.source.deviceId + "-" + change.get(KEY_SYNC_ID), mail);
            }
        }
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        for (Object key : changes.keySet()) {
            if (!Integer.valueOf(KEY_ITEM_LIST).equals(key)) {
                response.put((Integer) key, changes.get(key));
            }
        }
        response.put(KEY_PACKAGE_TYPE, (short) 5);
        for (QueuedMail mail : queued) {
            mail.results.putAll(response);
        }
        response.put(KEY_ITEM_LIST, results);
        sendData(out, h.destination, h.source, MAIL_SYNC, (short) 5, packetId, (short) 0x20, response, endpointKey);
    }

    /**
     * An account's settings request (content 255, command 0, encrypted with its endpoint's key):
     * a response flag, then short-counted lists of advertised services and of requested service
     * states (id and level, three bytes each), values and limits. The endpoint answers (command 0)
     * with the state of each requested service, its level where the connector grants the service
     * and 0 where it doesn't, and level 1 for the granted services that the request left out, and
     * confirms each value that the request sets.
     */
    private void onSettings(DataOutputStream out, Header h, short packetId, DataInputStream request, byte[] key)
            throws IOException {
        List<String> granted = new ArrayList<String>();
        String endpoint = CONNECTORS[h.destination.deviceId - ENDPOINT_DEVICE_BASE][3];
        for (String[] grant : GRANTS) {
            if (grant[0].equals(endpoint)) {
                granted.addAll(java.util.Arrays.asList(grant).subList(1, grant.length));
            }
        }
        request.readByte();
        request.skipBytes(3 * request.readShort());
        Map<Short, Byte> states = new LinkedHashMap<Short, Byte>();
        for (int n = request.readShort(); n > 0; n--) {
            short service = request.readShort();
            byte level = request.readByte();
            states.put(service, granted.remove(String.valueOf(service)) ? level : 0);
        }
        for (String service : granted) {
            states.put(Short.valueOf(service), (byte) 1);
        }
        // Each value that the request sets is taken: confirmed by its key, no value and flags 0.
        ByteArrayOutputStream confirmed = new ByteArrayOutputStream();
        DataOutputStream values = new DataOutputStream(confirmed);
        int count = request.readShort();
        for (int n = count; n > 0; n--) {
            values.writeShort(request.readShort());
            values.writeInt(request.readInt());
            values.writeInt(request.readInt());
            readValue(request);
            request.readShort();
            writeValue(values, null);
            values.writeShort(0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream answer = new DataOutputStream(bytes);
        answer.writeShort(SETTINGS);
        answer.writeShort(0);
        answer.writeByte(1);
        answer.writeShort(0);
        answer.writeShort(states.size());
        for (Map.Entry<Short, Byte> state : states.entrySet()) {
            answer.writeShort(state.getKey());
            answer.writeByte(state.getValue());
        }
        answer.writeShort(count);
        answer.write(confirmed.toByteArray());
        answer.writeShort(0);
        sendEncrypted(out, h.destination, h.source, packetId, (short) 0x20, key, bytes.toByteArray());
        if (Byte.valueOf((byte) 1).equals(states.get(MAIL_SYNC))
                && mailed.add(h.source.packedId + "-" + h.source.deviceId)) {
            sendInbox(out, h, endpoint, key);
        }
        if (Byte.valueOf((byte) 1).equals(states.get(FEED_SYNC))
                && mailed.add(h.source.packedId + "-" + h.source.deviceId + "-feeds")) {
            sendFeeds(out, h, endpoint, key);
        }
    }

    /**
     * The endpoint's feed channels for a new account: a sync package of updates (type 2, feed
     * content) that adds each channel of FEEDS as a folder (data type 1, with its title, site and
     * feed address) and each of its FEED_ENTRIES in it (title, link, description, date, unread).
     */
    private void sendFeeds(DataOutputStream out, Header h, String endpoint, byte[] key) {
        List<Object> items = new ArrayList<Object>();
        for (String[] feed : FEEDS) {
            if (!feed[0].equals(endpoint)) {
                continue;
            }
            int channelId = FIRST_FEED_ID + items.size();
            Map<Integer, Object> channel = new LinkedHashMap<Integer, Object>();
            channel.put(KEY_CHANNEL_TITLE, feed[1]);
            channel.put(KEY_CHANNEL_SITE, feed[2]);
            channel.put(KEY_FEED_LINK, feed[3]);
            items.add(syncAdd(channelId, 0, TYPE_FOLDER, channel));
            for (String[] entry : FEED_ENTRIES) {
                if (entry[0].equals(feed[1])) {
                    Map<Integer, Object> data = new LinkedHashMap<Integer, Object>();
                    data.put(KEY_FEED_TITLE, entry[1]);
                    data.put(KEY_FEED_LINK, entry[2]);
                    data.put(KEY_FEED_DESCRIPTION, entry[3]);
                    data.put(KEY_FEED_DATE, new java.util.Date());
                    data.put(KEY_UNREAD, Boolean.TRUE);
                    items.add(syncAdd(FIRST_FEED_ID + items.size(), channelId, TYPE_MAIL, data));
                }
            }
        }
        sendUntilAcked(out, h.destination, h.source, FEED_SYNC, (short) 2, (short) 0x11, updates(items), key);
    }

    /** A sync item that adds the data under the sync id to the folder. */
    private static Map<Integer, Object> syncAdd(int syncId, int folder, int dataType, Map<Integer, Object> data) {
        Map<Integer, Object> item = new LinkedHashMap<Integer, Object>();
        item.put(KEY_SYNC_ID, syncId);
        item.put(KEY_PARENT_FOLDER_ID, folder);
        item.put(KEY_DATA_TYPE, dataType);
        item.put(KEY_UPDATE_TYPE, 1);
        item.put(KEY_LOCAL_CHANGE_COUNT, (short) 1);
        item.put(KEY_REMOTE_CHANGE_COUNT, (short) 0);
        item.put(KEY_ITEM_DATA, data);
        return item;
    }

    /** A sync package of updates (type 2, the whole of the changes) with the items. */
    private static Map<Integer, Object> updates(List<Object> items) {
        Map<Integer, Object> updates = new LinkedHashMap<Integer, Object>();
        updates.put(KEY_VERSION, (short) 1);
        updates.put(KEY_PACKAGE_TYPE, (short) 2);
        updates.put(KEY_PACKAGE_FLAGS, (short) 2);
        updates.put(KEY_SESSION_ID, (short) 0);
        updates.put(KEY_TRANSACTION_ID, 0);
        updates.put(KEY_STORE_CHANGE_COUNT, 0);
        updates.put(KEY_REMAINING, 0);
        updates.put(KEY_ITEM_LIST, items);
        return updates;
    }

    /**
     * The endpoint's mails for a new account: a sync package of updates (type 2, command 2, sent
     * as a request) that adds each mail of INBOX to the account's Inbox, with its sender, the
     * account as recipient, subject, body and attachment.
     */
    private void sendInbox(DataOutputStream out, Header h, String endpoint, byte[] key) {
        String user = null;
        for (String[] account : ACCOUNTS) {
            if (account[0].equals(endpoint)) {
                user = account[1];
            }
        }
        List<Object> items = new ArrayList<Object>();
        for (String[] mail : INBOX) {
            if (!mail[0].equals(endpoint)) {
                continue;
            }
            Map<Integer, Object> data = new LinkedHashMap<Integer, Object>();
            data.put(KEY_SENDER, address(mail[1], mail[2]));
            List<Object> to = new ArrayList<Object>();
            to.add(address(user, null));
            data.put(KEY_RECIPIENTS_TO, to);
            data.put(KEY_SUBJECT, mail[3]);
            data.put(KEY_BODY, mail[4]);
            data.put(KEY_DELIVERY_TIME, new java.util.Date());
            data.put(KEY_UNREAD, Boolean.TRUE);
            if (!mail[5].isEmpty()) {
                byte[] bytes = attachments.get(mail[5]);
                Map<Integer, Object> size = new LinkedHashMap<Integer, Object>();
                size.put(KEY_ESTIMATED_SIZE, 0);
                size.put(KEY_FULL_SIZE, bytes == null ? 0 : bytes.length);
                Map<Integer, Object> attachment = new LinkedHashMap<Integer, Object>();
                attachment.put(KEY_FILE_NAME, mail[5]);
                attachment.put(KEY_DATA_INFO, size);
                List<Object> list = new ArrayList<Object>();
                list.add(attachment);
                data.put(KEY_ATTACHMENTS, list);
            }
            items.add(syncAdd(FIRST_MAIL_ID + items.size(), INBOX_FOLDER, TYPE_MAIL, data));
        }
        sendUntilAcked(out, h.destination, h.source, MAIL_SYNC, (short) 2, (short) 0x11, updates(items), key);
    }

    /**
     * A request (flags 0x11) or data (0x01) of the relay's own, asking for an ack, sent again each
     * second until the client acknowledges it (a request by its answer), ten times at most: a
     * client that can't take it yet (its account not yet listed) leaves it unacknowledged.
     */
    private void sendUntilAcked(final DataOutputStream out, final Address from, final Address to, final short contentId,
            final short commandId, final short flags, final Map<Integer, Object> args, final byte[] key) {
        final short packetId = (short) nextPacketId.getAndIncrement();
        Thread sender = new Thread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; i < 10 && !acked.contains(packetId); i++) {
                        sendData(out, from, to, contentId, commandId, packetId, flags, args, key);
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            }
        }, "relay-standin-sender");
        sender.setDaemon(true);
        sender.start();
    }

    private static Map<Integer, Object> address(String address, String name) {
        Map<Integer, Object> entry = new LinkedHashMap<Integer, Object>();
        entry.put(KEY_ADDRESS, address);
        if (name != null) {
            entry.put(KEY_DISPLAY_NAME, name);
        }
        return entry;
    }

    /**
     * The client's upgrade check (content 7, command 1: its primary feature 1 with major, minor,
     * code and version in 0-3, its platform 3). The answer (command 2) carries success (0), the
     * upgrade type (3: -1 for none) and, for an upgrade of the list that replaces the client's
     * build, the new build (1) and the resource id of its package (4).
     */
    private void onUpgradeCheck(DataOutputStream out, Header h, short packetId, Map args) throws IOException {
        Map primary = args.get(1) instanceof Map ? (Map) args.get(1) : new LinkedHashMap();
        String build = primary.get(0) + "." + primary.get(1) + "." + primary.get(2) + "." + primary.get(3);
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        response.put(0, new FailureValue(0, null));
        response.put(3, -1);
        for (String[] upgrade : upgrades) {
            if (upgrade[0].equals(args.get(3)) && upgrade[1].equals(build)) {
                String[] version = upgrade[2].split("\\.");
                Map<Integer, Object> to = new LinkedHashMap<Integer, Object>();
                for (int i = 0; i < 4; i++) {
                    to.put(i, Integer.valueOf(version[i]));
                }
                List<Object> resources = new ArrayList<Object>();
                resources.add(Long.valueOf(upgrade[4]));
                response.put(1, to);
                response.put(3, Integer.valueOf(upgrade[3]));
                response.put(4, resources);
            }
        }
        sendData(out, h.destination, h.source, UPGRADE, (short) 2, packetId, (short) 0x20, response);
        upgradeChecks++;
    }

    /**
     * A resource request (field 3: the resource ids, base id in 102). Each id comes back as the
     * client sent it; the info answer (command 2) leaves the data for a data request, the data
     * answer (command 4) carries the bytes in field 108. An id the relay doesn't hold gets a
     * failure in field 0.
     */
    private void onResources(DataOutputStream out, Header h, short packetId, short commandId, Map args)
            throws IOException {
        List<Object> ids = listOf(args.get(3));
        List<Object> answers = new ArrayList<Object>();
        for (Object id : ids) {
            if (!(id instanceof Map)) {
                continue;
            }
            Map<Integer, Object> answer = new LinkedHashMap<Integer, Object>((Map<Integer, Object>) id);
            byte[] data = resources.get(String.valueOf(answer.get(102)));
            if (data == null) {
                answer.put(0, new FailureValue(1, "no resource " + answer.get(102)));
            } else if (commandId == 3) {
                answer.put(108, data);
            }
            answers.add(answer);
        }
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        response.put(3, answers);
        sendData(out, h.destination, h.source, RESOURCES, (short) (commandId + 1), packetId, (short) 0x20, response);
    }

    /**
     * A connector list request (provisioning content, command 1: the service types asked for,
     * 87): the answer (command 2) lists the connectors of those types (field 36) and their staged
     * accounts (27: staged id 28, the connector's name 11, provider 49 and service type 10, user
     * name 20 and e-mail 12, fully staged 70).
     */
    private void onConnectorList(DataOutputStream out, Header h, short packetId, Map args) throws IOException {
        List<Object> types = listOf(args.get(87));
        List<Object> connectors = new ArrayList<Object>();
        for (String[] c : CONNECTORS) {
            if (!types.contains(Integer.valueOf(c[2]))) {
                continue;
            }
            Map<Integer, Object> entry = new LinkedHashMap<Integer, Object>();
            entry.put(11, c[0]);
            entry.put(49, c[1]);
            entry.put(10, Short.valueOf(c[2]));
            entry.put(22, c[3]);
            entry.put(50, Integer.valueOf(c[4]));
            connectors.add(entry);
        }
        List<Object> staged = new ArrayList<Object>();
        for (String[] a : STAGED) {
            String[] c = CONNECTORS[connectorIndex(a[1])];
            if (!types.contains(Integer.valueOf(c[2]))) {
                continue;
            }
            Map<Integer, Object> entry = new LinkedHashMap<Integer, Object>();
            entry.put(28, Long.valueOf(a[0]));
            entry.put(11, c[0]);
            entry.put(49, c[1]);
            entry.put(10, Short.valueOf(c[2]));
            entry.put(20, a[2]);
            entry.put(12, a[2]);
            entry.put(38, "");
            entry.put(26, "");
            entry.put(70, "true");
            staged.add(entry);
        }
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        response.put(36, connectors);
        response.put(27, staged);
        sendData(out, h.destination, h.source, PROVISIONING, (short) 2, packetId, (short) 0x20, response);
    }

    /**
     * A connector lookup (command 3: service type 10, endpoint name 11): the answer (command 4)
     * gives the endpoint's brand (16), device (17) and service type (10); an unknown name fails.
     */
    private void onConnectorLookup(DataOutputStream out, Header h, short packetId, Map args) throws IOException {
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        int index = connectorIndex((String) args.get(11));
        if (index < 0) {
            response.put(1, new FailureValue(1, "no connector " + args.get(11)));
        } else {
            response.put(16, h.destination.packedId >>> 8);
            response.put(17, ENDPOINT_DEVICE_BASE + index);
            response.put(10, Short.valueOf(CONNECTORS[index][2]));
        }
        sendData(out, h.destination, h.source, PROVISIONING, (short) 4, packetId, (short) 0x20, response);
    }

    private static int connectorIndex(String endpointName) {
        for (int i = 0; i < CONNECTORS.length; i++) {
            if (CONNECTORS[i][3].equalsIgnoreCase(String.valueOf(endpointName))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The client registers with a connector endpoint (content 3, command 1: its key 6, an
     * ephemeral key 7, its profile 19, a request id 73). The endpoint answers (command 2) with its
     * keys and the profile; both sides derive the AES key from the two shared secrets (SHA-256 of
     * the ephemeral one, then the identity one, cut to 128 bits).
     */
    private void onEndpointRegister(DataOutputStream out, Header h, short packetId, Map args,
            Map<Long, byte[]> endpointKeys) throws IOException {
        int device = h.destination.deviceId - ENDPOINT_DEVICE_BASE;
        byte[] clientKey = (byte[]) args.get(6);
        byte[] clientEphemeral = args.get(7) instanceof byte[] ? (byte[]) args.get(7) : clientKey;
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        if (device < 0 || device >= CONNECTORS.length || clientKey == null || args.get(19) == null) {
            response.put(1, new FailureValue(1, "not an endpoint"));
        } else {
            BigInteger ephemeral = new BigInteger(256, random).setBit(255);
            byte[] identitySecret = toBytes(new BigInteger(1, clientKey).modPow(privateKey, P));
            byte[] ephemeralSecret = toBytes(new BigInteger(1, clientEphemeral).modPow(ephemeral, P));
            try {
                java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
                sha.update(ephemeralSecret);
                sha.update(identitySecret);
                endpointKeys.put(h.destination.key(), java.util.Arrays.copyOf(sha.digest(), 16));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            response.put(6, publicKey);
            response.put(7, toBytes(G.modPow(ephemeral, P)));
            response.put(19, args.get(19));
            if (args.get(73) != null) {
                response.put(73, args.get(73));
            }
        }
        sendData(out, h.destination, h.source, ENDPOINT_REGISTRATION, (short) 2, packetId, (short) 0x20, response);
    }

    /**
     * A login at a connector endpoint (content 4, command 1: user name 20, password 15; the
     * Other connector's also the incoming server 3045, port 3087 and SSL 3103; a staged
     * account's its staged id 28). The endpoint checks them against its accounts and staged
     * accounts; at a push endpoint the user name is the service descriptor of one of its
     * PUSH_SERVICES and the password the service key, which the login registers for pushes to
     * this client. The answer (command 2, encrypted with the endpoint key) carries the account's
     * service (53: the first that the endpoint grants, GRANTS: mail, push or IM) and its user
     * name, or INVALID_CREDENTIALS.
     */
    private void onLogin(DataOutputStream out, Header h, short packetId, Map args, byte[] key) throws IOException {
        String endpoint = CONNECTORS[h.destination.deviceId - ENDPOINT_DEVICE_BASE][3];
        String user = String.valueOf(args.get(20));
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        boolean known = false;
        for (String[] account : ACCOUNTS) {
            if (account[0].equals(endpoint) && account[1].equalsIgnoreCase(user)
                    && passwords.getOrDefault(endpoint + " " + user.toLowerCase(), account[2]).equals(args.get(15))
                    && (account.length == 3 || (account[3].equals(args.get(3045)) && account[4].equals(args.get(3087))
                            && account[5].equals(String.valueOf(args.get(3103)))))) {
                known = true;
            }
        }
        for (String[] account : STAGED) {
            if (account[1].equals(endpoint) && account[2].equalsIgnoreCase(user) && account[0].equals(String.valueOf(args.get(28)))) {
                known = true;
            }
        }
        for (String[] account : EXPIRED) {
            if (account[0].equals(endpoint) && account[1].equalsIgnoreCase(user) && account[2].equals(args.get(15))) {
                known = true;
                expiredLogins.add(h.source.key() + "-" + h.destination.deviceId);
            }
        }
        for (String[] service : PUSH_SERVICES) {
            if (service[0].equals(endpoint) && java.util.Arrays.asList(service).subList(1, service.length).contains(user)
                    && args.get(15) instanceof String) {
                known = true;
                pushKeys.put((String) args.get(15), new PushKey(out, h.destination, h.source, user, key));
            }
        }
        if (known) {
            List<Object> services = new ArrayList<Object>();
            for (String[] grant : GRANTS) {
                if (grant[0].equals(endpoint) && services.isEmpty()) {
                    services.add(Short.valueOf(grant[1]));
                }
            }
            Map<Integer, Object> settings = new LinkedHashMap<Integer, Object>();
            settings.put(3065, user);
            response.put(53, services);
            response.put(67, settings);
            logins++;
            signedIn.put(h.source.packedId + "-" + h.source.deviceId, new String[] {endpoint, user.toLowerCase(), String.valueOf(args.get(15))});
        } else {
            response.put(1, new FailureValue(INVALID_CREDENTIALS, "wrong user name or password"));
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(plain);
        d.writeShort(LOGIN);
        d.writeShort(2);
        writeValue(d, response);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(bytes);
        p.writeShort(packetId);
        p.writeShort(0x20 << 2);
        p.writeByte(1);
        p.writeByte(CODEC_AES);
        p.write(aes(Cipher.ENCRYPT_MODE, key, pad(plain.toByteArray())));
        send(out, OP_DATA, h.destination, h.source, bytes.toByteArray());
    }

    /**
     * The details of a nack (provisioning content, command 29: the endpoint's device 17 and the
     * nack reason 79): the answer (command 30) gives the detail in field 80, expired for an
     * account of EXPIRED signed in at that endpoint, otherwise no subscription found. It goes to
     * the device (instance 0): nothing reaches an expired account's own instance.
     */
    private void onNackDetails(DataOutputStream out, Header h, short packetId, Map args) throws IOException {
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        response.put(80, expiredLogins.contains(h.source.key() + "-" + args.get(17)) ? DETAIL_EXPIRED : DETAIL_NOT_FOUND);
        sendData(out, h.destination, new Address(h.source.packedId & ~0xFF, h.source.deviceId), PROVISIONING,
                (short) 30, packetId, (short) 0x20, response);
    }

    /** A nack of the packet: its id, the address that refused it (the packet's destination) and the reason. */
    private void sendNack(DataOutputStream out, Header h, short packetId, byte reason) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(packetId);
        h.destination.write(d);
        d.writeByte(reason);
        send(out, OP_NACK, h.destination, h.source, bytes.toByteArray());
    }

    /**
     * The instance brand settings (provisioning content, command 33): the answer (command 34)
     * gives the keys in field 0 and their values in field 1; a client whose phone number is
     * blocked gets the phone number validation's (by SMS to SMS_NUMBER, blocking usage); each
     * client gets the domains of LOCK_DOMAINS, whose accounts the client locks with a password.
     */
    private void onBrandSettings(DataOutputStream out, Header h, short packetId) throws IOException {
        List<Object> keys = new ArrayList<Object>();
        List<Object> values = new ArrayList<Object>();
        Registered client = registered.get(h.source.key());
        if (client != null && java.util.Arrays.asList(BLOCKED_NUMBERS).contains(client.number)) {
            keys.addAll(java.util.Arrays.asList("client.msisdn_validation_protocol", "client.msisdn_validation_blocks_usage",
                    "system.msisdn_validation_phonenumber"));
            values.addAll(java.util.Arrays.asList("sms", "1", SMS_NUMBER));
        }
        keys.add("client.account_lock_domains");
        values.add(String.join(",", LOCK_DOMAINS));
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        response.put(0, keys);
        response.put(1, values);
        sendData(out, h.destination, h.source, PROVISIONING, (short) 34, packetId, (short) 0x20, response);
    }

    /**
     * An SMS to the relay's validation number, as the phone network hands it over: its text ends
     * with the client's token (Base64 of a key byte, then the client's address XORed with it).
     * The relay answers that client (content 3, command 8) with the sender's number as validated
     * (26) or, for a number of BLOCKED_NUMBERS, a failure (1). False when the SMS is not for the
     * relay or names no registered client.
     */
    public boolean receiveSms(String from, String to, String text) throws IOException {
        String[] words = text.trim().split("\\s+");
        byte[] token = java.util.Base64.getMimeDecoder().decode(words[words.length - 1]);
        if (!SMS_NUMBER.equals(to) || token.length != 9) {
            return false;
        }
        byte[] address = new byte[8];
        for (int i = 0; i < 8; i++) {
            address[i] = (byte) (token[i + 1] ^ token[0]);
        }
        Registered client = registered.get(Address.read(new DataInputStream(new ByteArrayInputStream(address))).key());
        if (client == null) {
            return false;
        }
        Map<Integer, Object> answer = new LinkedHashMap<Integer, Object>();
        if (java.util.Arrays.asList(BLOCKED_NUMBERS).contains(from)) {
            answer.put(1, new FailureValue(VALIDATION_FAILED, "phone number validation blocked"));
        } else {
            answer.put(26, from);
        }
        sendData(client.out, client.relay, client.address, ENDPOINT_REGISTRATION, (short) 8,
                (short) nextPacketId.getAndIncrement(), (short) 0, answer);
        return true;
    }

    /**
     * The phone number (105) of a client's profile: encrypted with the profile key (AES/CBC,
     * sixteen zero bytes as key, zero IV) behind a nonce block and an HMAC block, padded to whole
     * blocks. Null for a profile the relay can't read.
     */
    private static String phoneNumber(Object profile) {
        try {
            byte[] plain = aes(Cipher.DECRYPT_MODE, new byte[16], (byte[]) profile);
            Object read = readValue(new DataInputStream(
                    new ByteArrayInputStream(plain, 32, plain.length - 32 - plain[plain.length - 1])));
            return read instanceof Map ? String.valueOf(((Map) read).get(105)) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A registered client: its link, the relay's address as it names it, its address and phone number. */
    static final class Registered {
        final DataOutputStream out;
        final Address relay;
        final Address address;
        final String number;

        Registered(DataOutputStream out, Address relay, Address address, String number) {
            this.out = out;
            this.relay = relay;
            this.address = address;
            this.number = number;
        }
    }

    /** Undoes the codecs in the order the descriptor names them (AES, deflate). */
    static byte[] decode(byte[] codecs, byte[] key, byte[] data) throws IOException {
        for (byte codec : codecs) {
            if (codec == CODEC_AES) {
                byte[] plain = aes(Cipher.DECRYPT_MODE, key, data);
                int pad = plain[plain.length - 1];
                data = java.util.Arrays.copyOfRange(plain, 16, plain.length - pad);
            } else if (codec == CODEC_DEFLATE) {
                data = new java.util.zip.InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
            } else {
                throw new IOException("codec " + codec);
            }
        }
        return data;
    }

    /** A random first block, the data and padding to whole blocks, as the AES codec sends them. */
    static byte[] pad(byte[] data) {
        int pad = 16 - data.length % 16;
        byte[] out = new byte[16 + data.length + pad];
        new SecureRandom().nextBytes(out);
        System.arraycopy(data, 0, out, 16, data.length);
        java.util.Arrays.fill(out, 16 + data.length, out.length, (byte) pad);
        return out;
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** RegisterDiffieHellman: answer with our keys and the client's profile (content 1, command 5). */
    private void onRegister(DataOutputStream out, Header h, short packetId, Map args) throws IOException {
        byte[] clientKey = (byte[]) args.get(6);
        Object profile = args.get(19);
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        if (clientKey == null || profile == null) {
            sendData(out, h.destination, h.source, (short) 1, (short) 9, packetId, (short) 0x20, response);
            return;
        }
        BigInteger ephemeral = new BigInteger(256, random).setBit(255);
        response.put(6, publicKey);
        response.put(7, toBytes(G.modPow(ephemeral, P)));
        response.put(19, profile);
        sendData(out, h.destination, h.source, (short) 1, (short) 5, packetId, (short) 0x20, response);
        registered.put(h.source.key(), new Registered(out, h.destination, h.source, phoneNumber(profile)));
        registrations++;
    }

    /**
     * A report upload (reporting content, command 1: record blocks). The relay takes every
     * record: its answer (command 2) carries an empty result, which tells the client that no
     * record failed.
     */
    private void onReport(DataOutputStream out, Header h, short packetId, int size) throws IOException {
        if (size <= 0) {
            return;
        }
        reportsReceived++;
        sendData(out, h.destination, h.source, REPORTING, (short) 2, packetId, (short) 0x20,
                new LinkedHashMap<Integer, Object>());
    }

    /**
     * A data transfer request. Downloads: info (command 1, answered by 2 with the total size),
     * chunk (4: offset 6 and size 7, answered by 5 with the total, the bytes and whether it is the
     * last chunk) and cancel (7, answered by 8); a download of an attachment the relay doesn't hold
     * fails (3, or 6 for a chunk) with a failure in field 4. Uploads: info (10: total size 5,
     * answered by 11), chunk (13: offset 6, bytes 9, answered by 14 with whether the upload is now
     * whole, field 10) and cancel (16, answered by 17); a chunk of an upload that was not announced
     * fails (15), as does every chunk while the relay refuses uploads. The last upload of a queued
     * mail (its sync id in the upload's id, field 3029) to arrive whole has the mail's result sent.
     */
    private void onTransfer(DataOutputStream out, Header h, short packetId, short commandId, Map args,
            byte[] endpointKey) throws IOException {
        Object id = args.get(2);
        Map<Integer, Object> response = new LinkedHashMap<Integer, Object>();
        // Answers name the content whose data is transferred, as the request named it.
        response.put(1, args.get(1));
        short answer;
        if (commandId >= 10) {
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            writeValue(new DataOutputStream(key), id);
            String upload = java.util.Base64.getEncoder().encodeToString(key.toByteArray());
            byte[] data = uploads.get(upload);
            if (commandId == 10) {
                uploads.put(upload, new byte[(Integer) args.get(5)]);
                receivedBytes.remove(upload);
                answer = 11;
            } else if (commandId == 13 && data != null && !refuseUploads) {
                byte[] chunk = (byte[]) args.get(9);
                int offset = (Integer) args.get(6);
                System.arraycopy(chunk, 0, data, offset, Math.min(chunk.length, data.length - offset));
                int received = addReceived(upload, chunk.length);
                boolean whole = received >= data.length;
                if (whole) {
                    uploads.remove(upload);
                    receivedBytes.remove(upload);
                    uploaded.add(data);
                    QueuedMail mail = queuedMails.get(h.source.packedId + "-" + h.source.deviceId + "-"
                            + (id instanceof Map ? ((Map) id).get(KEY_UPLOAD_ITEM) : null));
                    if (mail != null && mail.due.decrementAndGet() == 0) {
                        queuedMails.values().remove(mail);
                        sendUntilAcked(out, mail.endpoint, h.source, MAIL_SYNC, (short) 5, (short) 0x01, mail.results, mail.key);
                    }
                }
                response.put(10, whole);
                answer = 14;
            } else if (commandId == 13) {
                response.put(4, new FailureValue(1, refuseUploads ? "upload refused" : "no upload announced"));
                answer = 15;
            } else if (commandId == 16) {
                uploads.remove(upload);
                receivedBytes.remove(upload);
                answer = 17;
            } else {
                return;
            }
            sendData(out, h.destination, h.source, DATA_TRANSFER, answer, packetId, (short) 0x20, response, endpointKey);
            return;
        }
        Object name = id instanceof Map ? ((Map) id).get(KEY_ATTACHMENT_NAME) : null;
        byte[] data = name == null ? null : attachments.get(name);
        if (commandId == 7) {
            answer = 8;
        } else if (data == null) {
            response.put(4, new FailureValue(1, "attachment not found: " + name));
            answer = (short) (commandId == 1 ? 3 : 6);
        } else if (commandId == 1) {
            response.put(5, data.length);
            answer = 2;
        } else if (commandId == 4) {
            int offset = (Integer) args.get(6);
            int end = Math.min(data.length, offset + (Integer) args.get(7));
            byte[] chunk = new byte[Math.max(0, end - offset)];
            System.arraycopy(data, offset, chunk, 0, chunk.length);
            response.put(5, data.length);
            response.put(9, chunk);
            response.put(8, end >= data.length);
            answer = 5;
        } else {
            return;
        }
        sendData(out, h.destination, h.source, DATA_TRANSFER, answer, packetId, (short) 0x20, response, endpointKey);
    }

    /** The items of a list value as read (kept encoded), none for any other value. */
    static List<Object> listOf(Object field) throws IOException {
        List<Object> items = new ArrayList<Object>();
        if (field instanceof List) {
            items.addAll((List<?>) field);
        } else if (field instanceof Encoded) {
            DataInputStream list = new DataInputStream(new ByteArrayInputStream(((Encoded) field).bytes));
            if (list.readUnsignedByte() == T_LIST) {
                for (int i = list.readInt(); i > 0; i--) {
                    items.add(readValue(list));
                }
            }
        }
        return items;
    }

    /** Bytes received so far of each upload. */
    private final Map<String, Integer> receivedBytes = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

    private int addReceived(String upload, int n) {
        return receivedBytes.merge(upload, n, Integer::sum);
    }

    private void onPing(DataOutputStream out, Header h, byte[] body) throws IOException {
        DataInputStream b = new DataInputStream(new ByteArrayInputStream(body));
        short packetId = b.readShort();
        short flags = b.readShort();
        if ((flags & 1) != 0) {
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(packetId);
        d.writeShort(flags | 1);
        send(out, OP_PING, h.destination, h.source, bytes.toByteArray());
    }

    private void sendAck(DataOutputStream out, Header h, short packetId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeShort(packetId);
        acksSent++;
        send(out, OP_ACK, h.destination, h.source, bytes.toByteArray());
    }

    private void sendData(DataOutputStream out, Address from, Address to, short contentId, short commandId,
            short packetId, short flags, Map<Integer, Object> args) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(packetId);
        d.writeShort(flags << 2);
        d.writeByte(0);
        d.writeShort(contentId);
        d.writeShort(commandId);
        writeValue(d, args);
        send(out, OP_DATA, from, to, bytes.toByteArray());
    }

    /** A data packet, encrypted with the key when there is one (the key of the endpoint that sends it). */
    private void sendData(DataOutputStream out, Address from, Address to, short contentId, short commandId,
            short packetId, short flags, Map<Integer, Object> args, byte[] key) throws IOException {
        if (key == null) {
            sendData(out, from, to, contentId, commandId, packetId, flags, args);
            return;
        }
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(plain);
        d.writeShort(contentId);
        d.writeShort(commandId);
        writeValue(d, args);
        sendEncrypted(out, from, to, packetId, flags, key, plain.toByteArray());
    }

    /** A data packet whose content (content id, command id, payload) is AES-encrypted with the key. */
    private void sendEncrypted(DataOutputStream out, Address from, Address to, short packetId, short flags,
            byte[] key, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(bytes);
        p.writeShort(packetId);
        p.writeShort(flags << 2);
        p.writeByte(1);
        p.writeByte(CODEC_AES);
        p.write(aes(Cipher.ENCRYPT_MODE, key, pad(content)));
        send(out, OP_DATA, from, to, bytes.toByteArray());
    }

    private void send(DataOutputStream out, byte opcode, Address from, Address to, byte[] body) throws IOException {
        synchronized (out) {
            out.writeShort(MAGIC);
            out.writeByte(1);
            out.writeByte(opcode);
            out.writeInt(25 + body.length);
            from.write(out);
            to.write(out);
            out.writeByte(0);
            out.write(body);
            out.flush();
        }
    }

    static byte[] toBytes(BigInteger v) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[KEY_BYTES];
        int copy = Math.min(raw.length, KEY_BYTES);
        System.arraycopy(raw, raw.length - copy, out, KEY_BYTES - copy, copy);
        return out;
    }

    /** An 8-byte transport address: brand and instance packed in one int, then the device id. */
    static final class Address {
        final int packedId;
        final int deviceId;

        Address(int packedId, int deviceId) {
            this.packedId = packedId;
            this.deviceId = deviceId;
        }

        void write(DataOutputStream out) throws IOException {
            out.writeInt(packedId);
            out.writeInt(deviceId);
        }

        static Address read(DataInputStream in) throws IOException {
            return new Address(in.readInt(), in.readInt());
        }

        /** Brand and device, without the instance code. */
        Long key() {
            return ((long) (packedId >>> 8) << 32) | (deviceId & 0xFFFFFFFFL);
        }
    }

    /** A service key registered at a push endpoint: the client's link, the endpoint and the account, the service, the endpoint key. */
    static final class PushKey {
        final DataOutputStream out;
        final Address endpoint;
        final Address account;
        final String service;
        final byte[] key;

        PushKey(DataOutputStream out, Address endpoint, Address account, String service, byte[] key) {
            this.out = out;
            this.endpoint = endpoint;
            this.account = account;
            this.service = service;
            this.key = key;
        }
    }

    static final class Header {
        byte opcode;
        int size;
        int headerSize = 25;
        Address source;
        Address destination;

        /** Reads the rest of a header whose magic was already read; skips optional attributes. */
        static Header read(DataInputStream in) throws IOException {
            Header h = new Header();
            in.readByte();
            byte op = in.readByte();
            h.size = in.readInt();
            h.source = Address.read(in);
            h.destination = Address.read(in);
            in.readByte();
            if ((op & 0x80) != 0) {
                // optional attributes: a tag byte (high bit on the last one), then a variable
                // length number, seven bits a byte, high bit set on all but its last byte
                int tag;
                do {
                    tag = in.readUnsignedByte();
                    h.headerSize++;
                    int v;
                    do {
                        v = in.readUnsignedByte();
                        h.headerSize++;
                    } while ((v & 0x80) != 0);
                } while ((tag & 0x80) == 0);
            }
            h.opcode = (byte) (op & 0x7F);
            return h;
        }
    }

    static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(T_NULL);
        } else if (v instanceof Integer) {
            out.writeByte(T_INT);
            out.writeInt((Integer) v);
        } else if (v instanceof java.util.Date) {
            out.writeByte(T_DATE);
            out.writeLong(((java.util.Date) v).getTime());
        } else if (v instanceof Long) {
            out.writeByte(T_LONG);
            out.writeLong((Long) v);
        } else if (v instanceof Boolean) {
            out.writeByte(T_BOOLEAN);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof Long) {
            out.writeByte(T_LONG);
            out.writeLong((Long) v);
        } else if (v instanceof Short) {
            out.writeByte(T_SHORT);
            out.writeShort((Short) v);
        } else if (v instanceof String) {
            byte[] b = ((String) v).getBytes("UTF-8");
            out.writeByte(T_STRING);
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof FailureValue) {
            out.writeByte(T_FAILURE);
            out.writeInt(((FailureValue) v).code);
            out.writeInt(0);
            writeValue(out, ((FailureValue) v).message);
        } else if (v instanceof byte[]) {
            out.writeByte(T_BYTES);
            out.writeInt(((byte[]) v).length);
            out.write((byte[]) v);
        } else if (v instanceof List) {
            List<?> l = (List<?>) v;
            out.writeByte(T_LIST);
            out.writeInt(l.size());
            for (Object item : l) {
                writeValue(out, item);
            }
        } else if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            out.writeByte(T_MAP);
            out.writeInt(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                out.writeInt((Integer) e.getKey());
                writeValue(out, e.getValue());
            }
        } else if (v instanceof Encoded) {
            out.write(((Encoded) v).bytes);
        } else {
            throw new IOException("cannot encode " + v.getClass());
        }
    }

    /** A failure value of the client's encoding: an error code and a message. */
    static final class FailureValue {
        final int code;
        final String message;

        FailureValue(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /** A value read from the client, kept in its encoded form to be sent back unchanged. */
    static final class Encoded {
        final byte[] bytes;

        Encoded(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * Reads one value. Maps come back as Map (int keys), byte arrays as byte[], ints, longs,
     * shorts, booleans and strings as themselves; any other value is kept encoded.
     */
    static Object readValue(DataInputStream in) throws IOException {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(copy);
        int type = in.readUnsignedByte();
        c.writeByte(type);
        switch (type) {
            case T_NULL:
                return null;
            case T_INT:
                return in.readInt();
            case T_LONG:
                return in.readLong();
            case T_SHORT:
                return in.readShort();
            case T_BOOLEAN:
                return in.readBoolean();
            case T_STRING: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new String(b, "UTF-8");
            }
            case T_BYTES: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            case T_MAP: {
                int n = in.readInt();
                Map<Integer, Object> m = new LinkedHashMap<Integer, Object>();
                for (int i = 0; i < n; i++) {
                    int key = in.readInt();
                    m.put(key, readValue(in));
                }
                return m;
            }
            default:
                copyRest(type, in, c);
                return new Encoded(copy.toByteArray());
        }
    }

    private static void copyRest(int type, DataInputStream in, DataOutputStream c) throws IOException {
        switch (type) {
            case T_INT: case T_FLOAT: c.writeInt(in.readInt()); break;
            case T_LONG: case T_DATE: case T_DOUBLE: c.writeLong(in.readLong()); break;
            case T_SHORT: case T_CHAR: c.writeShort(in.readShort()); break;
            case T_BYTE: case T_BOOLEAN: c.writeByte(in.readByte()); break;
            case T_STRING: {
                int n = in.readInt();
                c.writeInt(n);
                byte[] b = new byte[Math.max(n, 0)];
                in.readFully(b);
                c.write(b);
                break;
            }
            case T_RESULT: c.writeInt(in.readInt()); break;
            case T_SHORTS: for (int i = 0; i < 12; i++) c.writeShort(in.readShort()); break;
            case T_INTS: { int n = in.readInt(); c.writeInt(n); for (int i = 0; i < n; i++) c.writeInt(in.readInt()); break; }
            case T_LONGS: { int n = in.readInt(); c.writeInt(n); for (int i = 0; i < n; i++) c.writeLong(in.readLong()); break; }
            case T_LIST: { int n = in.readInt(); c.writeInt(n); for (int i = 0; i < n; i++) copyValue(in, c); break; }
            case T_PRESENCE: case T_TABLE: { int n = in.readInt(); c.writeInt(n); for (int i = 0; i < 2 * n; i++) copyValue(in, c); break; }
            case T_FAILURE: c.writeInt(in.readInt()); c.writeInt(in.readInt()); copyValue(in, c); break;
            default: throw new IOException("unknown value type " + type);
        }
    }

    private static void copyValue(DataInputStream in, DataOutputStream c) throws IOException {
        Object v = readValue(in);
        writeValue(c, v);
    }
}
