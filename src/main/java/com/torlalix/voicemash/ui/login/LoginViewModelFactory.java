/*
 * Builds a LoginViewModel over LoginRepository.getInstance and a new LoginDataSource.
 */
package com.torlalix.voicemash.ui.login;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.torlalix.voicemash.data.LoginDataSource;
import com.torlalix.voicemash.data.LoginRepository;

/**
 * Makes LoginViewModel with the shared LoginRepository.
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Also passes for supertypes such as ViewModel. Any class LoginViewModel cannot be
        // assigned to gets IllegalArgumentException.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(LoginRepository.getInstance(new LoginDataSource()));
        }
        throw new IllegalArgumentException("Unknown ViewModel class");
    }
}
