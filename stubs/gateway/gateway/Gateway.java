// Stand-in for the VPN gateway, a server this project cannot have. It answers the app's XML-RPC
// requests over HTTPS from its settings file (gateway.properties beside this folder), checks the
// SPA knocks that arrive by UDP on the same port, and serves the ESP tunnel on UDP port 4500.
// Run: java stubs/gateway/gateway/Gateway.java [settings file]
package gateway;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

/**
 * Stands in for the VPN gateway, answering the app's HTTPS XML-RPC requests, SPA knocks and ESP
 * tunnel packets from one settings file. Unlike a real gateway, which serves remote clients, every
 * socket here is bound to the loopback address only, so only programs on the same machine can
 * reach it.
 */
public class Gateway {
    static final Path HOME = Path.of("stubs", "gateway");
    static final char[] STORE_PASSWORD = "changeit".toCharArray();
    static final int TUNNEL_PORT = 4500;

    /** One logged-in (or half logged-in) client. */
    static class Session {
        String user;
        String smsCode;
        boolean authenticated;
        Tunnel tunnel;
    }

    /** The keys and parameters handed out by ssl_change_cipher_request. */
    static class Tunnel {
        long spi;
        long peer;
        int encrypto;
        int block;
        int ivLength;
        int keyLength;
        int hash;
        int hashKeyLength;
        byte[] key;
        int sequence;
    }

    public final Properties settings;
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    public volatile String lastSmsCode;
    public volatile int validKnocks;
    public volatile int invalidKnocks;
    public volatile Map<String, String> lastReport;
    private final SecureRandom random = new SecureRandom();
    private HttpsServer https;
    private DatagramSocket knocks;
    private DatagramSocket esp;

    public Gateway(Properties settings) {
        this.settings = settings;
    }

