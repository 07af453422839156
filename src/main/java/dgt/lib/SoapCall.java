/*
 * Sends a SOAP request to a configured endpoint and returns the reply body as a DOM Document, with
 * static helpers to query and print such documents. call builds the message through
 * createSOAPRequest, which puts a command element in the "eu" namespace, fills it from a nested
 * map through createSubElements, adds Basic authorization when a user is set, and can log the
 * result. A fault in the reply becomes an Exception carrying the fault string. findElementContent
 * and dump work on any Document, including the one call returns.
 */
package dgt.lib;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Map;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class SoapCall {
    private final String service_url;
    private final String namespace_uri;
    private final String user;
    private final String pass;

    public SoapCall(String namespace_uri, String service_url) {
        this.namespace_uri = namespace_uri;
        this.service_url = service_url;
        // With user left null, createSOAPRequest adds no Authorization header.
        pass = null;
        user = null;
    }

    public SoapCall(String namespace_uri, String service_url, String user, String pass) {
        this.namespace_uri = namespace_uri;
        this.service_url = service_url;
        this.user = user;
        this.pass = pass;
    }

    public Document call(String command, Map<String, Object> xmlParams, PrintWriter log) throws Exception {
        SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
        SOAPConnection soapConnection = soapConnectionFactory.createConnection();
        SOAPMessage res;
        try {
            // The request is fully built, and logged if a log is given, before it is sent to
            // service_url.
            res = soapConnection.call(createSOAPRequest(command, xmlParams, log), service_url);
        } finally {
            // The connection is closed in finally so it is released even when the call throws; the
            // reply is inspected only after closing.
            soapConnection.close();
        }
        if (res.getSOAPBody().hasFault()) {
            throw new Exception("SOAP fault: " + res.getSOAPBody().getFault().getFaultString());
        }
        // The body's content is detached into a standalone Document.
        return res.getSOAPBody().extractContentAsDocument();
    }

    // String values become text nodes, nested maps become child elements
    private void createSubElements (SOAPElement dest, Map<String, Object> xmlParams) throws SOAPException  {
        for (Map.Entry<String, Object> entry : xmlParams.entrySet()) {
            SOAPElement ref = dest.addChildElement(entry.getKey());
            // A value that is neither a String nor a Map still creates its element, but leaves it
            // empty; for example, an Integer 5 under "n" yields an empty n element.
            if (entry.getValue() instanceof String ) {
                ref.addTextNode(entry.getValue().toString());
            }
            if (entry.getValue() instanceof Map ) {
                createSubElements (ref, (Map<String, Object>)entry.getValue());
            }
        }
    }


    // A name of the form "a|b|c" returns the first non-empty match
    public static String findElementContent (Document doc, String name) throws Exception {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // For example, "id|code" tries //id, then //code, and returns the first non-empty text. If
        // neither has text, it returns "".
        if (name.contains("|")) {
            for (String alternative : name.split("\\|")) {
                String res = findElementContent(doc, alternative);
                if (res != null && res.length() > 0)
                    return res;
            }
            return "";
        }
        // Evaluating as STRING gives the text of the first match in document order, or "" when
        // nothing matches.
        return xpath.evaluate ("//" + name, doc, XPathConstants.STRING).toString();
    }


    public static void dump (Document doc, PrintWriter res) throws Exception {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(new DOMSource(doc), new StreamResult(res) );
        // Ends the output with a line break after the serialized XML.
        res.println("");
    }
    public static void dump (Document doc, PrintStream res) throws Exception {
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.transform(new DOMSource(doc), new StreamResult(res) );
        res.println("");
    }

    private SOAPMessage createSOAPRequest(String command, Map<String, Object> xmlParams, PrintWriter log) throws SOAPException {
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();
        SOAPPart soapPart = soapMessage.getSOAPPart();

        SOAPEnvelope envelope = soapPart.getEnvelope();
        // The "eu" prefix declared here is the one the command element uses below.
        envelope.addNamespaceDeclaration( "eu" , namespace_uri );

        SOAPBody soapBody = envelope.getBody();
        SOAPElement commandElement = soapBody.addChildElement(command, "eu");

        createSubElements (commandElement, xmlParams);

        if (user != null) {
            String authorization = user + ":" + pass;
            // The Base64 of "user:pass" goes into an HTTP header, not into the SOAP envelope.
            authorization = Base64.getEncoder().encodeToString(authorization.getBytes());
            soapMessage.getMimeHeaders().addHeader("Authorization", "Basic " + authorization);
        }


        // saveChanges runs before writeTo, so the logged text is the finished message.
        soapMessage.saveChanges();
        if (log != null) {
            try {
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                soapMessage.writeTo(bOut);
                String st = bOut.toString();
                // Messages under 4096 characters are logged whole.
                if (st.length() < 4096){
                    log.println("SOAP Message (size = " + st.length() + ") : " + st);
                } else {
                    // Large messages: leave out the file content
                    log.println("SOAP Message (size = " + st.length() + ") : " + st.substring(0, st.indexOf("<file>") + 20) + "[...]" + st.substring(st.indexOf("</file>") - 20));
                }
            } catch (Exception e) {}
        }
        // Logging errors are swallowed, so a log failure never stops the request.
        return soapMessage;
    }
}
