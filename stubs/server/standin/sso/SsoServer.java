package standin.sso;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SSO servers the KZT SDK calls (gateway tenant list, auth centre with password,
 * SMS and FIDO UAF sign-in, tickets, forgotten password) and for the certificate centre (CDS) the
 * SMF engine stand-in calls. All of them answer at one address on 127.0.0.1, and the gateway's
 * domain list points every centre back at it. Accounts live in memory; SMS codes are not sent
 * anywhere, {@link #lastSmsCode} tells them. Tickets are kept until a service (the VPN gateway)
 * checks one, which it can do once.
 * Answers: {"code":"0","result":...} or {"code":..., "error":...}, as the SDK parses them; the
 * certificate centre's codes are the SMF engine's.
 */
public class SsoServer {
    public static final String WRONG_PASSWORD = "010001001001";
    public static final String WRONG_CODE = "010001001002";
    public static final String NO_SESSION = "010001004003";
    public static final String NO_TICKET = "010001004004";
    private static final int CERT_ISSUED = 2000;
    private static final int CERT_REVOKED = 2006;
    private static final long YEAR = 365L * 24 * 3600 * 1000;
    private static final AlgorithmIdentifier SM3_SM2 = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private static final int TAG_UAFV1_REG_ASSERTION = 0x3E01;
    private static final int TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
    private static final int TAG_UAFV1_KRD = 0x3E03;
    private static final int TAG_UAFV1_SIGNED_DATA = 0x3E04;
    private static final int TAG_SIGNATURE = 0x2E06;
    private static final int TAG_ATTESTATION_BASIC_FULL = 0x3E07;
    private static final int TAG_KEYID = 0x2E09;
    private static final int TAG_FINAL_CHALLENGE = 0x2E0A;
    private static final int TAG_PUB_KEY = 0x2E0C;

    private static final class Account {
        final String name;
        final String mobile;
        String passwordSha256;

        Account(String name, String mobile, String password) {
            this.name = name;
            this.mobile = mobile;
            this.passwordSha256 = sha256(password);
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private final Map<String, String> cdsTokens = new ConcurrentHashMap<>();
    private final Map<String, Certificate> certs = new ConcurrentHashMap<>();
    private final Map<String, Integer> certStates = new ConcurrentHashMap<>();
    private KeyPair ca;
    private long serial = System.currentTimeMillis();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> fidoKeyOwners = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> fidoKeys = new ConcurrentHashMap<>();

    public SsoServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts on the port (0: any free one) and returns the running server.
     */
    public static SsoServer start(int port) throws IOException {
        SsoServer sso = new SsoServer(port);
        sso.server.start();
        return sso;
    }

    private static SsoServer shared;

    /**
     * The one server of this run, as the start command and the launched app use it: started once on
     * -Dstub.sso.port (default 18443, a free port when that is taken), with the accounts of
     * -Dstub.sso.accounts ("name:mobile:password,..."); the setting koal.gateway is pointed at it.
     */
    public static synchronized SsoServer shared() {
        if (shared == null) {
            try {
                try {
                    shared = start(Integer.getInteger("stub.sso.port", 18443));
                } catch (java.net.BindException taken) {
                    shared = start(0);
                }
            } catch (IOException e) {
                throw new IllegalStateException("sso server", e);
            }
            for (String account : System.getProperty("stub.sso.accounts", "").split(",")) {
                String[] fields = account.split(":");
                if (fields.length == 3) {
                    shared.addAccount(fields[0], fields[1], fields[2]);
                }
            }
        }
        System.setProperty("koal.gateway", shared.url());
        return shared;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The gateway address, as the koal.gateway setting takes it.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void addAccount(String name, String mobile, String password) {
        accounts.put(name, new Account(name, mobile, password));
    }

    public String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject body = readBody(exchange);
        JsonObject answer;
        try {
            answer = route(path, body);
        } catch (RuntimeException e) {
            answer = fail("400", "bad request: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        // no kept-alive connections: the clients of earlier tests would find them closed
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject route(String path, JsonObject body) {
        String base = url().substring(0, url().length() - 1);
        if (path.equals("/tenant-mgmt/v5/tenant/mgmt/domain/link/all/list")) {
            JsonArray tenants = new JsonArray();
            // auth, identity, strategy, cert, CDS certificate and risk centres and the gateway policy: all here
            for (int type : new int[]{100, 300, 400, 600, 700, 900, 2000}) {
                JsonObject tenant = new JsonObject();
                tenant.addProperty("tenantId", "1");
                tenant.addProperty("domainType", type);
                tenant.addProperty("domain", base);
                tenants.add(tenant);
            }
            JsonObject result = new JsonObject();
            result.add("tenants", tenants);
            return ok(result);
        }
        if (path.startsWith("/cds/")) {
            try {
                return cds(path.substring("/cds/".length()), body);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        String auth = "/authn-api/";
        if (!path.startsWith(auth)) {
            return fail("404", "no such service: " + path);
        }
        String api = path.substring(auth.length());
        JsonObject data = body.has("data") ? body.getAsJsonObject("data") : body;
        switch (api) {
            case "v5/authn/sdk/init":
                return ok(initResult());
            case "v5/authn/sdk/login":
            case "v5/authn/sdk/v2/login":
                return login(body);
            case "v5/authn/sdk/ticket": {
                String account = sessions.get(text(body, "sessionId"));
                if (account == null) {
                    return fail(NO_SESSION, "会话不存在");
                }
                JsonObject ticket = new JsonObject();
                ticket.addProperty("ticket", "ST-" + UUID.randomUUID());
                tickets.put(ticket.get("ticket").getAsString(), account);
                ticket.addProperty("expireIn", 300);
                return ok(ticket);
            }
            case "v5/authn/ticket/validate": {
                String account = tickets.remove(text(body, "ticket"));
                if (account == null) {
                    return fail(NO_TICKET, "票据无效");
                }
                JsonObject user = new JsonObject();
                user.addProperty("userName", account);
                return ok(user);
            }
            case "v5/authn/sdk/logout":
                return sessions.remove(text(body, "sessionId")) == null ? fail(NO_SESSION, "会话不存在") : ok(null);
            case "v5/authn/sdk/session/renew": {
                String account = sessions.get(text(data, "sessionId"));
                return account == null ? fail(NO_SESSION, "会话不存在") : ok(session(text(data, "sessionId"), account));
            }
            case "v5/authn/sdk/mobileCode/send":
            case "v5/forgetPassword/verificationCode/send":
                return sendCode(text(data, "mobile"));
            case "v5/forgetPassword/verificationCode/restPassword": {
                String mobile = text(data, "mobile");
                Account account = byMobile(mobile);
                if (account == null || !text(data, "verifyCode").equals(smsCodes.remove(mobile))) {
                    return fail(WRONG_CODE, "验证码错误");
                }
                account.passwordSha256 = text(data, "newPwd");
                return ok(null);
            }
            case "v5/fido/public/authRequest":
                return ok(uafRequest("Auth", ""));
            case "v5/fido/public/regResponse":
                return fidoRegister(body);
            default:
                if (api.startsWith("v5/fido/public/regRequest/")) {
                    String name = api.substring("v5/fido/public/regRequest/".length());
                    return accounts.containsKey(name) ? ok(uafRequest("Reg", name)) : fail("404", "用户不存在");
                }
                return fail("404", "no such api: " + api);
        }
    }

    /**
     * Password by SHA-256 (the SDK's "encrypt" config), SMS code, or a FIDO UAF assertion signed
     * with a registered key.
     */
    private JsonObject login(JsonObject body) {
        String type = text(body, "authnType");
        if ("pwd".equals(type)) {
            JsonObject pwd = body.getAsJsonObject("pwd");
            Account account = accounts.get(text(pwd, "userName"));
            if (account == null || !account.passwordSha256.equals(text(pwd, "passWord"))) {
                return fail(WRONG_PASSWORD, "用户名或密码错误");
            }
            return signIn(account.name);
        }
        if ("mobile_code".equals(type)) {
            JsonObject sms = body.getAsJsonObject("mobileCode");
            String mobile = text(sms, "mobile");
            Account account = byMobile(mobile);
            if (account == null || !text(sms, "code").equals(smsCodes.remove(mobile))) {
                return fail(WRONG_CODE, "验证码错误");
            }
            return signIn(account.name);
        }
        if ("fido_uaf".equals(type)) {
            JsonObject response = body.getAsJsonObject("fidoUaf").getAsJsonObject("authenticationResponse");
            byte[] assertion = uafAssertion(response);
            ByteBuffer outer = tlv(assertion, TAG_UAFV1_AUTH_ASSERTION);
            byte[] signed = value(tlv(copy(outer), TAG_UAFV1_SIGNED_DATA));
            ByteBuffer rest = ByteBuffer.wrap(copy(outer));
            skip(rest);
            byte[] signature = value(find(rest, TAG_SIGNATURE));
            String keyId = new String(value(find(ByteBuffer.wrap(signed), TAG_KEYID)), StandardCharsets.UTF_8);
            PublicKey key = fidoKeys.get(keyId);
            if (key == null || !challengeIssued(signed) || !verify(key, signed, signature)) {
                return fail("010001005001", "FIDO认证失败");
            }
            return signIn(fidoKeyOwners.get(keyId));
        }
        return fail("010001001000", "不支持的认证方式: " + type);
    }

    private JsonObject fidoRegister(JsonObject body) {
        String owner = body.getAsJsonObject("header").get("serverData").getAsString();
        byte[] assertion = uafAssertion(body);
        ByteBuffer krdAndAttestation = tlv(assertion, TAG_UAFV1_REG_ASSERTION);
        byte[] krd = value(find(krdAndAttestation, TAG_UAFV1_KRD));
        // The signature in this tag is checked with the public key from the key registration data,
        // and any attestation certificate in the tag is ignored. A FIDO UAF server checks a Basic
        // Full attestation against the attestation certificate that the same tag carries.
        byte[] attestation = value(find(krdAndAttestation, TAG_ATTESTATION_BASIC_FULL));
        byte[] signature = value(find(ByteBuffer.wrap(attestation), TAG_SIGNATURE));
        String keyId = new String(value(find(ByteBuffer.wrap(krd), TAG_KEYID)), StandardCharsets.UTF_8);
        byte[] publicKey = Base64.getUrlDecoder().decode(value(find(ByteBuffer.wrap(krd), TAG_PUB_KEY)));
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            if (!accounts.containsKey(owner) || !challengeIssued(krd) || !verify(key, krd, signature)) {
                return fail("010001005002", "FIDO注册失败");
            }
            fidoKeys.put(keyId, key);
            fidoKeyOwners.put(keyId, owner);
            return ok(null);
        } catch (Exception e) {
            return fail("010001005002", "FIDO注册失败: " + e);
        }
    }

    private JsonObject uafRequest(String op, String serverData) {
        String challenge = UUID.randomUUID().toString().replace("-", "");
        challenges.put(challenge, op);
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("appID", "onetalk");
        header.addProperty("serverData", serverData);
        JsonObject request = new JsonObject();
        request.add("header", header);
        request.addProperty("challenge", challenge);
        return request;
    }

    /**
     * The final challenge (Base64 of {"appID", "challenge"}) names a challenge this server issued;
     * each is good once.
     */
    private boolean challengeIssued(byte[] content) {
        // Only the challenge is matched and used up here. The appID in the final challenge is not
        // compared, and neither is the operation the challenge was issued for, so a "Reg"
        // challenge also passes an authentication. The FIDO UAF protocol has the server check that
        // the final challenge's appID matches its own.
        String finalChallenge = new String(Base64.getUrlDecoder().decode(
                value(find(ByteBuffer.wrap(content), TAG_FINAL_CHALLENGE))), StandardCharsets.UTF_8);
        String challenge = JsonParser.parseString(finalChallenge).getAsJsonObject().get("challenge").getAsString();
        return challenges.remove(challenge) != null;
    }

    private static byte[] uafAssertion(JsonObject response) {
        String text = response.getAsJsonObject("assertion").get("assertion").getAsString();
        return Base64.getUrlDecoder().decode(text);
    }

    // TLV of the SDK: four-byte big-endian tag and length
    private static ByteBuffer tlv(byte[] data, int tag) {
        return ByteBuffer.wrap(value(find(ByteBuffer.wrap(data), tag)));
    }

    private static ByteBuffer find(ByteBuffer buffer, int tag) {
        while (buffer.remaining() >= 8) {
            int found = buffer.getInt();
            int length = buffer.getInt();
            if (found == tag) {
                ByteBuffer value = buffer.slice();
                value.limit(length);
                return value;
            }
            buffer.position(buffer.position() + length);
        }
        throw new IllegalArgumentException("missing tag " + Integer.toHexString(tag));
    }

    private static void skip(ByteBuffer buffer) {
        buffer.getInt();
        int length = buffer.getInt();
        buffer.position(buffer.position() + length);
    }

    private static byte[] value(ByteBuffer buffer) {
        return copy(buffer);
    }

    private static byte[] copy(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The certificate centre: "auth" signs a user in by the SMS code of their mobile (authType 2)
     * and answers a token; with it "enroll" has the test CA sign the SM2 request (csr) for the
     * user, "delay" renews the user's certificate for a year, "revoke" revokes it, "unlock" allows
     * a PIN reset, and "state" tells its state (0 none, 2000 issued, 2006 revoked).
     */
    private synchronized JsonObject cds(String op, JsonObject body) throws Exception {
        if (op.equals("auth")) {
            String mobile = text(body, "userId");
            Account account = byMobile(mobile);
            if (account == null || !"2".equals(text(body, "authType")) || !text(body, "password").equals(smsCodes.remove(mobile))) {
                return fail("-333700009", "用户认证失败");
            }
            JsonObject token = new JsonObject();
            token.addProperty("token", UUID.randomUUID().toString());
            cdsTokens.put(token.get("token").getAsString(), account.name);
            return ok(token);
        }
        String user = cdsTokens.get(text(body, "token"));
        if (user == null) {
            return fail("-10026", "用户没有认证");
        }
        int state = certStates.getOrDefault(user, 0);
        JsonObject result = new JsonObject();
        if (op.equals("state")) {
            result.addProperty("status", state);
            return ok(result);
        } else if (op.equals("enroll")) {
            CertificationRequest request = CertificationRequest.getInstance(Base64.getDecoder().decode(text(body, "csr")));
            CertificationRequestInfo info = request.getCertificationRequestInfo();
            Signature verifier = Signature.getInstance("SM3withSM2", BC);
            verifier.initVerify(KeyFactory.getInstance("EC", BC).generatePublic(
                    new X509EncodedKeySpec(info.getSubjectPublicKeyInfo().getEncoded())));
            verifier.update(info.getEncoded());
            if (!verifier.verify(request.getSignature().getOctets())) {
                return fail("-20002", "证书请求的签名不对");
            }
            return issue(user, info.getSubjectPublicKeyInfo(), new Date(System.currentTimeMillis() + YEAR));
        } else if (state != CERT_ISSUED) {
            return fail("-333700100", "证书状态异常");
        } else if (op.equals("delay")) {
            Certificate cert = certs.get(user);
            return issue(user, cert.getSubjectPublicKeyInfo(), new Date(cert.getEndDate().getDate().getTime() + YEAR));
        } else if (op.equals("revoke")) {
            certStates.put(user, CERT_REVOKED);
        } else if (!op.equals("unlock")) {
            return fail("404", "no such api: " + op);
        }
        return ok(null);
    }

    /** The test CA (an SM2 key made at first use) signs a certificate of the key for the user. */
    private JsonObject issue(String user, SubjectPublicKeyInfo key, Date notAfter) throws Exception {
        if (ca == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            ca = generator.generateKeyPair();
        }
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(++serial));
        tbs.setIssuer(new X500Name("CN=Test CA"));
        tbs.setSubject(new X500Name("CN=" + user));
        tbs.setStartDate(new Time(new Date()));
        tbs.setEndDate(new Time(notAfter));
        tbs.setSubjectPublicKeyInfo(key);
        tbs.setSignature(SM3_SM2);
        TBSCertificate content = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SM3withSM2", BC);
        signer.initSign(ca.getPrivate());
        signer.update(content.getEncoded());
        Certificate cert = Certificate.getInstance(new DERSequence(new ASN1Encodable[]{content, SM3_SM2, new DERBitString(signer.sign())}));
        certs.put(user, cert);
        certStates.put(user, CERT_ISSUED);
        JsonObject result = new JsonObject();
        result.addProperty("cert", Base64.getEncoder().encodeToString(cert.getEncoded()));
        return ok(result);
    }

    private JsonObject sendCode(String mobile) {
        if (byMobile(mobile) == null) {
            return fail("010001002001", "手机号未注册");
        }
        smsCodes.put(mobile, String.format("%06d", (int) (Math.random() * 1000000)));
        return ok(null);
    }

    private Account byMobile(String mobile) {
        for (Account account : accounts.values()) {
            if (account.mobile.equals(mobile)) {
                return account;
            }
        }
        return null;
    }

    private JsonObject initResult() {
        JsonObject pwd = new JsonObject();
        pwd.addProperty("authnType", "pwd");
        pwd.addProperty("enabled", true);
        pwd.addProperty("encrypt", true);
        pwd.addProperty("algorithm", "SHA-256");
        JsonObject sms = new JsonObject();
        sms.addProperty("authnType", "mobile_code");
        sms.addProperty("enabled", true);
        JsonObject configs = new JsonObject();
        configs.add("pwd", pwd);
        configs.add("mobile_code", sms);
        JsonArray types = new JsonArray();
        types.add("pwd");
        types.add("mobile_code");
        types.add("fido_uaf");
        JsonObject result = new JsonObject();
        result.addProperty("authnContextId", UUID.randomUUID().toString());
        result.add("nextAuthTypes", types);
        result.add("nextAuthTypeConfigMap", configs);
        return result;
    }

    private JsonObject signIn(String account) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, account);
        return ok(session(sessionId, account));
    }

    private static JsonObject session(String sessionId, String account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account);
        user.addProperty("userName", account);
        JsonObject result = new JsonObject();
        result.addProperty("sessionId", sessionId);
        result.addProperty("expireIn", 1800);
        result.add("userInfo", user);
        return result;
    }

    private static JsonObject ok(JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "0");
        answer.add("result", result == null ? new JsonObject() : result);
        return answer;
    }

    private static JsonObject fail(String code, String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("error", error);
        return answer;
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        String text = out.toString("UTF-8").trim();
        return text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
