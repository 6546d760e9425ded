package com.valrolio.rtrivr2.service;

/**
 * reset sets smoothedRssi and signalQuality to -200 and zeroes all three samples. It leaves antilostLevel unchanged.
 */
class LocationState {

    public int smoothedRssi = 0;
    public int[] samples = new int[3];
    public  int sampleCount = 0;
    public int antilostLevel;
    public int signalQuality = -200;

    public LocationState() {}

    void reset() {
        smoothedRssi = -200;
        sampleCount = 0;
        signalQuality = -200;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0;
        }
    }
}
