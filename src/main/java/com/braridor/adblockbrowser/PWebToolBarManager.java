/*
 * Runs a six-slot web tool bar whose slot contents are stored in preferences, with each slot drawn
 * as two image buttons: one in a left bar and one in a bottom bar. initPreference seeds the
 * default slots, init decodes one icon per item id into an array indexed by that id and wires both
 * buttons of every slot, and setItemIcon re-reads the preferences to repaint all slots. A click is
 * checked against the activity's menu state before it goes to the Listener, and a long click asks
 * the Listener to open an item editor. setItemIcon needs a successful init first, and term
 * releases the icons afterwards.
 */
package com.braridor.adblockbrowser;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Vector;

public class PWebToolBarManager {

	/**
	 * Item ids double as indexes into mIcons and into the tool_bar_item_names string array, so
	 * their values must stay contiguous from 0 and match both orders.
	 */
	public static final int ITEM_ID_EMPTY = 0;
	public static final int ITEM_ID_INTRO = 1;
	public static final int ITEM_ID_RELOAD = 2;
	public static final int ITEM_ID_BACK = 3;
	public static final int ITEM_ID_FORWARD = 4;
	public static final int ITEM_ID_HOME = 5;
	public static final int ITEM_ID_BOOKMARKS = 6;
	public static final int ITEM_ID_RGST_BOOKMARK = 7;
	public static final int ITEM_ID_TAB_LIST = 8;
	public static final int ITEM_ID_TAB_CLOSE = 9;
	public static final int ITEM_ID_NEW_TAB = 10;
	public static final int ITEM_ID_TAB_BACK = 11;
	public static final int ITEM_ID_TAB_NEXT = 12;
	public static final int ITEM_ID_END_APP= 13;
	public static final int ITEM_ID_TEXT_SEARCH = 14;
	public static final int ITEM_ID_CHG_AGENT = 15;
	public static final int ITEM_ID_SCREEN_SHOT = 16;
	public static final int ITEM_ID_SETTINGS = 17;
	public static final int ITEM_ID_CHG_BLOCK_ENABLE = 18;
	public static final int ITEM_ID_CHG_EXP_HOST = 19;
	public static final int ITEM_ID_CLICK_BLOCK = 20;
	public static final int ITEM_ID_CHG_OVER_VIEW = 21;
	public static final int ITEM_ID_CHG_WAKE_LOCK = 22;
	public static final int ITEM_ID_CHG_FULL_SCREEN = 23;
	public static final int ITEM_ID_SCROLL_UP = 24;
	public static final int ITEM_ID_SCROLL_DOWN = 25;
	public static final int ITEM_ID_SEARCH_NEW_TAB = 26;	
	public static final int ITEM_ID_SEND = 27;
	public static final int ITEM_ID_OPT_MENU = 28;
	public static final int ITEM_ID_CHG_MENU_NEW_TAB = 29;

	/**
	 * Slot count; ITEM_PRF_KEYS and ITEM_VIEW_RES_IDS each hold exactly this many rows, one per
	 * slot.
	 */
	private static final int NUM_ITEM = 6;
	private static final int[] ITEM_PRF_KEYS = { R.string.pref_tool_bar_item_id_0_i, R.string.pref_tool_bar_item_id_1_i, R.string.pref_tool_bar_item_id_2_i, R.string.pref_tool_bar_item_id_3_i, R.string.pref_tool_bar_item_id_4_i, R.string.pref_tool_bar_item_id_5_i };

	/**
	 * In each row, index 0 is the left-bar button and index 1 the bottom-bar button; init and
	 * setItemIcon both rely on this order.
	 */
	private static final int[][] ITEM_VIEW_RES_IDS = {
		  { R.id.mainToolBarLeftImgBtn0, R.id.mainToolBarBottomImgBtn0 }
		, { R.id.mainToolBarLeftImgBtn1, R.id.mainToolBarBottomImgBtn1 }
		, { R.id.mainToolBarLeftImgBtn2, R.id.mainToolBarBottomImgBtn2 }
		, { R.id.mainToolBarLeftImgBtn3, R.id.mainToolBarBottomImgBtn3 }
		, { R.id.mainToolBarLeftImgBtn4, R.id.mainToolBarBottomImgBtn4 }
		, { R.id.mainToolBarLeftImgBtn5, R.id.mainToolBarBottomImgBtn5 }
	};

	private PActMain mAct;
	private Bitmap[] mIcons;
	private Listener mListener;
	private FFragmentManager mFrgMngr;

