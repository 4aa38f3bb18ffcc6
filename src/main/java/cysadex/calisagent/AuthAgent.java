/*
 * Connects a servlet application to a SAML 1.0 assertion service. An artifact taken from the
 * request is unscrambled and, if configured, IP-checked, then wrapped into a SOAP request (signed
 * if configured) and POSTed; the returned assertion is parsed so its user and role attributes can
 * be stored in the HTTP session. One instance lives in each session, obtained through
 * getAuthAgent, and it holds mutable state, errorInfo and userInfo, that each call overwrites.
 * getUserInfo is a second path: it queries a separate application service by user id and optional
 * password and keeps the result in the instance rather than the session. The service URL, debug
 * flag, Lid and Aid are read from ConfigInfo when the instance is created, so configInfo must stay
 * declared above those fields; other options are read on each call.
 */
package cysadex.calisagent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * 权限管理的代理类
 * 
 * 本类为权限管理的代理类，封装了向 安全体系中心(简称IS) 中的SAMLAssertionRequester
 * 发送saml请求，对从IS中返回的saml响应进行解析，提取用户基本的权限信息，提供给权控后端的应用使用。
 *  </p>
 * <p> 本类被权控后端的应用直接调用，该类提供以下功能：</p>
 * <p> 1、通过artifact向IS中的SAMLAssertionRequester发送saml请求</p>
 * <p> 2、对从IS中返回的saml响应进行解析</p>
 * <p> 3、提取用户基本的权限信息，提供给权控后端的应用使用</p>
 * <p> 4、提供错误信息error，可以通过 errorInfo 属性来访问</p>
 */
public final class AuthAgent {
    private String LocalURl;

    /**
     * Return codes of getUserInfo(String, String), where 0 means success; each maps one short
     * error word from the application service, so they must stay distinct from 0 and from one
     * another.
     */
    public static int ERROR_APP_CONNET = 1;

    public static int ERROR_APP_NOVERB = 2;

    public static int ERROR_APP_NOSUCHVERB = 3;

    public static int ERROR_APP_WRONGPARAM = 4;

    public static int ERROR_APP_WRONGIDPWD = 5;

    public static int ERROR_APP_EXPIRED = 6;

    /**
     * 登录状态，该属性为供表示用户通过何种方式登录
	 */
    public String loginState = "none";

    /**
     * 权控代理的配置信息,
     */
    private ConfigInfo configInfo = ConfigInfo.getInstance();

    /**
     * 向SAMLAssertionRequester发送SAML认证的服务地址
     */
    private String SAMLSERVICEURL = configInfo
            .getOption("calis.agent.SamlServiceUrl");

    /**
     * 是否输出调试信息
     */
    private boolean debug = "true".equals(configInfo
            .getOption("calis.agent.debug"));

    /**
     * 以下静态变量用于表示用户登陆校验的状态
     */
    private static int APPLICATION = 1;
    private static int IPSUCESS = 2;
    private static int IPFALSE = 3;
    private static int NAMESUCESS = 4;
    private static int NAMEFALSE = 5;
    private static int OTHER = 0;
    /**
     * 向安全中心发送saml认证请求填入的logID
     */
    private String Lid = configInfo.getLid();

    /**
     * 向安全中心发送saml认证请求填入的应用系统ID
     */
    private String Aid = configInfo.getAid();

    /**
     * 错误消息
     */
    public String errorInfo = null;

    /**
     * 用户信息：用户所有的细颗粒度的权限
     */
    private HashMap userInfo;

    /**
     * AuthAgent 的构造方法私有的，所以不能通过 new 它来得到
     * 
     */
    private AuthAgent() {

    }

    /**
     * 实例化该类，该方法是获取该类的惟一入口,说明： 1.
     * 系统为每个session建立一个权控
     * 2.当应用程序获得session后，该权控即附加到session内
     * 3.当应用程序想实例化一个权控时，只需要获取session内附加的权控，（本方法只是为方便调用访问session的）
     * 4.如果session内没有权控，则该方法新建一个。
     * 
     * @param session
     *            HTTP 会话
     * @return 返回实例化后的权控对象
     */
    public static AuthAgent getAuthAgent(HttpSession session) {
        // The agent is stored under a fixed session attribute name, so every call with the same
        // session returns the same instance, along with the errorInfo and userInfo left by earlier
        // calls.
        AuthAgent agent = (AuthAgent) session
                .getAttribute("Calis-Auth-Agent-Instance");
        // When no agent is stored yet, a new one is created and stored before it is returned, so
        // the next call finds it.
        if (agent == null) {
            agent = new AuthAgent();
            session.setAttribute("Calis-Auth-Agent-Instance", agent);
        }
        return agent;
    }