    public static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file.toFile())) {
            properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    public static void main(String[] args) throws Exception {
        Gateway gateway = new Gateway(load(args.length > 0 ? Path.of(args[0]) : HOME.resolve("gateway.properties")));
        gateway.start(true);
        System.out.println("gateway: HTTPS and knocks on port " + gateway.port() + ", tunnel on UDP " + TUNNEL_PORT);
    }

    String get(String key) {
        return settings.getProperty(key, "").trim();
    }

    List<String> list(String key) {
        List<String> values = new ArrayList<>();
        for (String value : get(key).split(",")) if (!value.isBlank()) values.add(value.trim());
        return values;
    }

    void print(String line) {
        log.add(line);
        System.out.println("gateway: " + line);
    }

    public int port() {
        return https.getAddress().getPort();
    }

    /** Starts HTTPS and the knock listener on the settings' port; the tunnel too when asked. */
    public void start(boolean tunnel) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, Integer.parseInt(get("port"))), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/service", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            byte[] answer = answer(new String(request, StandardCharsets.UTF_8), cookie).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        https.start();
        knocks = new DatagramSocket(new InetSocketAddress(loopback, port()));
        listen(knocks, this::knock);
        if (tunnel) {
            esp = new DatagramSocket(new InetSocketAddress(loopback, TUNNEL_PORT));
            listen(esp, this::tunnel);
        }
    }

    public void stop() {
        https.stop(0);
        knocks.close();
        if (esp != null) esp.close();
    }

    interface Handler {
        void handle(DatagramSocket socket, DatagramPacket packet) throws Exception;
    }

    private void listen(DatagramSocket socket, Handler handler) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    handler.handle(socket, packet);
                } catch (Exception e) {
                    if (!socket.isClosed()) print("udp: " + e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private SSLContext sslContext() throws Exception {
        KeyStore all = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(HOME.resolve("gateway.p12").toFile())) {
            all.load(in, STORE_PASSWORD);
        }
        String alias = get("keystore.alias");
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        one.setKeyEntry(alias, all.getKey(alias, STORE_PASSWORD), STORE_PASSWORD, all.getCertificateChain(alias));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(one, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, random);
        return context;
    }

    // ---------------------------------------------------------------- knocks

    /** Checks a knock as SpaSender builds it: HMAC-SHA256 over the fields, then the AES payload. */
    void knock(DatagramSocket socket, DatagramPacket packet) throws Exception {
        boolean valid = false;
        try {
            ByteBuffer in = ByteBuffer.wrap(packet.getData(), 0, packet.getLength()).order(ByteOrder.BIG_ENDIAN);
            byte version = in.get(), hmacAlgo = in.get(), cryptAlgo = in.get();
            long timestamp = in.getLong();
            byte[] salt = new byte[32];
            in.get(salt);
            int count = in.get();
            byte[] payload = null;
            for (int i = 0; i < count; i++) {
                in.get();
                payload = new byte[in.getShort()];
                in.get(payload);
            }
            int signed = in.position();
            byte[] hmac = new byte[32];
            in.get(hmac);
            byte[] prefix = "SPA_KEY_PREFIX".getBytes(StandardCharsets.US_ASCII);
            byte[] hmacKey = new byte[32];
            System.arraycopy(prefix, 0, hmacKey, 0, 10);
            System.arraycopy(salt, 0, hmacKey, 10, 22);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
            mac.update(packet.getData(), 0, signed);
            byte[] aesKey = new byte[16];
            System.arraycopy(prefix, 0, aesKey, 0, 8);
            System.arraycopy(salt, 0, aesKey, 8, 8);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(salt, 16, 16));
            valid = version == 1 && hmacAlgo == 1 && cryptAlgo == 2
                    && Math.abs(System.currentTimeMillis() / 1000 - timestamp) < 300
                    && MessageDigest.isEqual(mac.doFinal(), hmac)
                    && Arrays.equals(aes.doFinal(payload), new byte[]{1});
        } catch (Exception ignored) {
        }
        if (valid) validKnocks++;
        else invalidKnocks++;
        print("knock from " + packet.getAddress().getHostAddress() + ": " + (valid ? "valid" : "invalid"));
    }

    // ---------------------------------------------------------------- XML-RPC

    static final Pattern METHOD = Pattern.compile("<methodName>(.*?)</methodName>", Pattern.DOTALL);
    static final Pattern MEMBER = Pattern.compile(
            "<member>\\s*<name>(.*?)</name>\\s*<value>\\s*<(\\w+)>(.*?)</\\2>", Pattern.DOTALL);

    static String member(String name, String value) {
        return "<member><name>" + name + "</name><value><string>" + escape(value) + "</string></value></member>\n";
    }

    static String array(String name, String... items) {
        StringBuilder xml = new StringBuilder("<member><name>" + name + "</name><value><array><data>");
        for (String item : items) xml.append("<value><string>").append(escape(item)).append("</string></value>");
        return xml.append("</data></array></value></member>\n").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String response(String members) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<methodResponse><params><param><value><struct>\n"
                + members + "</struct></value></param></params></methodResponse>";
    }

    static String fault(String code, String message) {
        return response(member("faultCode", code) + member("faultString", message));
    }

    static String ok(String members) {
        return response(member("faultCode", "0") + members);
    }

    /** IPv4 travels as a decimal number with the first octet in the low byte. */
    static String ip(String dotted) {
        if (dotted.contains(":")) return dotted;
        String[] octets = dotted.split("\\.");
        long value = 0;
        for (int i = 3; i >= 0; i--) value = (value << 8) | Long.parseLong(octets[i]);
        return Long.toString(value);
    }

    /** A request that is not well-formed XML is refused, as an XML-RPC server's parser refuses it. */
    static boolean wellFormed(String body) {
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new java.io.StringReader(body)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    String answer(String body, String cookie) {
        Matcher method = METHOD.matcher(body);
        if (!method.find() || !wellFormed(body)) return fault("-1", "请求格式错误");
        Map<String, String> in = new LinkedHashMap<>();
        Matcher m = MEMBER.matcher(body);
        while (m.find()) {
            String value = m.group(3).trim();
            if (m.group(2).equals("base64")) {
                value = new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
            }
            value = value.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
            in.put(m.group(1), value);
        }
        String sessionId = in.getOrDefault("sessionid", "");
        if (sessionId.isEmpty() && cookie != null && cookie.startsWith("_SessionId_=")) {
            sessionId = cookie.substring("_SessionId_=".length()).trim();
        }
        Session session = sessions.get(sessionId);
        String name = method.group(1).trim();
        print(name + " " + in.keySet());
        switch (name) {
            case "ssl_user_auth_request":
                return auth(in, session);
            case "ssl_update_request":
                return ok(member("needupdate", get("needupdate")) + member("version", get("update_version"))
                        + member("url", get("update_url")) + member("service_type", get("service_type")));
            case "ssl_user_quit_request":
                if (session != null) sessions.remove(sessionId);
                print("session ended: " + (session != null));
                return ok("");
        }
        if (session == null || (!session.authenticated && !name.equals("ssl_sms_send_request"))) {
            return fault("2", "会话无效，请重新登录");
        }
        switch (name) {
            case "ssl_sms_send_request":
                session.smsCode = String.format("%06d", random.nextInt(1_000_000));
                lastSmsCode = session.smsCode;
                // Unlike a real gateway, no SMS is sent to the telephone. The code is only logged
                // and kept in lastSmsCode, so a test can read it back.
                print("SMS to " + get("telephone") + ": code " + session.smsCode);
                return ok("");
            case "ssl_change_password_request":
                if (!get("user." + session.user).equals(in.get("oldpassword"))) return fault("3", "原密码错误");
                settings.setProperty("user." + session.user, in.getOrDefault("newpassword", ""));
                print("password of " + session.user + " changed");
                return ok("");
            case "ssl_net_cfg_request":
                return netConfig();
            case "ssl_change_cipher_request":
                return cipher(session);
            case "ssl_ztna_scan_report":
                lastReport = in;
                print("posture report: " + in);
                for (String rule : list("report.refuse")) {
                    String[] pair = rule.split("=", -1);
                    if (pair[1].equals(in.get(pair[0]))) return fault("6", "终端不合规：" + pair[0]);
                }
                return ok(member("next_report", get("next_report")));
            case "ssl_ztna_acl_request":
                StringBuilder acl = new StringBuilder();
                List<String> entries = list("acl");
                if (entries.isEmpty()) return fault("7", "没有可访问的资源");
                for (int i = 0; i < entries.size(); i++) acl.append(member(Integer.toString(i), entries.get(i).replace(';', ',')));
                return ok(acl.toString());
            default:
                return fault("-1", "未知的请求 " + name);
        }
    }

    private String auth(Map<String, String> in, Session session) {
        String type = in.getOrDefault("authtype", "");
        String service = member("service_type", get("service_type"));
        switch (type) {
            case "1":
                return ok(member("nextauth", get("auth")) + service);
            case "3": {
                String user = in.getOrDefault("username", "");
                if (user.isEmpty() || !get("user." + user).equals(in.get("password"))) {
                    return fault("1", "用户名或密码错误");
                }
                return login(user, service + member("canchangepwd", get("canchangepwd"))
                        + member("telephone", get("telephone"))
                        + member("pwdexpire", list("pwdexpire").contains(user) ? "1" : "0")
                        + member("firstlogin", list("firstlogin").contains(user) ? "1" : "0"));
            }
            case "4":
                if (!list("secids").contains(in.getOrDefault("id", ""))) return fault("4", "安全ID错误");
                return login(in.get("id"), service);
            case "5":
                if (session == null || session.smsCode == null || !session.smsCode.equals(in.get("authcode"))) {
                    return fault("5", "验证码错误");
                }
                session.authenticated = true;
                session.smsCode = null;
                return ok(member("nextauth", "0") + service + member("canchangepwd", get("canchangepwd"))
                        + member("telephone", get("telephone")));
            default:
                return fault("-1", "不支持的认证方式 " + type);
        }
    }

    private String login(String user, String members) {
        Session session = new Session();
        session.user = user;
        String next = get("next");
        session.authenticated = next.equals("0");
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(id, session);
        print(user + " logged in, next " + next);
        return ok(member("sessionid", id) + member("nextauth", next) + members);
    }

    private String netConfig() {
        StringBuilder members = new StringBuilder(array("netconfig",
                ip(get("net.address")), ip(get("net.sub")), ip(get("net.dns")), ip(get("net.wins"))));
        List<String> routes = list("routes");
        for (int i = 0; i < routes.size(); i++) {
            String[] route = routes.get(i).split("/");
            members.append(array(Integer.toString(i), ip(route[0]), ip(route[1]), "1"));
        }
        return ok(members.toString());
    }

    // ---------------------------------------------------------------- tunnel

    private String cipher(Session session) {
        Tunnel t = new Tunnel();
        t.spi = random.nextInt() & 0xFFFFFFFFL;
        t.peer = random.nextInt() & 0xFFFFFFFFL;
        t.encrypto = Integer.parseInt(get("encypto"));
        t.keyLength = Integer.parseInt(get("encypto_key_len"));
        t.block = t.encrypto == 12 ? 16 : 8;
        t.ivLength = t.block;
        t.hash = Integer.parseInt(get("hash"));
        t.hashKeyLength = t.hash == 2 ? 16 : 20;
        t.key = new byte[2 * t.keyLength + 2 * t.hashKeyLength];
        random.nextBytes(t.key);
        session.tunnel = t;
        // The app reads the timeout as the decimal values of its four bytes, low byte first.
        long timeout = Long.parseLong(get("keepalive_timeout")) << 24;
        return ok(member("spi_s", Long.toString(t.spi)) + member("peer_c", Long.toString(t.peer))
                + member("keepalive_timeout", Long.toString(timeout)) + member("compress", "0")
                + member("encypto", Integer.toString(t.encrypto)) + member("encypto_block_len", Integer.toString(t.block))
                + member("encypto_iv_len", Integer.toString(t.ivLength)) + member("encypto_key_len", Integer.toString(t.keyLength))
                + member("hash", Integer.toString(t.hash)) + member("hash_key_len", Integer.toString(t.hashKeyLength))
                + member("key", Base64.getEncoder().encodeToString(t.key)) + member("username", session.user));
    }

    static byte[] le32(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** Answers keepalives, and ICMP echo requests that arrive in ESP packets. */
    void tunnel(DatagramSocket socket, DatagramPacket packet) throws Exception {
        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
        Tunnel t = null;
        for (Session session : sessions.values()) {
            if (session.tunnel != null && Arrays.equals(Arrays.copyOf(data, 4), le32(session.tunnel.spi))) t = session.tunnel;
        }
        if (t == null) {
            print("tunnel: unknown SPI");
            return;
        }
        if (data.length == 8) {
            byte[] reply = Arrays.copyOf(le32(t.peer), 8);
            socket.send(new DatagramPacket(reply, 8, packet.getSocketAddress()));
            print("tunnel: keepalive answered");
            return;
        }
        byte[] signed = Arrays.copyOf(data, data.length - 12);
        byte[] icv = Arrays.copyOfRange(data, data.length - 12, data.length);
        if (!MessageDigest.isEqual(Arrays.copyOf(hmac(t, 2 * t.keyLength, signed), 12), icv)) {
            print("tunnel: bad ICV, dropped");
            return;
        }
        byte[] plain = crypt(t, Cipher.DECRYPT_MODE, Arrays.copyOfRange(signed, 8, signed.length));
        int padding = plain[plain.length - 2] & 0xFF;
        byte[] ip = Arrays.copyOfRange(plain, t.ivLength, plain.length - 2 - padding);
        print("tunnel: packet of " + ip.length + " bytes, protocol " + (ip[9] & 0xFF));
        if ((ip[0] >> 4) != 4 || ip[9] != 1 || ip[(ip[0] & 0x0F) * 4] != 8) return;
        byte[] reply = wrap(t, echoReply(ip));
        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        print("tunnel: echo reply sent");
    }

    /** The echo reply to an IPv4 echo request: addresses swapped, type 0, checksums anew. */
    static byte[] echoReply(byte[] request) {
        byte[] ip = request.clone();
        int header = (ip[0] & 0x0F) * 4;
        for (int i = 0; i < 4; i++) {
            byte b = ip[12 + i];
            ip[12 + i] = ip[16 + i];
            ip[16 + i] = b;
        }
        ip[header] = 0;
        ip[header + 2] = ip[header + 3] = 0;
        int sum = checksum(ip, header, ip.length - header);
        ip[header + 2] = (byte) (sum >> 8);
        ip[header + 3] = (byte) sum;
        ip[10] = ip[11] = 0;
        sum = checksum(ip, 0, header);
        ip[10] = (byte) (sum >> 8);
        ip[11] = (byte) sum;
        return ip;
    }

    static int checksum(byte[] data, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            int high = data[offset + i] & 0xFF;
            int low = i + 1 < length ? data[offset + i + 1] & 0xFF : 0;
            sum += (high << 8) | low;
        }
        while ((sum >> 16) != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    /** Encapsulates a packet for the app with the keys of the gateway's direction. */
    static byte[] wrap(Tunnel t, byte[] ip) throws Exception {
        int padding = t.block - (ip.length + t.ivLength + 2) % t.block;
        byte[] plain = new byte[t.ivLength + ip.length + padding + 2];
        System.arraycopy(ip, 0, plain, t.ivLength, ip.length);
        plain[plain.length - 2] = (byte) padding;
        plain[plain.length - 1] = 4;
        byte[] encrypted = crypt(t, Cipher.ENCRYPT_MODE, plain);
        byte[] packet = new byte[8 + encrypted.length + 12];
        System.arraycopy(le32(t.peer), 0, packet, 0, 4);
        ByteBuffer.wrap(packet, 4, 4).putInt(++t.sequence);
        System.arraycopy(encrypted, 0, packet, 8, encrypted.length);
        byte[] icv = hmac(t, 2 * t.keyLength + t.hashKeyLength, Arrays.copyOf(packet, 8 + encrypted.length));
        System.arraycopy(icv, 0, packet, 8 + encrypted.length, 12);
        return packet;
    }

    /** The app encrypts with the first key and decrypts with the second; the gateway the reverse. */
    static byte[] crypt(Tunnel t, int mode, byte[] input) throws Exception {
        String algorithm = t.encrypto == 12 ? "AES" : t.encrypto == 3 ? "DESede" : "DES";
        int offset = mode == Cipher.DECRYPT_MODE ? 0 : t.keyLength;
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(t.key, offset, t.keyLength, algorithm), new IvParameterSpec(new byte[t.ivLength]));
        return cipher.doFinal(input);
    }

    static byte[] hmac(Tunnel t, int offset, byte[] input) throws Exception {
        String algorithm = t.hash == 2 ? "HmacMD5" : "HmacSHA1";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(t.key, offset, t.hashKeyLength, algorithm));
        return mac.doFinal(input);
    }
}
