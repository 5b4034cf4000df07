/**
 * Mel Frequency Cepstral Coefficients feature extractor class
 */
public abstract class FeatureExtractor {

    /**
     * Retrieves characteristics from the audio information
     *
     * @param data Filtered audio data
     * @param freq Sampling frequency in Hz
     * @return Feature matrix
     */
    public static double[][] getMFCC(double[] data, int freq) {
        // Set sample width
        double T = 0.03;
        // Set overlap
        double O = 0.02;

        // Get sample window size in samples
        int L1 = Math.max((int) Math.round(freq * T), 2);
        // Ensure that window size is not larger than signal length
        L1 = Math.min(L1, data.length);
        // Get samples to overlap
        int L2 = (int) Math.round(freq * O);
        // Ensure that overlap length is not larger than the window
        L2 = Math.min(L2, L1 - 1);

        // Get the windowed signal. Converts the signal array to a matrix of windows * signal samples
        double[][] wSignal = getWindowedAudio(data, L1, L2);

        // Get the DFT of each window
        ComplexNumber[][] DFTS = calculateWindowedDFT(wSignal);

        // Each PSD row keeps all N bins of its window, mirrored half included. The mel edges below
        // only index the lower half.
        double[][] PSD = calculateWindowedPSD(DFTS);

        // Get min and max frequencies in Hz
        int minF = 0;
        // Nyquist limit of the sampling rate. At 16000 Hz it is 8000 Hz.
        int maxF = freq / 2;
        // Get the number of mel banks
        int numBanks = 26;

        double[][] melEnergies = calculateWindowedMelEnergies(PSD, minF, maxF, numBanks, freq);

        // Take logarithms of the computed energies
        double[][] logE = calculateWindowedLog10(melEnergies);

        // Perform DCT on the windowed energies
        double[][] windowedDCT = calculateWindowedDCT(logE);
        // Requested number of MFCCs
        int U = 13;
        // Select U coeffs for each window
        double[][] coeffs = selectCoefficients(windowedDCT, U); // Omits the first coefficient

        return coeffs;
    }


    /**
     * Creates matrix containing windowed data
     * <p>
     * Obtains consecutive, possibly overlapping windows from a given sample
     *
     * @param s          Signal array
     * @param windowSize Window size in samples
     * @param overlap    Number of samples shared by consecutive windows
     * @return Matrix containing several windows from the data depending on size and overlapping
     */
    private static double[][] getWindowedAudio(double[] s, int windowSize, int overlap) {
        // Get total number of windows
        int windowNum = (int) Math.floor((s.length - windowSize) / (windowSize - overlap)) + 1;
        // Create the resulting matrix
        double[][] windowedSignal = new double[windowNum][windowSize];
        // Complete the matrix
        for (int w = 0; w < windowNum; w++) {
            // Get the starting point of each window
            int start = w * (windowSize - overlap);
            // Add the rest of the window
            for (int j = 0; j < windowSize; j++) {
                // The start plus j always stays below s.length, because windowNum counts only full
                // windows and drops trailing samples. Example: 16000 samples with a window of 480
                // and an overlap of 320 step by 160, giving (16000-480)/160 + 1 = 98 windows. The
                // last window starts at 15520. The step must be positive, which getMFCC ensures by
                // keeping the overlap at most L1 - 1.
                windowedSignal[w][j] = s[start + j];
            }
        }

        return windowedSignal;
    }

    /**
     * Returns the DFT of a windowed signal.
     * <p>
     * Computes the DFT of each window of a windowed signal.
     *
     * @param signal Windowed signal
     * @return DFT of the windowed signal
     */
    private static ComplexNumber[][] calculateWindowedDFT(double[][] signal) {
        int L = signal.length;
        ComplexNumber[][] dft = new ComplexNumber[L][];
        for (int i = 0; i < L; i++) {
            dft[i] = calculateDFT(signal[i]);
        }
        return dft;
    }

    /**
     * Returns the Discrete Fourier Transformation for a given signal.
     *
     * @param sample Mono audio sample as signal array
     * @return DFT of the given sample
     */
    private static ComplexNumber[] calculateDFT(double[] sample) {
        // Direct DFT with O(N^2) work per window and no power-of-two length required. A 480-sample
        // window costs 230400 complex products.
        int N = sample.length;
        ComplexNumber[] X = new ComplexNumber[N];
        for (int k = 0; k < N; k++) { // For each output element
            X[k] = new ComplexNumber(0.0, 0.0);
            for (int n = 0; n < N; n++) { // For each input element
                // X[k] += x[n] * exp(-2 * PI * k * n / N)
                ComplexNumber x_n = new ComplexNumber(sample[n]);
                // The left-to-right evaluation makes -2 * Math.PI a double first, so n * k is
                // never computed in int and cannot overflow.
                double aux = -2 * Math.PI * n * k / N;
                ComplexNumber exp = new ComplexNumber(Math.cos(aux), Math.sin(aux));
                X[k].addeq(x_n.multiply(exp));
            }
        }
        return X;
    }


