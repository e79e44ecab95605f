package com.torlalix.voicemash.ui.gallery;

import androidx.lifecycle.LiveData;

import d.o.q;
import d.o.y;

public class GalleryViewModel extends y {

    private q<String> mText;

    public GalleryViewModel() {
        mText = new q<>();
        mText.i("This is gallery fragment");
    }

    /**
     * Returned as LiveData, so callers see only the read-only type.
     */
    public LiveData<String> getText() {
        return mText;
    }
}
