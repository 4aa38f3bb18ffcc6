/*
 * Signs outgoing SAML XML with the agent's private key and checks incoming XML against the
 * security centre's certificate, both taken from the PKCS12 keystore named in ConfigInfo. signXML
 * and verifyXML each parse the text with SAMLXMLDAO.parse and reload the keystore from disk on
 * every call. Both then delegate to the static sign and verify. SecurityCentre calls sign and
 * verify directly with keys from its own keystore. In both public methods every failure, including
 * a missing configuration option that leads to a NullPointerException, surfaces as AuthException.
 */
package cysadex.calisagent;

import java.io.FileInputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XML签名管理类
 * 
 * 用配置的密钥库为saml请求建立签名，并用安全中心的证书校验saml响应的签名。
 * 签名为覆盖整个根元素的封装签名（Reference URI ""），采用 exclusive C14N、RSA-SHA256 和 SHA-256。
 * 配置项：calis.agent.keystore（PKCS12 文件）、calis.agent.keystorePassword、
 * calis.agent.keyAlias（代理的私钥）、calis.agent.isCertAlias（安全中心的证书）。
 */
public class XMLSignatureManager {
    /**
     * Created when the class initialises, which in turn calls ConfigInfo.getInstance and may
     * trigger the first read of calisagent.properties.
     */
    private static XMLSignatureManager instance = new XMLSignatureManager();

    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    private ConfigInfo configInfo = ConfigInfo.getInstance();

    private XMLSignatureManager() {
    }

    /**
     * @return 签名管理类的惟一实例
     */
    public static XMLSignatureManager getInstance() {
        return instance;
    }

    /**
     * 用代理的私钥为XML消息建立签名
     * 
     * @param xml
     *            签名前的XML消息
     * @return 签名后的XML消息（不带XML声明）
     * @throws AuthException
     *             取不到密钥或签名出错
     */
    public String signXML(String xml) throws AuthException {
        try {
            Document document = SAMLXMLDAO.parse(new InputSource(
                    new StringReader(xml)));
            // One keystorePassword unlocks both the keystore and the private key entry. getKey
            // returns null for an unknown alias, DOMSignContext then throws NullPointerException,
            // and the catch below turns it into AuthException.
            sign(document, getKeyStore().getKey(
                    configInfo.getOption("calis.agent.keyAlias"),
                    configInfo.getOption("calis.agent.keystorePassword")
                            .toCharArray()));
            // The signed document is serialised without an XML declaration, so it can be embedded
            // in a SOAP body.
            return SAMLXMLDAO.toXML(document);
        } catch (Exception e) {
            throw new AuthException("signXML（）报错：签名出错", e);
        }
    }

    /**
     * 用安全中心的证书校验XML消息的签名
     * 
     * @param xml
     *            校验前的XML消息
     * @return 消息是否带有安全中心的有效签名
     * @throws AuthException
     *             取不到证书或校验出错
     */
    public boolean verifyXML(String xml) throws AuthException {
        try {
            // getCertificate returns null for an unknown isCertAlias, and the resulting
            // NullPointerException is reported as AuthException rather than as false. A message
            // with no Signature element returns false without throwing.
            return verify(SAMLXMLDAO.parse(new InputSource(new StringReader(
                    xml))), getKeyStore().getCertificate(
                    configInfo.getOption("calis.agent.isCertAlias"))
                    .getPublicKey());
        } catch (Exception e) {
            throw new AuthException("verifyXML（）报错：校验签名出错", e);
        }
    }

    /**
     * 读取配置的密钥库
     */
    private KeyStore getKeyStore() throws Exception {
        return loadKeyStore(configInfo.getOption("calis.agent.keystore"),
                configInfo.getOption("calis.agent.keystorePassword"));
    }

    /**
     * 读取 PKCS12 密钥库
     */
    static KeyStore loadKeyStore(String file, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(file);
        try {
            // The stream is closed in finally, so a wrong password or a corrupt file still
            // releases the file handle.
            keyStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        return keyStore;
    }

    /**
     * 在文档根元素内加入覆盖整个文档的封装签名
     */
    static void sign(Document document, Key key) throws Exception {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        // Reference URI "" covers the whole document. The enveloped transform removes the
        // Signature element before digesting, so inserting the signature does not change the
        // digest. Exclusive C14N keeps the digest independent of namespace declarations inherited
        // from outside the signed element.
        Reference reference = factory.newReference("", factory
                .newDigestMethod(DigestMethod.SHA256, null), Arrays.asList(
                factory.newTransform(Transform.ENVELOPED,
                        (TransformParameterSpec) null), factory.newTransform(
                        CanonicalizationMethod.EXCLUSIVE,
                        (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = factory.newSignedInfo(factory
                .newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                        (C14NMethodParameterSpec) null), factory
                .newSignatureMethod(RSA_SHA256, null), Collections
                .singletonList(reference));
        // With the document element as parent, the ds:Signature is appended as its last child. No
        // KeyInfo is written, so the verifier must already hold the matching public key.
        factory.newXMLSignature(signedInfo, null).sign(
                new DOMSignContext(key, document.getDocumentElement()));
    }

    /**
     * 校验文档中的签名，没有签名时为 false
     */
    static boolean verify(Document document, Key key) throws Exception {
        // Only the first ds:Signature in document order is validated; any others are ignored.
        Node signature = document.getElementsByTagNameNS(XMLSignature.XMLNS,
                "Signature").item(0);
        if (signature == null) {
            return false;
        }
        // The caller supplies the key rather than taking it from the message, so a signature made
        // with any other key fails validation.
        DOMValidateContext context = new DOMValidateContext(key, signature);
        // validate checks both the SignatureValue and each Reference digest. A changed body or a
        // different key gives false rather than an exception.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(
                context).validate(context);
    }
}
