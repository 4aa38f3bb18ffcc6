/*
 * A plain holder for one parsed SAML response. SAMLXMLDAO fills its package-private fields
 * directly, and callers read them through getters. Nested classes model the assertion, its
 * authentication and attribute statements, and each attribute. The getters hand out the live
 * objects, including the mutable sets.
 */
package cysadex.calisagent;

import java.util.HashSet;
import java.util.Set;

/**
 * 从IS中返回的saml响应
 * 
 * 由 SAMLXMLDAO 从响应的DOM中填入：响应的状态、错误信息、响应的XML文本和断言。
 */
public class SAMLAssertionReceiver {
    String statusCode;

    String errorInfo;

    String responseXML;

    /**
     * This field and the nested statement objects are created eagerly. As a result,
     * getAsserionInfo().getAuthStatement() and getAttributeStatement() are never null even when
     * the response carries no assertion; only the leaf strings stay null.
     */
    AssertionInfo assertionInfo = new AssertionInfo();

    /**
     * @return 响应的状态码，如 samlp:Success
     */
    public String getstatusCode() {
        return statusCode;
    }

    /**
     * @return 响应的错误信息（StatusMessage）
     */
    public String geterrorInfo() {
        return errorInfo;
    }

    /**
     * @return samlp:Response 元素的XML文本，用于校验签名
     */
    public String getStirng() {
        return responseXML;
    }

    /**
     * @return 响应中的断言
     */
    public AssertionInfo getAsserionInfo() {
        return assertionInfo;
    }

    /**
     * 断言：认证声明和属性声明
     */
    public static class AssertionInfo {
        AuthStatement authStatement = new AuthStatement();

        AttributeStatement attributeStatement = new AttributeStatement();

        public AuthStatement getAuthStatement() {
            return authStatement;
        }

        public AttributeStatement getAttributeStatement() {
            return attributeStatement;
        }
    }

    /**
     * 认证声明
     */
    public static class AuthStatement {
        String userDN;

        /**
         * @return 认证声明主体的 NameIdentifier，即用户的DN
         */
        public String getuserDN() {
            return userDN;
        }
    }

    /**
     * 属性声明
     */
    public static class AttributeStatement {
        /**
         * Attribute does not override equals or hashCode, so this set keeps one entry per parsed
         * element even when two attributes have the same name and values.
         */
        Set attributeSet = new HashSet();

        /**
         * @return 属性（SAMLAssertionReceiver.Attribute）的集合
         */
        public Set getattributeSet() {
            return attributeSet;
        }
    }

    /**
     * 断言中的一个属性：属性名、命名空间和各个值
     */
    public static class Attribute {
        String attributeName;

        String attributeNameSpace;

        /**
         * Values are deduplicated and unordered: two AttributeValue elements with the same trimmed
         * text leave one entry.
         */
        Set attributeValueSet = new HashSet();

        public String getattributeName() {
            return attributeName;
        }

        public String getattributeNameSpace() {
            return attributeNameSpace;
        }

        public Set getattributeValueSet() {
            return attributeValueSet;
        }
    }
}
