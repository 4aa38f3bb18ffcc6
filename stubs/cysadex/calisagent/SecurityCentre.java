/*
 * Runs a test HTTP server on the JDK's com.sun.net.httpserver that answers the agent as its
 * security centre. /login checks stubs/users.properties and issues a single-use artifact bound to
 * the caller's address. /saml checks an optional request signature against the agent certificate
 * and returns a SOAP-wrapped samlp:Response signed with the is key. /app returns a status word, a
 * signed response, or the user's roles one per line.
 */
package cysadex.calisagent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 安全体系中心(IS)的替身（stand-in），不是真正的安全中心
 * 
 * 真正的安全中心是此处无法获得的登录服务器，本程序只为让权控代理的例子和测试能够运行。
 * 基于 JDK 的 com.sun.net.httpserver，一个端口（默认 8090，或第一个参数）：
 * <p> /login?userid=&password= 按 stubs/users.properties 校验用户，为调用方的地址签发一次性的 artifact</p>
 * <p> /saml 接收 AuthAgent 的 SOAP samlp:Request，解析 artifact（每个只能用一次），返回签名的 samlp:Response</p>
 * <p> /app?verb=&Userid=&Password= 应用服务：状态字；密码正确时返回 samlp:Response；不带密码时返回用户的角色，每行一个</p>
 * 密钥库 stubs/keys.p12：agent 为代理的密钥（校验请求的签名），is 为安全中心的密钥（为响应签名）。
 */
public class SecurityCentre {
    private static final String PASSWORD = "changeit";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Properties users = new Properties();

    /**
     * 已签发而未使用的 artifact -> 用户
     */
    private final Map artifacts = Collections.synchronizedMap(new HashMap());

    private final KeyStore keyStore;

    private final HttpServer server;

