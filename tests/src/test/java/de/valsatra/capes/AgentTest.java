package de.valsatra.capes;

import static de.valsatra.capes.Spiel.MIT;
import static de.valsatra.capes.Spiel.OHNE;
import static de.valsatra.capes.Spiel.UMHANG;
import static de.valsatra.capes.Spiel.UNSICHER;
import static de.valsatra.capes.Spiel.spiel;
import static de.valsatra.capes.Spiel.umhang;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.valsatra.dienst.Dienst;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Both agents as the JVM loads them, with the game stand-in asking authlib for textures. */
class AgentTest {

    @TempDir
    Path ordner;

    private Dienst dienst;
    private String basis;

    /**
     * A new service for every test, which writes its cape list into that test's temp folder; basis
     * is the address handed to the agents.
     */
    @BeforeEach
    void starteDienst() throws Exception {
        dienst = Spiel.dienst(ordner);
        basis = dienst.basis() + Dienst.PFAD;
    }

    /**
     * Stops the service after every test, failed ones included.
     */
    @AfterEach
    void stoppeDienst() {
        dienst.stop();
    }

    @Test
    void agent001SetztDenUmhangInBeideAuthlibWege() throws Exception {
        String aus = spiel(Collections.singletonList("-javaagent:" + System.getProperty("agent001") + "=" + basis),
                MIT, OHNE, UNSICHER);
        zeigtUmhaengeDurchAuthlib(aus);
    }

    @Test
    void agent003MitAdresseInDenOptionen() throws Exception {
        String aus = spiel(Collections.singletonList("-javaagent:" + System.getProperty("agent003") + "=" + basis),
                MIT, OHNE, UNSICHER);
        zeigtUmhaengeDurchAuthlib(aus);
    }

    /**
     * Options in the agent argument are joined with "|". With capes=0 the agent prints neither of
     * its cape messages, and MIT keeps no cape even though the service has one for it.
     */
    @Test
    void agent003MitCapes0LaesstDieTexturenUnberuehrt() throws Exception {
        String aus = spiel(Collections.singletonList("-javaagent:" + System.getProperty("agent003") + "=" + basis + "|capes=0"),
                MIT);
        assertFalse(aus.contains("Umhang-Agent aktiv"), aus);
        assertFalse(aus.contains("authlib fuer Umhaenge"), aus);
        assertEquals("kein Umhang", umhang(aus, MIT, "getTextures"), aus);
    }

    /**
     * With an ftp address as argument the agent still starts, but MIT gets no cape on either path,
     * so the local service's cape is not used.
     */
    @Test
    void agent001OhneHttpArgumentFragtDieStandardAdresse() throws Exception {
        String aus = spiel(Collections.singletonList("-javaagent:" + System.getProperty("agent001") + "=ftp://127.0.0.1/"),
                MIT);
        assertTrue(aus.contains("[ValsaTra] Umhang-Agent aktiv"), aus);
        assertEquals("kein Umhang", umhang(aus, MIT, "getTextures"), aus);
        assertEquals("kein Umhang", umhang(aus, MIT, "unpackTextures"), aus);
    }

    /**
     * Shared checks: only MIT has a usable cape. OHNE has no entry and UNSICHER only an http
     * address, and both must end with no cape on getTextures and on unpackTextures. The message
     * must match exactly, including "(2 Methode)".
     */
    private static void zeigtUmhaengeDurchAuthlib(String aus) {
        assertTrue(aus.contains("[ValsaTra] Umhang-Agent aktiv"), aus);
        assertTrue(aus.contains("[ValsaTra] authlib fuer Umhaenge vorbereitet (2 Methode)"), aus);
        assertEquals("Umhang " + UMHANG, umhang(aus, MIT, "getTextures"), aus);
        assertEquals("Umhang " + UMHANG, umhang(aus, MIT, "unpackTextures"), aus);
        for (String id : new String[]{OHNE, UNSICHER}) {
            assertEquals("kein Umhang", umhang(aus, id, "getTextures"), aus);
            assertEquals("kein Umhang", umhang(aus, id, "unpackTextures"), aus);
        }
    }
}
