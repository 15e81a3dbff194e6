/*
 * Each started server holds one handler with the key's state: the certificate store loaded without
 * a password, the container aliases sorted once at construction, the store reopened with the PIN
 * by SOF_Login, and the PIN retry counter. handle reads the body, parses the JSON after its first
 * '=', and passes it to call, which dispatches on "function". Any exception becomes FAIL, and
 * every reply is HTTP 200 with errorCode added. SOF_SignData works only between a successful
 * SOF_Login and SOF_Logout, because it needs keys and pin. A wrong PIN lowers triesLeft, and at
 * zero further logins fail. A good PIN resets the count, and restarting the server builds a new
 * handler with all state fresh.
 */
package ukey;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in, not the vendor's software: it replaces the local UKey service at
 * http://127.0.0.1:51235/alpha and the USB key that service drives. It takes POST /alpha with the
 * text/plain body json=&lt;JSON&gt; that mTokenPlugin sends and answers each "function" with a JSON
 * object: errorCode (0 on success) and the field that TokenPlugin reads.
 * The key is a soft token: a PKCS12 file whose password is the user PIN. Each key entry is a
 * container, listed sorted by alias, and the entry's certificate is its signature certificate.
 * SM2/SM3 are not rebuilt: SOF_SignData signs with SHA256withECDSA or SHA256withRSA by key type.
 *
 * Arguments: token.p12 deviceName serialNumber. Started with none, no key is inserted.
 */
public class UKeyService implements HttpHandler {

    static final int FAIL = 0x0A000001;
    static final int BAD_CERT = 184549889;
    public static final int MAX_TRIES = 10;

    private final ObjectMapper mapper = new ObjectMapper();
    private File tokenFile;
    private String deviceName;
    private String serialNumber;
    private KeyStore token;                               // 证书部分，无需PIN即可读取
    private final List<String> containers = new ArrayList<>();
    private KeyStore keys;                                // 登录后以PIN打开，注销后为null
    private char[] pin;
    private int triesLeft = MAX_TRIES;

    public UKeyService(String... args) throws Exception {
        if (args.length == 0) {
            return;
        }
        tokenFile = new File(args[0]);
        deviceName = args[1];
        serialNumber = args[2];
        token = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(tokenFile)) {
            token.load(in, null);
        }
        for (String alias : Collections.list(token.aliases())) {
            if (token.isKeyEntry(alias)) {
                containers.add(alias);
            }
        }
        Collections.sort(containers);
    }

    /** Listens on 127.0.0.1:51235; stop the returned server to take the key out. */
    public static HttpServer start(String... args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 51235), 0);
        server.createContext("/alpha", new UKeyService(args));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("UKey service stand-in on http://127.0.0.1:51235/alpha, "
                + (args.length == 0 ? "no key inserted" : "key " + args[0]));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonNode request = mapper.readTree(body.substring(body.indexOf('=') + 1));
        ObjectNode reply = mapper.createObjectNode();
        int code;
        try {
            code = call(request, reply);
        } catch (Exception e) {
            code = FAIL;
        }
        reply.put("errorCode", code);
        byte[] out = mapper.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private int call(JsonNode request, ObjectNode reply) throws Exception {
        String container = request.path("containerName").asText();
        int type = request.path("type").asInt();
        switch (request.path("function").asText()) {
            case "SOF_LoadLibrary":
                return request.path("linuxSOName").asText().isEmpty() ? FAIL : 0;
            case "SOF_EnumDevice":
                if (token == null) {
                    return FAIL;
                }
                reply.put("array", deviceName);
                return 0;
            case "SOF_GetDeviceInstance":
                return token != null && deviceName.equals(request.path("deviceName").asText()) ? 0 : FAIL;
            case "SOF_EnumCertContiner":
                reply.put("containerName", String.join("||", containers));
                return 0;
            case "SOF_GetUserList":
                List<String> names = new ArrayList<>();
                for (String each : containers) {
                    names.add(commonName(certificate(each)));
                }
                reply.put("array", String.join("||", names));
                return 0;
            case "SOF_ExportUserCert":
                // 软令牌只有签名证书(keySpec 1)，没有加密证书
                if (request.path("keySpec").asInt() != 1 || !containers.contains(container)) {
                    return FAIL;
                }
                reply.put("cert", Base64.getEncoder().encodeToString(certificate(container).getEncoded()));
                return 0;
            case "SOF_Login":
                if (triesLeft == 0) {
                    return FAIL;
                }
                char[] given = request.path("passWd").asText().toCharArray();
                try {
                    keys = KeyStore.getInstance(tokenFile, given);
                } catch (IOException e) {
                    triesLeft--;
                    return FAIL;
                }
                pin = given;
                triesLeft = MAX_TRIES;
                return 0;
            case "SOF_GetPinRetryCount":
                reply.put("retryCount", triesLeft);
                return 0;
            case "SOF_Logout":
            case "SOF_LogOut":
                keys = null;
                return 0;
            case "SOF_SetDigestMethod":
                int digestMethod = request.path("digestMethod").asInt();
                return digestMethod == 1 || digestMethod == 4 ? 0 : FAIL;
            case "SOF_SetUserID":
                // 只检查是否收到用户ID；软令牌不做SM2，不使用它
                return request.path("userID").asText().isEmpty() ? FAIL : 0;
            case "SOF_SignData":
                if (keys == null || !containers.contains(container)) {
                    return FAIL;
                }
                PrivateKey key = (PrivateKey) keys.getKey(container, pin);
                Signature signature = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA");
                signature.initSign(key);
                signature.update(Base64.getDecoder().decode(request.path("inData").asText()));
                reply.put("signed", Base64.getEncoder().encodeToString(signature.sign()));
                return 0;
            case "SOF_GetCertInfo":
                X509Certificate cert;
                try {
                    byte[] der = Base64.getDecoder().decode(request.path("base64EncodeCert").asText());
                    cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
                } catch (IllegalArgumentException | CertificateException e) {
                    return BAD_CERT;
                }
                String info = certInfo(cert, type);
                if (info == null) {
                    return FAIL;
                }
                reply.put("info", info);
                return 0;
            case "SOF_GetDeviceInfo":
                if (type != 520) {          // SGD_DEVICE_SERIAL_NUMBER
                    return FAIL;
                }
                reply.put("info", serialNumber);
                return 0;
            default:
                return FAIL;
        }
    }

    private X509Certificate certificate(String container) throws Exception {
        return (X509Certificate) token.getCertificate(container);
    }

    private static String certInfo(X509Certificate cert, int type) throws Exception {
        switch (type) {
            case 2:
                return cert.getSerialNumber().toString(16);
            case 7:
                return cert.getSubjectX500Principal().getName();
            case 49:
                return commonName(cert);
            case 16:
                return time(cert.getNotBefore());
            case 6:
                return time(cert.getNotAfter());
            default:
                return null;
        }
    }

    public static String commonName(X509Certificate cert) throws Exception {
        for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
            if (rdn.getType().equalsIgnoreCase("CN")) {
                return rdn.getValue().toString();
            }
        }
        return "";
    }

    public static String time(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
