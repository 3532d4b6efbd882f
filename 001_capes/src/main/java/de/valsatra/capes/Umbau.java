/*
 * Rewrites the session-service class below on its first definition. Each reference return in the
 * instance methods unpackTextures(Property) and getTextures(GameProfile, boolean) then first
 * passes the return value and the first argument through a BiFunction read from the system
 * properties under Agent.SCHLUESSEL. The result is cast back to the declared return type. A null
 * result leaves the class unchanged when the name does not match, no method matches, or rewriting
 * throws.
 */
package de.valsatra.capes;

import de.valsatra.capes.asm.ClassReader;
import de.valsatra.capes.asm.ClassVisitor;
import de.valsatra.capes.asm.ClassWriter;
import de.valsatra.capes.asm.MethodVisitor;
import de.valsatra.capes.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

/**
 * Baut authlib vor dem Laden so um, dass der Rückgabewert von
 * {@code unpackTextures} bzw. {@code getTextures} vor dem Zurückgeben durch
 * den unter {@link Agent#SCHLUESSEL} hinterlegten Hook gereicht wird.
 */
final class Umbau implements ClassFileTransformer {

    /**
     * Internal name with slashes, the form the JVM passes as the name argument of transform.
     */
    static final String ZIEL = "com/mojang/authlib/yggdrasil/YggdrasilMinecraftSessionService";

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> altesKlassenBild,
                            ProtectionDomain domain, byte[] klasse) {
        // Only the first definition is handled. When a class is redefined or retransformed,
        // altesKlassenBild is non-null and the class is left alone.
        if (!ZIEL.equals(name) || altesKlassenBild != null) return null;
        try {
            ClassReader reader = new ClassReader(klasse);
            // COMPUTE_MAXS is needed because the injected code uses three more operand stack
            // slots. No branches are added, so stack map frames need no recomputing.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            // Held in an array so the anonymous visitor can increment it.
            final int[] umgebaut = {0};
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public MethodVisitor visitMethod(int acc, String mname, String desc,
                                                 String sig, String[] ausn) {
                    MethodVisitor out = super.visitMethod(acc, mname, desc, sig, ausn);
                    // Skipping static methods keeps slot 1 as the first argument, because slot 0
                    // holds this.
                    if ((acc & Opcodes.ACC_STATIC) != 0) return out;
                    final String typ;
                    if ("unpackTextures".equals(mname)
                            && desc.startsWith("(Lcom/mojang/authlib/properties/Property;)L")) {
                        // For a descriptor "(Lcom/mojang/authlib/properties/Property;)Lp/Q;" this
                        // yields "p/Q".
                        typ = desc.substring(desc.indexOf(")L") + 2, desc.length() - 1);
                    } else if ("getTextures".equals(mname)
                            && desc.equals("(Lcom/mojang/authlib/GameProfile;Z)Ljava/util/Map;")) {
                        typ = "java/util/Map";
                    } else {
                        return out;
                    }
                    umgebaut[0]++;
                    return new MethodVisitor(Opcodes.ASM9, out) {
                        @Override
                        public void visitInsn(int opcode) {
                            if (opcode == Opcodes.ARETURN) {
                                // Vor jedem Rücksprung den Hook mit Rückgabewert und
                                // erstem Argument aufrufen, Ergebnis auf den Rückgabetyp casten.
                                super.visitVarInsn(Opcodes.ALOAD, 1);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System",
                                        "getProperties", "()Ljava/util/Properties;", false);
                                super.visitLdcInsn(Agent.SCHLUESSEL);
                                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/util/Properties",
                                        "get", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                                super.visitTypeInsn(Opcodes.CHECKCAST, "java/util/function/BiFunction");
                                // Stack [ret, arg, fn] becomes [fn, ret, arg, fn] after DUP_X2 and
                                // [fn, ret, arg] after POP, so apply receives (ret, arg).
                                super.visitInsn(Opcodes.DUP_X2);
                                super.visitInsn(Opcodes.POP);
                                super.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/function/BiFunction",
                                        "apply", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true);
                                // Without this cast the following ARETURN would fail verification,
                                // because apply returns Object.
                                super.visitTypeInsn(Opcodes.CHECKCAST, typ);
                            }
                            super.visitInsn(opcode);
                        }
                    };
                }
            }, 0);
            // Returning null tells the JVM to keep the original bytes.
            if (umgebaut[0] == 0) return null;
            System.out.println("[ValsaTra] authlib fuer Umhaenge vorbereitet (" + umgebaut[0] + " Methode)");
            return writer.toByteArray();
        } catch (Throwable t) {
            System.out.println("[ValsaTra] authlib konnte nicht angepasst werden: " + t);
            return null;
        }
    }
}
