/*
 * Holds a single LiveData string that gets a fixed text when the model is built, exposed read-only
 * through getText.
 */
package com.torlalix.voicemash.ui.myprofile;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class MyProfileViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public MyProfileViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is my profile fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