    /**
     * Returns the Power Spectrum Density of a given set of DFTS.
     * <p>
     * Calculates the PSD for each window given.
     *
     * @param x Matrix of DTFTS corresponding to each window
     * @return PSD of the DTFTS
     */
    private static double[][] calculateWindowedPSD(ComplexNumber[][] x) {
        int L = x.length;
        double[][] psd = new double[L][];
        for (int l = 0; l < L; l++) {
            psd[l] = calculatePSD(x[l]);
        }
        return psd;
    }

    /**
     * Returns the Power Spectrum Density of the given DFTS
     *
     * @param x Complex number array containing the DFTS
     * @return PSD of the DFTS
     */
    private static double[] calculatePSD(ComplexNumber[] x) {
        int N = x.length;
        double[] p = new double[N];
        for (int k = 0; k < N; k++) {
            // Power is |X[k]|^2 with no 1/N scaling.
            p[k] = x[k].squareSum();
        }
        return p;
    }

    /**
     * Stores the Energies of applying M filter banks to each
     * of the given PSDs that represent windows for each frame.
     *
     * @param psd        Matrix containing PSDs of each frame
     * @param minF       Min frequency for melB
     * @param maxF       Max frequency for melB
     * @param nBanks     Number of banks
     * @param sampleFreq Frequency of the sample in Hz.
     * @return Melfreqanda filters applied to the PSD
     */
    private static double[][] calculateWindowedMelEnergies(double[][] psd, int minF, int maxF, int nBanks, int sampleFreq) {
        int L = psd.length;
        // Assumes at least one window and that every row has the same length as the first.
        int N = psd[0].length;
        double[][] melEnergies = new double[L][N];
        // Compute the Filter Bank Energies
        int[] f = computeMelFilterFreqs(minF, maxF, nBanks, N, sampleFreq);
        // For each window
        for (int i = 0; i < L; i++) {
            melEnergies[i] = applyMelFilterBanks(psd[i], f);
        }
        return melEnergies;
    }

    /**
     * Applies m mel filter banks to a given list of energies.
     *
     * @param melFreqs Mel frequencies for half spectrum
     * @param energies Energies as triangular filters response
     * @return Energies response after Mel filtering
     */
    public static double[] applyMelFilterBanks(double[] energies, int[] melFreqs) {
        // Filter i uses edges i-1, i and i+1, which gives melFreqs.length - 2 outputs. Neighboring
        // filters share edges.
        int filterNum = melFreqs.length - 2;
        double[] feb = new double[filterNum];
        for (int i = 1; i <= melFreqs.length - 2; i++) {
            // Filter bank edges
            int fl = melFreqs[i - 1];
            int fc = melFreqs[i];
            int fh = melFreqs[i + 1];

            // Get the filter bank energy
            // Do the lower side of the filter
            feb[i - 1] = 0.0;
            for (int a = fl; a < fc; a++) {
                // The weight rises from 0 at fl toward 1. When fl equals fc this loop does not
                // run.
                feb[i - 1] += energies[a] * ((double) (a - fl) / (fc - fl));
            }
            // Do the higher side of the filter
            for (int a = fc; a <= fh; a++) {
                // Both differences are at most zero, so the weight falls from 1 at fc to 0 at fh.
                // Bin fc is counted only here, since the rising loop stops before it. This
                // requires fc < fh, because equal edges make the weight 0/0.
                feb[i - 1] += energies[a] * ((double) (a - fh) / (fc - fh));
            }
        }
        return feb;
    }

