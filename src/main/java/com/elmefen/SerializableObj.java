/*
 * Carries a dialog-creation listener, an ad listener, an ad item, a custom width and a shared
 * click listener as plain getter/setter pairs with no checks. Java serialization of an instance
 * works only if every non-null field value is itself serializable; otherwise writing it throws
 * NotSerializableException.
 */
package com.elmefen;

import android.view.View;

import java.io.Serializable;

public class SerializableObj implements Serializable {
	/**
	 * A fixed version id keeps serialized forms readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = -323830940905886830L;
	private AdControl.OnDialogCreateListener onDialogCreateListener;
	private AdControl.OnPMAdListener onPMAdListener;
	private CommonXMLHandler.AdRoot adItem;
	/**
	 * Stays 0 until setCustomWidth is called.
	 */
	private int CustomWidth=0;
	private View.OnClickListener sharedOnClickListener;

	public AdControl.OnDialogCreateListener getOnDialogCreateListener() {
		return onDialogCreateListener;
	}

	public void setOnDialogCreateListener(AdControl.OnDialogCreateListener onDialogCreateListener) {
		this.onDialogCreateListener = onDialogCreateListener;
	}

	public AdControl.OnPMAdListener getOnPMAdListener() {
		return onPMAdListener;
	}

	public void setOnPMAdListener(AdControl.OnPMAdListener onPMAdListener) {
		this.onPMAdListener = onPMAdListener;
	}

	public CommonXMLHandler.AdRoot getAdItem() {
		return adItem;
	}

	public void setAdItem(CommonXMLHandler.AdRoot adItem) {
		this.adItem = adItem;
	}

	public int getCustomWidth() {
		return CustomWidth;
	}

	public void setCustomWidth(int customWidth) {
		CustomWidth = customWidth;
	}

	public View.OnClickListener getSharedOnClickListener() {
		return sharedOnClickListener;
	}

	public void setSharedOnClickListener(View.OnClickListener sharedOnClickListener) {
		this.sharedOnClickListener = sharedOnClickListener;
	}

}
