/*
 * Shows the home list and routes taps by position. onCreate fills the ListView from the titles
 * array and keeps the targets array, and onItemClick reads the same position from targets. A
 * target equal to Email15200's class name runs that class's intent. Any other target is started as
 * an activity class of this app. Both arrays must have the same length and order, or a tap opens
 * the wrong screen or indexes past the end of targets.
 */
package com.mivorio.dev288282.app408032;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the stations and the e-mail entry. A tap on a station opens its screen;
 * the e-mail entry opens the mail composer.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

	/**
	 * Compared with the target entries, so the e-mail entry in the resource array must be written
	 * as this full class name.
	 */
	private static final String EMAIL_ENTRY = Email15200.class.getName();

	private String[] targets;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		// Kept as a field because onItemClick needs it after onCreate returns; position n here
		// belongs to title n of the titles array.
		targets = getResources().getStringArray(R.array.activity_000_targets);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (EMAIL_ENTRY.equals(targets[position])) {
			new Email15200().runIntent(this);
		} else {
			startActivity(new Intent().setClassName(this, targets[position]));
		}
	}
}