    /**
     * 获取用户的认证信息，这里采用默认的SAML认证服务地址
     * 
     * @param request
     *            应用程序处理客户请求的HttpServletRequest对象
     * @return 返回请求的执行状态
     */
    public String getAuth(HttpServletRequest request) {
        String status = "";
        // A missing artifact parameter is rejected before check runs, because DecryptToken calls
        // indexOf on the artifact and cannot take null.
        String artifact = request.getParameter("artifact");
        String ip = request.getRemoteAddr();

        if (artifact != null && check(artifact, ip)) {
            // A null samlUrl makes sendMessage fall back to the configured
            // calis.agent.SamlServiceUrl.
            status = getAuthFromIS(artifact, request, null);
        } else {
            this.errorInfo = "artifact不合法!/n";
            if (debug) {
                System.out.println("----------errorInfo: " + errorInfo);
            }
            // Callers see only "error" here; the reason is left in the public errorInfo field.
            status = "error";
        }
        return status;
    }

    /**
     * 获取用户的认证信息，这里采用指定的SAML认证服务地址
     * 
     * @param request
     *            应用程序处理客户请求的HttpServletRequest对象
     * @param samlUrl
     *            SAML认证服务地址
     * @return 返回请求的执行状态
     */
    public String getAuth(HttpServletRequest request, String samlUrl) {
        String status = "";
        // Same as the one-argument form except that samlUrl is passed through; a null samlUrl
        // behaves exactly like getAuth(HttpServletRequest).
        String artifact = request.getParameter("artifact");
        String ip = request.getRemoteAddr();

        if (artifact != null && check(artifact, ip)) {
            status = getAuthFromIS(artifact, request, samlUrl);
        } else {
            this.errorInfo = "artifact不合法!/n";
            if (debug) {
                System.out.println("----------errorInfo: " + errorInfo);
            }
            status = "error";
        }
        return status;
    }

    /**
     * Returns null for a null artifact. It returns an empty string when the artifact has no colon
     * or its unscrambled text has no "%%". Otherwise it returns the unscrambled text before the
     * first "%%": unscrambled "abc%%x:y" gives "abc".
     */
    public String getAuthID(String artifact){
        if (artifact == null) {
			return null;
		}
        String token = DecryptToken(artifact);
        int i = token == null ? -1 : token.indexOf("%%");
        if (i < 0) {
			return "";
		}
        return token.substring(0, i);
    }
    
    /**
     * 检查IP是否合法
     * 
     * @param artifact
     *            经编码加密后的artifact
     * @param ip
     *            客户请求IP
     * @return 检查是否通过
     */
    private boolean check(String artifact, String ip) {
        // The IP check runs only when calis.agent.ipcheck is exactly "true"; with any other value
        // or an absent option, every artifact passes without being decoded.
        if ("true".equals(configInfo.getOption("calis.agent.ipcheck"))) {
            boolean check = false;
            ArrayList al = this.configInfo.getList("calis.agent.portalIP");
            // 如果发出请求的机器是门户则不进行IP检测
            if (al != null && al.contains(ip)) {
                // A client address listed in calis.agent.portalIP passes by exact string match,
                // without decoding the artifact.
                check = true;
            } else {
                // An artifact without a colon decodes to null, which leaves getip null and the
                // check failing.
                String token = DecryptToken(artifact);
                String getip = token == null ? null : getIP(token);
                // 检查发出的IP是否合法
                if (debug) {
                    System.out.println("----------artifact IP:" + getip);
                }
                if (debug) {
                    System.out.println("----------current IP:" + ip);
                }
                // The client address must equal the decoded text after the colon character for
                // character; compareTo returning 0 is plain string equality here.
                if (getip != null && ip.compareTo(getip) == 0) {
                    check = true;
                }
            }
            return check;
        } else {
            return true;
        }
    }

