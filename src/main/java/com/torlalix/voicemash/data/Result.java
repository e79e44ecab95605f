package com.torlalix.voicemash.data;

/**
 * A login result: Success with its data, or Error with its exception.
 */
public class Result<T> {
    private Result() {
    }

    public final static class Success<T> extends Result<T> {
        private final T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    public final static class Error<T> extends Result<T> {
        private final Exception error;

        public Error(Exception error) {
            this.error = error;
        }
    }
}
