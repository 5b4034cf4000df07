package com.example.voicekey;

import java.util.List;

abstract class FeatureExtractor {

    static double[][] getMFCC(List<Double> audio, int fs) {
        // At fs = 16000 the window is 480 samples and the overlap is 320, so windows start every
        // 160 samples, or 10 ms.
        int windowLength = (int) Math.round(fs * 0.03);  // window length at 0.03 sec
        windowLength = Math.max(windowLength,2); // window is at least 2 samples long
        windowLength = Math.min(windowLength,audio.size()); // window is no longer than the audio
        int overlapLength = (int) Math.round(fs * 0.02); // overlap length between windows
        overlapLength = Math.min(overlapLength,windowLength-1); // overlap stays below the window length

        //number of windows is floor ((audio_length - win_length)/(win_length - overlap_length)) + 1
        double[][] windowedAudio = getWindowedAudio(audio, windowLength,overlapLength);

        ComplexNumber[][] windowedDFT = calculateWindowedDFT(windowedAudio);

        double[][] windowedPSD = calculateWindowedPSD(windowedDFT);

        int lowerFreq = 0;
        int higherFreq = fs / 2;
        int nFilters = 26;
        double[][] windowedMelEnergies = calculateWindowedMelEnergies(windowedPSD, lowerFreq, higherFreq, nFilters, fs);

        double[][] windowedLOG10 = calculateWindowedLog10(windowedMelEnergies);

        double[][] windowedDCT = calculateWindowedDCT(windowedLOG10);

        int nCoef = 13;
        double[][] mfcc = selectCoefficients(windowedDCT,nCoef);
        return mfcc;
    }

    private static double[][] getWindowedAudio(List<Double> audio, int windowLength, int overlapLength){
        /*
        n-sample is located in w-row, p-col of windowedAudio,
        where w = 1 + floor (n - windowLength + overlapLength)/(windowLength - overlapLength) and
        p = n - (w-1)*(windowLength - overlapLength)
        */
        int nWindows = (int) Math.floor((float) (audio.size() - windowLength)/(windowLength - overlapLength)) + 1;
        double[][] windowedAudio = new double[nWindows][windowLength];
        for (int i = 0; i < nWindows; i++) {
            int ini = i * (windowLength - overlapLength);
            for (int j = 0; j < windowLength; j++) {
                windowedAudio[i][j] = audio.get(ini + j);
            }
        }
        return windowedAudio;
    }

    private static ComplexNumber[][] calculateWindowedDFT(double[][] windowedAudio){
        // computes the windowed DFT
        int n = windowedAudio.length;
        ComplexNumber[][] windowedDFT = new ComplexNumber[n][];
        for (int i = 0; i < n; i++) {
            windowedDFT[i] = calculateDFT(windowedAudio[i]);
        }
        return windowedDFT;
    }

    private static ComplexNumber[] calculateDFT(double[] audioSample){
        // discrete Fourier transform
        int n = audioSample.length;
        ComplexNumber[] dft = new ComplexNumber[n];
        for (int k = 0; k < n; k++) {
            dft[k] = new ComplexNumber(0, 0);
            for (int t = 0; t < n; t++) {
                ComplexNumber z1 = new ComplexNumber(audioSample[t]);
                // This is a direct O(n^2) DFT over all n bins. The input is real, so the upper
                // half mirrors the lower half.
                double x = -2*Math.PI*t*k/n;
                ComplexNumber z2 = new ComplexNumber(Math.cos(x),Math.sin(x));
                dft[k].addeq(z1.multiply(z2));
            }
        }
        return dft;
    }

    private static double[][] calculateWindowedPSD(ComplexNumber[][] windowedDFT){
        // computes the windowed PSD, i.e., the squared sum of real and imaginary parts
        int n = windowedDFT.length;
        double[][] windowedPSD = new double[n][];
        for (int i = 0; i < n; i++) {
            windowedPSD[i] = calculatePSD(windowedDFT[i]);
        }
        return windowedPSD;
    }

    private static double[] calculatePSD(ComplexNumber[] dft){
        // computes the PSD, i.e., the squared sum of real and imaginary parts
        int n = dft.length;
        double[] psd = new double[n];
        for (int i = 0; i < n; i++) {
            // The squared magnitude is not divided by n, so energies grow with the window length.
            psd[i] = dft[i].squareSum();
        }
        return psd;
    }

    private static double[][] calculateWindowedMelEnergies(double[][] windowedPSD, int lowFreq, int highFreq, int nFilters, int fs){
        // computes the Mel-frequency filter banks for each window based on the PSD
        int n = windowedPSD.length;
        int m = windowedPSD[0].length;
        double[][] windowedMelEnergies = new double[n][m];

        int[] filterFreqs = computeMelFilterFreqs(lowFreq,highFreq,nFilters,m,fs);

        for (int i = 0; i < n; i++) {
            windowedMelEnergies[i] = applyMelFilterBanks(windowedPSD[i],filterFreqs);
        }
        return windowedMelEnergies;
    }

