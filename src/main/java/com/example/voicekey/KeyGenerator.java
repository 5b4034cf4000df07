package com.example.voicekey;

/**
 * Turns a matrix of feature vectors into a short text key, one letter per feature column.
 */
public abstract class KeyGenerator {
    public static String generateKey(double[][] features) {
        StringBuilder key = new StringBuilder();
        // dim 1 averages each column over all feature vectors, so the key length equals the length
        // of one feature vector. Every row must be at least as long as the first row, and an empty
        // matrix throws.
        double[] means = calculateMeans(features, 1);
        for(double mean:means){
            key.append(getHash(mean));
        }
        return key.toString();
    }
    /* Hash function which maps the cluster mean to text. Output domain is [A - Ya - y]*/
    private static char getHash(double in) {
        int a = 65; /* Upper alphabet offset*/
        if (in < 0) {
            a = 97; /* Lower alphabet offset*/
            in = -1 * in;
        }
        int i = (int) in * 100;
        // Example: a mean of 3.7 gives 3 * 100 = 300, then 300 / 7 = 42, then 42 % 25 = 17, which
        // is 'R'.
        i /= 7; // just to keep it in range
        // The remainder keeps the offset in 0..24, so the output letters run from A to Y, or a to
        // y for negative means.
        i %= 25;
        return ((char) (a + i));
    }
    /* Function to calculate the mean along the vertical or horizontal direction*/
    private static double[] calculateMeans(double[][] input, int dim) {
        /*
         *
         * @param input
         *            ( m - size of feature vector, n - number of feature vectors )
         * @param dim
         *            dim=1 -> along columns, dim=2 -> along rows
         * @return means ( size - dim )
         */
        int n = input.length;
        int m = input[0].length;
        double[] means = null;
        if (dim == 1) {
            means = new double[m];
        } else {
            means = new double[n];
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                if (dim == 1) {
                    means[j] += input[i][j];
                } else if (dim == 2) {
                    means[i] += input[i][j];
                }
            }
        }
        // Only dim 1 and dim 2 divide by a count. Any other dim returns zeros.
        for (int i = 0; i < means.length; i++) {
            if (dim == 1) {
                means[i] /= n;
            } else if (dim == 2) {
                means[i] /= m;
            }
        }
        return means;
    }
    private static double[] calculateDeviations(double[][] input, double[] means, int dim) {
        /*
         * Calculates the sample standard deviation given the means.
         *
         * @param input
         *            ( m - size of feature vector, n - number of feature vectors )
         * @param dim
         *           dim=1 -> along columns, dim=2 -> along rows
         * @return devs
         */

        int n = input.length;
        int m = input[0].length;
        double[] devs = null;
        if (dim == 1) {
            devs = new double[m];
        } else {
            devs = new double[n];
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < m; j++) {
                if (dim == 1) {
                    devs[j] += Math.pow((input[i][j] - means[j]), 2);
                } else if (dim == 2) {
                    devs[i] += Math.pow((input[i][j] - means[i]), 2);
                }
            }
        }
        for (int i = 0; i < devs.length; i++) {
            if (dim == 1) {
                devs[i] = Math.sqrt(devs[i] / (n - 1));
            } else if (dim == 2) {
                devs[i] = Math.sqrt(devs[i] / (m - 1));
            }
        }
        return devs;
    }
}
