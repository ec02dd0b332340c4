/*
 * Stand-in for the school's server, which can't be had here. It serves over HTTPS, on 127.0.0.1:443,
 * what the app asks of www.school-notices.example, www.school-portal.example and www.schoolportal.example:
 * the notices, agenda and sent-messages feeds, getDades.php, llegit.php and resposta.php. It answers from
 * the data file named first at its start (stubs/escola.xml shows the format), and keeps in memory the
 * notices each phone has read and the replies it has sent.
 *
 *   java stubs/SchoolServer.java stubs/escola.xml target/stub
 *
 * In the folder named second, a first run makes with keytool a self-signed certificate whose SAN lists the
 * three names (server.p12) and a trust store that holds it (trust.p12), both with the password changeit.
 * The app reaches it with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub/trust.p12.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchoolServer {
    static final String PASSWORD = "changeit";
    static final String SAN = "SAN=dns:www.school-notices.example,dns:www.school-portal.example,dns:www.schoolportal.example";

    static Document data;
    /** "id tel" of each notice that a phone has read. */
    static final Set<String> llegits = new HashSet<>();
    /** The reply that a phone sent to a notice, by "id tel". */
    static final Map<String, String> respostes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
        File dir = new File(args[1]);
        File keyStore = new File(dir, "server.p12");
        File trustStore = new File(dir, "trust.p12");
        if (!trustStore.exists()) {
            dir.mkdirs();
            keyStore.delete();
            File cert = new File(dir, "server.cer");
            keytool("-genkeypair", "-alias", "escola", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=www.school-portal.example", "-ext", SAN, "-keystore", keyStore.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "escola", "-keystore", keyStore.getPath(), "-storepass", PASSWORD,
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "escola", "-file", cert.getPath(),
                    "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app_escoles/xml_notificacionsHTML.php", handler(SchoolServer::comunicats));
        server.createContext("/app_eoim/xml_agenda.php", handler(q -> xml(cerca("agendes", q.get("txt_search")))));
        server.createContext("/app_eoim/xml_enviats.php", handler(q -> xml(delTelefon("enviats", q.get("tel")))));
        server.createContext("/app_comunicapp/getDades.php", handler(SchoolServer::getDades));
        server.createContext("/app_escoles/llegit.php", handler(q -> {
            llegits.add(q.get("id") + " " + q.get("tel"));
            return "OK".getBytes(StandardCharsets.UTF_8);
        }));
        server.createContext("/app_escoles/resposta.php", handler(q -> {
            respostes.put(q.get("id") + " " + q.get("tel"), q.get("resposta"));
            return "OK".getBytes(StandardCharsets.UTF_8);
        }));
        // The default executor answers one request at a time, so the data needs no locks
        server.start();
        System.out.println("SchoolServer: https://127.0.0.1:443, data " + args[0]);
    }

    interface Answer {
        byte[] answer(Map<String, String> query) throws Exception;
    }

    /** Decodes the query as the app encodes it (ISO-8859-1, "ñ" as %F1) and sends the answer as UTF-8. */
    static HttpHandler handler(Answer answer) {
        return (HttpExchange exchange) -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
            byte[] body;
            int status = 200;
            try {
                body = answer.answer(query);
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    /** The notices holding txt_search, each with llegit and resposta as the phone tel left them. */
    static byte[] comunicats(Map<String, String> query) throws Exception {
        List<Element> comunicats = cerca("comunicats", query.get("txt_search"));
        for (Element comunicat : comunicats) {
            String key = child(comunicat, "id").getTextContent() + " " + query.get("tel");
            if (llegits.contains(key)) {
                child(comunicat, "llegit").setTextContent("1");
            }
            if (respostes.containsKey(key)) {
                child(comunicat, "resposta").setTextContent(respostes.get(key));
            }
        }
        return xml(comunicats);
    }

    /** {"autoritzacions_new": "..."}: the ids of phone s's pending authorisations, "" with none. */
    static byte[] getDades(Map<String, String> query) {
        List<String> ids = new ArrayList<>();
        for (Element autoritzacio : delTelefon("autoritzacions", query.get("s"))) {
            ids.add(autoritzacio.getAttribute("id"));
        }
        return ("{\"autoritzacions_new\": \"" + String.join(",", ids) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** Copies of the entries under the data's element list whose text holds search, ignoring case. */
    static List<Element> cerca(String list, String search) {
        String needle = search == null ? "" : search.toLowerCase(Locale.ROOT);
        List<Element> found = new ArrayList<>();
        for (Element entry : entries(list)) {
            if (entry.getTextContent().toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(entry);
            }
        }
        return found;
    }

    /** Copies of the entries under the data's element list that belong to the phone tel. */
    static List<Element> delTelefon(String list, String tel) {
        List<Element> found = new ArrayList<>();
        for (Element entry : entries(list)) {
            if (entry.getAttribute("tel").equals(tel)) {
                found.add(entry);
            }
        }
        return found;
    }

    static List<Element> entries(String list) {
        List<Element> entries = new ArrayList<>();
        NodeList lists = data.getElementsByTagName(list);
        for (int i = 0; i < lists.getLength(); i++) {
            for (org.w3c.dom.Node n = lists.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    entries.add((Element) n.cloneNode(true));
                }
            }
        }
        return entries;
    }

    static Element child(Element parent, String tag) {
        NodeList children = parent.getElementsByTagName(tag);
        if (children.getLength() > 0) {
            return (Element) children.item(0);
        }
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
    }

    static byte[] xml(List<Element> entries) throws Exception {
        Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = (Element) out.appendChild(out.createElement("xml"));
        for (Element entry : entries) {
            root.appendChild(out.importNode(entry, true));
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(out), new StreamResult(body));
        return body.toByteArray();
    }

    static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }
}
