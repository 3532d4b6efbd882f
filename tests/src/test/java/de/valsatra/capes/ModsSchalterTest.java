package de.valsatra.capes;

import static de.valsatra.capes.Spiel.spiel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.valsatra.dienst.Dienst;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Agent 003 with mods=<launcher address> sends valsatra: links to the launcher stand-in. */
class ModsSchalterTest {

    @TempDir
    Path ordner;

    @Test
    void valsatraLinkGehtAnDenLauncherAndereAnDenDesktop() throws Exception {
        Dienst launcher = Spiel.dienst(ordner);
        try {
            // Only the valsatra: link is diverted. The launcher sees exactly one request, on the
            // path given in mods=.
            String aus = mitLinks("=capes=0|mods=" + launcher.basis() + "/launcher/mods");
            assertFalse(aus.contains("[Desktop] xdg-open valsatra:mods"), aus);
            assertTrue(aus.contains("[Desktop] xdg-open https://example.org/"), aus);
            assertEquals(Collections.singletonList("/launcher/mods"), launcher.aufrufe());

            // Same launcher, second run without mods=: both links go to the desktop and the count
            // stays at one, so this run sent nothing.
            aus = mitLinks("=capes=0");
            assertTrue(aus.contains("[Desktop] xdg-open valsatra:mods"), aus);
            assertTrue(aus.contains("[Desktop] xdg-open https://example.org/"), aus);
            assertEquals(1, launcher.aufrufe().size());
        } finally {
            launcher.stop();
        }
    }

    @Test
    void ohneLauncherMeldetDasSpielUndLaeuftWeiter() throws Exception {
        // Started and stopped at once to get an address where nothing answers.
        Dienst launcher = Spiel.dienst(ordner);
        launcher.stop();
        // Besides the message, the exit-code check in spiel shows that the game went on; the
        // valsatra link is still kept from the desktop.
        String aus = mitLinks("=capes=0|mods=" + launcher.basis() + "/launcher/mods");
        assertTrue(aus.contains("[ValsaTra] Launcher fuer den Mod-Schalter nicht erreichbar"), aus);
        assertFalse(aus.contains("[Desktop] xdg-open valsatra:mods"), aus);
    }

    /**
     * The text is appended right after the jar path, so it carries its own "=".
     */
    private static String mitLinks(String optionen) throws Exception {
        return spiel(Collections.singletonList("-javaagent:" + System.getProperty("agent003") + optionen),
                "--open", "valsatra:mods", "--open", "https://example.org/");
    }
}
