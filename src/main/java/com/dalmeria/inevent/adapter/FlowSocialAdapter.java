/*
 * Binds a social post into a recycled row: inflation and view lookups happen once per new view,
 * with the views kept in a tag-held ViewHolder. Each bind fills user, network, text, time and
 * picture from the row's Data. Formatting and picture loading come from FlowBaseAdapter.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;

/**
 * Rows of the social flow: posts about the event from social networks.
 */
public class FlowSocialAdapter extends FlowBaseAdapter {

	public FlowSocialAdapter(Activity activityReference) {
		super(activityReference);
	}

	@Override
	public View getView(int position, View view, ViewGroup group) {
		ViewHolder holder;
		if(view == null) {
			view = activity.getLayoutInflater().inflate(R.layout.adapter_flow_social, null);

			holder = new ViewHolder();
			holder.socialUser = (TextView)view.findViewById(R.id.socialUser);
			holder.socialNetwork = (TextView)view.findViewById(R.id.socialNetwork);
			holder.socialText = (TextView)view.findViewById(R.id.socialText);
			holder.socialTime = (TextView)view.findViewById(R.id.socialTime);
			holder.socialImage = (ImageView)view.findViewById(R.id.socialImage);

			view.setTag(holder);
		}
		else
		{
			// A recycled row reuses the holder made when it was inflated.
			holder = (ViewHolder)view.getTag();
		}

		Data itemData = dataList.get(position);

		holder.socialUser.setText(itemData.username);
		// sn names the network the post comes from.
		holder.socialNetwork.setText(itemData.sn);
		holder.socialText.setText(itemData.text);
		holder.socialTime.setText(formatTime(itemData.timestamp));

		// Runs on every bind, so a recycled row that showed a picture is hidden again when this
		// post has none.
		showImage(itemData.image, holder.socialImage);

		return view;
	}

	class ViewHolder {
		public TextView socialUser;
		public TextView socialNetwork;
		public TextView socialText;
		public TextView socialTime;
		public ImageView socialImage;
	}
}