	public static void initPreference(Context cntxt) {
		FPreference.writeValuesIfNotExist(cntxt, new FPreference.InitValue[] {
			  new FPreference.InitValue(ITEM_PRF_KEYS[0], new SType(ITEM_ID_END_APP))
			, new FPreference.InitValue(ITEM_PRF_KEYS[1], new SType(ITEM_ID_BOOKMARKS))
			, new FPreference.InitValue(ITEM_PRF_KEYS[2], new SType(ITEM_ID_BACK))
			, new FPreference.InitValue(ITEM_PRF_KEYS[3], new SType(ITEM_ID_FORWARD))
			, new FPreference.InitValue(ITEM_PRF_KEYS[4], new SType(ITEM_ID_TAB_CLOSE))
			, new FPreference.InitValue(ITEM_PRF_KEYS[5], new SType(ITEM_ID_INTRO))
		});
		// Only slots 0 and 5 are checked because setItemOnTabUse and setItemOnTabUnUse only ever
		// put the intro item there; with the defaults above, slot 5 holds intro, so a fresh setup
		// stores false.
		boolean isRelaseB = (FPreference.readInt(cntxt, ITEM_PRF_KEYS[0]) != ITEM_ID_INTRO) && (FPreference.readInt(cntxt, ITEM_PRF_KEYS[5]) != ITEM_ID_INTRO);
		FPreference.writeBoolean(cntxt, R.string.pref_tool_bar_is_release_b, isRelaseB);
	}

	public PWebToolBarManager(PActMain act, Listener listener, FFragmentManager frgMngr) {
		mAct = act; mListener = listener; mFrgMngr = frgMngr;
		// This touches only preferences, so it works before init has loaded any icons.
		if (PCtrlKeyApp.sIsExist) setIntroItemToEmpty();
	}

