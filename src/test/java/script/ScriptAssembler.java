/*
 * Turns assembly text into the binary script container and writes it where the game or the tests
 * load it. assemble makes two passes: the first sorts lines into imports, variables, procedures
 * and per-procedure labels; the second encodes each instruction as a length-prefixed chunk of one
 * opcode byte followed by 4-byte int operands, after which the tables and procedures are written
 * in a fixed order. install and main differ only in where the bytes go: the test class path root
 * or src/main/resources.
 */
package script;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles script text into the .s container that ScriptFile reads. Lines:
 * "import name", "var name", "proc name", "label:", or an opcode named as in Animator's
 * constants followed by its operands. An operand is an integer, a "quoted string" or a bare
 * word; a word is a label after a JMP*, a variable after LOAD/STORE, else a string. Strings go
 * to the strings table. '#' starts a comment line.
 *
 * main(files...) writes each name.asm as src/main/resources/name.s (no arguments: every
 * src/test/scripts/*.asm).
 */
public final class ScriptAssembler {

    /**
     * Paths here are relative to the working directory.
     */
    public static void main(String[] args) throws IOException {
        File[] files;
        if (args.length == 0) {
            files = new File("src/test/scripts").listFiles((d, n) -> n.endsWith(".asm"));
        } else {
            files = new File[args.length];
            for (int i = 0; i < args.length; i++) files[i] = new File(args[i]);
        }
        for (File f : files) {
            // The output name is the input name without its .asm ending, so town.asm becomes
            // src/main/resources/town.s.
            String name = f.getName().replaceAll("\\.asm$", "");
            String source = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            write(new File("src/main/resources/" + name + ".s"), assemble(source));
            System.out.println(f + " -> src/main/resources/" + name + ".s");
        }
    }

    /** Writes name.s at the root of the test class path, where getResourceAsStream finds it. */
    public static void install(String name, String source) throws IOException {
        write(new File(classRoot(), name + ".s"), assemble(source));
    }

    /**
     * The directory this class was loaded from, the test class path root; a resource named "/x.s"
     * resolves to x.s there.
     */
    public static File classRoot() {
        try {
            return new File(ScriptAssembler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    public static byte[] assemble(String source) throws IOException {
        List<String> imports = new ArrayList<>();
        List<String> vars = new ArrayList<>();
        List<String> strings = new ArrayList<>();
        List<String> procNames = new ArrayList<>();
        List<List<String[]>> procs = new ArrayList<>();
        List<Map<String, Integer>> labels = new ArrayList<>();

        for (String raw : source.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] t = tokens(line);
            if (t[0].equals("import")) {
                imports.add(t[1]);
            } else if (t[0].equals("var")) {
                vars.add(t[1]);
            } else if (t[0].equals("proc")) {
                procNames.add(t[1]);
                procs.add(new ArrayList<>());
                labels.add(new HashMap<>());
            } else if (t.length == 1 && t[0].endsWith(":")) {
                // A label stores the count of instructions already in the current procedure, not a
                // byte offset: in AnimatorTest's "commands" main, counting PUSH_INT 7 as 0, "end:"
                // maps to 11 and "finished:" to 12.
                labels.get(labels.size() - 1).put(t[0].substring(0, t[0].length() - 1), procs.get(procs.size() - 1).size());
            } else {
                // Any other line is an instruction of the latest procedure, so labels and
                // instructions need a proc line above them.
                procs.get(procs.size() - 1).add(t);
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<byte[][]> code = new ArrayList<>();
        // Runs after every label is known, so a jump may name a label defined further down, as
        // JMP_TRUE finished does.
        for (int p = 0; p < procs.size(); p++) {
            List<String[]> lines = procs.get(p);
            byte[][] chunks = new byte[lines.size()][];
            for (int i = 0; i < chunks.length; i++) {
                String[] t = lines.get(i);
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                DataOutputStream c = new DataOutputStream(chunk);
                try {
                    // The opcode is the value of Animator's public static int field with the
                    // instruction's name, read by reflection; a name with no such field stops
                    // assembly with "unknown opcode".
                    c.writeByte(Animator.class.getField(t[0]).getInt(null));
                } catch (ReflectiveOperationException e) {
                    throw new IOException("unknown opcode " + t[0]);
                }
                for (int k = 1; k < t.length; k++) {
                    String a = t[k];
                    // Operand kinds are tried in order: quoted text, an integer such as -1, then a
                    // word read according to the opcode; a quoted token still carries its opening
                    // quote, dropped here before interning.
                    if (a.startsWith("\"")) {
                        c.writeInt(intern(strings, a.substring(1)));
                    } else if (a.matches("-?\\d+")) {
                        c.writeInt(Integer.parseInt(a));
                    } else if (t[0].startsWith("JMP")) {
                        Integer target = labels.get(p).get(a);
                        if (target == null) throw new IOException("unknown label " + a);
                        c.writeInt(target);
                    } else if (t[0].equals("LOAD") || t[0].equals("STORE")) {
                        if (!vars.contains(a)) throw new IOException("unknown var " + a);
                        // A variable's operand is its position in the var list, the same index the
                        // header writes beside its name.
                        c.writeInt(vars.indexOf(a));
                    } else {
                        // Any other word becomes a string-table index, as GameState and
                        // setMainLabel do in "CMD_EXT GameState setMainLabel", or mark in "CALL
                        // mark".
                        c.writeInt(intern(strings, a));
                    }
                }
                chunks[i] = chunk.toByteArray();
            }
            code.add(chunks);
        }

        out.writeInt(imports.size());
        for (String s : imports) out.writeUTF(s);
        out.writeInt(vars.size());
        for (int i = 0; i < vars.size(); i++) {
            out.writeUTF(vars.get(i));
            out.writeInt(i);
        }
        out.writeInt(0); // entry point
        out.writeInt(0); // symbols
        out.writeInt(strings.size());
        for (String s : strings) out.writeUTF(s);
        out.writeInt(code.size());
        for (int p = 0; p < code.size(); p++) {
            out.writeUTF(procNames.get(p));
            out.writeInt(p);
            out.writeInt(code.get(p).length);
            for (byte[] chunk : code.get(p)) {
                out.writeInt(chunk.length);
                out.write(chunk);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Returns the index of the first equal string, adding it at the end if new, so repeated
     * strings share one entry.
     */
    private static int intern(List<String> strings, String s) {
        if (!strings.contains(s)) strings.add(s);
        return strings.indexOf(s);
    }

    /** Splits on blanks; a quoted token runs to the next quote and keeps only its leading quote. */
    private static String[] tokens(String line) {
        List<String> t = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char ch = line.charAt(i);
            if (ch == ' ' || ch == '\t') {
                i++;
            } else if (ch == '"') {
                // For PUSH_STR "Feathers" the second token is the text with its opening quote and
                // no closing one; text after the closing quote starts a new token.
                int end = line.indexOf('"', i + 1);
                t.add(line.substring(i, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') end++;
                t.add(line.substring(i, end));
                i = end;
            }
        }
        return t.toArray(new String[0]);
    }
}
