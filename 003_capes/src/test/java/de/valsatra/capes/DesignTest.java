package de.valsatra.capes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the design rewrites rest on: the functions that Design puts into the system properties. */
class DesignTest {

    @TempDir
    Path ordner;

    @BeforeEach
    void installiere() {
        Instrumentation jvm = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Instrumentation.class}, (proxy, methode, argumente) -> null);
        Design.installiere(ordner.toString(), jvm);
    }

    @Test
    void ladelogoWirdBeiJedemAufrufNeuGelesen() throws Exception {
        Function<Object, Object> logo = funktion(Design.LOGO);
        Files.write(ordner.resolve("ladelogo.png"), new byte[]{1});
        assertArrayEquals(new byte[]{1}, lies(logo.apply(null)));
        Files.write(ordner.resolve("ladelogo.png"), new byte[]{2, 3});
        assertArrayEquals(new byte[]{2, 3}, lies(logo.apply(null)));
        Files.delete(ordner.resolve("ladelogo.png"));
        InputStream spiel = new ByteArrayInputStream(new byte[]{9});
        assertEquals(spiel, logo.apply(spiel));
    }

    @Test
    void titelBekommtDasPraefixNurEinmal() {
        Function<Object, Object> titel = funktion(Design.TITEL);
        assertEquals("ValsaTra - Minecraft", titel.apply("Minecraft"));
        assertEquals("ValsaTra - Minecraft", titel.apply("ValsaTra - Minecraft"));
    }

    @SuppressWarnings("unchecked")
    private static Function<Object, Object> funktion(String schluessel) {
        return (Function<Object, Object>) System.getProperties().get(schluessel);
    }

    private static byte[] lies(Object strom) throws Exception {
        byte[] alles = new byte[16];
        int n = ((InputStream) strom).read(alles);
        byte[] gelesen = new byte[n];
        System.arraycopy(alles, 0, gelesen, 0, n);
        return gelesen;
    }
}