    private static double[] applyMelFilterBanks(double[] fftData, int[] filterFreqs){
        // calculates the energy through the Mel-type filter banks indicated by filterFreqs
        int n = filterFreqs.length - 2;
        double[] melEnergies = new double[n];
        for (int i = 1; i <= n; i++) {
            int start = filterFreqs[i - 1];
            int center = filterFreqs[i];
            int stop = filterFreqs[i + 1];
            melEnergies[i - 1] = 0;
            // The rising side goes from weight 0 at start up to just below 1 before center.
            for (int freq = start; freq < center; freq++) {
                melEnergies[i - 1] += fftData[freq] * ((float)(freq - start) / (center - start));
            }
            // The falling side has weight 1 at center and 0 at stop, so each filter is a triangle
            // over the bins from start to stop.
            for (int freq = center; freq <= stop; freq++) {
                melEnergies[i - 1] += fftData[freq] * ((float)(freq - stop) / (center - stop));
            }
        }
        return melEnergies;
    }

    private static int[] computeMelFilterFreqs(int lowFreq, int highFreq, int nFilters, int NFFT, int fs){
        // computes the Mel-frequency filter banks
        double lowMelFreq = freq2mel(lowFreq);
        double highMelFreq = freq2mel(highFreq);
        // nFilters triangles need nFilters + 2 edges spaced evenly on the mel scale, and
        // neighbouring triangles share their edges.
        double step = (highMelFreq - lowMelFreq)/(nFilters + 1);
        int[] filterFreqs = new int[nFilters + 2];
        for (int i = 0; i < nFilters + 2; i++) {
            // Each edge is a DFT bin index, floor((NFFT + 1) * f / fs). With NFFT = 480 and fs =
            // 16000, the top edge at 8000 Hz maps to bin floor(481 * 8000 / 16000) = 240, so only
            // the lower half of the DFT is ever read.
            filterFreqs[i] = (int) Math.floor((NFFT + 1)*mel2freq(lowMelFreq + i*step)/fs);
        }
        return filterFreqs;
    }

    private static double freq2mel(double f){
        return 2595 * Math.log10(1 + f/700);
    }

    private static double mel2freq(double m){
        return 700 * (Math.pow(10,m/2595) - 1);
    }

    private static double[][] calculateWindowedLog10(double[][] windowedInput){
        // calculates the windowed log power spectrum
        int n = windowedInput.length;
        double[][] windowedLog10 = new double[n][];
        for (int i = 0; i < n; i++) {
            windowedLog10[i] = calculateLog10(windowedInput[i]);
        }
        return windowedLog10;
    }

    private static double[] calculateLog10(double[] input){
        // calculates the log power spectrum
        int n = input.length;
        double[] log10 = new double[n];
        for (int i = 0; i < n; i++) {
            // A filter energy of 0, from digital silence, is raised to the double epsilon, so the
            // log stays finite.
            log10[i] = Math.log10(Math.max(input[i], Math.ulp(1.0)));
        }
        return log10;
    }

    private static double[][] calculateWindowedDCT(double[][] windowedInput){
        // computes the windowed DCT
        int n = windowedInput.length;
        double[][] windowedDCT = new double[n][];
        for (int i = 0; i < n; i++) {
            windowedDCT[i] = calculateDCT(windowedInput[i]);
        }
        return windowedDCT;
    }

    private static double[] calculateDCT(double[] input){
        // orthonormal DCT-II
        int n = input.length;
        double[] dct = new double[n];
        // Coefficient 0 is scaled by 1/sqrt(n) and the others by sqrt(2/n), which makes the
        // transform orthonormal.
        double divisor = Math.sqrt(n);
        double multiplier = Math.sqrt(2);
        double factor = (Math.PI/n);
        for (int u = 0; u < n; u++) {
            dct[u] = 0;
            for (int i = 0; i < n; i++) {
                dct[u] += input[i] * Math.cos(u*factor*(i+0.5));
            }
            if (u == 0){
                dct[u] /= divisor;
            }
            else {
                dct[u] = dct[u]*multiplier/divisor;
            }
        }
        return dct;
    }

    private static double[][] selectCoefficients(double[][] windowedCoef, int nCoef){
        // selects the first n coefficients after 0
        int nWindows = windowedCoef.length;
        double[][] windowedMFCC = new double[nWindows][nCoef];
        for (int i = 0; i < nWindows; i++) {
            for (int j = 0; j < nCoef; j++) {
                // Coefficient 0 is skipped, so coefficients 1 to nCoef are kept, and each window
                // needs more than nCoef values. Here 26 filters give 26 DCT values against 13
                // kept.
                windowedMFCC[i][j] = windowedCoef[i][j+1];
            }
        }
        return windowedMFCC;
    }
}
