/*
 * Wraps an ExpandableListView so that callers supply only row layouts and a Listener, with all
 * data held as plain Objects. Callers fill the vectors returned by getGroupBuf and getChildBuf,
 * then call reflesh. reflesh copies those vectors into the lists the adapter reads and notifies
 * the adapter, so buffer edits show only after the next reflesh. Row binding, child clicks, child
 * long clicks and group expansion are forwarded to the Listener along with the list view resource
 * id, so one listener can tell several lists apart. init must run before any other method, since
 * it creates the buffers and installs the adapter.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Vector;

public class FCtrlExpandList {
	interface Listener {
		public void onCtrlExpandListSetGroupRow(int listViewResId, View rowVw, Object data, int groupInd);
		public void onCtrlExpandListSetChildRow(int listViewResId, View rowVw, Object data, int groupInd, int childInd);
		public void onCtrlExpandListChildRowClick(int listViewResId, Object data, int groupInd, int childInd);
		public void onCtrlExpandListChildRowLongClick(int listViewResId, Object data, int groupInd, int childInd);
		/**
		 * Receives the expanded group's child buffer, so the listener can fill children on demand;
		 * they are displayed only after a later reflesh.
		 */
		public void onCtrlExpandListGroupExpand(int listViewResId, Object data, int groupInd, Vector<Object> childBuf);
	}
	private Listener mListener;
	private int mListViewResId;
	private int mGroupRowLayoutResId;
	private int mChildRowLayoutResId;
	private ExpandableListView mList;
	/**
	 * mGroupData and mChildData are the lists the adapter reads directly; only reflesh rewrites
	 * them. mChildData.get(i) holds the children of group i.
	 */
	private ArrayList<Object> mGroupData;
	private ArrayList<ArrayList<Object>> mChildData;
	private boolean mIsAbleRowSelect;
	/**
	 * Caller-filled staging data; mChildBuf must be index-aligned with mGroupBuf, one child vector
	 * (possibly empty) per group.
	 */
	private Vector<Object> mGroupBuf;
	private Vector<Vector<Object>> mChildBuf;

	private class FAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Object> mGroups;
		private ArrayList<ArrayList<Object>> mChildren;
		public FAdapter(Context ctx, ArrayList<Object> groups, ArrayList<ArrayList<Object>> children){
			mGroups = groups;
			mChildren = children;
			mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null){
				// A recycled convertView is reused as is, so the listener must set every part of
				// the row it uses.
				v = mInflater.inflate(mGroupRowLayoutResId, null);
			}
			final Object item = mGroups.get(groupPosition);
			// A null item gets no bind call, so a recycled view keeps whatever it showed before.
			if (item != null){
				mListener.onCtrlExpandListSetGroupRow(mListViewResId, v, item, groupPosition);
			}
			return v;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null){
				v = mInflater.inflate(mChildRowLayoutResId, null);
			}
			final Object item = mChildren.get(groupPosition).get(childPosition);
			if (item != null){
				mListener.onCtrlExpandListSetChildRow(mListViewResId, v, item, groupPosition, childPosition);
			}
			return v;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChildren.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The id is simply the child's index within its group; groups likewise use their
			// index.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mChildren.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGroups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// The group count comes from the child lists, not the group list. For example, 3 group
			// entries with only 2 child lists display just 2 groups.
			return mChildren.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// One flag governs every child row alike.
			return mIsAbleRowSelect;
		}
	}

	public void init(Context cntxt, Listener listener, ExpandableListView list, int listViewResId, int groupRowLayoutResId, int childRowLayoutResId, boolean isAbleRowSelect){
		mListener = listener;
		mListViewResId = listViewResId;
		mGroupRowLayoutResId = groupRowLayoutResId;
		mChildRowLayoutResId = childRowLayoutResId;
		mIsAbleRowSelect = isAbleRowSelect;

		mList = list;

		mGroupData = new ArrayList<Object>();
		mChildData = new ArrayList<ArrayList<Object>>();
		mGroupBuf = new Vector<Object>();
		mChildBuf = new Vector<Vector<Object>>();
		// The adapter keeps references to mGroupData and mChildData, so reflesh must mutate these
		// same instances rather than assign new ones.
		mList.setAdapter(new FAdapter(cntxt, mGroupData, mChildData));
		mList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Indexes mChildBuf by the displayed group position, so the child buffer needs at
				// least as many entries as there are groups on screen.
				mListener.onCtrlExpandListGroupExpand(mListViewResId, mGroupData.get(groupPosition), groupPosition, mChildBuf.get(groupPosition));
			}
		});
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				mListener.onCtrlExpandListChildRowClick(mListViewResId, mChildData.get(groupPosition).get(childPosition), groupPosition, childPosition);
				// Returning true marks the click as consumed.
				return true;
			}
		});
		mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				ExpandableListView listVw = (ExpandableListView)parent;
				// Converts the flat row index to a packed group/child position. For example, with
				// group 0 expanded and holding 2 children, flat 2 is child 1 of group 0 and flat 3
				// is group 1.
				long packedPosition = listVw.getExpandableListPosition(position);
				int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
				// any row that is not a group row is handled as a child row
				boolean isChild = (ExpandableListView.getPackedPositionType(packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_GROUP);
				if (isChild){
					mListener.onCtrlExpandListChildRowLongClick(mListViewResId, mChildData.get(groupPosition).get(childPosition), groupPosition, childPosition);
				}
				// Returning false for group rows leaves the long click unconsumed.
				return isChild;
			}
		});
	}

	/**
	 * Collapses by index over the groups currently displayed, not those in the buffer.
	 */
	public void collapseAll() {
		for (int i = 0; i < mGroupData.size(); i ++){
			mList.collapseGroup(i);
		}
	}

	public Vector<Integer> getExpandGroupInds() {
		Vector<Integer> inds = new Vector<Integer>();
		for (int i = 0; i < mGroupData.size(); i ++){
			if (mList.isGroupExpanded(i)){
				inds.add(i);
			}
		}
		return inds;
	}

	/**
	 * Returns the live buffers, not copies; edits to them reach the screen only through reflesh.
	 */
	public Vector<Object> getGroupBuf() {
		return mGroupBuf;
	}
	public Vector<Vector<Object>> getChildBuf() {
		return mChildBuf;
	}

	public void reflesh() {
		mGroupData.clear();
		for (Object data: mGroupBuf){
			mGroupData.add(data);
		}

		// Old child lists are emptied and replaced by new ArrayLists built from mChildBuf on every
		// refresh.
		for (ArrayList<Object> children: mChildData){
			children.clear();
		}
		mChildData.clear();
		for (Vector<Object> buf: mChildBuf){
			ArrayList<Object> children = new ArrayList<Object>();
			for (Object data: buf){
				children.add(data);
			}
			mChildData.add(children);
		}

		FAdapter adpt = (FAdapter)mList.getExpandableListAdapter();
		adpt.notifyDataSetChanged();
	}


}
