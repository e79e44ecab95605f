/*
 * Shows the text held by SendViewModel in a single TextView and updates it whenever that LiveData
 * changes.
 */
package com.torlalix.voicemash.ui.send;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlalix.voicemash.R;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

public class SendFragment extends Fragment {

    private SendViewModel sendViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to this fragment, so the same instance is returned when the view
        // is rebuilt.
        sendViewModel = new ViewModelProvider(this).get(SendViewModel.class);
        View root = inflater.inflate(R.layout.fragment_send, container, false);
        final TextView textView = root.findViewById(R.id.text_send);
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so
        // each new view binds its own observer.
        sendViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                textView.setText(s);
            }
        });
        return root;
    }
}
