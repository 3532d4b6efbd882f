/*
 * Reads the agent options, then starts up to three independent features in a fixed order: the mod
 * switch, the cape lookup with its transformer, and the game design. Each feature is started
 * inside its own catch of Throwable. A failure in one is only logged and does not stop the others
 * or the game. The cape lookup object is placed in the system properties under SCHLUESSEL, where
 * rewritten game code can fetch it.
 */
package de.valsatra.capes;

import java.lang.instrument.Instrumentation;

/**
 * Java-Agent von ValsaTra.
 *
 * <p>Die Optionen werden durch <code>|</code> getrennt: eine Adresse (beginnt mit <code>http</code>)
 * für das Nachschlagen der Umhänge, <code>capes=0</code> schaltet die Umhänge ab,
 * <code>design=&lt;Ordner&gt;</code> aktiviert das Spieldesign und <code>mods=&lt;Adresse&gt;</code>
 * den Mod-Schalter.</p>
 */
public final class Agent {

    /** Schlüssel, unter dem das Nachschlagen in den Systemeigenschaften liegt. */
    public static final String SCHLUESSEL = "valsatra.capes.hook";

    private Agent() {
    }

    /**
     * Entry point when the agent is given on the command line; agentmain below is the entry point
     * for attaching to a running JVM, and both share the same startup.
     */
    public static void premain(String optionen, Instrumentation instrumentation) {
        starte(optionen, instrumentation);
    }

    public static void agentmain(String optionen, Instrumentation instrumentation) {
        starte(optionen, instrumentation);
    }

    private static void starte(String optionen, Instrumentation instrumentation) {
        // Default lookup address, used unless an option starting with "http" replaces it; if
        // several such options are given, the last one wins.
        String basis = "https://capes.example/wp-json/valsatra/v1";
        boolean umhang = true;
        String design = null;
        String mods = null;
        if (optionen != null) {
            // The pipe is escaped because split takes a regular expression. For example
            // "capes=0|design=/x" turns the capes off and sets design to "/x"; unknown parts are
            // ignored.
            for (String teil : optionen.split("\\|")) {
                if (teil.startsWith("http")) {
                    basis = teil;
                } else if (teil.equals("capes=0")) {
                    umhang = false;
                } else if (teil.startsWith("design=") && teil.length() > 7) {
                    // The length check drops a bare "design=" so design stays null and that
                    // feature is not started.
                    design = teil.substring(7);
                } else if (teil.startsWith("mods=") && teil.length() > 5) {
                    mods = teil.substring(5);
                }
            }
        }
        if (mods != null) {
            try {
                Design.installiereMods(mods, instrumentation);
            } catch (Throwable t) {
                System.out.println("[ValsaTra] Mod-Schalter konnte nicht starten: " + t);
            }
        }
        if (umhang) {
            try {
                // The lookup is stored before the transformer is registered, so it is already
                // present when any class that transformer rewrites is loaded.
                System.getProperties().put(SCHLUESSEL, new Nachschlagen(basis));
                instrumentation.addTransformer(new Umbau());
                System.out.println("[ValsaTra] Umhang-Agent aktiv");
            } catch (Throwable t) {
                System.out.println("[ValsaTra] Umhang-Agent konnte nicht starten: " + t);
            }
        }
        if (design != null) {
            try {
                Design.installiere(design, instrumentation);
            } catch (Throwable t) {
                System.out.println("[ValsaTra] Spieldesign konnte nicht starten: " + t);
            }
        }
    }
}
