package com.torlalix.voicemash.ui.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlalix.voicemash.R;

import d.o.a0;
import d.o.b0;
import d.o.d0;
import d.o.e0;
import d.o.r;
import d.o.y;

import f.a.a.a.a;

/**
 * Shows the text held by GalleryViewModel.
 */
public class GalleryFragment extends Fragment {

    private GalleryViewModel galleryViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Look up the view model in the store, creating it with the default factory if absent
        e0 viewModelStore = getViewModelStore();
        a0 factory = getDefaultViewModelProviderFactory();
        // A local or anonymous class has no canonical name, so no store key can be built and it is
        // rejected.
        String canonicalName = GalleryViewModel.class.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The key is the default prefix plus the canonical name. Every lookup from this store
        // therefore finds the same instance.
        String key = a.x("androidx.lifecycle.ViewModelProvider.DefaultKey:", canonicalName);
        y viewModel = viewModelStore.a.get(key);
        if (GalleryViewModel.class.isInstance(viewModel)) {
            if (factory instanceof d0) {
                ((d0) factory).a(viewModel);
            }
        } else {
            viewModel = factory instanceof b0
                    ? ((b0) factory).b(key, GalleryViewModel.class)
                    : factory.create(GalleryViewModel.class);
            // If an entry is replaced, the displaced model is cleared so it can release what it
            // holds.
            y oldViewModel = viewModelStore.a.put(key, viewModel);
            if (oldViewModel != null) {
                oldViewModel.onCleared();
            }
        }
        galleryViewModel = (GalleryViewModel) viewModel;
        View root = inflater.inflate(R.layout.fragment_gallery, container, false);
        final TextView textView = root.findViewById(R.id.text_gallery);
        // The label follows each text value, observed with this fragment as owner.
        galleryViewModel.getText().e(this, new r<String>() {
            @Override
            public void onChanged(String s) {
                textView.setText(s);
            }
        });
        return root;
    }
}
