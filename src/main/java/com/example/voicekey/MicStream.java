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
    private boolean isRecording = false;
    private List<Double> recordedAudio = null;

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

        isRecording = true;

        while (isRecording) {

            // Read from buffer
            recorder.read(data, 0, BufferElements2Rec);

            //Append
            for (short sample : data)
                recordedAudio.add((double) sample);

        }


    }


    void stop() {


        if (null != recorder) {

            // Clearing the flag first lets the reading loop end.
            isRecording = false;
            recorder.stop();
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
