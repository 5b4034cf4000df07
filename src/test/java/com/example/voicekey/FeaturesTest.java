/*
 * Checks the app package's own FeatureExtractor and ComplexNumber, which take a List<Double> where
 * the default-package versions take arrays. The MFCC test expects the same 98 windows of 13
 * coefficients for one second of a 440 Hz tone. The complex test repeats the hand-worked products
 * and quotients.
 */
package com.example.voicekey;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own copies of the MFCC features and the complex arithmetic under them.
 */
public class FeaturesTest {

    @Test
    public void mfccGivesThirteenCoefficientsPerWindowOfThirtyMillisecondsEveryTen() {
        List<Double> second = new ArrayList<>();
        for (int n = 0; n < 16000; n++) {
            second.add(Math.sin(2 * Math.PI * 440 * n / 16000));
        }
        // A list of 16000 values is expected to give the same shape as the array version.
        double[][] mfcc = FeatureExtractor.getMFCC(second, 16000);
        assertEquals(98, mfcc.length);
        assertEquals(13, mfcc[97].length);
    }

    @Test
    public void complexArithmetic() {
        ComplexNumber z = new ComplexNumber(1, 2);
        assertEquals("-5.0+10.0i", z.multiply(new ComplexNumber(3, 4)).toString());
        assertEquals("1.5+0.5i", z.divide(new ComplexNumber(1, 1)).toString());
        assertEquals("-3.0+4.0i", z.square().toString());
        assertEquals("1.0-2.0i", z.conjugate().toString());
        assertEquals("4.0+6.0i", z.add(new ComplexNumber(3, 4)).toString());
        assertEquals("-2.0-2.0i", z.subtract(new ComplexNumber(3, 4)).toString());
        assertEquals(5, new ComplexNumber(3, 4).module(), 0);
        // addeq is the only call here that changes z.
        z.addeq(z);
        assertEquals("2.0+4.0i", z.toString());
    }
}