    /**
     * 提取artifact中的IP地址
     * 
     * @param token
     *            此时的artifact已经是经过解码后的
     * @return artifact中的IP地址
     */
    private String getIP(String token) {
        // Everything after the first colon is returned, so "name:xyz" yields "xyz"; without a
        // colon the result is null.
        int i = token.indexOf(":");
        if (i < 0) {
			return null;
		}
        return token.substring(i + 1);
    }

    /**
     * artifact解码
     * 
     * @param artifact
     *            经编码加密后的artifact
     * @return 解码后的artifact，冒号后为IP
     */
    private String DecryptToken(String artifact) {
        String msg, tempmsg1, tempmsg2;
        int msgL = 0;
        int i;
        // Requiring a colon here also guarantees that the rearranged text below contains one,
        // since rearranging only reorders characters; so the later indexOf never returns -1.
        int j = artifact.indexOf(":");
        if (j == -1) {
			return null;
		}
        // 解码
        if (artifact.length() % 2 == 0) {
            msgL = artifact.length();
            tempmsg1 = artifact.substring(0, msgL / 2);
            tempmsg2 = artifact.substring(msgL / 2);
            msg = tempmsg2 + tempmsg1;
        } else {
            msgL = artifact.length();
            tempmsg1 = artifact.substring(0, msgL / 2);
            tempmsg2 = artifact.substring(msgL / 2 + 1);
            char midle = artifact.charAt(msgL / 2);
            msg = tempmsg2 + midle + tempmsg1;
        }
        // The text is split at the first colon after rearranging; if the colon lands first, name
        // is empty and all of the text goes to ip.
        i = msg.indexOf(":");
        String name = msg.substring(0, i);
        String ip = msg.substring(i + 1);
        byte bytes[] = name.getBytes();
        // Each byte of the name is mapped in place. ASCII capitals become lower case and lower
        // case becomes capitals; digits 0–4 become 5–9 and 5–9 become 0–4; other bytes are kept.
        // So "cD3" becomes "Cd8".
        for (int k = 0; k < name.length(); k++) {

            if (bytes[k] >= 65 && bytes[k] <= 90) {
				bytes[k] += 32;

            } else if (bytes[k] >= 97 && bytes[k] <= 122) {
				bytes[k] -= 32;

            } else if (bytes[k] >= 48 && bytes[k] < 53) {
				bytes[k] += 5;

            } else if (bytes[k] >= 53 && bytes[k] <= 57) {
				bytes[k] -= 5;
			}
        }

        name = new String(bytes);
        bytes = ip.getBytes();
        // Each byte after the colon is lowered by 50, except byte value 116, which is lowered by
        // 70 (116 becomes 46).
        for (int l = 0; l < bytes.length; l++) {
            if (bytes[l] != 116) {
                bytes[l] -= 50;
            } else {
                bytes[l] -= 70;
            }
        }

        ip = new String(bytes);
        // The result keeps the name:ip shape that getIP and getAuthID depend on.
        return name + ":" + ip;
    }

    /**
     * 将字节码转换为16进制
     * 
     * @param bytes
     *            字节码
     * @return 16进制
     */
    private static String byteArrayToHexString(byte bytes[]) {
        StringBuffer buf = new StringBuffer();
        for (int j = 0; j < bytes.length; j++) {
            // & binds tighter than |, so this is (b & 255) | 0xffffff00: the unsigned byte with
            // the high 24 bits set. That makes toHexString return eight digits, and substring(6)
            // keeps the last two. For example, byte 0x0A gives "ffffff0a" and then "0a", so
            // leading zeros are kept.
            int k = 255 & bytes[j] | 0xffffff00;
            buf.append(Integer.toHexString(k).substring(6));
        }

        return buf.toString();
    }

