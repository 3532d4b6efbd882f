// Stand-in for the capes web service (<base>/capes?uuids=<id>) and for the launcher's mod-switch address.
// The capes answers come from a file of player ids and cape addresses, one "<id> <address>" a line, read
// anew for each request; every call under /launcher is recorded and printed.
//
// java -cp <stubs jar> de.valsatra.dienst.Dienst <port> <file>
package de.valsatra.dienst;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Dienst {

    public static final String PFAD = "/wp-json/valsatra/v1";

    private final HttpServer server;
    private final Path datei;
    private final List<String> aufrufe = Collections.synchronizedList(new ArrayList<>());

    public Dienst(int port, Path datei) throws IOException {
        this.datei = datei;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::beantworte);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Dienst dienst = new Dienst(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("[Dienst] Umhaenge: " + dienst.basis() + PFAD);
        System.out.println("[Dienst] Launcher: " + dienst.basis() + "/launcher/mods");
    }

    public String basis() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The launcher calls received so far. */
    public List<String> aufrufe() {
        return aufrufe;
    }

    public void stop() {
        server.stop(0);
    }

    private void beantworte(HttpExchange austausch) throws IOException {
        String pfad = austausch.getRequestURI().getPath();
        String frage = austausch.getRequestURI().getQuery();
        if (pfad.startsWith("/launcher")) {
            aufrufe.add(austausch.getRequestURI().toString());
            System.out.println("[Launcher] Aufruf " + austausch.getRequestURI());
            antworte(austausch, 200, "{}");
        } else if (!pfad.equals(PFAD + "/capes")) {
            antworte(austausch, 404, "{\"code\":\"rest_no_route\"}");
        } else if (frage == null || !frage.startsWith("uuids=")) {
            antworte(austausch, 400, "{\"code\":\"rest_missing_callback_param\"}");
        } else {
            antworte(austausch, 200, "[" + eintrag(frage.substring(6)) + "]");
        }
    }

    /** The file's entry for the id, with the id as the file writes it; an unknown id comes without a url. */
    private String eintrag(String gefragt) throws IOException {
        for (String zeile : Files.readAllLines(datei, StandardCharsets.UTF_8)) {
            String[] teile = zeile.trim().split("\\s+");
            if (teile.length == 2 && schluessel(teile[0]).equals(schluessel(gefragt))) {
                return "{\"uuid\":\"" + teile[0] + "\",\"url\":\"" + teile[1] + "\"}";
            }
        }
        return "{\"uuid\":\"" + gefragt + "\"}";
    }

    private static String schluessel(String id) {
        return id.replace("-", "").toLowerCase();
    }

    private static void antworte(HttpExchange austausch, int status, String json) throws IOException {
        byte[] roh = json.getBytes(StandardCharsets.UTF_8);
        austausch.getResponseHeaders().set("Content-Type", "application/json");
        austausch.sendResponseHeaders(status, roh.length);
        try (OutputStream aus = austausch.getResponseBody()) {
            aus.write(roh);
        }
    }
}
