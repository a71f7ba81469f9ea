/*
 * Defers loading an image until the view has a non-zero size, then applies it with the normal
 * ImageView setters and catches any OutOfMemoryError. setImageResource and setImageURI only record
 * the source, clearing the other one, and call setImage. onSizeChanged stores the size and calls
 * setImage again, so a source set before layout is applied once the view is measured.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that only loads its image once it has a size, and that
 * ignores out-of-memory errors raised while loading it.
 */
public class LargeImageView extends ImageView
{
	private int mWidth;
	private int mHeight;
	private Uri mUri;
	private int mResId;
	
	public LargeImageView(Context context) {
        super(context);
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LargeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	mWidth = w;
    	mHeight = h;
    	setImage();
    }
    
    @Override
    public void setImageResource(int resId)
    {
    	mResId = resId;
    	mUri = null;
    	setImage();
    }
    
    @Override
    public void setImageURI(Uri uri)
    {
    	mResId = 0;
    	mUri = uri;
    	setImage();
    }
    
    protected void setImage()
    {
    	// Before the first layout both sizes are 0, so a call here only records the source for
    	// onSizeChanged to apply later.
    	if (mWidth > 0 && mHeight > 0) {
    		try {
    			if(mResId != 0) {
		            super.setImageResource(mResId);
    			} else if (mUri != null) {
					super.setImageURI(mUri);
    			} else {
    				// With neither a resource nor a URI recorded, the image is cleared.
    				super.setImageBitmap(null);
    			}
    		} catch (OutOfMemoryError e) {
    			e.printStackTrace();
    		}
    	}
    }
}