    /**
     * 发出SAML认证请求的方法
     * 
     * @param ssotoken
     *            认证信息
     * @param request
     *            应用程序处理客户请求的HttpServletRequest对象
     * @param samlUrl
     *            SAML认证服务地址
     * @return 返回用于操作认证结果的状态标志名
     */
    private String getAuthFromIS(String ssotoken, HttpServletRequest request,
            String samlUrl) {
        // The method ends with "success" or "error". On success the session gets attribute
        // "ssotoken", a map holding "userinfo" and "roles" maps, plus "calisauth" set to "true";
        // on failure errorInfo explains why.
        String status = null;

        int intStatus = -1;

        if (debug) {
            System.out.println("AuthAgent 52  :  "
                    + "通过saml协议用断言的令牌到IS上取断言");
        }
        try {

            // getSession() creates a session when none exists, so the attributes can be stored
            // even on a first request.
            HttpSession session = request.getSession();
            HashMap sessionInfo = new HashMap();

            // 发送XML消息
            String sendXMLMessage = makeSendMessage(ssotoken);
            if (this.debug) {
                System.out
                        .println("/*******************saml请求**************************/");
                System.out.println(sendXMLMessage);
                System.out
                        .println("/***********************************************/");
            }
            // sendMessage reports transport failures by throwing AuthException, which reaches the
            // catch below; a null stream is also handled here.
            InputStream inputStream = sendMessage(sendXMLMessage, samlUrl);
            if (inputStream == null) {
                this.errorInfo = "saml传输失败!";
                status = "error";
            } else {
                // 将XML消息转换为DOM对象
                Document document = toDOMDocument(inputStream);
                // 从文档结构获得断言对象
                SAMLXMLDAO samlxmldao = new SAMLXMLDAO();
                SAMLAssertionReceiver response = samlxmldao
                        .getSamlAssertion(document);

                // 对收到的断言进行校验
                String statusCode = response.getstatusCode();
                // Only the exact code "samlp:Success" counts as success; any other value, even one
                // with a different prefix, sets intStatus to -1.
                if (statusCode.equals("samlp:Success")) {
                    intStatus = 0;
                } else {
                    intStatus = -1;
                }

                if (intStatus == 0) {
                    // 校验通过，开始获取用户信息
                    if (this.verifyXML(response.getStirng())) {
                        // These local maps go only into the session; they do not change the
                        // instance field userInfo that getUserInfo() returns.
                        HashMap userInfo = new HashMap();
                        HashMap roleInfo = new HashMap();
                        // 遍历断言的属性
                        HashSet subjectSet = new HashSet();

                        String userID = response.getAsserionInfo()
                                .getAuthStatement().getuserDN();
                        // The subject DN is stored as a one-element set, so every value in
                        // userInfo is a set, like the attribute value sets.
                        subjectSet.add(userID);
                        userInfo.put("userid", subjectSet);

                        Set attributeSet = response.getAsserionInfo()
                                .getAttributeStatement().getattributeSet();

                        for (Iterator iter = attributeSet.iterator(); iter
                                .hasNext();) {
                            SAMLAssertionReceiver.Attribute attribute = (SAMLAssertionReceiver.Attribute) iter
                                    .next();
                            // Attributes in namespace "UserInfo" go to userInfo and those in
                            // "roles" go to roleInfo; others are dropped. A later attribute with
                            // the same name overwrites an earlier one, so a "UserInfo" attribute
                            // named "userid" would replace the subject set.
                            if (attribute.getattributeNameSpace().equals(
                                    "UserInfo")) {
                                userInfo.put(attribute.getattributeName(),
                                        attribute.getattributeValueSet());
                            }
                            if (attribute.getattributeNameSpace().equals(
                                    "roles")) {
                                roleInfo.put(attribute.getattributeName(),
                                        attribute.getattributeValueSet());
                            }
                        }

                        if (this.debug) {
                            System.out
                                    .println("/**********************saml响应**********************/");
                        }
                        sessionInfo.put("userinfo", userInfo);
                        sessionInfo.put("roles", roleInfo);
                        // Both maps are kept under "ssotoken", and "calisauth" set to "true" marks
                        // a completed login.
                        session.setAttribute("ssotoken", sessionInfo);
                        session.setAttribute("calisauth", "true");
                        status = "success";
                    } else {
                        this.errorInfo = "saml响应签名校验失败!/n";
                        status = "error";
                    }
                } else if (intStatus == -1) {
                    this.errorInfo = "saml请求失败!/n"
                            + response.geterrorInfo();
                    status = "error";
                }
                if (this.debug) {
                    System.out.println(" errorInfo=" + this.errorInfo);
                }

            }
        } catch (Exception e) {
            // Any exception from building, sending, parsing or reading the assertion ends here as
            // "error" with a generic message; the details are printed only in debug mode.
            this.errorInfo = "saml请求失败!抛出异常,请与管理员联系";
            if (this.debug) {
                System.out.println("saml请求失败!抛出异常" + e.toString());
                e.printStackTrace();
            }
            if (this.debug) {
                System.out.println(" errorInfo=" + this.errorInfo);
            }
            status = "error";
        } catch  (Error e) {
            // Errors are handled the same way, so the caller gets a status string rather than a
            // thrown Error.
            this.errorInfo = "saml请求失败!抛出异常,请与管理员联系";
            if (this.debug) {
                System.out.println("saml请求失败!抛出异常" + e.toString());
                e.printStackTrace();
            }
            if (this.debug) {
                System.out.println(" errorInfo=" + this.errorInfo);
            }
            status = "error";
        }

        return status;
    }

