/*
 * Wraps a GridView in one ArrayAdapter so callers supply only an item layout and a Listener.
 * Callers fill the vector from getBuf, then call reflesh, which copies it into the list the
 * adapter wraps and notifies the adapter. Item binding, clicks and long clicks go to the Listener
 * with the grid view's resource id. init must be called first, since it creates both lists and
 * installs the adapter.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Vector;

public class FCtrlGrid {
	interface Listener extends EventListener {
		public void onCtrlGridSetClm(int gridViewResId, View clmVw, Object clmInfo);
		public void onCtrlGridClmClick(int gridViewResId, Object clmInfo, int clmInd);
		public void onCtrlGridClmLongClick(int gridViewResId, Object clmInfo, int clmInd);
	}
	private Listener mListener;
	private int mGridViewResId;
	private int mGridClmLayoutResId;
	private GridView mGrid;
	/**
	 * The list the adapter wraps; only reflesh changes its contents.
	 */
	private ArrayList<Object> mClmData;
	private boolean mIsAbleClmSelect;
	private Vector<Object> mClmDataBuf;

	public void init(Context cntxt, Listener listener, GridView grid, int gridViewResId, int gridClmLayoutResId, boolean isAbleClmSelect){
		mListener = listener;

		mGrid = grid;
		mGridViewResId = gridViewResId;
		mGridClmLayoutResId = gridClmLayoutResId;
		mIsAbleClmSelect = isAbleClmSelect;

		mClmData = new ArrayList<Object>();
		mClmDataBuf = new Vector<Object>();

		// The adapter holds mClmData itself, so reflesh must clear and refill that same instance.
		Adapter adpt = new Adapter(cntxt, mClmData);
		mGrid.setAdapter(adpt);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GridView v = (GridView)parent;
				// getItemAtPosition reads from the adapter, so the object passed is from the last
				// reflesh, not the current buffer.
				mListener.onCtrlGridClmClick(mGridViewResId, v.getItemAtPosition(position), position);
			}
		});
		mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				GridView v = (GridView)parent;
				mListener.onCtrlGridClmLongClick(mGridViewResId, v.getItemAtPosition(position), position);
				// Returning true consumes the long click, so the ordinary click handler is not
				// also fired.
				return true;
			}
		});
	}

	public Vector<Object> getBuf() {
		return mClmDataBuf;
	}

	public void reflesh(boolean isScrollReset) {
		mClmData.clear();
		mClmData.addAll(mClmDataBuf);
		Adapter adpt = (Adapter)mGrid.getAdapter();
		// When isScrollReset is false, the scroll position is left to the GridView; only the true
		// case jumps to the first item.
		adpt.notifyDataSetChanged();

		if (isScrollReset){
			fullScroll(false);
		}
	}
	public void fullScroll(boolean isToLast) {
		// For example, with 10 items, isToLast selects index 9 and false selects index 0.
		mGrid.setSelection((isToLast) ? (mClmData.size() - 1) : 0);
	}
	public void setSelectInd(int ind) {
		mGrid.setSelection(ind);
	}

	private class Adapter extends ArrayAdapter<Object>{
		private LayoutInflater mInflater;

		public Adapter(Context context, List<Object> objects) {
			// Passes a resource id of 0 because getView is overridden and inflates
			// mGridClmLayoutResId itself.
			super(context, 0, objects);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isEnabled(int position) {
			// The same answer for every position, so clicks are enabled or disabled for the whole
			// grid at once.
			return mIsAbleClmSelect;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null){
				v = mInflater.inflate(mGridClmLayoutResId, null);
			}

			Object data = getItem(position);
			// A null item gets no bind call, so a recycled view keeps its previous content.
			if (data != null){
				mListener.onCtrlGridSetClm(mGridViewResId, v, data);
			}

			return v;
		}
	}
}
