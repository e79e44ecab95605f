/*
 * Image thumbnail cell for attachments. Each constructor inflates the cell layout into this view
 * and looks up its close button and image view. The Uri constructor also keeps the Uri and loads
 * it into the image with Glide. Callers toggle the close button through setShowCloseButton.
 */
package com.torlalix.voicemash.ui.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.torlalix.voicemash.R;

public class AttachImageCell  extends ConstraintLayout {

    public boolean isDefaultAddButton = false;
    public Button closeButton;
    public ImageView imageView;
    public Uri imageUri;

    public AttachImageCell(@NonNull Context context) {
        super(context);
        initializeViews(context);
    }

    public AttachImageCell(@NonNull Context context, Uri imgUri) {
        super(context);
        initializeViews(context);
        imageUri = imgUri;
        Glide.with(context).asDrawable().load(imageUri).into(imageView);

    }

    public AttachImageCell(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public AttachImageCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root adds the layout's views as children of the cell, so the
        // lookups below search the cell itself.
        View view = inflater.inflate(R.layout.attach_image_cell, this);

        closeButton = view.findViewById(R.id.close_button);
        imageView = findViewById(R.id.attach_image);

    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setShowCloseButton(boolean isOn) {
        if (isOn) {
            closeButton.setVisibility(VISIBLE);
        }else {
            // GONE, unlike INVISIBLE, also frees the button's space in the layout.
            closeButton.setVisibility(GONE);
        }
    }

}
