package de.valsatra.capes;

import java.lang.instrument.Instrumentation;

/**
 * Java-Agent für Umhänge.
 *
 * <p>Hinterlegt die Nachschlage-Schnittstelle unter {@link #SCHLUESSEL} in den
 * System-Properties und registriert den authlib-Umbau. Ein Agent-Argument, das
 * mit "http" beginnt, ersetzt die Standard-Adresse des Dienstes.
 */
public final class Agent {

    /** Schlüssel der gemeinsamen Nachschlage-Schnittstelle. */
    public static final String SCHLUESSEL = "valsatra.capes.hook";

    private Agent() {}

    public static void premain(String args, Instrumentation inst) {
        starte(args, inst);
    }

    public static void agentmain(String args, Instrumentation inst) {
        starte(args, inst);
    }

    private static void starte(String args, Instrumentation inst) {
        try {
            // A null or non-"http" argument falls back to the default address. "https" addresses
            // also pass this check.
            String url = (args != null && args.startsWith("http")) ? args
                    : "https://capes-service.example/wp-json/valsatra/v1";
            // The hook is stored as an object in the system properties so the rewritten authlib
            // code only needs System and BiFunction to reach it, whatever class loader authlib
            // comes from.
            System.getProperties().put(SCHLUESSEL, new Nachschlagen(url));
            inst.addTransformer(new Umbau());
            System.out.println("[ValsaTra] Umhang-Agent aktiv");
        } catch (Throwable t) {
            System.out.println("[ValsaTra] Umhang-Agent konnte nicht starten: " + t);
        }
    }
}
