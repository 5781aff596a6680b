/*
 * Wraps a ListView in one ArrayAdapter and adds scroll-position saving. reflesh copies the getBuf
 * vector into the adapter's list. When isScrollReset is false, it records the first visible row
 * and its pixel offset before the copy and restores them afterward, so the view stays put across
 * data changes; otherwise it jumps to the top. pushPosition and setAndPopPosition form a stack and
 * are public, so callers can also use them in matched pairs.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class FCtrlList {
	interface Listener extends EventListener  {
		public void onCtrlListSetRow(int listViewResId, View rowVw, Object rowInfo);
		public void onCtrlListRowClick(int listViewResId, Object rowInfo, int rowInd);
		public void onCtrlListRowLongClick(int listViewResId, Object rowInfo, int rowInd);
	}
	/**
	 * Saved positions, restored in last-in-first-out order.
	 */
	private Stack<ListPosition> mPositionStack = new Stack<ListPosition>();
	private Listener mListener;
	private int mListViewResId;
	private int mListRowLayoutResId;
	private ListView mList;
	private ArrayList<Object> mListData;
	private boolean mIsAbleRowSelect;
	private Vector<Object> mListDataBuf;

	/**
	 * mPostion is the adapter index of the first visible row. mY is that row's top offset in
	 * pixels, which is negative when the row is partly scrolled off.
	 */
	private class ListPosition {
		public int mPostion;
		public int mY;
	}

	private class FList extends ArrayAdapter<Object>{
		private LayoutInflater mInflater;

		public FList(Context context, List<Object> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isEnabled(int position) {
			return mIsAbleRowSelect;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null){
				v = mInflater.inflate(mListRowLayoutResId, null);
			}

			Object data = getItem(position);
			if (data != null){
				mListener.onCtrlListSetRow(mListViewResId, v, data);
			}

			return v;
		}
	}

	public void init(Context cntxt, Listener listener, ListView list, int listViewResId, int listRowLayoutResId, boolean isAbleRowSelect){
		mListener = listener;

		mList = list;
		mListViewResId = listViewResId;
		mListRowLayoutResId = listRowLayoutResId;
		mIsAbleRowSelect = isAbleRowSelect;

		mListData = new ArrayList<Object>();
		mListDataBuf = new Vector<Object>();

		FList adpt = new FList(cntxt, mListData);
		mList.setAdapter(adpt);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView v = (ListView)parent;
				mListener.onCtrlListRowClick(mListViewResId, v.getItemAtPosition(position), position);
			}
		 });
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ListView v = (ListView)parent;
				mListener.onCtrlListRowLongClick(mListViewResId, v.getItemAtPosition(position), position);
				return true;
			}
		});
	}

	public Vector<Object> getBuf() {
		return mListDataBuf;
	}

	public void reflesh(boolean isScrollReset) {
		if (!isScrollReset){
			// The position must be captured before the data changes, because after
			// notifyDataSetChanged the visible rows reflect the new data.
			pushPosition();
		}

		mListData.clear();
		for (Object data: getBuf()){
			mListData.add(data);	
		}
		FList adpt = (FList)mList.getAdapter();
		adpt.notifyDataSetChanged();

		if (isScrollReset){
			fullScroll(false);
		} else {
			setAndPopPosition();
		}
	}
	public void fullScroll(boolean isToLast) {
		mList.setSelection((isToLast) ? (mListData.size() - 1) : 0);
	}

	public void pushPosition(){
		// With no rows laid out, nothing is pushed. A following setAndPopPosition then pops
		// whatever entry is on top, or does nothing if the stack is empty.
		if (mList.getChildCount() == 0){
			return;
		}

		ListPosition pos = new ListPosition();
		pos.mPostion = mList.getFirstVisiblePosition();
		// For example, if row 12 is first visible with 30 px hidden above, this stores mPostion 12
		// and mY -30, and setSelectionFromTop(12, -30) later puts it back exactly.
		pos.mY = mList.getChildAt(0).getTop();
		mPositionStack.push(pos);
	}
	public void setAndPopPosition(){
		if (mPositionStack.size() == 0){
			return;
		}
		ListPosition pos = mPositionStack.pop();
		mList.setSelectionFromTop(pos.mPostion, pos.mY);
	}
}
