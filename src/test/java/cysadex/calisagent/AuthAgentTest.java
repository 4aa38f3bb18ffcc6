/*
 * Integration tests that drive AuthAgent over HTTP. The class-level start launches a
 * SecurityCentre and two AgentExample servers on free ports: one uses the configured SAML address,
 * the other is given the centre's /saml address. Before each test, configure rewrites the
 * calis.agent.* system properties so ConfigInfo points at the centre, and single tests then
 * override some of them. Every assertion compares the example's newline-separated text replies.
 */
package cysadex.calisagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import cysadex.calisagent.example.AgentExample;

/**
 * 通过例子（HTTP）驱动权控代理的各项工作：替身安全中心和例子在本进程中启动于空闲端口，
 * 代理由系统属性指向它们
 */
public class AuthAgentTest {
    private static SecurityCentre centre;

    private static String example;

    /**
     * 发往指定SAML认证服务地址的例子
     */
    private static String named;

    @BeforeClass
    public static void start() throws Exception {
        centre = new SecurityCentre(0);
        example = url(AgentExample.start(0, null));
        named = url(AgentExample.start(0, centre("/saml")));
    }

    /**
     * This runs before every test, so overrides made with set inside one test are reset before the
     * next. portalIP starts empty and samlSign starts off.
     */
    @Before
    public void configure() {
        set("SamlServiceUrl", centre("/saml"), "AppServiceUrl", centre("/app"),
                "ipcheck", "true", "portalIP", "", "samlSign", "false",
                "keystore", "stubs/keys.p12", "keystorePassword", "changeit",
                "keyAlias", "agent", "isCertAlias", "is");
    }

    /** 同一会话沿用同一个代理（保留上次取到的用户信息），新会话得到新的代理 */
    @Test
    public void agentPerSession() throws Exception {
        // A one-element array lets get return the session cookie to the caller: the first request
        // records it and later requests send it back.
        String[] session = new String[1];
        get(example + "/userinfo?userid=alice&password=alice-pw", session);
        String again = get(example + "/userinfo?userid=alice&password=wrong", session);
        // The wrong password gives code 5, but the printed getUserInfo() still holds alice's data
        // from the first call in this session. The same request without a session prints null.
        assertTrue(again, again.startsWith("5\n") && again.contains("uid=alice"));
        assertEquals("5\nnull\n", get(example + "/userinfo?userid=alice&password=wrong", null));
    }

    /** 单点登录把用户信息和角色放入会话；同一 artifact 第二次用时安全中心已不认得 */
    @Test
    public void singleSignOn() throws Exception {
        String artifact = artifact("alice");
        String[] lines = login(example, artifact).split("\n");
        assertEquals("success", lines[0]);
        assertEquals("alice", lines[1]);
        assertTrue(lines[2], lines[2].contains("userid=[uid=alice,ou=people,o=calis]")
                && lines[2].contains("name=[张爱丽]") && lines[2].startsWith("{roles={role=["));
        // The second use fails because SecurityCentre removes an artifact from its map the first
        // time it is resolved.
        assertEquals("error\nalice\nsaml请求失败!/n未知的artifact\n", login(example, artifact));
    }

    /** 指定的SAML认证服务地址优先于配置的地址 */
    @Test
    public void namedSamlService() throws Exception {
        set("SamlServiceUrl", "http://127.0.0.1:1/saml");
        // The configured address now points at port 1, where no test server is started. So only
        // the example given the centre's address explicitly succeeds, and the other one reports an
        // error.
        assertTrue(login(named, artifact("alice")).startsWith("success\n"));
        assertEquals("error\nalice\nsaml请求失败!抛出异常,请与管理员联系\n", login(example, artifact("alice")));
    }

    /** 请求签名发出，响应的签名经校验 */
    @Test
    public void signedExchange() throws Exception {
        set("samlSign", "true");
        assertTrue(login(example, artifact("alice")).startsWith("success\n"));
    }

    /** 响应不是配置的安全中心证书所签，或请求不是代理的密钥所签 */
    @Test
    public void signatureMismatch() throws Exception {
        set("samlSign", "true", "isCertAlias", "agent");
        // isCertAlias set to agent makes the response, which the centre signs with the is key, be
        // checked against the agent certificate, so the check fails.
        assertEquals("error\nalice\nsaml响应签名校验失败!/n\n", login(example, artifact("alice")));
        set("isCertAlias", "is", "keyAlias", "is");
        // Signing the request with the is key instead makes SecurityCentre reject it, because the
        // centre verifies requests against the agent certificate.
        assertEquals("error\nalice\nsaml请求失败!/nsaml请求的签名校验失败\n", login(example, artifact("alice")));
    }