    /**
     * Returns an array of frequency bin indices to use in the given minimum and
     * maximum corresponding frequencies, equally spaced on the mel scale.
     * Creates the edges of nBanks filters, so the array will be of size nBanks + 2.
     *
     * @param minF       Minimum frequency for mel calculation
     * @param maxF       Maximum frequency for mel calculation
     * @param nBanks     Number of Mel filters
     * @param N          Number of frequency bins
     * @param sampleFreq Frequency of the sample in Hz.
     * @return Array of mel frequencies.
     */
    public static int[] computeMelFilterFreqs(int minF, int maxF, int nBanks, int N, int sampleFreq) {
        // Initial and final mel values
        double minMel = freq2mel(minF);
        double maxMel = freq2mel(maxF);

        // Space between mel filters
        double deltaMel = (maxMel - minMel) / (nBanks + 1);

        int[] newFreqs = new int[nBanks + 2];

        for (int i = 0; i < nBanks + 2; i++) {
            double aux = minMel + i * deltaMel;
            // Mel points map to bins as floor((N+1)*f/fs). Example with 16000 Hz and N = 480: 8000
            // Hz lands in bin 240 and 0 Hz in bin 0. The top is about 2840 mel, so the 28 edges
            // for 26 banks are about 105 mel apart.
            newFreqs[i] = (int) Math.floor((N + 1) * mel2freq(aux) / sampleFreq);
        }
        return newFreqs;
    }

    /**
     * Given a frequency in Hertzs as input (int or double), function return
     * the equivalent mel frequency for that frequency using the O' Shaughnessy
     * method.
     */
    public static double freq2mel(double frequency) {
        return 2595 * Math.log10(1 + frequency / 700);
    }

    /**
     * Given a mel frequency as input, function return the equivalent frequency
     * in Hertzs for that mel frequency using the O'Shaughnessy method.
     */
    public static double mel2freq(double mel) {
        return 700 * (Math.pow(10, (mel / 2595)) - 1);
    }

    /**
     * Get the Log10 for each element in the matrix.
     *
     * @param windowedEnergies Matrix to apply the logarithm
     * @return Energies after applying Log10
     */
    private static double[][] calculateWindowedLog10(double[][] windowedEnergies) {
        // For each window
        int N = windowedEnergies.length;
        double[][] windowedLog10 = new double[N][];
        for (int k = 0; k < N; k++) {
            windowedLog10[k] = calculateLog10(windowedEnergies[k]);
        }

        return windowedLog10;
    }

    private static double[] calculateLog10(double[] energies) {
        int N = energies.length;
        double[] logEnergies = new double[N];
        // Get the log10 for each filter bank energy
        for (int j = 0; j < N; j++) {
            // A filter energy of zero, from digital silence, is raised to the double epsilon, so the
            // log stays finite.
            logEnergies[j] = Math.log10(Math.max(energies[j], Math.ulp(1.0)));
        }
        return logEnergies;
    }

    /**
     * Given the energies of each window, function returns the
     * equivalent Discrete Cosine Transform
     * <p>
     * The transform is applied to each different window of samples
     * as specified in the windowed model of the MFCC algorithm
     *
     * @param windowsEnergies Frame energies
     * @return Windowed DCT of the spectrum
     */
    private static double[][] calculateWindowedDCT(double[][] windowsEnergies) {
        // For each window apply DCT
        int L = windowsEnergies.length;
        double[][] dct = new double[L][];
        for (int l = 0; l < L; l++) {

            dct[l] = calculateDCT(windowsEnergies[l]);
        }
        return dct;
    }

    /**
     * Calculates the DCT of a given window of energies
     *
     * @param energies A single window of log10 energies
     * @return DCT of the given window energies
     */
    private static double[] calculateDCT(double[] energies) {
        int N = energies.length;
        double[] coeffs = new double[N];
        for (int k = 0; k < N; k++) {
            coeffs[k] = 0;
            for (int i = 0; i < N; i++) {
                // DCT-II summed over the N log energies, 26 here.
                coeffs[k] += energies[i] * Math.cos((k * Math.PI / N) * (i + 0.5));
            }
            if (k == 0) {
                // Orthonormal scaling is 1/sqrt(N) for k = 0 and sqrt(2/N) for the other
                // coefficients.
                coeffs[k] = (1 / Math.sqrt(N)) * coeffs[k];
            } else {
                coeffs[k] = (Math.sqrt(2.0) * coeffs[k]) / Math.sqrt(N);
            }
        }

        return coeffs;
    }


    /**
     * Selects U first cepstral coefficients for each window.
     *
     * @param dct    DCT of each window in the signal windows
     * @param coeffs Number of cepstral coefficients to consider.
     * @return Returns the first U cepstral coefficients for each window
     */
    private static double[][] selectCoefficients(double[][] dct, int coeffs) {
        int L = dct.length;
        double[][] selectedCoefficients = new double[L][coeffs];
        for (int l = 0; l < L; l++) {
            for (int u = 0; u < coeffs; u++) {
                // Each row needs at least coeffs + 1 entries. With 26 banks and 13 coefficients,
                // indices 1 to 13 are read.
                selectedCoefficients[l][u] = dct[l][u + 1]; // starts in 1 to omit the first element
            }
        }
        return selectedCoefficients;
    }
}
