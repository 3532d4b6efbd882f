package de.valsatra.capes;

import de.valsatra.capes.asm.Opcodes;
import de.valsatra.capes.asm.tree.ClassNode;
import de.valsatra.capes.asm.tree.FieldInsnNode;
import de.valsatra.capes.asm.tree.FrameNode;
import de.valsatra.capes.asm.tree.InsnList;
import de.valsatra.capes.asm.tree.InsnNode;
import de.valsatra.capes.asm.tree.JumpInsnNode;
import de.valsatra.capes.asm.tree.LabelNode;
import de.valsatra.capes.asm.tree.MethodInsnNode;
import de.valsatra.capes.asm.tree.MethodNode;
import de.valsatra.capes.asm.tree.VarInsnNode;

import java.lang.instrument.ClassFileTransformer;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;

/**
 * Leitet Links, die das Spiel öffnen soll, zuerst durch die Mod-Schalter-Funktion aus den
 * Systemeigenschaften. Die Öffner-Klasse wird am Desktop-Befehl in ihren Konstanten erkannt.
 */
final class ModsUmbau implements ClassFileTransformer {

    private static final byte[] MERKMAL = "xdg-open".getBytes(StandardCharsets.UTF_8);

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> altesKlassenBild,
                            ProtectionDomain domain, byte[] bytes) {
        // The same guards as DesignUmbau: first loads only, no JDK, LWJGL or own classes.
        if (name == null || altesKlassenBild != null) {
            return null;
        }
        if (name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                || name.startsWith("de/valsatra/") || name.startsWith("org/lwjgl/")) {
            return null;
        }
        try {
            if (!DesignUmbau.enthaelt(bytes, MERKMAL)) {
                return null;
            }
            ClassNode knoten = DesignUmbau.lies(bytes);
            int n = 0;
            for (MethodNode methode : knoten.methods) {
                // Instance methods taking one link and returning void.
                if ((methode.access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT)) != 0
                        || !("(Ljava/net/URI;)V".equals(methode.desc) || "(Ljava/net/URL;)V".equals(methode.desc)
                        || "(Ljava/lang/String;)V".equals(methode.desc))) {
                    continue;
                }
                // if (Boolean.TRUE.equals(funktion.apply(link))) return;
                InsnList l = new InsnList();
                LabelNode weiter = new LabelNode();
                l.add(new FieldInsnNode(Opcodes.GETSTATIC, "java/lang/Boolean", "TRUE", "Ljava/lang/Boolean;"));
                DesignUmbau.holeFunktion(l, Design.MODS);
                l.add(new VarInsnNode(Opcodes.ALOAD, 1));
                l.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, "java/util/function/Function", "apply",
                        "(Ljava/lang/Object;)Ljava/lang/Object;", true));
                l.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Boolean", "equals", "(Ljava/lang/Object;)Z", false));
                l.add(new JumpInsnNode(Opcodes.IFEQ, weiter));
                l.add(new InsnNode(Opcodes.RETURN));
                l.add(weiter);
                // At the start the locals are those of the method's entry and the stack is empty.
                l.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
                methode.instructions.insert(l);
                n++;
            }
            if (n == 0) {
                return null;
            }
            System.out.println("[ValsaTra] Mod-Schalter eingebaut in " + name + " (" + n + " Methoden)");
            return DesignUmbau.schreibe(knoten);
        } catch (Throwable t) {
            System.out.println("[ValsaTra] Mod-Schalter: " + name + " nicht angepasst: " + t);
            return null;
        }
    }
}