    public SecurityCentre(int port) throws Exception {
        Reader reader = new InputStreamReader(new FileInputStream(
                "stubs/users.properties"), "UTF-8");
        users.load(reader);
        reader.close();
        keyStore = XMLSignatureManager.loadKeyStore("stubs/keys.p12", PASSWORD);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        SecurityCentre centre = new SecurityCentre(args.length > 0 ? Integer
                .parseInt(args[0]) : 8090);
        System.out.println("替身安全中心: http://127.0.0.1:" + centre.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body = "";
        try {
            Map query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/login")) {
                body = login(query, exchange.getRemoteAddress().getAddress()
                        .getHostAddress());
            } else if (path.equals("/saml")) {
                body = saml(exchange.getRequestBody());
            } else if (path.equals("/app")) {
                body = app(query);
            } else {
                code = 404;
            }
        } catch (Exception e) {
            code = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String login(Map query, String ip) {
        String userid = (String) query.get("userid");
        String password = (String) query.get("password");
        if (password == null || !known(userid, password)) {
            return "ERR_USPW";
        }
        return issue(userid, ip);
    }

    /**
     * 为用户签发一次性的 artifact：userid%%nonce:ip 经协议编码
     */
    String issue(String userid, String ip) {
        byte[] nonce = new byte[8];
        RANDOM.nextBytes(nonce);
        String artifact = scramble(userid + "%%"
                + new BigInteger(1, nonce).toString(36) + ":" + ip);
        artifacts.put(artifact, userid);
        return artifact;
    }

    /**
     * artifact 的编码，即 AuthAgent.DecryptToken 的逆运算
     */
    static String scramble(String token) {
        int i = token.indexOf(':');
        byte[] name = token.substring(0, i).getBytes();
        for (int k = 0; k < name.length; k++) {
            if (name[k] >= 'A' && name[k] <= 'Z' || name[k] >= 'a'
                    && name[k] <= 'z') {
                name[k] ^= 32;
            } else if (name[k] >= '0' && name[k] <= '9') {
                name[k] += name[k] < '5' ? 5 : -5;
            }
        }
        byte[] ip = token.substring(i + 1).getBytes();
        for (int k = 0; k < ip.length; k++) {
            ip[k] = (byte) (ip[k] == '.' ? 't' : ip[k] + 50);
        }
        String msg = new String(name) + ":" + new String(ip);
        int half = msg.length() / 2;
        return msg.length() % 2 == 0 ? msg.substring(half)
                + msg.substring(0, half) : msg.substring(half + 1)
                + msg.charAt(half) + msg.substring(0, half);
    }

    private String saml(InputStream in) throws Exception {
        Element request = (Element) SAMLXMLDAO.parse(new InputSource(in))
                .getElementsByTagNameNS(SAMLXMLDAO.SAMLP, "Request").item(0);
        String userid = null;
        String message = "没有samlp:Request";
        if (request != null) {
            // 签名覆盖整个请求文档，所以把请求单独取出来校验
            Document own = SAMLXMLDAO.parse(new InputSource(new StringReader(
                    SAMLXMLDAO.toXML(request))));
            Node artifact = own.getElementsByTagNameNS("*", "AssertionArtifact")
                    .item(0);
            if (own.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature")
                    .getLength() > 0
                    && !XMLSignatureManager.verify(own, keyStore.getCertificate(
                            "agent").getPublicKey())) {
                message = "saml请求的签名校验失败";
            } else if (artifact != null) {
                userid = (String) artifacts.remove(artifact.getTextContent());
                message = "未知的artifact";
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + response(userid, message) + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private String app(Map query) throws Exception {
        String userid = (String) query.get("Userid");
        String password = (String) query.get("Password");
        if (query.get("verb") == null) {
            return "NO_VERB";
        } else if (!query.get("verb").equals("GET")) {
            return "ERR_VERB";
        } else if (userid == null || userid.equals("")) {
            return "ERR_PARA";
        } else if (!known(userid, password)) {
            return "ERR_USPW";
        } else if ("true".equals(users.getProperty(userid + ".expired"))) {
            return "ERR_EXPI";
        } else if (password != null) {
            return response(users.containsKey(userid + ".dn") ? userid : null, "没有该用户");
        }
        StringBuffer roles = new StringBuffer();
        for (Iterator iter = attributes(userid, "roles").values().iterator(); iter
                .hasNext();) {
            String[] values = (String[]) iter.next();
            for (int i = 0; i < values.length; i++) {
                roles.append(values[i]).append('\n');
            }
        }
        return roles.toString();
    }

    /**
     * 用户是否存在，且给出密码时密码正确
     */
    private boolean known(String userid, String password) {
        String right = users.getProperty(userid + ".password");
        return right != null && (password == null || right.equals(password));
    }

    /**
     * 用户在一个命名空间下的属性：属性名 -> 各个值
     */
    private Map attributes(String userid, String namespace) {
        Map map = new TreeMap();
        String prefix = userid + "." + namespace + ".";
        for (String key : users.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                map.put(key.substring(prefix.length()), users.getProperty(key)
                        .split(","));
            }
        }
        return map;
    }

    /**
     * 制作并用安全中心的密钥签名 samlp:Response：userid 为 null 时为带 message 的失败响应
     */
    private String response(String userid, String message) throws Exception {
        StringBuffer buf = new StringBuffer("<samlp:Response xmlns:samlp=\""
                + SAMLXMLDAO.SAMLP + "\" xmlns:saml=\"" + SAMLXMLDAO.SAML
                + "\" MajorVersion=\"1\" MinorVersion=\"0\"><samlp:Status>");
        if (userid == null) {
            buf.append("<samlp:StatusCode Value=\"samlp:Requester\"/><samlp:StatusMessage>"
                    + escape(message) + "</samlp:StatusMessage></samlp:Status>");
        } else {
            String subject = "<saml:Subject><saml:NameIdentifier>"
                    + escape(users.getProperty(userid + ".dn"))
                    + "</saml:NameIdentifier></saml:Subject>";
            buf.append("<samlp:StatusCode Value=\"samlp:Success\"/></samlp:Status>"
                    + "<saml:Assertion MajorVersion=\"1\" MinorVersion=\"0\" Issuer=\"IS\">"
                    + "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\">"
                    + subject + "</saml:AuthenticationStatement><saml:AttributeStatement>" + subject);
            String[] namespaces = { "UserInfo", "roles" };
            for (int n = 0; n < namespaces.length; n++) {
                Map attributes = attributes(userid, namespaces[n]);
                for (Iterator iter = attributes.keySet().iterator(); iter.hasNext();) {
                    String name = (String) iter.next();
                    buf.append("<saml:Attribute AttributeName=\"" + escape(name)
                            + "\" AttributeNamespace=\"" + namespaces[n] + "\">");
                    String[] values = (String[]) attributes.get(name);
                    for (int i = 0; i < values.length; i++) {
                        buf.append("<saml:AttributeValue>" + escape(values[i])
                                + "</saml:AttributeValue>");
                    }
                    buf.append("</saml:Attribute>");
                }
            }
            buf.append("</saml:AttributeStatement></saml:Assertion>");
        }
        Document document = SAMLXMLDAO.parse(new InputSource(new StringReader(
                buf.append("</samlp:Response>").toString())));
        XMLSignatureManager.sign(document, keyStore.getKey("is", PASSWORD
                .toCharArray()));
        return SAMLXMLDAO.toXML(document);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">",
                "&gt;").replace("\"", "&quot;");
    }

    private static Map query(String raw) throws Exception {
        Map map = new HashMap();
        String[] pairs = raw == null ? new String[0] : raw.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            String name = URLDecoder.decode(pairs[i].substring(0, eq < 0 ? pairs[i].length() : eq), "UTF-8");
            if (!map.containsKey(name)) {
                map.put(name, eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
