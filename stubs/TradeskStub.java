// A stand-in for the Tradesk SOAP service, which can't be had here: it answers the SOAP 1.1
// commands searchDocuments, addDocument and replaceDocument on 127.0.0.1, with the documents
// held in memory and lost when it stops. Started with USER:PASS, it answers a fault to any
// request whose HTTP Basic authorization doesn't match.
//
// Start: java stubs/TradeskStub.java PORT [USER:PASS]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TradeskStub {
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	// The parts of a dossier name that tell one document from another
	private static final String[] REFERENCE = {"requester", "year", "number", "part", "requestType",
		"version", "subpart", "language", "documentType"};

	record Doc(String reference, String filename, String format, String username, byte[] content) {}

	private static final Map<String, Doc> documents = new LinkedHashMap<>();
	private static String authorization;

	public static void main(String[] args) throws IOException {
		if (args.length > 1) authorization = "Basic " + Base64.getEncoder().encodeToString(args[1].getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", TradeskStub::handle);
		server.start();
		System.out.println("Tradesk stand-in listening on 127.0.0.1:" + args[0]);
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		String reply;
		int status = 200;
		try {
			if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				throw new Exception("Authentication failed");
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(ex.getRequestBody())
				.getElementsByTagNameNS(SOAP_ENV, "Body").item(0);
			Node cmd = body.getFirstChild();
			while (!(cmd instanceof Element)) cmd = cmd.getNextSibling();
			reply = answer((Element) cmd);
		} catch (Exception e) {
			status = 500;
			reply = "<S:Fault><faultcode>S:Client</faultcode><faultstring>"
				+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></S:Fault>";
		}
		byte[] out = ("<S:Envelope xmlns:S=\"" + SOAP_ENV + "\"><S:Body>" + reply + "</S:Body></S:Envelope>")
			.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	// The response element, in the command's namespace
	private static String answer(Element cmd) throws Exception {
		String uid;
		switch (cmd.getLocalName()) {
			case "searchDocuments":
				uid = null;
				for (Map.Entry<String, Doc> doc : documents.entrySet()) {
					if (doc.getValue().reference().equals(reference(cmd))) uid = doc.getKey();
				}
				return response(cmd, uid == null ? "" : "<docUID>" + uid + "</docUID>");
			case "addDocument":
				uid = "DOC" + (documents.size() + 1);
				store(uid, new Doc(reference(cmd), text(cmd, "filename"), text(cmd, "format"), text(cmd, "username"),
					Base64.getDecoder().decode(text(cmd, "file"))), "added");
				return response(cmd, "<docUID>" + uid + "</docUID>");
			case "replaceDocument":
				uid = text(cmd, "documentUID");
				Doc old = documents.get(uid);
				if (old == null) throw new Exception("Unknown document " + uid);
				store(uid, new Doc(old.reference(), text(cmd, "filename"), old.format(), text(cmd, "username"),
					Base64.getDecoder().decode(text(cmd, "file"))), "replaced");
				return response(cmd, "<docUID>" + uid + "</docUID>");
			default:
				throw new Exception("Unknown command " + cmd.getLocalName());
		}
	}

	private static void store(String uid, Doc doc, String what) {
		documents.put(uid, doc);
		System.out.println(what + " " + uid + " " + doc.filename() + " " + doc.content().length + " bytes");
	}

	private static String response(Element cmd, String content) {
		return "<eu:" + cmd.getLocalName() + "Response xmlns:eu=\"" + cmd.getNamespaceURI() + "\">" + content
			+ "</eu:" + cmd.getLocalName() + "Response>";
	}

	private static String reference(Element cmd) {
		StringBuilder ref = new StringBuilder();
		for (String part : REFERENCE) ref.append(text(cmd, part)).append('/');
		return ref.toString();
	}

	// The text of the first element of that name, at any depth, or "" when there is none
	private static String text(Element cmd, String name) {
		NodeList found = cmd.getElementsByTagNameNS("*", name);
		return found.getLength() == 0 ? "" : found.item(0).getTextContent();
	}
}
