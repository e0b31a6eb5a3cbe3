/*
 * Copies the device log into Logger on a background thread that exists once at a time. getInstance
 * hands out the shared thread, startTrack sets the tracking flag and starts it, and stopTrack
 * clears the flag and waits for it to end. Both calls do nothing unless Logger.shouldTrackLog is
 * true. run clears old logcat entries, then writes each new line until the flag drops or logcat's
 * output ends.
 */
package com.torrono.tv.lib.plugin.log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogTracker extends Thread {

    /**
     * Volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile LogTracker INSTANCE = null;
    private volatile boolean tracking;

    private LogTracker(){
        super();
        tracking = false;
    }

    public static LogTracker getInstance(){
        if (INSTANCE == null) {
            synchronized (LogTracker.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LogTracker();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void run(){

        super.run();

        Process process = null;
        try{

            // Clear the logcat buffer, then stream new entries into the log file until stopped
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});

            InputStreamReader inputReader = new InputStreamReader(process.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(inputReader);

            String line = "";

            // The flag is read only between lines, so after stopTrack the loop ends once readLine
            // returns; null means logcat's output closed.
            while (tracking) {
                line = bufferedReader.readLine();
                if (line == null) break;
                Logger.write(line + "\n\r");
            }
            inputReader.close();
            bufferedReader.close();


            tracking = false;
            // Cleared after a normal end so the next getInstance builds a new thread, because a
            // Thread can be started only once.
            INSTANCE = null;



        }catch (IOException e){
            e.printStackTrace();
        }finally {
            // Ends logcat and closes its streams, also after a read error.
            if (process != null) {
                process.destroy();
            }
        }

    }

    public void startTrack(){

        Logger.logError("LogTrack","startTrack shouldTrackLog：" + Logger.shouldTrackLog());

        if (!Logger.shouldTrackLog()){
            return;
        }

        tracking = true;
        start();
    }

    public void stopTrack(){
        Logger.logError("LogTrack","stopTrack shouldTrackLog：" + Logger.shouldTrackLog());

        if (!Logger.shouldTrackLog()){
            return;
        }
        tracking = false;
        try{
            // Blocks the caller until run has returned.
            join();
            Logger.logError("LogTrack","stopTrack finished");
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }


}
