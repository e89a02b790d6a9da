/*
 * Builds one session row from child views added in order: a progress ring, a stacked title and
 * detail, the length text, a lock icon and a padded info icon. The views are public fields so the
 * list code can fill, show or hide them per session; the constructor only lays them out.
 */
package com.qualario.jetblackpro.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualario.jetblackpro.R;

/**
 * Session row: download progress, title over detail, length, lock, and the info button.
 */
public class SessionRowItem extends BaseRowItem {

    public CircularProgressBar mSessionProgressBar;
    public TextView mSessionTitleText;
    public TextView mSessionDetailText;
    public TextView mSessionTimeText;
    public ImageView mLockImage;
    public View mSessionInfoLayout;
    public ImageView mSessionInfoImage;

    public SessionRowItem(Context context) {
        super(context);
        mSessionProgressBar = new CircularProgressBar(context);
        // INVISIBLE rather than GONE keeps the 28 dp slot, so the texts do not shift when progress
        // starts.
        mSessionProgressBar.setVisibility(INVISIBLE);
        addView(mSessionProgressBar, new LayoutParams(dp(28), dp(28)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(dp(8), 0, dp(8), 0);
        // Zero width with weight 1 gives the text column all the space left over, which pushes the
        // time, lock and info views to the row's end.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mSessionTitleText = addText(texts, 16, 0);
        mSessionTitleText.setTypeface(Typeface.DEFAULT_BOLD);
        mSessionDetailText = addText(texts, 12, 0);
        mSessionDetailText.setTextColor(getResources().getColor(R.color.text_detail));

        mSessionTimeText = addText(this, 14, 0);
        mLockImage = addImage(this, android.R.drawable.ic_lock_lock, 24);

        LinearLayout infoLayout = new LinearLayout(context);
        // Padding on the container rather than the icon enlarges the area around the info icon;
        // mSessionInfoLayout exposes that padded container.
        infoLayout.setPadding(dp(8), dp(8), 0, dp(8));
        mSessionInfoImage = addImage(infoLayout, R.drawable.ic_info, 24);
        addView(infoLayout);
        mSessionInfoLayout = infoLayout;
    }
}
