/*
 * Runs the compiled Test program in a child JVM over a generated dataset and checks what it
 * prints. Each run uses the JVM that runs the tests, the class path that holds KeyGenerator and a
 * chosen working folder. Standard error goes to a file, and standard output is read through a
 * pipe. One test writes synthetic recordings for two speakers and expects one key line per file.
 * The other runs with no dataset and expects only a stack trace on standard error, and both tests
 * require exit code 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Runs the command-line program Test as its users do: with java, in a folder three levels below
 * the one that holds Dades/.
 */
public class TestProgramTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    /** Runs Test in the given folder and returns its standard output and its standard error. */
    private static String[] run(File folder) throws Exception {
        // Test here is JUnit's annotation: the program lies beside KeyGenerator.
        String classes = new File(KeyGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        File err = new File(folder, "err.txt");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classes, "Test").directory(folder).redirectError(err).start();
        // Standard output is drained before waitFor so that a full pipe cannot stall the child;
        // standard error goes to a file and needs no draining.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        String error = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
        // The captured error text is the failure message, so a non-zero exit shows what the
        // program wrote.
        assertEquals(error, 0, process.exitValue());
        return new String[]{out, error};
    }

    @Test
    public void printsAKeyForEveryRecordingOfTheDataset() throws Exception {
        // A fixed seed keeps the added noise the same on every run.
        Random random = new Random(1);
        for (String speaker : Arrays.asList("FAKS0", "MJEB1")) {
            // This is the layout the program is expected to read: a speaker folder under DR8
            // holding SA0.csv to SA9.csv, with one sample per line.
            File folder = new File(root.getRoot(), "Dades/TIMIT_res/CSV/DR8/" + speaker);
            assertTrue(folder.mkdirs());
            // FAKS0 gets a 220 Hz tone and MJEB1 a 110 Hz tone, each 1600 samples (0.1 s at 16
            // kHz), plus Gaussian noise with standard deviation 0.01.
            double pitch = speaker.startsWith("F") ? 220 : 110;
            for (int file = 0; file < 10; file++) {
                try (PrintWriter writer = new PrintWriter(new File(folder, "SA" + file + ".csv"))) {
                    for (int n = 0; n < 1600; n++) {
                        writer.println(Math.sin(2 * Math.PI * pitch * n / 16000) + 0.01 * random.nextGaussian());
                    }
                }
            }
        }
        File start = new File(root.getRoot(), "a/b/c");
        assertTrue(start.mkdirs());

        String[] output = run(start);
        List<String> lines = Arrays.asList(output[0].split("\n"));
        assertEquals("", output[1]);
        // 2 speakers × 10 files = 20 lines, each naming the speaker and a 13-letter key, one
        // letter per MFCC coefficient.
        assertEquals(20, lines.size());
        for (String line : lines) {
            assertTrue(line, line.matches("(FAKS0|MJEB1) - [A-Ya-y]{13}"));
        }
        // Half the lines belong to FAKS0; the order of lines between speakers is not checked.
        assertEquals(10, lines.stream().filter(line -> line.startsWith("FAKS0")).count());
    }

    @Test
    public void printsAStackTraceAndNoKeysWithoutADataset() throws Exception {
        // The temporary root has no Dades folder, so no keys are printed and a
        // NullPointerException trace is expected on standard error, yet run still requires exit
        // code 0.
        String[] output = run(root.getRoot());
        assertEquals("", output[0]);
        assertTrue(output[1], output[1].contains("NullPointerException"));
    }
}
