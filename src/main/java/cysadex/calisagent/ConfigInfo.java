/*
 * Supplies the agent's settings from a lazily created singleton. The first getInstance call reads
 * calisagent.properties from the classpath once. Every later getOption call checks JVM system
 * properties first and falls back to the file value. System properties are consulted on each call,
 * so changing them at run time takes effect on the next lookup, which AuthAgentTest relies on.
 */
package cysadex.calisagent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 权控代理的配置信息类
 * 
 * 从类路径读取 calisagent.properties（只读一次）；同名的 JVM 系统属性优先于文件中的值，
 * 运行或测试时可以用它把代理指向自己的安全中心，或打开、关闭 ipcheck 与 samlSign。
 */
public final class ConfigInfo {
    private static ConfigInfo instance = null;

    /**
     * 配置文件中的配置项
     */
    private Properties properties = new Properties();

    private ConfigInfo() {
        try {
            InputStream in = ConfigInfo.class
                    .getResourceAsStream("/calisagent.properties");
            // A missing file is not an error: every option then comes only from system properties
            // or is null.
            if (in != null) {
                properties.load(in);
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("读取calisagent.properties出错", e);
        }
    }

    /**
     * 获取配置信息的惟一实例
     * 
     * @return 配置信息
     */
    public static synchronized ConfigInfo getInstance() {
        if (instance == null) {
            instance = new ConfigInfo();
        }
        return instance;
    }

    /**
     * 获取配置项，JVM 系统属性优先
     * 
     * @param name
     *            配置项名
     * @return 配置项的值，未配置时为 null
     */
    public String getOption(String name) {
        // The file value is passed as the default, so a system property set to the empty string
        // still hides the file value.
        return System.getProperty(name, properties.getProperty(name));
    }

    /**
     * 获取以逗号分隔的配置项
     * 
     * @param name
     *            配置项名
     * @return 各个值，未配置时为 null
     */
    public ArrayList getList(String name) {
        String value = getOption(name);
        // A blank value gives null, not an empty list. For example, " a , b" yields ["a", "b"],
        // and "a,b," yields ["a", "b"] because String.split drops trailing empty items.
        if (value == null || value.trim().equals("")) {
            return null;
        }
        ArrayList list = new ArrayList();
        String[] items = value.split(",");
        for (int i = 0; i < items.length; i++) {
            list.add(items[i].trim());
        }
        return list;
    }

    /**
     * 向安全中心发送saml认证请求填入的logID
     */
    public String getLid() {
        return getOption("calis.agent.Lid");
    }

    /**
     * 向安全中心发送saml认证请求填入的应用系统ID
     */
    public String getAid() {
        return getOption("calis.agent.Aid");
    }
}
