/*
 * Command-line probe that sends a single GET to a host, with a connect timeout, on a background
 * thread and reports what came back. The worker stores the code, body, status line or exception in
 * volatile fields and counts down a one-shot latch in its finally block. The latch is released on
 * success and on failure alike. Meanwhile main polls the latch every 100 ms, printing a dot per
 * poll, and prints the stored results once it opens.
 */
package welmevia.shared.http;

import welmevia.shared.concurrent.DfThread;
import welmevia.shared.reflect.ReflectUtil;
import welmevia.shared.transform.TransformException;
import welmevia.shared.util.Log4jUtil;
import welmevia.shared.util.TimeDelta;

import java.util.concurrent.CountDownLatch;

public class HttpTester implements Runnable {
    public static void main(String ...args) throws TransformException {
        Log4jUtil.bootstrapQuiet();

        // Both HOST and TIMEOUT are required; fewer arguments print usage and exit with status 1.
        if (args.length < 2) {
            System.out.println("USAGE: java ... HOST TIMEOUT ");
            System.out.println("  HOST: host, can have port, sub path, etc");
            System.out.println("  TIMEOUT: 1s, 1000, (TimeDelta)");
            System.exit(1);
        }

        String host = args[0];
        TimeDelta timeout = TimeDelta.fromString(args[1]);
        HttpTester tester = new HttpTester(host, timeout);
        Thread thread = new DfThread(tester, "http-caller");
        thread.start();

        System.out.printf("Testing:%s %s%n", host, timeout);
        int i = 0;

        int waitTime = 100;
        // Each false return is one 100 ms poll. Every tenth dot also prints the elapsed
        // milliseconds, e.g. i=10 gives 10*100 = 1000.
        while (!tester.waitOn(TimeDelta.mills(waitTime))) {

            i++;
            System.out.print(".");
            if (i % 10 == 0)
                System.out.println(" " + (i * waitTime));
        }
        System.out.println();
        System.out.printf("runtime:%s%n", tester.getRuntime());
        System.out.printf("status code:%s%n", tester.getResponseCode());
        System.out.printf("message:%s%n", tester.getResponseMessage());
        System.out.printf("status line:%s%n", tester.getResponseStatus());
        System.out.printf("ex:%s%n", ReflectUtil.toString(tester.getResponseEx()));
    }

    private final String host;
    private final TimeDelta timeout;
    /**
     * Single count: the worker's finally block opens it exactly once per run.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Written on the worker thread and read from main. If the request fails, these keep their
     * defaults (0 or null) and responseEx holds the cause.
     */
    private volatile int responseCode = 0;
    private volatile String responseMessage = null;
    private volatile String responseStatus = null;
    private volatile Exception responseEx = null;
    /**
     * Not volatile, but main reads it only after the latch opens, and the countdown makes this
     * write visible.
     */
    private TimeDelta runtime = null;

    public HttpTester(String host, TimeDelta timeout) {
        this.host = host;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        runA();
    }

    public void runA() {
        long started = System.currentTimeMillis();
        HttpRequestFactory factory = new CommonsHttpRequestFactory();

        HttpRequest request = null;
        HttpResponse response = null;

        try{
            request = factory.newRequest(host);
            // Only the connect timeout is set from the argument; the chunk-read timeout is left
            // unset.
            request.setTimeoutConnecting(timeout);
            response = request.doGet();
            System.out.println("Got Response!");

            responseCode = response.getResponseCode();
            responseMessage = response.getMessageAsString();
            responseStatus = response.getStatusLine();
        } catch (Exception ex) {
            // Any exception is kept for the final report instead of being thrown, so the finally
            // block still opens the latch.
            responseEx = ex;

        } finally {
            // Each close is guarded because an early failure may leave the request or response
            // null.
            if (request != null) request.close();
            if (response != null) response.close();

            // Measured in finally, so the runtime covers failed attempts as well as successful
            // ones.
            runtime = TimeDelta.toNow(started);
            latch.countDown();
        }
    }

    public boolean waitOn(TimeDelta timeout) {
        try {
            // Returns true as soon as the worker has finished, or false once the wait expires.
            return latch.await(timeout.getTimeUnitQuantity(), timeout.getTimeUnit());

        } catch (InterruptedException ignored) {
            // An interrupt is reported as a plain false, so main treats it like a timed-out poll
            // and keeps looping.
            return false;
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getResponseStatus() {
        return responseStatus;
    }

    public Exception getResponseEx() {
        return responseEx;
    }

    public TimeDelta getRuntime() {
        return runtime;
    }
}
