/*
 * Runs a progress bar as a non-interactive gauge. Its value climbs by one every 100 ms and wraps
 * to 0 after maxValue, until cancel clears the volatile flag that the loop checks.
 */
import javax.microedition.lcdui.Gauge;

//进度条线程
final class ProgressThread extends Thread {

    public Gauge             gauge;
    private int              maxValue;
    private volatile boolean running = true;

    public ProgressThread(String label, int maxValue, int initialValue) {
        this.maxValue = maxValue;
        gauge = new Gauge(label, false, maxValue, initialValue);
    }

    public final void run() {
        while (running) {
            //到最大值后从0开始
            int value = gauge.getValue() + 1;
            // For example, with maxValue 10 the values go 9, 10, then 0.
            gauge.setValue(value > maxValue ? 0 : value);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //停止进度条
    public final void cancel() {
        running = false;
    }

}
