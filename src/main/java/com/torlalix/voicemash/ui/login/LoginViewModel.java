/*
 * Holds the LoginRepository it is given; its package-private constructor is called by
 * LoginViewModelFactory.
 */
package com.torlalix.voicemash.ui.login;

import androidx.lifecycle.ViewModel;

import com.torlalix.voicemash.data.LoginRepository;

public class LoginViewModel extends ViewModel {
    private final LoginRepository loginRepository;

    LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }
}
