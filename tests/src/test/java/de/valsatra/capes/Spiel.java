package de.valsatra.capes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.valsatra.dienst.Dienst;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Starts the game stand-in in its own JVM, as a player's launcher would, and returns what it printed. */
final class Spiel {

    /**
     * Written without dashes; umhang adds them back to match UUID.toString in the output.
     */
    static final String MIT = "11111111111111111111111111111111";
    static final String OHNE = "22222222222222222222222222222222";
    static final String UNSICHER = "33333333333333333333333333333333";
    static final String UMHANG = "https://cdn.example/umhang.png";

    private Spiel() {
    }

    /** The capes service stand-in with a cape for MIT, none for OHNE and an http address for UNSICHER. */
    static Dienst dienst(Path ordner) throws IOException {
        Path datei = ordner.resolve("umhaenge.txt");
        // One line per player, id then address. OHNE gets no line, and UNSICHER gets an http
        // address, for which AgentTest expects no cape.
        Files.write(datei, (MIT + " " + UMHANG + "\n" + UNSICHER + " http://cdn.example/umhang.png\n")
                .getBytes(StandardCharsets.UTF_8));
        return new Dienst(0, datei);
    }

    static String starte(List<String> optionen, String hauptklasse, String... argumente) throws Exception {
        List<String> befehl = new ArrayList<>();
        // Uses the same java that runs the tests; JVM options must come before -cp and the main
        // class, and game arguments after it.
        befehl.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        befehl.addAll(optionen);
        befehl.addAll(Arrays.asList("-cp", System.getProperty("stubs"), hauptklasse));
        befehl.addAll(Arrays.asList(argumente));
        // Error output joins the same stream, so messages printed there are captured too and no
        // second pipe can fill up unread.
        Process spiel = new ProcessBuilder(befehl).redirectErrorStream(true).start();
        // Reads until the child closes its output, so the 60-second wait below starts only after
        // that.
        byte[] ausgabe = spiel.getInputStream().readAllBytes();
        assertTrue(spiel.waitFor(60, TimeUnit.SECONDS));
        String text = new String(ausgabe, StandardCharsets.UTF_8);
        // A crash fails the test, with the full output as message.
        assertEquals(0, spiel.exitValue(), text);
        return text;
    }

    static String spiel(List<String> optionen, String... argumente) throws Exception {
        return starte(optionen, "net.minecraft.client.main.Main", argumente);
    }

    /** What the game last showed for a player's cape through getTextures and through unpackTextures. */
    static String umhang(String ausgabe, String id, String weg) {
        // Null if no line matches, which fails any assertEquals against "kein Umhang".
        String zuletzt = null;
        // 32 hex digits become 8-4-4-4-12 groups; MIT becomes
        // 11111111-1111-1111-1111-111111111111, followed by " getTextures: ".
        String muster = id.replaceAll("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5") + " " + weg + ": ";
        for (String zeile : ausgabe.split("\n")) {
            int stelle = zeile.indexOf(muster);
            if (stelle >= 0) {
                zuletzt = zeile.substring(stelle + muster.length()).trim();
            }
        }
        return zuletzt;
    }
}
