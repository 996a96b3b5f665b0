/*
 * Small helpers for time text and delayed main-thread callbacks, plus a result receiver that a
 * thread can poll with a short timeout.
 */
package com.mivorio.dev540689.app540152.Helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.mivorio.dev540689.app540152.Interfaces.OnCompleteListener;

public class Tools {
    Context context;


    public class IMMResult extends ResultReceiver {
        /**
         * -1 means no result yet, and getResult uses it as its waiting condition.
         */
        public int result = -1;

        public IMMResult() {
            // With no Handler, onReceiveResult is called directly on the sending thread rather
            // than posted to a looper.
            super(null);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            result = resultCode;
        }

        /**
         * Blocks the caller in 100 ms steps for at most 500 ms, which is five sleeps, then returns
         * the result or -1 if none arrived; an interrupt ends the wait early.
         */
        public int getResult() {

            int timeLimit = 500;
            long timeConsumed = 0;

            try {
                while (result == -1 && timeConsumed < timeLimit) {
                    Thread.sleep(100);
                    timeConsumed += 100;
                }
            } catch (InterruptedException e) {
                Log.e("IMMResult", e.getMessage());
            }

            return result;
        }
    }


    public interface onItemClickListener {
        void onClick(int position, String text);
    }

    public Tools(Context context) {
        this.context = context;

    }

    public static void postDelayed(OnCompleteListener onCompleteListener, int delayMillis) {
        // The callback runs on the main thread, whichever thread calls this.
        new Handler(Looper.getMainLooper()).postDelayed(onCompleteListener::onComplete, delayMillis);
    }

    public static String formatSeconds(long timeInSeconds) {
        long hours = timeInSeconds / 3600;
        long secondsLeft = timeInSeconds - hours * 3600;
        long minutes = secondsLeft / 60;
        long seconds = secondsLeft - minutes * 60;
        String formattedTime = "";
        // Each part is padded to two digits: 3725 seconds gives 1 h with 125 s left, then 2 min
        // and 5 s, so "01:02:05"; hours of 100 or more print in full.
        if (hours < 10) formattedTime += "0";
        formattedTime += hours + ":";
        if (minutes < 10) formattedTime += "0";
        formattedTime += minutes + ":";
        if (seconds < 10) formattedTime += "0";
        formattedTime += seconds;
        return formattedTime;
    }

    public static String milliSecondsToTimer(long milliseconds) {

        String finalTimerString = "";
        String secondsString = "";

        // Unlike formatSeconds, hours are not padded: 3725000 ms gives "1:02:05".
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        finalTimerString = hours + ":";

        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        String finalTimeMinute = minutes < 10 ? "0" + minutes : "" + minutes;
        finalTimerString = finalTimerString + finalTimeMinute + ":" + secondsString;

        return finalTimerString;
    }

}