	public boolean init() {
		Resources res = mAct.getResources();
		mIcons = null;
		// Decoding about thirty bitmaps can run out of memory; the error is caught so init returns
		// false, and mIcons stays null because the array is only assigned once every decode has
		// finished.
		try {
			// Entries must follow the item id values 0 to 29 in order, since icons are looked up
			// directly as mIcons[itemId].
			mIcons = new Bitmap[] {
				// ITEM_ID_EMPTY
				  BitmapFactory.decodeResource(res, R.drawable.popup_full_bright)
				// ITEM_ID_INTRO
				, BitmapFactory.decodeResource(res, R.drawable.ic_lock_idle_lock)
				// ITEM_ID_RELOAD
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_refresh_bitmap)
				// ITEM_ID_BACK
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_back)
				// ITEM_ID_FORWARD
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_forward)
				// ITEM_ID_HOME
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_home)
				// ITEM_ID_BOOKMARKS
				, BitmapFactory.decodeResource(res, R.drawable.ic_format_bookmark)
				// ITEM_ID_RGST_BOOKMARK
				, BitmapFactory.decodeResource(res, R.drawable.ic_star_white)
				// ITEM_ID_TAB_LIST
				, BitmapFactory.decodeResource(res, R.drawable.ic_tab)
				// ITEM_ID_TAB_CLOSE
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_close_clear_cancel)
				// ITEM_ID_NEW_TAB
				, BitmapFactory.decodeResource(res, R.drawable.create_contact)
				// ITEM_ID_TAB_BACK
				, BitmapFactory.decodeResource(res, R.drawable.ic_btn_find_prev)
				// ITEM_ID_TAB_NEXT
				, BitmapFactory.decodeResource(res, R.drawable.ic_btn_find_next)
				// ITEM_ID_END_APP
				, BitmapFactory.decodeResource(res, R.drawable.ic_lock_power_off)
				// ITEM_ID_TEXT_SEARCH
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_find)
				// ITEM_ID_CHG_AGENT
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_emoticons)
				// ITEM_ID_SCREEN_SHOT
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_camera)
				// ITEM_ID_SETTINGS
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_settings_holo_light)
				// ITEM_ID_CHG_BLOCK_ENABLE
				, BitmapFactory.decodeResource(res, R.drawable.ic_block_enable)
				// ITEM_ID_CHG_EXP_HOST
				, BitmapFactory.decodeResource(res, R.drawable.ic_block_disable)
				// ITEM_ID_CLICK_BLOCK
				, BitmapFactory.decodeResource(res, R.drawable.ic_block_block)
				// ITEM_ID_CHG_OVER_VIEW
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_zoom)
				// ITEM_ID_CHG_WAKE_LOCK
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_mark)
				// ITEM_ID_CHG_FULL_SCREEN
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_chat_dashboard)
				// ITEM_ID_SCROLL_UP
				, BitmapFactory.decodeResource(res, R.drawable.menu_expander_ic_maximized)
				// ITEM_ID_SCROLL_DOWN
				, BitmapFactory.decodeResource(res, R.drawable.menu_expander_ic_minimized)
				// ITEM_ID_SEARCH_NEW_TAB
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_search)
				// ITEM_ID_SEND
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_share)
				// ITEM_ID_OPT_MENU
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_open)
				// ITEM_ID_CHG_MENU_NEW_TAB
				, BitmapFactory.decodeResource(res, R.drawable.ic_menu_directions)
			};
		} catch (OutOfMemoryError e) {
			FLog.e(e);
			return false;
		}
		setItemIcon();
		setVisible(res.getConfiguration());
		for (int cInd = 0; cInd < NUM_ITEM; ++cInd) {
			// Copied into a final local for the listeners; both buttons of a slot get the same
			// index, so either orientation acts on the same slot.
			final int itemInd = cInd;
			for (int cPos = 0; cPos < 2; ++cPos) {
				ImageButton ib = (ImageButton)mAct.findViewById(ITEM_VIEW_RES_IDS[cInd][cPos]);
				ib.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) { onItemClick(itemInd); }
				});
				ib.setOnLongClickListener(new View.OnLongClickListener() {
					// Returning true consumes the long press, so onItemClick does not also fire
					// for it.
					@Override public boolean onLongClick(View v) { onItemLongClick(itemInd); return true; }
				});
			}
		}
		return true;
	}

	public void setItemIcon() {
		for (int i = 0; i < NUM_ITEM; ++i) {
			// The stored id is used unchecked as an array index, so every value written to these
			// keys must lie within 0 to 29.
			int itemId = FPreference.readInt(mAct, ITEM_PRF_KEYS[i]);
			((ImageButton)mAct.findViewById(ITEM_VIEW_RES_IDS[i][0])).setImageBitmap(mIcons[itemId]);
			((ImageButton)mAct.findViewById(ITEM_VIEW_RES_IDS[i][1])).setImageBitmap(mIcons[itemId]);
		}
	}

	public void term() {
		if (mIcons != null) {
			// Each entry is replaced by what FUtil.deleteBitmap returns; the null check covers an
			// init that failed or never ran.
			for (int i = 0; i < mIcons.length; ++i) mIcons[i] = FUtil.deleteBitmap(mIcons[i]);
		}
	}

	public void setVisible(Configuration config) {
		boolean isPortrate;
		// Both bars start hidden and stay hidden when the tool bar preference is off; otherwise
		// exactly one is shown: the bottom bar in portrait and the left bar for any other
		// orientation value.
		int visibleLeft = View.GONE, visibleBottom = View.GONE;
		if (FPreference.readBoolean(mAct, R.string.pref_is_use_tool_bar_b)) {
			isPortrate = config.orientation == Configuration.ORIENTATION_PORTRAIT;
			if (isPortrate) visibleBottom = View.VISIBLE;
			else visibleLeft = View.VISIBLE;
		}
		mAct.findViewById(R.id.mainLayoutToolBarLeft).setVisibility(visibleLeft);
		mAct.findViewById(R.id.mainLayoutToolBarBottom).setVisibility(visibleBottom);
	}

	/**
	 * Persists the new id for one slot, then repaints all slots from preferences.
	 */
	public void setItem(int itemInd, int newItemId) {
		FPreference.writeInt(mAct, ITEM_PRF_KEYS[itemInd], newItemId);
		setItemIcon();
	}

	public void setIntroOk() {
		setIntroItemToEmpty();
		// The preference change happens at once, but the repaint is queued on the activity's
		// handler and runs later.
		mAct.mHandler.post(new Runnable() { @Override public void run() { setItemIcon(); } });
	}

	/**
	 * Only the first intro slot is cleared, yet the release flag is set to true even when no slot
	 * held the intro item.
	 */
	private void setIntroItemToEmpty() {
		// replace the first intro item found with an empty one
		for (int i = 0; i < NUM_ITEM; ++i) {
			int itemId = FPreference.readInt(mAct, ITEM_PRF_KEYS[i]);
			if (itemId == ITEM_ID_INTRO) { FPreference.writeInt(mAct, ITEM_PRF_KEYS[i], ITEM_ID_EMPTY); break; }
		}
		FPreference.writeBoolean(mAct, R.string.pref_tool_bar_is_release_b, true);
	}

	/**
	 * The intro item skips the menu-state check; after the first permitted action, a one-time
	 * advice toast is shown and its flag is stored so it does not appear again.
	 */
	private void onItemClick(int ind) {
		int itemId = FPreference.readInt(mAct, ITEM_PRF_KEYS[ind]);
		if (itemId == ITEM_ID_INTRO) mListener.onWebToolBarIntro();
		else if (isAbleMenuAction(itemId)) {
			mListener.onWebToolBarAction(itemId);
			if (!FPreference.readBoolean(mAct, R.string.pref_is_show_tbar_msg_b)) {
				FPreference.writeBoolean(mAct, R.string.pref_is_show_tbar_msg_b, true);
				Toast.makeText(mAct, mAct.getString(R.string.tool_bar_advaice), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The checks run in order: a bad current fragment rejects everything; no usable web view
	 * rejects the listed web-dependent items; no forward history rejects FORWARD; and a screenshot
	 * already in progress rejects SCREEN_SHOT with a toast. For example, BACK passes whenever the
	 * fragment is OK, even without a web view.
	 */
	private boolean isAbleMenuAction(int itemId) {
		PActMain.MenuActionState state = mAct.new MenuActionState(mFrgMngr);
		if (!state.mIsCurrentFrgOk) return false;
		if (!state.mIsWebOk) {
			switch (itemId)
			{
			case ITEM_ID_RELOAD:
			case ITEM_ID_FORWARD:
			case ITEM_ID_RGST_BOOKMARK:
			case ITEM_ID_TEXT_SEARCH:
			case ITEM_ID_SCREEN_SHOT:
			case ITEM_ID_SETTINGS:
			case ITEM_ID_SEND: return false;

			default: break;
			}
		}
		if (!state.mIsAbleForward) {
			if (itemId == ITEM_ID_FORWARD) return false;
		}
		if (state.mIsSS && (itemId == ITEM_ID_SCREEN_SHOT)) {
			Toast.makeText(mAct, mAct.getResources().getString(R.string.tool_bar_ss_err), Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * A long press on the intro slot acts like a click, and the options-menu slot is locked so it
	 * can always be reached.
	 */
	private void onItemLongClick(int ind) {
		int nowItemId = FPreference.readInt(mAct, ITEM_PRF_KEYS[ind]);

		if (nowItemId == ITEM_ID_INTRO) mListener.onWebToolBarIntro();
		else if (nowItemId == ITEM_ID_OPT_MENU) {
			Toast.makeText(mAct, mAct.getResources().getString(R.string.tool_bar_opt_menu_unable_change), Toast.LENGTH_LONG).show();
		}
		else {
			String[] itemNames = mAct.getResources().getStringArray(R.array.tool_bar_item_names);
			String nowItemName = itemNames[nowItemId];
			Vector<Integer> otherItemIds = new Vector<Integer>();
			Vector<String> otherItemNemes = new Vector<String>();
			// Candidates are every named item except intro and options menu, including EMPTY and
			// the current item; with 30 names this gives 28. The ids travel in parallel with the
			// names so the editor returns a real id rather than a list position.
			for (int itemId = 0; itemId < itemNames.length; ++itemId) {
				if ((itemId != ITEM_ID_INTRO) && (itemId != ITEM_ID_OPT_MENU)) {
					otherItemIds.add(itemId);
					otherItemNemes.add(itemNames[itemId]);
				}
			}
			mListener.onWebToolBarEdit(ind, nowItemName, FUtil.vecToInts(otherItemIds), FUtil.vecToStrs(otherItemNemes));
		}
	}

	/**
	 * When tabs are used, slot 5 is overwritten with the options menu, so an intro item found
	 * anywhere is moved to slot 0 to keep it on the bar.
	 */
	public static void setItemOnTabUse(Context cntxt) {
		if (isExistIntroItem(cntxt)) FPreference.writeInt(cntxt, ITEM_PRF_KEYS[0], ITEM_ID_INTRO);
		FPreference.writeInt(cntxt, ITEM_PRF_KEYS[5], ITEM_ID_OPT_MENU);
	}
	/**
	 * Reverses setItemOnTabUse: if intro is present, it returns to slot 5 and slot 0 is emptied;
	 * otherwise slot 5, which held the options menu, is simply emptied.
	 */
	public static void setItemOnTabUnUse(Context cntxt) {
		if (isExistIntroItem(cntxt)) {
			FPreference.writeInt(cntxt, ITEM_PRF_KEYS[5], ITEM_ID_INTRO);
			FPreference.writeInt(cntxt, ITEM_PRF_KEYS[0], ITEM_ID_EMPTY);
		}
		else FPreference.writeInt(cntxt, ITEM_PRF_KEYS[5], ITEM_ID_EMPTY);
	}
	/**
	 * Scans all six slots with no early exit; the result is true if any slot holds the intro item.
	 */
	private static boolean isExistIntroItem(Context cntxt) {
		boolean isExistIntro = false;
		for (int i = 0; i < NUM_ITEM; ++i) {
			if (FPreference.readInt(cntxt, ITEM_PRF_KEYS[i]) == ITEM_ID_INTRO) isExistIntro = true;
		}
		return isExistIntro;
	}

	/**
	 * Implemented by the tool bar's owner; onWebToolBarEdit receives the slot index, the current
	 * item's name and the parallel id and name arrays built in onItemLongClick.
	 */
	interface Listener {
		public abstract void onWebToolBarAction(int itemId);
		public abstract void onWebToolBarIntro();
		public abstract void onWebToolBarEdit(int itemInd, String nowItemName, int[] otherItemIds, String[] otherItemNemes);
	}

}
