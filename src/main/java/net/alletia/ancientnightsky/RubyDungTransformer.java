/*
 * Patches three RGB float constants in one game class as it loads, replacing them with NEW_RGB.
 * transform skips every other class, parses the target into an ASM tree and scans init()V for 0.5,
 * 0.8 and 1.0 each stored to a local. On the first match it patches them and returns new bytes;
 * otherwise it logs why and returns null, leaving the class unchanged.
 */
package net.alletia.ancientnightsky;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class RubyDungTransformer implements ClassFileTransformer {

	private static final String TARGET_CLASS = "com/mojang/rubydung/RubyDung";
	/**
	 * Boxed so each element can be assigned straight to an LdcInsnNode's Object constant.
	 */
	private static final Float[] NEW_RGB = { 0.02f, 0.02f, 0.07f };

	@Override
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// filter classes by their name
		if (!className.equals(TARGET_CLASS)) {
			// Null tells the JVM to keep the class bytes as they are.
			return null;
		}

		System.out.println(AncientNightSkyAgent.ID + ": transforming " + TARGET_CLASS);

		try {
			boolean initFound = false;
			boolean rgbPatternFound = false;

			ClassReader reader = new ClassReader(classfileBuffer);
			// Stack sizes and stack map frames are recomputed when the edited tree is written.
			ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
			ClassNode classNode = new ClassNode();
			reader.accept(classNode, 0);

			// iterate through methods in RubyDung
			for (MethodNode method : classNode.methods) {
				if (!method.name.equals("init") || !method.desc.equals("()V")) {
					continue;
				}
				initFound = true;

				// iterate through instructions in RubyDung.init
				for (AbstractInsnNode i = method.instructions.getFirst(); i != null; i = nextReal(i)) {
					AbstractInsnNode insn = i;

					// filter instructions by their operation code
					if (!(insn instanceof LdcInsnNode)) {
						continue;
					}
					LdcInsnNode redInsn = (LdcInsnNode) insn;
					if (!(redInsn.cst instanceof Float) || ((Float) redInsn.cst).floatValue() != 0.5f) {
						continue;
					}
					insn = nextReal(insn);
					if (!(insn instanceof VarInsnNode) || insn.getOpcode() != Opcodes.FSTORE) {
						continue;
					}

					insn = nextReal(insn);
					if (!(insn instanceof LdcInsnNode)) {
						continue;
					}
					LdcInsnNode greenInsn = (LdcInsnNode) insn;
					if (!(greenInsn.cst instanceof Float) || ((Float) greenInsn.cst).floatValue() != 0.8f) {
						continue;
					}
					insn = nextReal(insn);
					if (!(insn instanceof VarInsnNode) || insn.getOpcode() != Opcodes.FSTORE) {
						continue;
					}

					insn = nextReal(insn);
					// FCONST_1 pushes 1.0 with no operand, so unlike red and green it cannot be
					// edited in place and is replaced by an LDC below.
					if (!(insn instanceof InsnNode) || insn.getOpcode() != Opcodes.FCONST_1) {
						continue;
					}
					AbstractInsnNode blueInsn = insn;
					insn = nextReal(insn);
					if (!(insn instanceof VarInsnNode) || insn.getOpcode() != Opcodes.FSTORE) {
						continue;
					}

					rgbPatternFound = true;

					// set new RGB values
					redInsn.cst = NEW_RGB[0];
					greenInsn.cst = NEW_RGB[1];
					method.instructions.set(blueInsn, new LdcInsnNode(NEW_RGB[2]));

					System.out.println(AncientNightSkyAgent.ID + ": modifications successfully made!");
					// Only the first matching pattern is patched, since the method returns here.
					classNode.accept(writer);
					return writer.toByteArray();
				}
			}

			// Reached when no match was found; the two checks tell a missing init method apart
			// from a missing pattern.
			if (!initFound) {
				System.err.println(AncientNightSkyAgent.ID + ": failed to find init method");
				System.err.println(AncientNightSkyAgent.ID + ": is correct version installed?");
			}
			if (initFound && !rgbPatternFound) {
				System.err.println(AncientNightSkyAgent.ID + ": failed to find pattern");
				System.err.println(AncientNightSkyAgent.ID + ": is correct version installed?");
			}

		} catch (Throwable t) {
			System.err.println(AncientNightSkyAgent.ID + ": transforming " + TARGET_CLASS + " failed");
			t.printStackTrace();
		}

		return null; // no changes
	}

	/**
	 * Skips pseudo-instructions such as labels, line numbers and frames, whose opcode is -1,
	 * returning null at the end of the list.
	 */
	private static AbstractInsnNode nextReal(AbstractInsnNode insn) {
		do {
			insn = insn.getNext();
		} while (insn != null && insn.getOpcode() == -1);
		return insn;
	}

}
