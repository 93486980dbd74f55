package com.torretix.plugins.signal;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import java.util.Random;

/**
 * JobService that starts a background thread logging a random number every second.
 */
public class SignalRJobService extends JobService {
    private boolean mIsRandomGeneratorOn;
    private int mRandomNumber;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("onStartJob", "Job started");
        doBackgroundWork();
        // Returning true tells JobScheduler the work goes on in another thread, so the job stays
        // active until jobFinished is called.
        return true;
    }

    private void doBackgroundWork() {
        Thread myThread = new Thread(()->{
            mIsRandomGeneratorOn = true;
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
        // Returning false asks JobScheduler not to reschedule the stopped job.
        return false;
    }
}
