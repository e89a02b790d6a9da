/*
 * A measurement tile fixed to the target power type, with its own layout that adds a
 * device-not-connected icon. The trainer connection callbacks show or hide the icon, and the
 * not-found toast appears at most once per view instance.
 */
package com.qualario.jetblackpro.customviews;

import android.content.Context;
import android.view.View;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.squareup.otto.Subscribe;

public class IRCTargetPowerView extends IRCMeasurementView{

	/**
	 * Assigned in init during the superclass constructor. It has no initializer, so this class's
	 * field initializers, which run afterward, do not overwrite it.
	 */
	private View deviceNotConnectedIcon;
	private boolean isShownMessageNotConnected = false;
	public IRCTargetPowerView(Context context) {
		super(context);
		setType(IRCMeasurementTypeTargetPower);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		deviceNotConnectedIcon = findViewById(R.id.device_not_connected);
	}

	public void noSmartTrainerConnected(){
		deviceNotConnectedIcon.setVisibility(VISIBLE);
		if (!isShownMessageNotConnected){
			ToastUtil.showWithLimitTime(AppApplication.get().getString(R.string.fitness_equipment_device_not_found), 5000);
			isShownMessageNotConnected = true;
		}
	}

	public void hasSmartTrainerConnected(){
		deviceNotConnectedIcon.setVisibility(INVISIBLE);
	}

	@Subscribe
	@Override
	public void onUpdateData(NotificationEvent event) {
		super.onUpdateData(event);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_target_power;
	}
}