    /**
     * 制作向SAMLAssertionRequester发送的XML消息
     * 
     * @param assertionToken
     *            认证信息
     * @return 制作好的XML消息
     */
    private String makeSendMessage(String assertionToken) throws AuthException {
        // Order matters here: the request text must be complete before signXML runs, and the SOAP
        // envelope and XML declaration are added only after signing, so they are not part of what
        // gets signed.
        String XMLMessage = null;

        if (this.debug) {
            System.out.println("AuthAgent  129  :发送saml请求到IS");
        }

        // 请求的ID
        String requestID = generateID();

        // 发布时间
        String issueInstant = getIssueInstant();

        // 制作消息
        String request = makeRequestMessage(assertionToken, requestID,
                issueInstant);

        // 为请求签名
        String sign = signXML(request);

        // 构造SOAP协议的XML消息
        XMLMessage = "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n"
                + makeSOAPMessage(sign);

        // In debug mode the outgoing message is also written to a fixed local file; any failure
        // there is ignored so it cannot stop the request.
        if (this.debug) {
            try {
                File f = new File("D:/eclipse/workspace/calisagent/aaa.xml");
                if (!f.exists()) {
                    f.createNewFile();
                }
                PrintWriter pw = new PrintWriter(new FileOutputStream(f));
                pw.println(XMLMessage);
                pw.close();
            } catch (Exception ee) {
            }
        }
        return XMLMessage;
    }

    /**
     * 获取请求的发送时间
     * 
     * @return 请求的发送时间
     */
    private String getIssueInstant() {
        Date date = new Date();
        StringBuffer buf = new StringBuffer(100);
        // The time is formatted in UTC to whole seconds with a literal Z, giving the form
        // yyyy-MM-ddTHH:mm:ssZ; a new SimpleDateFormat is built per call because that class must
        // not be shared across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String instant = format.format(date, buf, new FieldPosition(0))
                .toString();

        return instant;
    }

    /**
     * 获取请求的消息Id
     * 
     * @return 所生成的请求消息Id
     */
    private String generateID() {
        // 由随机字节生成ID，避免重复
        SecureRandom prng = new SecureRandom();
        if (prng == null) {
            return null;
        }
        // The 20 random bytes become 40 hex digits, and the leading "s" makes a 41-character ID
        // that starts with a letter, as an XML ID value must.
        byte[] temp = new byte[20];
        prng.nextBytes(temp);
        String id = "s" + byteArrayToHexString(temp);

        return id;
    }

