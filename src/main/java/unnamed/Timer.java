/*
 * Countdown state: start stores its kind and seconds and stamps the start time in milliseconds;
 * stop only clears running and keeps the rest.
 */
package unnamed;

/**
 * The map's countdown.
 */
public class Timer {

    public byte kind;
    public int seconds;
    public long startTime;
    public boolean running;

    public void start(byte kind, byte seconds) {
        this.kind = kind;
        this.seconds = seconds;
        this.startTime = System.currentTimeMillis();
        this.running = true;
    }

    public void stop() {
        this.running = false;
    }
}
