package de.valsatra.capes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

/**
 * Spieldesign des Launchers: Ladelogo, Fenstertitel und -symbol aus dem Designordner
 * sowie der Mod-Schalter.
 *
 * <p>Die Funktionen liegen in den Systemeigenschaften, wo der umgebaute Spielcode
 * sie nachschlägt.</p>
 */
final class Design {

    /**
     * Property keys looked up by the rewritten code. The values are Function<Object, Object>, so
     * the injected bytecode refers only to JDK types.
     */
    static final String LOGO = "valsatra.design.logo";
    static final String LOGO_ALT = "valsatra.design.logoAlt";
    static final String TITEL = "valsatra.design.titel";
    static final String ICON = "valsatra.design.icon";
    static final String MODS = "valsatra.mods";

    static final int HINTERGRUND = 0x0A0E1A;
    static final int BALKEN = 0x4FD2FF;
    static final float BALKEN_ANTEIL = 0.56f;

    private Design() {
    }

    static void installiere(String pfad, Instrumentation instrumentation) {
        File ordner = new File(pfad);
        Properties eigenschaften = System.getProperties();
        // The file is read again on every call, so each call gets a fresh stream. If it is missing
        // or unreadable, the game's own stream is returned unchanged.
        eigenschaften.put(LOGO, strom(new File(ordner, "ladelogo.png")));
        eigenschaften.put(LOGO_ALT, strom(new File(ordner, "ladelogo_alt.png")));
        eigenschaften.put(TITEL, (Function<Object, Object>) Design::titel);
        eigenschaften.put(ICON, (Function<Object, Object>) objekt -> symbol(ordner, objekt));
        instrumentation.addTransformer(new DesignUmbau());
        System.out.println("[ValsaTra] Spieldesign aktiv");
    }

    /** Werte mit dem Präfix "valsatra:" rufen im Hintergrund die Launcher-Adresse auf. */
    static void installiereMods(String adresse, Instrumentation instrumentation) {
        // Returns TRUE only for values starting with "valsatra:". The request runs on a daemon
        // thread, so the caller never waits and the JVM can still exit. The response code is read
        // only to send the request and is not checked.
        System.getProperties().put(MODS, (Function<Object, Object>) wert -> {
            if (wert != null && wert.toString().startsWith("valsatra:")) {
                Thread faden = new Thread(() -> {
                    try {
                        HttpURLConnection verbindung = (HttpURLConnection) new URL(adresse).openConnection();
                        verbindung.setConnectTimeout(2000);
                        verbindung.setReadTimeout(4000);
                        verbindung.getResponseCode();
                        verbindung.disconnect();
                    } catch (Throwable t) {
                        System.out.println("[ValsaTra] Launcher fuer den Mod-Schalter nicht erreichbar: " + t);
                    }
                }, "ValsaTra-Mod-Schalter");
                faden.setDaemon(true);
                faden.start();
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        });
        instrumentation.addTransformer(new ModsUmbau());
        System.out.println("[ValsaTra] Mod-Schalter aktiv");
    }

    private static Function<Object, Object> strom(File datei) {
        return objekt -> {
            try {
                return new ByteArrayInputStream(Files.readAllBytes(datei.toPath()));
            } catch (Throwable t) {
                System.out.println("[ValsaTra] Ladelogo nicht lesbar: " + t);
                return objekt;
            }
        };
    }

    private static Object titel(Object objekt) {
        if (objekt == null) {
            return null;
        }
        String original = objekt.toString();
        // Titles already starting with "ValsaTra" pass through, so repeated title changes do not
        // stack the prefix. Example: "Game" becomes "ValsaTra - Game".
        return original.startsWith("ValsaTra") ? objekt : "ValsaTra - " + original;
    }

    /** Baut aus den RGBA-Dateien im Designordner einen GLFWImage-Puffer für das Fenstersymbol. */
    private static Object symbol(File ordner, Object objekt) {
        if (objekt == null) {
            return null;
        }
        try {
            List<int[]> groessen = new ArrayList<>();
            List<byte[]> daten = new ArrayList<>();
            for (int g : new int[]{16, 32, 48, 64, 128, 256}) {
                File datei = new File(ordner, "icon_" + g + ".rgba");
                if (datei.isFile()) {
                    byte[] bytes = Files.readAllBytes(datei.toPath());
                    // Only files of exactly g*g*4 bytes are used, e.g. icon_32.rgba must be 4096
                    // bytes. Missing or mis-sized files are skipped.
                    if (bytes.length == g * g * 4) {
                        groessen.add(new int[]{g, g});
                        daten.add(bytes);
                    }
                }
            }
            // With no usable file, the game's own icon buffer is kept.
            if (daten.isEmpty()) {
                return objekt;
            }
            // GLFWImage is loaded through the loader of the passed buffer, so the result matches
            // the type the rewritten GLFW method casts to.
            ClassLoader laden = objekt.getClass().getClassLoader();
            Class<?> bildKlasse = Class.forName("org.lwjgl.glfw.GLFWImage", true, laden);
            Object bilder = bildKlasse.getMethod("malloc", int.class).invoke(null, daten.size());
            Method holen = bilder.getClass().getMethod("get", int.class);
            Method setzen = bildKlasse.getMethod("set", int.class, int.class, ByteBuffer.class);
            for (int i = 0; i < daten.size(); i++) {
                ByteBuffer puffer = ByteBuffer.allocateDirect(daten.get(i).length);
                puffer.put(daten.get(i)).flip();
                // Each direct buffer stays referenced here, so its memory outlives this call.
                synchronized (FESTHALTEN) {
                    FESTHALTEN.add(puffer);
                }
                Object bild = holen.invoke(bilder, i);
                setzen.invoke(bild, groessen.get(i)[0], groessen.get(i)[1], puffer);
            }
            return bilder;
        } catch (Throwable t) {
            System.out.println("[ValsaTra] Fenstersymbol nicht gesetzt: " + t);
            return objekt;
        }
    }

    /** Hält die direkten Puffer der Symbolbilder fest. */
    private static final List<ByteBuffer> FESTHALTEN = new ArrayList<>();
}
