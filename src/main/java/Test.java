/*
 * Reads every file under each subfolder of a dataset folder as one signal of numbers, one per
 * line, turns each signal into an MFCC matrix and then into a key string, and prints each key
 * beside its subfolder name. Any exception along the way is caught in main and printed, which ends
 * the run.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Auxiliary test class for folder datasets
 * managing the original csv files
 */
public class Test {
    // Main method
    public static void main(String[] args) {

        try {
            String path = "../../../Dades/TIMIT_res/CSV/DR8";
            int freq = 16000; // 16kHz for TIMIT
            int people = 10;
            // Get data
            List<String> names = new ArrayList<String>();
            // names gains one subfolder name per file, in the same order as the data rows, so
            // names.get(i) labels keys[i].
            double[][] data = readDataFromFolder(path, names, people);

            // Extract features
            double[][][] features = extractFeaturesFromData(data, freq);

            // Generate the keys
            String[] keys = generateKeys(features);

            // print values
            for (int i = 0; i < keys.length; i++) {
                System.out.println(names.get(i) + " - " + keys[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static double[][] readDataFromFolder(String folder, List<String> nameList, int items) throws Exception {
        String[] folders = new File(folder).list();
        // Rows are sized for items files per subfolder, so each subfolder must hold exactly that
        // many; extra files overflow the array and fewer leave null rows.
        double[][] data = new double[folders.length * items][];
        int k = 0;
        for (String name : folders) {
            String[] files = new File(folder + "/" + name).list();

            for (String filename : files) {
                nameList.add(name);
                data[k] = readDataFromFile(folder + "/" + name + "/" + filename);
                k++;
            }
        }
        return data;
    }

    private static double[] readDataFromFile(String filepath) throws Exception {
        // create object of BufferedReader
        BufferedReader br = new BufferedReader(new FileReader(filepath));
        // Read file
        List<String> content = new ArrayList<String>();
        String aux;
        // Each line must parse as a double, or Double.valueOf throws and main reports it.
        while ((aux = br.readLine()) != null)
            content.add(aux);
        br.close();

        double[] data = new double[content.size()];
        for (int i = 0; i < content.size(); i++) {
            data[i] = Double.valueOf(content.get(i));
        }

        return data;
    }

    private static double[][][] extractFeaturesFromData(double[][] data, int freq) {
        int N = data.length;
        double[][][] features = new double[N][][];
        for (int i = 0; i < N; i++) {
            // Each signal yields a matrix of windows by 13 coefficients.
            features[i] = FeatureExtractor.getMFCC(data[i], freq);
        }
        return features;
    }

    private static String[] generateKeys(double[][][] features) {
        int N = features.length;
        String[] keys = new String[N];
        for (int i = 0; i < N; i++) {
            // Column means of the 13 coefficients give a 13-character key.
            keys[i] = KeyGenerator.generateKey(features[i]);
        }
        return keys;
    }
}
