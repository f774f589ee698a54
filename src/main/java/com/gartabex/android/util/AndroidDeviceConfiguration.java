/*
 * Adapts an Android Context to DeviceConfiguration by passing both version lookups to GeneralUtil
 * with the context given at construction; this class caches nothing.
 */
package com.gartabex.android.util;

import android.content.Context;

import com.gartabex.configuration.DeviceConfiguration;

public class AndroidDeviceConfiguration implements DeviceConfiguration {
	private Context context;

	public AndroidDeviceConfiguration(Context context) {
		this.context = context;
	}
	@Override
	public String getVersionName() {
		return GeneralUtil.getAppVersionName(context);
	}

	@Override
	public int getVersionCode() {
		return GeneralUtil.getAppVersion(context);
	}


}
