/*
 * Subscription settings callback: success yields a setting group with its list of settings, and
 * failure passes the Throwable raised.
 */
package com.qualario.jetblackpro.listeners;

import com.qualario.jetblackpro.models.loopback.Setting;
import com.qualario.jetblackpro.models.loopback.SettingGroup;

import java.util.List;

/**
 * Get subscription setting listener callback
 */
public interface SubscriptionListener {
    void onSuccess(SettingGroup settingGroup, List<Setting> settingList);
    void onError(Throwable e);
}
