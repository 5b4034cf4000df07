package com.example.voicekey;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.List;

class MicStream {
    private static final int SOURCE = MediaRecorder.AudioSource.MIC;
    private static final int SAMPLE_RATE = 16000; // Hz
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int BufferElements2Rec = 1024;
    private static final int BytesPerElement = 2;
    private AudioRecord recorder = null;
    private Thread recordingThread = null;
    private volatile boolean isRecording = false;
    private List<Double> recordedAudio = new ArrayList<>();

    void start() {

        // Calls to start while already recording are ignored.
        if (!isRecording) {

            // 1024 samples of 2 bytes each gives a 2048-byte buffer, about 64 ms at 16 kHz.
            recorder = new AudioRecord(SOURCE, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BytesPerElement * BufferElements2Rec);
            recorder.startRecording();
            // Each start begins a fresh list, so the previous recording is dropped.
            recordedAudio = new ArrayList<>();
            isRecording = true;

            recordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readAudio();
                }
            }, "AudioRecorder Thread");

            recordingThread.start();
        }
    }

    private void readAudio() {

        short[] data = new short[BufferElements2Rec];

        // start() sets isRecording before this thread runs, so a stop() that comes first ends the
        // loop at once.
        while (isRecording) {

            // Read from buffer
            int read = recorder.read(data, 0, BufferElements2Rec);

            //Append only the samples this read returned; an error code appends none
            for (int i = 0; i < read; i++)
                recordedAudio.add((double) data[i]);

        }


    }


    void stop() {


        if (null != recorder) {

            // Clearing the flag first lets the reading loop end, and the recorder is released only
            // once the thread has left it.
            isRecording = false;
            recorder.stop();
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recorder.release();
            recorder = null;
            recordingThread = null;

        }


    }

    /**
     * Returns the same list the recording thread appends to.
     */
    List<Double> getRecordedAudio() {
        return recordedAudio;
    }
}
