/*
 * Converts a parsed SAML 1.0 response DOM into a SAMLAssertionReceiver and provides the shared XML
 * helpers. parse builds namespace-aware documents, and toXML serialises a node back to text.
 * getSamlAssertion finds the first samlp:Response anywhere in the document and reads its status,
 * message and XML text. It then reads the subject DN and every saml:Attribute below the Response.
 * XMLSignatureManager and SecurityCentre reuse parse and toXML, so signing, verification and
 * response parsing all use the same parser settings.
 */
package cysadex.calisagent;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * saml响应的解析类
 * 
 * 在DOM中找到 samlp:Response（在SOAP Body中或为根元素），填入 SAMLAssertionReceiver。
 */
public class SAMLXMLDAO {
    /**
     * SAML 1.0 协议的命名空间
     */
    static final String SAMLP = "urn:oasis:names:tc:SAML:1.0:protocol";

    /**
     * SAML 1.0 断言的命名空间
     */
    static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";

    /**
     * 从文档结构获得断言对象
     * 
     * @param document
     *            saml响应的DOM
     * @return 解析出的saml响应
     * @throws AuthException
     *             文档中没有 samlp:Response
     */
    public SAMLAssertionReceiver getSamlAssertion(Document document)
            throws AuthException {
        // getElementsByTagNameNS searches the whole document, so the Response is found whether it
        // is the root or wrapped in a SOAP Body. If several exist, only the first in document
        // order is used.
        Element response = (Element) document.getElementsByTagNameNS(SAMLP,
                "Response").item(0);
        if (response == null) {
            throw new AuthException("getSamlAssertion（）报错：没有samlp:Response");
        }
        SAMLAssertionReceiver receiver = new SAMLAssertionReceiver();
        // first also searches all descendants. Because a parent precedes its children in document
        // order, an outer StatusCode wins over one nested inside it.
        Element code = first(response, SAMLP, "StatusCode");
        // A missing StatusCode becomes the empty string rather than null, while a missing
        // StatusMessage stays null.
        receiver.statusCode = code == null ? "" : code.getAttribute("Value");
        Element message = first(response, SAMLP, "StatusMessage");
        receiver.errorInfo = message == null ? null : message.getTextContent();
        // Only the Response element is serialised, without any SOAP wrapper, so its own enveloped
        // signature can be checked over exactly that element.
        receiver.responseXML = toXML(response);

        // Only the NameIdentifier inside the first AuthenticationStatement is read; a subject
        // repeated under the AttributeStatement is ignored.
        Element statement = first(response, SAML, "AuthenticationStatement");
        if (statement != null) {
            Element name = first(statement, SAML, "NameIdentifier");
            receiver.assertionInfo.authStatement.userDN = name == null ? null
                    : name.getTextContent().trim();
        }
        // Attributes are gathered from the whole Response, whichever statement or assertion holds
        // them. An absent AttributeName or AttributeNamespace becomes the empty string, which is
        // what getAttribute returns for a missing attribute.
        NodeList attributes = response.getElementsByTagNameNS(SAML, "Attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element element = (Element) attributes.item(i);
            SAMLAssertionReceiver.Attribute attribute = new SAMLAssertionReceiver.Attribute();
            attribute.attributeName = element.getAttribute("AttributeName");
            attribute.attributeNameSpace = element
                    .getAttribute("AttributeNamespace");
            NodeList values = element.getElementsByTagNameNS(SAML,
                    "AttributeValue");
            for (int j = 0; j < values.getLength(); j++) {
                attribute.attributeValueSet.add(values.item(j).getTextContent()
                        .trim());
            }
            receiver.assertionInfo.attributeStatement.attributeSet
                    .add(attribute);
        }
        return receiver;
    }

    private static Element first(Element parent, String namespace, String name) {
        return (Element) parent.getElementsByTagNameNS(namespace, name).item(0);
    }

    /**
     * 解析XML消息（名字空间敏感，禁止加载外部实体）
     */
    static Document parse(InputSource source) throws Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required: the getElementsByTagNameNS lookups used throughout
        // depend on elements carrying namespace URIs and local names.
        dbFactory.setNamespaceAware(true);
        // This parser feature makes any DOCTYPE a parse error, so no entities can be declared. A
        // parser that does not recognise the feature makes setFeature throw
        // ParserConfigurationException.
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbFactory.newDocumentBuilder().parse(source);
    }

    /**
     * 将DOM节点转换为不带XML声明的XML文本
     */
    static String toXML(Node node) throws AuthException {
        try {
            Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            // Leaving out the declaration lets the text be spliced into a larger XML document.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            // Any transformer failure is wrapped as AuthException, so callers deal with one
            // checked exception type.
            throw new AuthException("toXML（）报错：XML转换出错", e);
        }
    }
}
