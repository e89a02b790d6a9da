/*
 * Lists bikes, each with a name, weight text and a tick image marking the checked bike. Rows
 * always come from the item_trainer layout; the resource id given to the constructor is only
 * passed to the base class.
 */
package com.qualario.jetblackpro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.BikeModel;

public class BikeAdapter extends ArrayAdapter<BikeModel> {

	private LayoutInflater mInflater;

	public BikeAdapter(Context context, int resource) {
		super(context, resource);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// The item is used without a null check below, so every position must hold a non-null
		// BikeModel.
		BikeModel type = getItem(position);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_trainer, parent, false);
			holder = new ViewHolder();
			holder.mCheckImage = (ImageView) convertView.findViewById(R.id.check_image);
			holder.mDetailText = (TextView) convertView.findViewById(R.id.detail_text);
			holder.mTitleText = (TextView) convertView.findViewById(R.id.title_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mTitleText.setText(type.getName());
		holder.mDetailText.setText(type.getWeightUnits());
		// The null check lets this adapter work with a row layout that has no check image view.
		if (holder.mCheckImage != null) {
			if (type.isChecked()) {
				holder.mCheckImage.setImageResource(R.drawable.tick);
			} else {
				// Resource 0 clears the image so a recycled row does not keep another bike's tick.
				holder.mCheckImage.setImageResource(0);
			}
		}
		if (holder.mCheckRadio != null) {
			holder.mCheckRadio.setChecked(type.isChecked());
		}

		return convertView;
	}

	static class ViewHolder {
		TextView mTitleText;
		ImageView mCheckImage;
		TextView mDetailText;
		CheckBox mCheckRadio;
	}
}
