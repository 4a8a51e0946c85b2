/*
 * Measures wall-clock intervals in milliseconds under a fixed name and returns each as a labelled
 * TimingResult. start records the clock; stop and lap report the time since the last start, and
 * lap restarts at once. totalTime reports the time since the very first start. A call made before
 * any start yields a result whose label carries a not-started marker and whose elapsed value is
 * -1.
 */
package com.seltatra.gaia;

public class Stopwatch {

    private long lastTime = 0;
    /**
     * -1 marks that start has never run. Only the first start overwrites it, so later starts and
     * laps leave totalTime's origin unchanged.
     */
    private long firstStartTime = -1;
    private boolean running = false;
    private String name;

    public Stopwatch(String name) {
        this.name = name;
    }

    public void start() {
        lastTime = System.currentTimeMillis();
        if (firstStartTime == -1) {
            firstStartTime = lastTime;
        }
        this.running = true;
    }

    public TimingResult stop(String substepName) {
        if (!running) {
            return new TimingResult("!!NOTSTARTED!!" + this.name + " -" + substepName + " ", -1);
        }

        long now = System.currentTimeMillis();
        return stopAt(substepName, now);
    }

    private TimingResult stopAt(String substepName, long now) {
        // A start at 1000 and a stop at 1250 give 250, and the label becomes name + " -" + substep
        // + " ".
        long period = now - lastTime;
        TimingResult result = new TimingResult(this.name + " -" + substepName + " ", period);
        running = false;
        return result;
    }

    public TimingResult lap(String substepName) {
        if (!running) {
            return new TimingResult("!!NOTSTARTED!!" + this.name + " -" + substepName + " ", -1);
        }

        long now = System.currentTimeMillis();

        // stopAt clears running, then start reads the clock again, so the next lap counts from
        // slightly after now.
        TimingResult result = stopAt(substepName, now);

        // now start the clock
        start();
        return result;
    }

    public TimingResult totalTime() {
        if (firstStartTime == -1) {
            return new TimingResult("!!NOTSTARTED!!" + this.name + " ", -1);
        }
        long now = System.currentTimeMillis();
        long period = now - firstStartTime;
        return new TimingResult(this.name + " ", period);
    }

    public static class TimingResult {

        private String label;
        private long elapsedMs;

        public long getElapsedMs() {
            return elapsedMs;
        }

        public String getLabel() {
            return label;
        }

        public TimingResult(String label, long elapsedMs) {
            this.label = label;
            this.elapsedMs = elapsedMs;

        }

        public String describe() {
            return label + " using: " + elapsedMs + "ms";
        }
    }
}
