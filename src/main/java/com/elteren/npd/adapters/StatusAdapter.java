package com.elteren.npd.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elteren.Vyucall.R;

import java.util.ArrayList;

/**
 * One row per suggested status, in the order of the given list. The activity handles the clicks
 * by position on that same list.
 */
public class StatusAdapter extends BaseAdapter {

	private String TAG = getClass().getSimpleName();
	private ArrayList<String> statusList;
	private LayoutInflater inflater = null;

	public StatusAdapter(Activity activity, ArrayList<String> statusList) {
		this.statusList = statusList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return statusList.size();
	}

	@Override
	public Object getItem(int position) {
		return statusList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.row_status, parent, false);
		}
		try {
			((TextView) vi.findViewById(R.id.statusRowText)).setText(statusList.get(position));
		} catch (Exception e) {
			Log.d(TAG, "" + e);
		}
		return vi;
	}
}
