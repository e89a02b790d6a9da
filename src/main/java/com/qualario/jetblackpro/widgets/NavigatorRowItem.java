/*
 * Row with a 32 dp icon followed by a name that fills the rest of the width.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.widget.ImageView;

/**
 * Navigator row: an icon and the entry's name.
 */
public class NavigatorRowItem extends BaseRowItem {

    public ImageView mIcon;
    public CustomTextView mNameText;

    public NavigatorRowItem(Context context) {
        super(context);
        // Resource id 0 leaves the image empty until the caller sets an icon.
        mIcon = addImage(this, 0, 32);
        mNameText = addText(this, new CustomTextView(context), 16, 1);
        // The left padding spaces the name away from the icon.
        mNameText.setPadding(dp(12), 0, 0, 0);
    }
}