    /** 没有 artifact；别的地址的 artifact，除非调用方是门户或不检查IP */
    @Test
    public void artifactChecks() throws Exception {
        // Without an artifact parameter, the user line is the text null.
        assertEquals("error\nnull\nartifact不合法!/n\n", get(example + "/login", null));
        assertEquals("error\nalice\nartifact不合法!/n\n", login(example, centre.issue("alice", "192.0.2.7")));
        set("portalIP", "192.0.2.9, 127.0.0.1");
        assertTrue(login(example, centre.issue("alice", "192.0.2.7")).startsWith("success\n"));
        set("portalIP", "", "ipcheck", "false");
        // With ipcheck off and no portals, the mismatched artifact is accepted as well.
        assertTrue(login(example, centre.issue("alice", "192.0.2.7")).startsWith("success\n"));
    }

    /** 用密码查询用户信息 */
    @Test
    public void userInfoWithPassword() throws Exception {
        String reply = get(example + "/userinfo?userid=alice&password=alice-pw", null);
        assertTrue(reply, reply.startsWith("0\n") && reply.contains("userid=[uid=alice,ou=people,o=calis]")
                && reply.contains("role=[") && reply.contains("mail=[alice@lib.example.org]"));
        // %23 decodes to '#', so the password sent is alice-pw#, which is wrong, and the code is
        // 5.
        assertEquals("5\n", get(example + "/userinfo?userid=alice&password=alice-pw%232", null).substring(0, 2));
        assertEquals("5\n", get(example + "/userinfo?userid=dave&password=dave-pw", null).substring(0, 2));
    }

    /** 应用服务的状态字对应 ERROR_APP_* */
    @Test
    public void statusWords() throws Exception {
        assertEquals("1\n", get(example + "/userinfo?userid=carol", null).substring(0, 2));
        assertEquals("4\n", get(example + "/userinfo?userid=", null).substring(0, 2));
        assertEquals("6\n", get(example + "/userinfo?userid=bob&password=bob-pw", null).substring(0, 2));
        set("AppServiceUrl", centre("/app?x="));
        // With ?x= already in the service URL, the centre is expected to find no verb parameter
        // and answer NO_VERB, which the agent reports as 2.
        assertEquals("2\n", get(example + "/userinfo?userid=alice", null).substring(0, 2));
        set("AppServiceUrl", centre("/app?verb=PUT&x="));
        // SecurityCentre.query keeps the first value of a repeated name, so the verb=PUT placed
        // first overrides any verb the agent adds and yields ERR_VERB.
        assertEquals("3\n", get(example + "/userinfo?userid=alice", null).substring(0, 2));
    }

    /** 不带密码时查询用户的角色 */
    @Test
    public void rolesLookUp() throws Exception {
        String reply = get(example + "/userinfo?userid=alice", null);
        // Without a password the centre returns the roles one per line, and the printed user info
        // starts with a roles key.
        assertTrue(reply, reply.startsWith("0\n{roles=[") && reply.contains("circulation-desk")
                && reply.contains("cataloguing-editor"));
    }

    /**
     * Takes name, value pairs and prefixes each name with calis.agent.; an odd number of arguments
     * throws ArrayIndexOutOfBoundsException.
     */
    private static void set(String... settings) {
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty("calis.agent." + settings[i], settings[i + 1]);
        }
    }

    private static String url(Server server) {
        // Reads the port Jetty actually bound, since each server was started with port 0.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private static String centre(String path) {
        return "http://127.0.0.1:" + centre.getPort() + path;
    }

    private static String artifact(String userid) throws IOException {
        // Logs in at the centre directly with the userid-pw password convention, so the artifact
        // is bound to the test's own address, 127.0.0.1.
        return get(centre("/login?userid=" + userid + "&password=" + userid + "-pw"), null);
    }

    private static String login(String base, String artifact) throws IOException {
        // The issued artifact contains '%' characters, so it must be URL-encoded to reach the
        // example intact.
        return get(base + "/login?artifact=" + URLEncoder.encode(artifact, "UTF-8"), null);
    }

    /**
     * GET 请求；session 不为 null 时沿用并记下其中的会话 cookie
     */
    private static String get(String url, String[] session) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (session != null && session[0] != null) {
            connection.setRequestProperty("Cookie", session[0]);
        }
        // The \A delimiter makes next() return the whole body. getInputStream throws IOException
        // for error statuses, so a 500 from the example fails the test instead of returning text.
        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        if (session != null && connection.getHeaderField("Set-Cookie") != null) {
            // Only the name=value part before the first ';' is kept, dropping attributes such as
            // Path.
            session[0] = connection.getHeaderField("Set-Cookie").split(";")[0];
        }
        // An empty body gives "" because hasNext() is then false.
        return scanner.hasNext() ? scanner.next() : "";
    }
}
