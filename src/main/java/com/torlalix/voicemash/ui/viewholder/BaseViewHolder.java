/*
 * Generic RecyclerView holder that keeps an optional Context and exposes its item view cast to the
 * view type T.
 */
package com.torlalix.voicemash.ui.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder<T extends View> extends RecyclerView.ViewHolder {

    private Context mContext;

    public BaseViewHolder(T v) {
        super(v);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Unchecked cast; callers must pick T to match the actual item view.
     */
    public T getView() {
        return (T) itemView;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public BaseViewHolder(Context context, T v) {
        super(v);
        mContext = context;
    }
}
