package com.torlalix.voicemash.ui.send;

import androidx.lifecycle.LiveData;

import d.o.q;
import d.o.y;

/**
 * Holds the fixed text shown by SendFragment, set once in the constructor.
 */
public class SendViewModel extends y {

    private q<String> mText;

    public SendViewModel() {
        mText = new q<>();
        mText.i("This is send fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
