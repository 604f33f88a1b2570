/*
 * Compresses text with the XZ library's LZMAOutputStream and writes it into temporary files. It
 * then runs LZMADecDemo as a separate java process on the test's own class path and checks its
 * exit code, standard output and standard error. run returns those three as strings, so each test
 * compares them directly, while lzma and file prepare the inputs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * LZMADecDemo run as its usage line says, in its own JVM.
 */
public class LZMADecDemoTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private byte[] lzma(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // -1 declares the size unknown, so the stream ends with an end marker. Closing the stream
        // flushes everything into bytes.
        try (OutputStream out = new LZMAOutputStream(bytes, new LZMA2Options(), -1)) {
            out.write(text.getBytes());
        }
        return bytes.toByteArray();
    }

    private File file(String name, byte[] contents) throws IOException {
        File file = mFolder.newFile(name);
        Files.write(file.toPath(), contents);
        return file;
    }

    /**
     * @return exit code, standard output and standard error
     */
    private String[] run(File stdin, String... args) throws Exception {
        String[] command = new String[args.length + 4];
        // Uses the running JVM's own java binary and class path, so the child finds LZMADecDemo
        // and the XZ classes the same way the test does.
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "LZMADecDemo";
        System.arraycopy(args, 0, command, 4, args.length);
        // Standard error goes to a fresh temporary file rather than a pipe, so the child can never
        // block on a full error pipe while the test only drains standard output.
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(mFolder.newFile());
        if (stdin != null) {
            builder.redirectInput(stdin);
        }
        Process process = builder.start();
        // All of standard output is read before waitFor. Otherwise waitFor could wait forever on a
        // child that is blocked writing a large output.
        byte[] out = process.getInputStream().readAllBytes();
        int code = process.waitFor();
        String err = new String(Files.readAllBytes(builder.redirectError().file().toPath()));
        return new String[] {Integer.toString(code), new String(out), err};
    }

    @Test
    public void filesAreDecompressedBackToBack() throws Exception {
        String[] result = run(null, file("a.lzma", lzma("first ")).getPath(), file("b.lzma", lzma("second")).getPath());
        // The output of the two files is joined in argument order, "first " then "second", with
        // nothing on standard error.
        assertArrayEquals(new String[] {"0", "first second", ""}, result);
    }

    @Test
    public void standardInputIsReadWithoutArguments() throws Exception {
        assertEquals("from stdin", run(file("in.lzma", lzma("from stdin")))[1]);
    }

    @Test
    public void badInputsNameTheInputAndExitOne() throws Exception {
        String missing = new File(mFolder.getRoot(), "missing.lzma").getPath();
        String[] result = run(null, missing);
        assertEquals("1", result[0]);
        assertTrue(result[2], result[2].startsWith("LZMADecDemo: Cannot open " + missing + ": "));

        byte[] whole = lzma("a text long enough to be cut off somewhere in its middle");
        // Keeping only the first half of a valid stream gives input that ends mid-stream, rather
        // than malformed data.
        File cut = file("cut.lzma", Arrays.copyOf(whole, whole.length / 2));
        result = run(null, cut.getPath());
        assertEquals("1", result[0]);
        assertEquals("LZMADecDemo: Unexpected end of input on " + cut.getPath(), result[2].trim());

        File text = file("text.lzma", "this is plain text, not LZMA data".getBytes());
        result = run(null, text.getPath());
        assertEquals("1", result[0]);
        assertTrue(result[2], result[2].startsWith("LZMADecDemo: Error decompressing from " + text.getPath() + ": "));
    }
}
