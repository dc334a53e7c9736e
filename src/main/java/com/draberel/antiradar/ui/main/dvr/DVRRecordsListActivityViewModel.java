/*
 * Holds the latest FFmpeg export Statistics for the records list in LiveData; updateProgress uses
 * postValue, so it can be called from the export thread while observers receive values on the main
 * thread.
 */
package com.draberel.antiradar.ui.main.dvr;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.arthenica.mobileffmpeg.Statistics;

public class DVRRecordsListActivityViewModel extends AndroidViewModel {
    public MutableLiveData<Statistics> exportStatistics = new MutableLiveData<>();

    public DVRRecordsListActivityViewModel(@NonNull Application application) {
        super(application);
    }

    public void updateProgress(Statistics statistics) {
        exportStatistics.postValue(statistics);
    }
}
