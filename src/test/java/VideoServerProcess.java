/*
 * Starts the video server as a separate java process on a port that is free at that moment. It
 * waits for the server's first line, then gathers each later output line in requests on a daemon
 * thread. Tests read that list only through count, last and since, which lock it as the reader
 * thread does. Error output is merged into the same stream, so it also lands in requests.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** Runs the stand-in video server of stubs/ on a free loopback port and keeps the request lines it prints. */
final class VideoServerProcess {

    final String port;
    final List<String> requests = new ArrayList<String>();
    private final Process process;

    VideoServerProcess(String user, String password, int channels) throws Exception {
        ServerSocket free = new ServerSocket(0);
        port = String.valueOf(free.getLocalPort());
        // The socket is closed so the child process can bind the same port number.
        free.close();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/VideoServer.java", port, user, password,
                String.valueOf(channels)).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        if (!out.readLine().startsWith("listening")) {
            throw new IllegalStateException("the stand-in server did not start");
        }
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        synchronized (requests) {
                            requests.add(line);
                        }
                    }
                } catch (Exception e) {
                    // the server has gone
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    int count() {
        synchronized (requests) {
            return requests.size();
        }
    }

    String last() {
        synchronized (requests) {
            return requests.isEmpty() ? "" : requests.get(requests.size() - 1);
        }
    }

    /** The requests from the index on. */
    List<String> since(int index) {
        synchronized (requests) {
            // A copy is returned so callers can scan it without the lock while the reader keeps
            // adding. The index must not exceed the current count.
            return new ArrayList<String>(requests.subList(index, requests.size()));
        }
    }

    void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
