/*
 * Inflates the gallery layout and keeps its single label in sync with the text held by
 * GalleryViewModel.
 */
package com.torlalix.voicemash.ui.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlalix.voicemash.R;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

public class GalleryFragment extends Fragment {

    private GalleryViewModel galleryViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // A provider scoped to this fragment returns the same model across configuration changes,
        // so the text is not recreated with the view.
        galleryViewModel = new ViewModelProvider(this).get(GalleryViewModel.class);
        View root = inflater.inflate(R.layout.fragment_gallery, container, false);
        final TextView textView = root.findViewById(R.id.text_gallery);
        // The label follows each text value, observed for as long as this view lives.
        galleryViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                textView.setText(s);
            }
        });
        return root;
    }
}