    /**
     * 制作向SAMLAssertionRequester发起请求的XML消息
     * 
     * @param assertionArtifact
     *            认证信息
     * @param requestID
     *            请求消息的Id
     * @param issueInstant
     *            请求的发送时间
     * @return 制作的XML消息
     */
    private String makeRequestMessage(String assertionArtifact,
            String requestID, String issueInstant) {
        StringBuffer buf = new StringBuffer(300);

        buf.append("<samlp:Request xmlns=\"http://www.w3.org/2001/XMLSchema\"\n");
        buf
                .append("xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\"\n");
        buf.append("xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\"\n");
        buf.append("xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"\n");
        buf.append("MajorVersion=\"1\" MinorVersion=\"0\" \n");
        buf.append("RequestID=\"" + requestID + "\"\n");
        buf.append("Aid=\"" + this.Aid + "\"\n");

        buf.append("Lid=\"" + this.Lid + "\"\n");

        buf.append("IssueInstant=\"" + issueInstant + "\">\n");
        buf.append("<AssertionArtifact>");
        // artifact 来自客户请求，转义XML特殊字符以防注入
        buf.append(assertionArtifact == null ? null : assertionArtifact
                .replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;"));
        // A null artifact is written as the text "null", because StringBuffer.append with a null
        // String appends that word.
        buf.append("</AssertionArtifact>\n");
        buf.append("</samlp:Request>\n");

        return buf.toString();
    }

    /**
     * 为向SAMLAssertionRequester发起请求的XML消息建立签名
     * 
     * @param request
     *            签名前的XML消息
     * @return 签名后的XML消息
     * @throws AuthException
     */
    private String signXML(String request) throws AuthException {

        if (this.debug) {
            System.out.println("签名前的请求 " + request);
        }

        // The request is signed only when calis.agent.samlSign is exactly "true"; the same option
        // decides in verifyXML whether responses are checked, so both directions switch together.
        if ("true".equals(this.configInfo.getOption("calis.agent.samlSign"))) {
            return XMLSignatureManager.getInstance().signXML(request);
        } else {
            return request;
        }
    }

    /**
     * 校验从SAMLAssertionRequester返回的XML消息
     * 
     * @param response
     *            校验前的XML消息
     * @return 校验结果
     * @throws AuthException
     */
    private boolean verifyXML(String response) throws AuthException {

        if ("true".equals(this.configInfo.getOption("calis.agent.samlSign"))) {
            return XMLSignatureManager.getInstance().verifyXML(response);
        } else {
            return true;
        }
    }

    /**
     * 制作SOAP协议的XML消息
     * 
     * @param request
     *            认证请求报文
     * @return SOAP协议的XML消息
     */
    private String makeSOAPMessage(String request) {

        // 插入SAML认证请求消息
        StringBuffer buf = new StringBuffer(10);

        // The signed request is placed unchanged inside the SOAP Body; the initial capacity of 10
        // is only a hint, and the buffer grows as needed.
        buf.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
        buf.append("<SOAP-ENV:Body>\n");
        buf.append(request);
        buf.append("</SOAP-ENV:Body>\n");
        buf.append("</SOAP-ENV:Envelope>\n");
        return buf.toString();

    }

    /**
     * 发送XML消息，本方法采用java.net.URL的方式连接到远程的SAML服务并通过POST方式提交消息
     * 如果samlUrl为空，则发送到默认的SAML认证服务地址；
     * samlUrl不为空，则发送到samlUrl指定的SAML认证服务地址
     * 
     * @param xmltext
     *            要发送全部XML消息
     * @param samlUrl
     *            SAML认证服务地址
     * @return java.io.InputStream 应答返回的XML消息，以java.io.InputStream的方式返回。
     * @throws AuthException
     *             传输过程中发生错误
     */
    private InputStream sendMessage(String xmltext, String samlUrl)
            throws AuthException {
        if (this.debug) {
            System.out.println("sendMessage samlUrl = " + samlUrl);
        }

        try {
            // The configured service URL is parsed first and replaced when samlUrl is non-null, so
            // an explicit samlUrl wins over calis.agent.SamlServiceUrl.
            URL url = new URL(SAMLSERVICEURL);

            if (samlUrl != null) {
                url = new URL(samlUrl);
            }

            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            // setDoOutput(true) makes HttpURLConnection send a request body, which changes the
            // default GET into POST.
            connection.setDoOutput(true);
            // 以POST方式发送
            OutputStreamWriter writer = new OutputStreamWriter(connection
                    .getOutputStream());
            writer.write(xmltext);
            writer.flush();
            // Closing the writer finishes the request body before getInputStream reads the reply;
            // getInputStream throws for HTTP error statuses, and that becomes an AuthException
            // below.
            writer.close();
            // 获取信息
            return connection.getInputStream();
        } catch (Exception e) {
            if (this.debug) {
                System.out.println("sendMessage（）报错：传送saml请求出错！"
                        + e.toString());
                e.printStackTrace();
            }
            // Every failure, including a malformed URL, is wrapped in AuthException with the cause
            // attached.
            throw new AuthException("sendMessage（）报错：传送saml请求出错！", e);
        }
    }

    /**
     * 解析XML消息，返回文档对应DOM的节点对象
     * 
     * @param inputStream
     *            要解析的XML消息数据流
     * @return 返回文档对应DOM的节点对象
     * @throws 解析过程中发生的异常
     */
    private Document toDOMDocument(InputStream inputStream)
            throws AuthException {
        // A null stream is rejected with an AuthException before it reaches the parser.
        if (inputStream == null) {
            throw new AuthException("toDOMDocument（）报错：SAMLXMLDAO类toDOMDocument方法：收到的断言为空");
        }
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            // Namespace-aware parsing lets the prefixed SOAP and SAML elements be resolved by
            // their namespaces.
            dbFactory.setNamespaceAware(true);
            dbFactory.setValidating(false);
            // 禁止加载外部实体
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(inputStream);
            return doc;
        } catch (Exception e) {
            // Parser setup failures, such as an unsupported feature, and malformed XML are both
            // reported as AuthException.
            if (this.debug) {
                System.out.println("toDOMDocument（）报错：SAMLXMLDAO类toDOMDocument方法："
                        + " 解析出错" + e.toString());
                e.printStackTrace();
            }
            throw new AuthException("toDOMDocument（）报错：SAMLXMLDAO类toDOMDocument方法："
                    + " 解析出错" + e.getMessage(), e);
        }
    }

    /**
     * 解析XML消息，返回文档对应DOM的节点对象
     * 
     * @param xml
     *            要解析的XML消息数据
     * @return 返回文档对应DOM的节点对象
     * @throws 解析过程中发生的异常
     */
    private Document toDOMDocument(String xml) throws AuthException {
        // Uses the same null check and parser settings as the InputStream overload, with the
        // string wrapped as a stream.
        if (xml == null) {
            throw new AuthException("toDOMDocument（）报错：SAMLXMLDAO类toDOMDocument方法：收到的断言为空");
        }
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            dbFactory.setNamespaceAware(true);
            dbFactory.setValidating(false);
            // 禁止加载外部实体
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = dbFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(new StringBufferInputStream(xml));
            return doc;
        } catch (Exception e) {
            if (this.debug) {
                System.out.println("toDOMDocument（）报错：SAMLXMLDAO类toDOMDocument方法："
                        + " 解析出错" + e.toString());
                e.printStackTrace();
            }
            throw new AuthException("toDOMDocument（）报错：SAMLXMLDAO类toDOMDocument方法："
                    + " 解析出错" + e.getMessage(), e);
        }
    }

