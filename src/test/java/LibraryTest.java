/*
 * Unit tests for the default-package MFCC extractor, KeyGenerator and ComplexNumber, each checked
 * against values worked out by hand. The MFCC test feeds one second of a 440 Hz tone at 16 kHz.
 * The filter-bank test checks the mel conversion, the bin edges and a triangular filter over a
 * flat spectrum. The key test checks the letter produced for each column and the mean and
 * deviation helpers along both axes. The complex test also shows that only addeq changes its
 * receiver.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The public calls of the default package: MFCC features, keys and complex arithmetic.
 */
public class LibraryTest {

    @Test
    public void mfccGivesThirteenCoefficientsPerWindowOfThirtyMillisecondsEveryTen() {
        // The first window is digital silence.
        double[] second = new double[16000];
        // The first 480 samples (30 ms at 16 kHz) stay zero, so window 0 is pure silence and its
        // 13 coefficients are expected to be exactly zero.
        for (int n = 480; n < second.length; n++) {
            second[n] = Math.sin(2 * Math.PI * 440 * n / 16000);
        }
        double[][] mfcc = FeatureExtractor.getMFCC(second, 16000);
        // (16000 − 480) / 160 + 1 = 98 windows of 480 samples, taken with a 160-sample step.
        assertEquals(98, mfcc.length);
        assertEquals(13, mfcc[97].length);
        assertArrayEquals(new double[13], mfcc[0], 1e-9);
    }

    @Test
    public void melFilterBanks() {
        assertEquals(1000, FeatureExtractor.freq2mel(1000), 0.1);
        assertEquals(440, FeatureExtractor.mel2freq(FeatureExtractor.freq2mel(440)), 1e-9);

        // 26 triangles need 28 edge bins; 8000 Hz in a 480-point spectrum at 16 kHz falls on bin
        // 8000 × 480 / 16000 = 240.
        int[] edges = FeatureExtractor.computeMelFilterFreqs(0, 8000, 26, 480, 16000);
        assertEquals(28, edges.length);
        assertEquals(0, edges[0]);
        assertEquals(240, edges[27]);

        // Triangles over bins 0..4 and 2..6 of a flat spectrum: 0 + 0.5 + 1 + 0.5 + 0 each.
        assertArrayEquals(new double[]{2, 2}, FeatureExtractor.applyMelFilterBanks(
                new double[]{1, 1, 1, 1, 1, 1, 1}, new int[]{0, 2, 4, 6}), 1e-12);
    }

    @Test
    public void keysAndStatistics() {
        // The sign of the value picks the case of the letter.
        assertEquals('R', KeyGenerator.getHash(3.7));
        assertEquals('r', KeyGenerator.getHash(-3.7));
        // Each column becomes one letter: the column means are (3 + 4.4) / 2 = 3.7 and −3.7, which
        // match the two getHash results above.
        assertEquals("Rr", KeyGenerator.generateKey(new double[][]{{3, -3}, {4.4, -4.4}}));

        double[][] matrix = {{1, 2}, {3, 4}};
        // Axis 1 averages down each column, (1 + 3) / 2 = 2 and (2 + 4) / 2 = 3; axis 2 averages
        // along each row.
        assertArrayEquals(new double[]{2, 3}, KeyGenerator.calculateMeans(matrix, 1), 1e-12);
        assertArrayEquals(new double[]{1.5, 3.5}, KeyGenerator.calculateMeans(matrix, 2), 1e-12);
        // The deviations divide by n − 1: column {1, 3} around 2 gives sqrt((1 + 1) / 1) = sqrt 2,
        // and row {1, 2} around 1.5 gives sqrt(0.5 / 1).
        assertArrayEquals(new double[]{Math.sqrt(2), Math.sqrt(2)},
                KeyGenerator.calculateDeviations(matrix, new double[]{2, 3}, 1), 1e-12);
        assertArrayEquals(new double[]{Math.sqrt(0.5), Math.sqrt(0.5)},
                KeyGenerator.calculateDeviations(matrix, new double[]{1.5, 3.5}, 2), 1e-12);
    }

    @Test
    public void complexArithmetic() {
        ComplexNumber z = new ComplexNumber(1, 2);
        // (1 + 2i)(3 + 4i) = 3 + 4i + 6i − 8; z stays 1 + 2i through all of these calls, so each
        // one returns a new value.
        assertEquals("-5.0+10.0i", z.multiply(new ComplexNumber(3, 4)).toString());
        // (1 + 2i)(1 − i) / 2 = (3 + i) / 2.
        assertEquals("1.5+0.5i", z.divide(new ComplexNumber(1, 1)).toString());
        assertEquals("-3.0+4.0i", z.square().toString());
        assertEquals("1.0-2.0i", z.conjugate().toString());
        assertEquals("4.0+6.0i", z.add(new ComplexNumber(3, 4)).toString());
        assertEquals("-2.0-2.0i", z.subtract(new ComplexNumber(3, 4)).toString());
        assertEquals(25, new ComplexNumber(3, 4).squareSum(), 0);
        assertEquals(5, new ComplexNumber(3, 4).module(), 0);
        // addeq changes z itself, here doubling 1 + 2i.
        z.addeq(z);
        assertEquals("2.0+4.0i", z.toString());
    }
}
