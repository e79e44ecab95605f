package com.torlalix.voicemash.ui.send;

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

public class SendFragment extends Fragment {

    private SendViewModel sendViewModel;

    /**
     * Takes the SendViewModel from this fragment's view-model store, keyed by the class's
     * canonical name, so one instance serves repeated view creation. It then shows the model's
     * text in text_send.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Look up the view model in this fragment's store, creating it if absent
        e0 viewModelStore = getViewModelStore();
        a0 factory = getDefaultViewModelProviderFactory();
        String canonicalName = SendViewModel.class.getCanonicalName();
        // Local and anonymous classes have no canonical name, so no store key could be formed for
        // them.
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        String key = a.x("androidx.lifecycle.ViewModelProvider.DefaultKey:", canonicalName);
        y viewModel = viewModelStore.a.get(key);
        // A stored instance of the right type is reused. Otherwise a new one from the factory
        // takes the key, and any displaced model gets onCleared.
        if (SendViewModel.class.isInstance(viewModel)) {
            if (factory instanceof d0) {
                ((d0) factory).a(viewModel);
            }
        } else {
            viewModel = factory instanceof b0
                    ? ((b0) factory).b(key, SendViewModel.class)
                    : factory.create(SendViewModel.class);
            y previous = viewModelStore.a.put(key, viewModel);
            if (previous != null) {
                previous.onCleared();
            }
        }
        sendViewModel = (SendViewModel) viewModel;
        View root = inflater.inflate(R.layout.fragment_send, container, false);
        final TextView textView = root.findViewById(R.id.text_send);
        sendViewModel.getText().e(this, new r<String>() {
            @Override
            public void onChanged(String s) {
                textView.setText(s);
            }
        });
        return root;
    }
}
