/*
 * Builds the rows and sticky section headers for a list of sessions. getView checks a model's
 * placeholder flags in a fixed order and builds the first matching row widget. Some placeholder
 * rows get click handlers that forward to SessionListener. Ordinary sessions reuse a
 * SessionRowItem through a ViewHolder tag and are bound with their text, info and lock state, plus
 * any running S3 download's progress bar. Headers come from each item's section number, which
 * getHeaderId reports to the sticky list and getTitleForHeader turns into a localized title.
 */
package com.qualario.jetblackpro.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.apis.amazon.S3DownloadManager;
import com.qualario.jetblackpro.apis.amazon.S3Task;
import com.qualario.jetblackpro.listeners.SessionListener;
import com.qualario.jetblackpro.models.SessionModel;
import com.qualario.jetblackpro.widgets.CircularProgressBar;
import com.qualario.jetblackpro.widgets.SessionAddCustomRowItem;
import com.qualario.jetblackpro.widgets.SessionERGStoredItem;
import com.qualario.jetblackpro.widgets.SessionHeaderItem;
import com.qualario.jetblackpro.widgets.SessionImportCustomRowItem;
import com.qualario.jetblackpro.widgets.SessionNavigationCustomRowItem;
import com.qualario.jetblackpro.widgets.SessionPREStoredItem;
import com.qualario.jetblackpro.widgets.SessionResistanceStoredItem;
import com.qualario.jetblackpro.widgets.SessionRowItem;
import com.qualario.jetblackpro.widgets.SubscriptionRequireItem;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SessionAdapter extends ArrayAdapter<SessionModel>
        implements StickyListHeadersAdapter {

    /**
     * These fields are copied from a SessionRowItem's own fields. The holder's presence as a tag
     * also marks a view as a reusable ordinary session row.
     */
    static class ViewHolder {
        CircularProgressBar mSessionProgressBar;
        ImageView mSessionInfoImage;
        TextView mSessionDetailText;
        TextView mSessionTitleText;
        TextView mSessionTimeText;
        View mSessionInfoLayout;
        ImageView mLockImage;
    }

    /**
     * Holds the header's text view and is stored as the header's tag for reuse.
     */
    private static class ViewHeaderHolder {
        TextView mSessionHeaderText;
    }

    private BaseActionBarActivity actionBarActivity;
    private SessionListener listener;

    /**
     * Passes resource 0 because getView builds every row itself and never relies on ArrayAdapter's
     * default inflation.
     */
    public SessionAdapter(BaseActionBarActivity actionBarActivity, SessionListener listener) {
        super(actionBarActivity, 0);
        this.actionBarActivity = actionBarActivity;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // position and model are final so the anonymous click listeners below can capture them.
        final SessionModel model = getItem(position);
        // The flag checks run in order and the first true one wins. Placeholder rows are new
        // instances on each call and ignore convertView. A null model matches no branch, so
        // convertView is returned as it was passed in.
        if (model != null && model.isFakeAddCustomSession()) {
            convertView = new SessionAddCustomRowItem(getContext());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, model);
                }
            });
        } else if (model != null && model.isSubscriptionRequireSession()) {
            convertView = new SubscriptionRequireItem(getContext());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, model);
                }
            });
        } else if (model != null && model.isFakePREStored()) {
            // The three stored placeholder rows get no click listener, so tapping them does not
            // call the listener.
            convertView = new SessionPREStoredItem(getContext());
        } else if (model != null && model.isFakeERGStored()) {
            convertView = new SessionERGStoredItem(getContext());
        } else if (model != null && model.isFakeResistanceStored()) {
            convertView = new SessionResistanceStoredItem(getContext());
        } else if (model != null && model.isFakeImportCustomSession()) {
            convertView = new SessionImportCustomRowItem(getContext());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, model);
                }
            });
        } else if (model != null && model.isFakeNavigationCustomSession()) {
            convertView = new SessionNavigationCustomRowItem(getContext());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, model);
                }
            });
        } else if (model != null) {
            final ViewHolder viewHolder;
            // A recycled view may be a placeholder widget whose tag is not a ViewHolder, and a
            // null view fails instanceof as well. In both cases a fresh SessionRowItem is built
            // instead of casting the wrong tag.
            if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
                convertView = new SessionRowItem(getContext());
                viewHolder = new ViewHolder();

                SessionRowItem item = (SessionRowItem) convertView;
                viewHolder.mSessionDetailText = item.mSessionDetailText;
                viewHolder.mSessionInfoImage = item.mSessionInfoImage;
                viewHolder.mSessionTitleText = item.mSessionTitleText;
                viewHolder.mSessionProgressBar = item.mSessionProgressBar;
                viewHolder.mSessionTimeText = item.mSessionTimeText;
                viewHolder.mSessionInfoLayout = item.mSessionInfoLayout;
                viewHolder.mLockImage = item.mLockImage;

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mSessionTimeText.setText(model.getLength());
            viewHolder.mSessionTitleText.setText(model.getTitleTrans());

            String description = model.getShortDescriptionTrans();

            // A null or empty translated description falls back to the with_your_own_music text.
            if (StringUtils.isEmpty(description)) {
                description = getContext().getString(R.string.with_your_own_music);
            }

            viewHolder.mSessionDetailText.setText(description);
            // The info area shows only for sessions that are neither ERG-default nor
            // resistance-default and that the current subscription allows. INVISIBLE keeps its
            // space in the row.
            viewHolder.mSessionInfoLayout.setVisibility(!model.isERGDefault() &&
                    !model.isResistanceDefault() &&
                    model.isAllowInCurrentSubscription() ? View.VISIBLE : View.INVISIBLE);

            // Listeners are set on every bind, so a recycled row reports its current position and
            // model, not the ones it showed before.
            viewHolder.mSessionInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onInfoClick(position, model);
                }
            });

            // The lock icon is the inverse of the subscription check: it is visible exactly when
            // the session is not allowed.
            viewHolder.mLockImage.setVisibility(model.isAllowInCurrentSubscription() ?
                    View.INVISIBLE : View.VISIBLE);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(position, model);
                }
            });

            // check download
            S3Task task = S3DownloadManager.getInstance(actionBarActivity).getTaskDownload(model);
            // A null task hides the bar. Otherwise the task is handed this row's bar, which also
            // moves the task's progress onto whichever row now shows this model.
            if (task == null) {
                viewHolder.mSessionProgressBar.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.mSessionProgressBar.setVisibility(View.VISIBLE);
                task.setProgressView(viewHolder.mSessionProgressBar);
            }
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        ViewHeaderHolder viewHeaderHolder;

        if (convertView == null) {
            convertView = new SessionHeaderItem(getContext());

            viewHeaderHolder = new ViewHeaderHolder();

            viewHeaderHolder.mSessionHeaderText =
                    ((SessionHeaderItem) convertView).mSessionHeaderText;

            convertView.setTag(viewHeaderHolder);
        } else {
            viewHeaderHolder = (ViewHeaderHolder) convertView.getTag();
        }

        // The header id is the item's section, cast back to int. For example, section 11 gives the
        // smart_trainer_sessions title, and a section with no case gives a null title.
        final String title = getTitleForHeader((int) getHeaderId(position));

        viewHeaderHolder.mSessionHeaderText.setText(title);

        return convertView;
    }

    /**
     * Section ids are not contiguous; a value with no case here, such as 7, returns null.
     */
    protected String getTitleForHeader(int id) {
        switch (id) {
            case 11:
                return getContext().getString(R.string.smart_trainer_sessions);
            case 10:
                return getContext().getString(R.string.pre);
            case 12:
                return getContext().getString(R.string.erg);
            case 13:
                return getContext().getString(R.string.resistances_title);
            case 14:
                return getContext().getString(R.string.simulation);
            case 1:
                return getContext().getString(R.string.qualario_sessions);
            case 2:
                return getContext().getString(R.string.spin_rpm_sessions);
            case 5:
                return getContext().getString(R.string.ready_it_and_ride);
            case 8:
                return getContext().getString(R.string.support_ride);
            case 0:
                return getContext().getString(R.string.custom_and_smart_trainer_session);
            case 4:
                return getContext().getString(R.string.avaiable_for_purchase);
            case 3:
                return getContext().getString(R.string.ready_to_download);
            case 9:
                return getContext().getString(R.string.ride_the_world);
            case 6:
                return getContext().getString(R.string.non_structured);

            default:
                return null;
        }
    }

    /**
     * The sticky list compares these ids to decide where a new header begins, so adjacent items
     * with the same section share one header. The item at position must not be null.
     */
    @Override
    public long getHeaderId(int position) {
        return getItem(position).getSection();
    }
}
