/*
 * A minimal embedded Jetty web application that drives AuthAgent from the application side. start
 * builds a server with a session-enabled context and registers one AgentExample instance under
 * /login and /userinfo. doGet then branches on the servlet path. Each request gets its agent from
 * AuthAgent.getAuthAgent using the request's HTTP session. Replies are plain text with one value
 * per line, and AuthAgentTest splits and compares them.
 */
package cysadex.calisagent.example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import cysadex.calisagent.AuthAgent;
import cysadex.calisagent.AuthException;

/**
 * 权控代理的例子：一个最小的Web应用（嵌入式 Jetty 9.4），做应用一方的事
 * 
 * <p> 端口为 8080 或第一个参数；给出第二个参数时，单点登录发往该SAML认证服务地址，否则发往配置的地址。</p>
 * <p> /login?artifact= 单点登录：输出状态、artifact 中的用户，成功时输出会话中的 ssotoken，否则输出 errorInfo</p>
 * <p> /userinfo?userid=&password= 查询用户信息：输出返回码和 getUserInfo()</p>
 */
public class AgentExample extends HttpServlet {
    /**
     * 指定的SAML认证服务地址，为 null 时用配置的地址
     */
    private final String samlUrl;

    public AgentExample(String samlUrl) {
        this.samlUrl = samlUrl;
    }

    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // getSession() with no argument creates a session when none exists, so the first reply to
        // a new client carries a session cookie.
        AuthAgent agent = AuthAgent.getAuthAgent(request.getSession());
        if (request.getServletPath().equals("/login")) {
            String status = samlUrl == null ? agent.getAuth(request) : agent
                    .getAuth(request, samlUrl);
            out.println(status);
            out.println(agent.getAuthID(request.getParameter("artifact")));
            // Writing the comparison as "success".equals(status) means a null status falls to the
            // errorInfo branch and does not throw.
            out.println("success".equals(status) ? request.getSession()
                    .getAttribute("ssotoken") : agent.errorInfo);
        } else {
            // Any path other than /login lands here, and start maps only /userinfo besides it. An
            // AuthException is wrapped in ServletException, so Jetty answers with an error status
            // instead of text.
            try {
                out.println(agent.getUserInfo(request.getParameter("userid"),
                        request.getParameter("password")));
            } catch (AuthException e) {
                throw new ServletException(e);
            }
            // The no-argument getUserInfo() is printed after the return code. The agentPerSession
            // test relies on it still showing an earlier successful lookup after a later lookup in
            // the same session fails.
            out.println(agent.getUserInfo());
        }
    }

    /**
     * 启动例子
     * 
     * @param port
     *            端口，0 为任一空闲端口
     * @param samlUrl
     *            指定的SAML认证服务地址，为 null 时用配置的地址
     */
    public static Server start(int port, String samlUrl) throws Exception {
        // Port 0 makes Jetty bind any free port; AuthAgentTest.url reads the bound port back from
        // the first connector.
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler(
                ServletContextHandler.SESSIONS);
        // One holder, and so one servlet instance with one samlUrl, serves both paths.
        ServletHolder holder = new ServletHolder(new AgentExample(samlUrl));
        context.addServlet(holder, "/login");
        context.addServlet(holder, "/userinfo");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // args[0] goes through Integer.parseInt, so a non-numeric port throws
        // NumberFormatException before any server starts.
        Server server = start(args.length > 0 ? Integer.parseInt(args[0])
                : 8080, args.length > 1 ? args[1] : null);
        System.out.println("权控代理的例子: " + server.getURI());
        server.join();
    }
}
