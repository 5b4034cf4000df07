/**
 * Generates a key with a given audio features matrix
 *
 */
public abstract class KeyGenerator {

    /**
     * Generates the key for the given MFCC features
     *
     * @param features Feature matrix
     * @return String representing the generated key
     */
    public static String generateKey(double[][] features) {
        String output = "";
        // Direction 1 averages each coefficient column over all windows, so the key has one
        // character per coefficient, 13 for getMFCC output.
        double[] means = calculateMeans(features, 1);
        for (int i = 0; i < means.length; i++) {
            output += getHash(means[i]);
        }

        return output;
    }

    /**
     * Calculates the hash from a given value
     *
     * @param d Input double
     * @return Char with the generated result
     */
    public static char getHash(double d) {
        int ascii = 65;
        if (d < 0) {
        	ascii = 97;
        	d = (-1) * d;
        }

        // The cast applies before the multiplication, so d is truncated to an integer first.
        // Example: 3.7 becomes 3, then 300/7 = 42, and 42 % 25 = 17, giving 'R'. The value -3.7
        // gives 'r'. The offset is always 0 to 24, so the character is A to Y, or a to y when d is
        // negative.
        ascii += ((((int) d * 100) / 7) % 25);
        return (char) ascii;
    }

    /**
     * @param matrix    Matrix with the feature coefficients
     * @param direction 1 for the mean of each column, 2 for the mean of each row
     * @return Array containing the means
     */
    public static double[] calculateMeans(double[][] matrix, int direction) {
        int N = matrix.length;
        // The matrix needs at least one row, and every row is assumed to be as long as the first.
        int M = matrix[0].length;
        // Any direction other than 1 or 2 leaves this null, and the later means.length then throws
        // NullPointerException.
        double[] means = null;
        if (direction == 1)
            means = new double[M];
        else if (direction == 2)
            means = new double[N];

        // Get the sum for each column or row
        for (int i = 0; i < N; i++) {
            // For each element in the row
            for (int j = 0; j < M; j++) {
                // Sum the variable for each element in each row
                if (direction == 1)
                    means[j] += matrix[i][j];
                else if (direction == 2)
                    means[i] += matrix[i][j];
            }
        }

        // Get the mean of each sum
        for (int i = 0; i < means.length; i++) {
            if (direction == 1)
                means[i] /= N;
            else if (direction == 2)
                means[i] /= M;

        }
        return means;
    }

    /**
     * @param matrix    Matrix with the feature coefficients
     * @param means     Mean of the coefficients
     * @param direction 1 for each column, 2 for each row
     * @return Array containing the standard deviations
     */
    public static double[] calculateDeviations(double[][] matrix, double[] means, int direction) {
        int N = matrix.length;
        int M = matrix[0].length;
        double[] std = null;
        if (direction == 1)
            std = new double[M];
        else if (direction == 2)
            std = new double[N];

        // Get the sum of squared differences for each column or row
        for (int i = 0; i < N; i++) {
            // For each element in the row
            for (int j = 0; j < M; j++) {
                // Sum the variable for each element in each row
                if (direction == 1)
                    std[j] += Math.pow(matrix[i][j] - means[j], 2);
                else if (direction == 2)
                    std[i] += Math.pow(matrix[i][j] - means[i], 2);
            }
        }
        // Get the sample standard deviation of each sum
        for (int i = 0; i < std.length; i++) {
            // Sample deviation divides by N - 1, so a single row gives 0/0, which is NaN.
            if (direction == 1)
                std[i] = Math.sqrt(std[i] / (N - 1));
            else if (direction == 2)
                std[i] = Math.sqrt(std[i] / (M - 1));
        }
        return std;
    }
}
