/*
 * Runs logcat in a background thread and passes each line it prints to the native log through
 * Logger.write, which drops lines while no native log is open. One reader is shared through
 * getInstance. startLogging starts the thread, and stopLogging clears a flag that the read loop
 * checks after each line. When the loop ends normally, the shared instance is cleared so that the
 * next getInstance call builds a new thread.
 */
package com.torrono.tv.lib.plugin.log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatReader extends Thread {

    /**
     * Volatile so that the double-checked locking in getInstance never sees a half-built reader;
     * run sets it back to null when the loop ends normally.
     */
    private static volatile LogcatReader instance;

    /**
     * Written by callers and read by the logging thread, hence volatile. The loop checks it only
     * after a line arrives, so a stop takes effect with the next logcat line.
     */
    private volatile boolean running ;

    private LogcatReader(){
        running = true;
    }

    /**
     * The null check is repeated inside the lock so that two threads racing here still create only
     * one reader.
     */
    public static LogcatReader getInstance() {
        if(instance == null) {
            synchronized (LogcatReader.class) {
                if(instance == null) {
                    instance = new LogcatReader();
                }
            }
        }
        return instance;
    }

    /**
     * Thread.start may be called only once per thread object; a new reader comes from getInstance
     * after run has cleared the instance.
     */
    public void startLogging() {
        running = true;
        this.start();
    }

    public void stopLogging() {
        running = false;
    }

    @Override
    public void run() {
        super.run();
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        Process logcatProc = null;
        try {
            // Clears the logcat buffer first so that entries made before logging began are not
            // copied.
            Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
            // The "-v time" format puts a timestamp in front of each line.
            logcatProc = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
            inputStreamReader = new InputStreamReader(logcatProc.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            // readLine returns null once logcat's output ends; running is tested only after a line
            // has been read.
            while ((line = bufferedReader.readLine()) != null && running) {
                // readLine strips line endings, so "\n\r" is appended to keep the entries apart in
                // the native log.
                Logger.write(line + "\n\r");
            }
            inputStreamReader.close();
            bufferedReader.close();
            running = false;
            instance = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Ends logcat and closes its streams, also after a read error.
            if (logcatProc != null) {
                logcatProc.destroy();
            }
        }
    }

}
