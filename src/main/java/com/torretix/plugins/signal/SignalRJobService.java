/*
 * A JobScheduler job that, once started, runs a thread logging a random number from 0 to 99 every
 * second until the job stops. onStartJob returns true so the job stays active after it returns.
 * onStopJob clears the volatile flag the loop polls and returns false so the job is not
 * rescheduled.
 */
package com.torretix.plugins.signal;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.util.Random;

public class SignalRJobService extends JobService {
    private volatile boolean mIsRandomGeneratorOn;
    private int mRandomNumber;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("onStartJob", "Job started");
        doBackgroundWork();
        return true;
    }

    private void doBackgroundWork() {
        // The flag is set before the thread starts, so the loop's first check already sees true.
        mIsRandomGeneratorOn = true;
        Thread myThread = new Thread(()->{
            startRandomNumberGenerator();
        });
        myThread.start();
    }

    private void startRandomNumberGenerator(){
        while(mIsRandomGeneratorOn) {

            try {
                Thread.sleep(1000);

                if (mIsRandomGeneratorOn) {
                    Random rd = new Random();
                    mRandomNumber = rd.nextInt(100);
                    Log.i("Job", "Rundom Number: " + mRandomNumber);
                }

            } catch (InterruptedException error) {
                Log.i("RandomNumberGenerator", "Thread interrupted" + error);
            }
        }
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("onStopJob", "Job stopped");
        mIsRandomGeneratorOn = false;
        return false;
    }
}
