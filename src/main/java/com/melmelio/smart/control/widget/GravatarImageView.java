/*
 * An oval network image that shows the Gravatar picture for an email address, requested at the
 * view's smaller dimension. The address can be set directly, or followed from a text field by
 * registering this view as that field's TextWatcher. The URL goes to the shared Volley image
 * loader only once both an address and a nonzero size are known, whichever arrives last. Tapping
 * the view opens the Gravatar site.
 */
package com.melmelio.smart.control.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.melmelio.smart.control.VolleyManager;
import com.melmelio.smart.control.util.GravatarUtils;

public class GravatarImageView extends OvalNetworkImageView implements TextWatcher, View.OnClickListener {

    private ImageLoader mImageLoader;
    /**
     * Stays 0 until the first layout, and setEmailAddress waits while it is 0.
     */
    private int mSize;

    private String mEmailAddress;

    public GravatarImageView(Context context) {
        super(context);

        init(context);
    }

    public GravatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public GravatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    protected void init(Context context) {
        // In the layout editor the loader and the click listener are skipped, so mImageLoader
        // stays null there.
        if (isInEditMode()) {
            return;
        }

        mImageLoader = VolleyManager.getInstance(context).getImageLoader();

        setOnClickListener(this);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // The request is square: a 120 × 80 view asks for 80 px.
        mSize = Math.min(width, height);

        // An address set before layout is loaded here, once the size is known.
        if (mEmailAddress != null) {
            setImageUrl(GravatarUtils.getProfilePhoto(mEmailAddress, mSize), mImageLoader);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Nothing to do
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // Nothing to do
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every change to the watched text builds and sets a new URL.
        setEmailAddress(editable.toString());
    }

    /**
     * The address must be non-null once the size is known, because GravatarUtils hashes it with
     * trim.
     */
    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;

        if (mSize != 0) {
            setImageUrl(GravatarUtils.getProfilePhoto(mEmailAddress, mSize), mImageLoader);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == this) {
            Uri uri = Uri.parse("http://www.gravatar.com/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
