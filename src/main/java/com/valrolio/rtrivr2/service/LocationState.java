package com.valrolio.rtrivr2.service;

/**
 * reset sets best and worst to -200 and zeroes all three samples. It leaves lastValue unchanged.
 */
class LocationState {

    public int bestValue = 0;
    public int[] samples = new int[3];
    public  int count = 0;
    public int lastValue;
    public int worstValue = -200;

    public LocationState() {}

    void reset() {
        bestValue = -200;
        count = 0;
        worstValue = -200;
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0;
        }
    }
}
