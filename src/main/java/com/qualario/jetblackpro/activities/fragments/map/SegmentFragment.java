/*
 * Loads the starred segments once per view creation through StravaUploader, parses the JSON body
 * with Gson and fills a SegmentStarredAdapter shown in a ListView. The empty view doubles as a
 * status line: its text is set only when the request ends. It shows a no-segments message on
 * success and a failure message otherwise. A tap asks the tapped segment for its detail and, on
 * success, passes the whole segment as a Serializable extra to SessionRunningActivity.
 */
package com.qualario.jetblackpro.activities.fragments.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.SessionRunningActivity;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.adapters.SegmentStarredAdapter;
import com.qualario.jetblackpro.listeners.RequestSegmentDetailListener;
import com.qualario.jetblackpro.listeners.RequestSegmentStarredListener;
import com.qualario.jetblackpro.models.SegmentExploreModel;
import com.qualario.jetblackpro.onlineservice.upload.StravaUploader;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;

import org.apache.http.Header;

import java.util.List;

/**
 * The rider's starred Strava segments. A chosen segment gets its route and altitude streams, then
 * is ridden on the map screen.
 */
public class SegmentFragment extends BaseFragment implements RequestSegmentStarredListener,
        AdapterView.OnItemClickListener {

    private SegmentStarredAdapter mAdapter;
    private TextView mEmptyText;

    public static SegmentFragment newInstance() {
        return new SegmentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ride_list, container, false);
        initViews(view);
        // The request is made each time the view is created, so coming back to this fragment
        // reloads the list.
        requestSegmentStarred();
        return view;
    }

    @Override
    protected void initViews(View view) {
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        mEmptyText = (TextView) view.findViewById(R.id.empty_view);
        mAdapter = new SegmentStarredAdapter(getActivity());
        listView.setAdapter(mAdapter);
        // While the adapter holds no rows, the list shows the empty text view instead.
        listView.setEmptyView(mEmptyText);
        listView.setOnItemClickListener(this);
    }

    private void requestSegmentStarred() {
        StravaUploader.getInstance().getSegmentStarred(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The TypeToken keeps the element type that erasure would lose, so Gson builds
                // SegmentExploreModel objects rather than maps.
                List<SegmentExploreModel> models = new Gson().fromJson(responseString,
                        new TypeToken<List<SegmentExploreModel>>() { }.getType());
                onRequestSuccess(models);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onRequestFailure();
            }
        });
    }

    @Override
    public void onRequestSuccess(List<SegmentExploreModel> models) {
        // The no-segments text is set only after a reply; before that the empty view shows
        // whatever the layout holds.
        mEmptyText.setText(R.string.no_starred_segments);
        // Clearing first makes each answer replace the list rather than add to it.
        mAdapter.clear();
        mAdapter.addAll(models);
    }

    @Override
    public void onRequestFailure() {
        // A failure leaves any rows from an earlier success in place; only the empty text changes.
        mEmptyText.setText(R.string.segment_request_failed);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The map screen opens only after the detail answer, and each tap makes its own request.
        mAdapter.getItem(position).requestDetail(new RequestSegmentDetailListener() {
            @Override
            public void onRequestSuccess(SegmentExploreModel segment) {
                Bundle extras = new Bundle();
                extras.putSerializable(SessionRunningActivity.EXTRA_SEGMENT, segment);
                LaunchIntent.start(getActivity(), SessionRunningActivity.class, extras);
            }

            @Override
            public void onRequestFailure() {
                ToastUtil.show(R.string.segment_request_failed);
            }
        });
    }

    @Override
    protected String getTitle() {
        return getString(R.string.starred_segments);
    }
}