    /**
     * Queries calis.agent.AppServiceUrl with verb=GET and the UTF-8-encoded Userid, adding
     * Password only when it is non-null. The length of the reply and the presence of a password
     * decide how the reply is read. Any result is kept in the field userInfo, not in the session.
     */
    public int getUserInfo(String userid, String password) throws AuthException {
        int retCode = 0;

        try {
            String url;
            if (password != null) {
                // URLEncoder.encode throws on a null userid, and the catch below turns that into
                // AuthException.
                url = this.configInfo.getOption("calis.agent.AppServiceUrl")
                        + "?verb=GET&Userid=" + URLEncoder.encode(userid, "UTF-8")
                        + "&Password=" + URLEncoder.encode(password, "UTF-8");
            } else {
                url = this.configInfo.getOption("calis.agent.AppServiceUrl")
                        + "?verb=GET&Userid=" + URLEncoder.encode(userid, "UTF-8");
            }
            URL appServiceUrl = new URL(url);
            HttpURLConnection httpconn = (HttpURLConnection) appServiceUrl
                    .openConnection();
            InputStream ins = httpconn.getInputStream();
            ByteArrayOutputStream bacos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            String tmp = "";
            int size = 0;
            // The whole reply is buffered first because it is inspected twice: first by length,
            // then as XML, role lines or a status word.
            while ((size = ins.read(buf)) > 0) {
                bacos.write(buf, 0, size);
            }
            ins.close();

            byte[] b = bacos.toByteArray();
            // Replies of 32 bytes or more are treated as data and shorter ones as a status word;
            // for example, "ERR_USPW" is 8 bytes, so it falls through to the status mapping and
            // gives 5.
            if (b != null && b.length >= 32) {

                // With a password, the data is a SAML assertion; a status other than samlp:Success
                // returns ERROR_APP_WRONGIDPWD and leaves userInfo as it was.
                if (password != null) {
                    Document document = toDOMDocument(new ByteArrayInputStream(
                            b));
                    SAMLXMLDAO samlxmldao = new SAMLXMLDAO();
                    SAMLAssertionReceiver response = samlxmldao
                            .getSamlAssertion(document);

                    // 对收到的断言进行校验
                    String statusCode = response.getstatusCode();
                    if (statusCode.equals("samlp:Success")) {
                        // userInfo is replaced only on success. Unlike getAuthFromIS, attributes
                        // of every namespace go into this one map keyed by name, so a later
                        // duplicate name overwrites an earlier one.
                        this.userInfo = new HashMap();

                        // 遍历断言的属性
                        HashSet subjectSet = new HashSet();

                        String userID = response.getAsserionInfo()
                                .getAuthStatement().getuserDN();
                        subjectSet.add(userID);
                        userInfo.put("userid", subjectSet);

                        Set attributeSet = response.getAsserionInfo()
                                .getAttributeStatement().getattributeSet();

                        for (Iterator iter = attributeSet.iterator(); iter
                                .hasNext();) {
                            SAMLAssertionReceiver.Attribute attribute = (SAMLAssertionReceiver.Attribute) iter
                                    .next();
                            userInfo.put(attribute.getattributeName(),
                                    attribute.getattributeValueSet());

                        }

                        return retCode;
                    } else {
                        return ERROR_APP_WRONGIDPWD;
                    }

                } else {
                    // Without a password, the reply is read line by line, each line one role name;
                    // duplicate lines collapse in the set, and the map then holds only the "roles"
                    // key.
                    DataInputStream dis = new DataInputStream(
                            new ByteArrayInputStream(b));

                    this.userInfo = new HashMap();
                    HashSet roleset = new HashSet();
                    String line = null;
                    while ((line = dis.readLine()) != null) {
                        roleset.add(line);
                    }
                    userInfo.put("roles", roleset);
                    return retCode;
                }
            }

            // Short replies are trimmed and matched exactly. An empty reply gives
            // ERROR_APP_CONNET, and an unrecognised word leaves retCode at 0 and userInfo
            // unchanged.
            tmp = new String(b).trim();

            if (tmp == null || tmp.trim().equals("")) {
                retCode = ERROR_APP_CONNET;
            } else if (tmp.equals("NO_VERB")) {
                retCode = ERROR_APP_NOVERB;
            } else if (tmp.equals("ERR_VERB")) {
                retCode = ERROR_APP_NOSUCHVERB;
            } else if (tmp.equals("ERR_PARA")) {
                retCode = ERROR_APP_WRONGPARAM;
            } else if (tmp.equals("ERR_USPW")) {
                retCode = ERROR_APP_WRONGIDPWD;
            } else if (tmp.equals("ERR_EXPI")) {
                retCode = ERROR_APP_EXPIRED;
            }

        } catch (Exception e) {
            // Connection, read and parse failures are rethrown as AuthException with the cause
            // kept; the numeric codes cover only replies that actually arrived.
            throw new AuthException("getUserInfo（）报错：获取用户信息出错！", e);
        }
        return retCode;
    }

    /**
     * 登录用户的权限信息与权控信息整合形成为一个HashMap列表
     * 
     * @return userInfo 用户信息
     */
    public HashMap getUserInfo() {
        // Returns the map filled by the last successful getUserInfo(String, String), or null if
        // there has been none; the field itself is returned, so changes made by the caller affect
        // the agent.
        return this.userInfo;
    }

}
