/*
 * Base activity that subclasses extend to share window setup, the back key, option menus, dialogs,
 * one background job at a time, voice input and double-back exit. A subclass must call init first,
 * because it creates the dialog map, the handler and the activity manager that the other methods
 * use. Subclasses supply behaviour by overriding the empty hooks: evtActivityResult,
 * evtOptionMenu, the threadPrc methods, onDialogEvent, onDialogDismiss, onDialogSetView and
 * evtVoiceInput. Dialogs take two steps: callShowDialog stores a ShowDialogPrm under its id, then
 * onCreateDialog builds an AlertDialog from it. Work started with threadPrcStart runs off the UI
 * thread and reports back through mHandler.
 */
package com.braridor.adblockbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class FActivity extends Activity {


	/**
	 * onActivityResult handles any result with this request code as voice input before anything
	 * else, so subclasses must not use 100 for their own requests.
	 */
	public final static int REQ_CD_VOICE_INPUT = 100;
	public static final int RES_CD_CANCEL = -1;
	
	/**
	 * onOptionsItemSelected handles this id itself; subclass menu ids should start at OPT_ID_FIRST
	 * so they don't clash with it.
	 */
	protected final static int OPT_ID_APP_END = 1;
	protected final static int OPT_ID_FIRST = 2;

	/**
	 * The base onDialogEvent handles this id; subclass dialog ids should start at DLG_ID_FIRST.
	 */
	protected final static int DLG_ID_ACT_END_CNRM = 1;
	protected final static int DLG_ID_FIRST = 2;
	
	
	/**
	 * Describes one option menu item: its id, label, icon and action-bar placement.
	 * onCreateOptionsMenu turns each one into a menu item.
	 */
	protected class InitOptMenuPrm {
		public final static int SHOW_ACT_BAR_LIST   = 0;
		public final static int SHOW_ACT_BAR_ROOF   = 1;
		public final static int SHOW_ACT_BAR_ALWAYS = 2;

		
		public int mId;
		public String mTxt;
		public int mIconResId;
		public int mShowAsAction;
		
		public InitOptMenuPrm(int _id, String _txt, Integer _iconResId, Integer _showActionBar) {
			mId = _id;
			mTxt = _txt;
			
			// A null icon falls back to the platform info icon. A null or SHOW_ACT_BAR_LIST
			// placement keeps the item out of the action bar. Any other unlisted value leaves
			// mShowAsAction at 0, which is SHOW_AS_ACTION_NEVER.
			if (_iconResId != null) mIconResId = _iconResId; else mIconResId = android.R.drawable.ic_menu_info_details;
			if (_showActionBar == null || _showActionBar == SHOW_ACT_BAR_LIST )     mShowAsAction = MenuItem.SHOW_AS_ACTION_NEVER;
			else if (_showActionBar == SHOW_ACT_BAR_ROOF)                           mShowAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
			else if (_showActionBar == SHOW_ACT_BAR_ALWAYS)                         mShowAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
		}
	}	

	
	/**
	 * Holds the settings for one dialog. Each constructor's parameter list fixes the type; for
	 * example (id, title, msg, cancelable) gives TYPE_MSG_SIMPLE, a message with no buttons.
	 */
	protected class ShowDialogPrm {
		public final static int LIST_SEL_IND_CANCEL = -1;
		
		public final static int TYPE_MSG_SIMPLE = 0;
		public final static int TYPE_MSG_YES    = 1;
		public final static int TYPE_MSG_YESNO  = 2;
		public final static int TYPE_CANCEL_CNFM= 3;
		public final static int TYPE_RADIO_LIST = 4;
		public final static int TYPE_LAYOUT = 5;
		public final static int TYPE_LIST = 6;

		public int mDlgId;
		public int mType;
		public String mTitle = null;
		public String mMsg = null;
		public int mIconResId = -1;
		/**
		 * For a radio list this is the checked row, updated on every tap. For a plain list it is
		 * the tapped row. -1 means nothing is chosen.
		 */
		public int mListSelInd = LIST_SEL_IND_CANCEL;
		public String mPositiveTxt = null;
		public String mNegativeTxt = null;
		public String[] mListRows = null;
		public boolean mIsCancelable = false;
		/**
		 * Free data for the subclass's dialog hooks, set through setPrm.
		 */
		public Bundle mPrm;

		public int mLyaoutResId;

		
		public ShowDialogPrm(int _dlgId, String _title, String _msg, boolean _isCancelable) {
			mDlgId = _dlgId;
			mType = TYPE_MSG_SIMPLE;
			mTitle = _title;
			mMsg = _msg;
			mIsCancelable = _isCancelable;
		}
		
		public ShowDialogPrm(int _dlgId, String _title, String _msg, String _positiveTxt, String _negativeTxt, boolean _isCancelable) {
			mDlgId = _dlgId;
			mType = TYPE_MSG_YESNO;
			mTitle = _title;
			mMsg = _msg;
			mPositiveTxt = setButtonTxt(_positiveTxt, true);
			mNegativeTxt = setButtonTxt(_negativeTxt, false);
			mIsCancelable = _isCancelable;
		}
		
		public ShowDialogPrm(int _dlgId, String _title, String _msg, String _positiveTxt, boolean _isCancelable) {
			mDlgId = _dlgId;
			mType = TYPE_MSG_YES;
			mTitle = _title;
			mMsg = _msg;
			mPositiveTxt = setButtonTxt(_positiveTxt, true);
			mIsCancelable = _isCancelable;
		}
		
		/**
		 * Cancel-confirm dialog: the dialog is always cancelable, whatever _isCancelable is. A
		 * null message uses the cancel_confirm string, and the buttons use the default yes/no
		 * labels.
		 */
		public ShowDialogPrm(int _dlgId, String _msg, boolean _isCancelable) {
			mDlgId = _dlgId;
			mType = TYPE_CANCEL_CNFM;
			mTitle = null;
			// mThis belongs to the enclosing activity, so this inner class can only be built from
			// an FActivity instance.
			mMsg = _msg == null ? mThis.getString(R.string.cancel_confirm) : _msg;
			mPositiveTxt = setButtonTxt(null, true);
			mNegativeTxt = setButtonTxt(null, false);
			mIsCancelable = true;
		}

		public ShowDialogPrm(int _dlgId, String _title, String[] _listRows, int _listSelInd, String _positiveTxt, String _negativeTxt, boolean _isCancelable) {
			mDlgId = _dlgId;
			mType = TYPE_RADIO_LIST;
			mTitle = _title;
			mListRows = _listRows;
			mListSelInd = _listSelInd;
			mPositiveTxt = setButtonTxt(_positiveTxt, true);
			mNegativeTxt = setButtonTxt(_negativeTxt, false);
			mIsCancelable = _isCancelable;
		}

		public ShowDialogPrm(int _dlgId, String _title, String[] _listRows, boolean _isCancelable) {
			mDlgId = _dlgId;
			mType = TYPE_LIST;
			mTitle = _title;
			mListRows = _listRows;
			mIsCancelable = _isCancelable;
		}

		public ShowDialogPrm(int _dlgId, String _title, int _layoutResId, boolean _isCancelable) {
			mDlgId = _dlgId;
			mType = TYPE_LAYOUT;
			mTitle = _title;
			mLyaoutResId = _layoutResId;
			mIsCancelable = _isCancelable;
		}

		/**
		 * A null label becomes the yes string for the positive button or the no string for the
		 * negative one.
		 */
		private String setButtonTxt(String _txt, boolean _isYsNb) {
			String txtSet;
			if (_txt == null) {
				txtSet = _isYsNb ? mThis.getString(R.string.yes) : mThis.getString(R.string.no);
			} else {
				txtSet = _txt;
			}
			return txtSet;
		}

		/**
		 * Returns this so calls can be chained. The default of -1 means onCreateDialog sets no
		 * icon.
		 */
		public ShowDialogPrm setIconResId(int prmIconResId) {
			mIconResId = prmIconResId;
			return this;
		}
		
		public ShowDialogPrm setPrm(Bundle prmPrm) {
			mPrm = prmPrm;
			return this;
		}
	}	

	
	protected PActivityManager mActMngr;
	/**
	 * Refers to the activity from inside anonymous listeners and runnables, where this would mean
	 * the inner object.
	 */
	private Activity mThis = this;
	private InitOptMenuPrm[] mOptMenuPrms = null;
	
	protected FThreadSupporter mThdSpt = null;
	
	/**
	 * When true, the back key asks for confirmation before ending instead of ending at once.
	 */
	private boolean mIsEndConfirm = false;

	/**
	 * Dialog settings keyed by dialog id. Each callShowDialog replaces the entry, so the latest
	 * settings are used.
	 */
	private HashMap<Integer, ShowDialogPrm> mShowDlgPrms = null;
	
	/**
	 * Edit fields kept unfocusable until the window gets focus.
	 */
	private EditText[] mInitOutEdits = null;
	
	public Handler mHandler = null;
	/**
	 * Not null while a background job runs; threadPrcStart does nothing during that time.
	 */
	private Thread mThread = null;
	
	/**
	 * Width in milliseconds of the double-back exit window; a start time of 0 means there was no
	 * earlier press.
	 */
	private static final long DUBLE_BACK_END_TIME = 2000L;
	private long mDoubleBackEndStartTime = 0;
	
	
	/**
	 * Call this from the subclass's onCreate before setContentView, because requestWindowFeature
	 * has to come before content is set.
	 */
	@SuppressLint("UseSparseArrays")
	protected Intent init(boolean _isNoTitle, boolean _isFullScreen) {
		Intent intnt;

		if (_isNoTitle) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		if (_isFullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		mOptMenuPrms = null;
		mShowDlgPrms = new HashMap<Integer, ShowDialogPrm>();
		mHandler = new Handler();
		
		FLog.init(this);
		mActMngr = new PActivityManager();
		intnt = mActMngr.start(this);
		
		return intnt;
	}

	/**
	 * Steps run in order: voice results are handled first, then the manager checks the returned
	 * intent, then the end checks, and only then the subclass hook.
	 */
	@Override protected void onActivityResult(int _req, int _res, Intent _intnt) {
		if (onActivityResultForVoiceInput(_req, _res, _intnt)) return;
		
		if (_intnt != null) {
			// Stops here when the manager rejects the returned intent. A null intent skips this
			// check.
			if (!mActMngr.result(_intnt)) return;
		}

		// If the manager reports the app is ending, or checkExBackCnt returns true, this activity
		// ends too and evtActivityResult is not called.
		if (mActMngr.isEndApp() || mActMngr.checkExBackCnt()) {
			mActMngr.end(this, RESULT_CANCELED, _intnt);
			return;
		}
		
		evtActivityResult(_req, _res, _intnt);
	}
	
	protected void evtActivityResult(int _req, int _res, Intent _intnt) {
	}

	/**
	 * The back key is handled on key up and always consumed. Every other key goes to the
	 * superclass.
	 */
	@Override public boolean onKeyUp(int _keyCode, KeyEvent _evt){
		boolean rtn = true;

		if (_keyCode == KeyEvent.KEYCODE_BACK){
			if (mIsEndConfirm) {
				callShowDialog(new ShowDialogPrm(DLG_ID_ACT_END_CNRM, null, true));
			} else {
				mActMngr.end(this, RES_CD_CANCEL, new Intent());
			}
		} else {
			rtn = super.onKeyUp(_keyCode, _evt);
		}
		
		return rtn;			
	}

	protected void setEndConfirm(boolean _isEndConfirm) {
		mIsEndConfirm = _isEndConfirm;
	}
	
	// Android 3.0 or later with an xlarge screen
	public static boolean isTablet(Context _cntxt) {
		boolean rtn;
		
		// Example: on API 11 or later, a screen layout whose size bits equal
		// SCREENLAYOUT_SIZE_XLARGE gives true; a large screen gives false.
		rtn = (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT && (_cntxt.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

		return rtn;
	}
	
	protected void initOptionMenu(InitOptMenuPrm[] _optMenuPrms) {
		mOptMenuPrms = _optMenuPrms;
	}
	
	/**
	 * The menu is cleared and rebuilt on each call, so it is left empty when no items were set.
	 */
	@Override public boolean onCreateOptionsMenu(Menu _menu){
	    MenuItem menuItem;

	    _menu.clear();

	    if (mOptMenuPrms != null) {
		    for (InitOptMenuPrm prm : mOptMenuPrms) {
		    	menuItem = _menu.add(Menu.NONE, prm.mId, Menu.NONE, prm.mTxt);
		    	menuItem.setIcon(prm.mIconResId);
		    	menuItem.setShowAsAction(prm.mShowAsAction);
		    }
	    }
	    
	    return super.onCreateOptionsMenu(_menu);
	}

	/**
	 * OPT_ID_APP_END is only handled when a menu list was set. For any other id, evtOptionMenu is
	 * called only if that id is in the list, and the superclass result is returned either way.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem _item){
		boolean rtn;

	    if (mOptMenuPrms == null) {
	    	rtn = super.onOptionsItemSelected(_item);
	    } else {
		    switch (_item.getItemId()) {
		    case OPT_ID_APP_END:
		    	mActMngr.endApp(this, new Intent());
		    	rtn = true;
		        break;
	
		    default:
		    	for (InitOptMenuPrm prm : mOptMenuPrms) {
		    		if (_item.getItemId() == prm.mId) {
		    			evtOptionMenu(prm.mId);
		    			break;
		    		}
		    	}
	
		    	rtn = super.onOptionsItemSelected(_item);
		        break;
	        }
	    }
	    
	    return rtn;
	}
	
	protected void evtOptionMenu(int _id) {
	}


	/**
	 * Only one job runs at a time; a call made while a job runs is dropped. threadPrcMain runs on
	 * the new thread, so it must not touch views. threadPrcErr or threadPrcReturn then runs
	 * through the supporter's handler after mThdSpt.end, and all three get the same _prcId.
	 */
	protected void threadPrcStart(final int _prcId, String _messageName) {
		if (mThread == null) {
			mThdSpt = new FThreadSupporter(this, mHandler);
			mThdSpt.start(_messageName);
			mThread = new Thread(new Runnable() {
				public void run() {
					threadPrcMain(_prcId);
					mThdSpt.getHandler().post(new Runnable() {
						public void run() {
							// Cleared before the result hooks run, so threadPrcReturn can start
							// the next job.
							mThread = null;
							if (mThdSpt.end(mThis) == FThreadSupporter.STS_ERR) {
								threadPrcErr(_prcId);
							} else {
								// An exception thrown by threadPrcReturn is logged and shown as a
								// toast, so it does not crash the activity.
								try {
									threadPrcReturn(_prcId);
								} catch (Exception ex) {
									Toast.makeText(mThis, R.string.thread_rtn_err, Toast.LENGTH_LONG).show();
									FLog.e(ex);
								}
							}
						}
					});
				}
			});
			mThread.start();
		}
	}
	
	protected void threadPrcMain(int _prcId) {
	}
	
	protected void threadPrcErr(int _prcId) {
	}
	
	protected void threadPrcReturn(int _prcId) throws Exception {
	}

	
	/**
	 * The settings are stored before showDialog because onCreateDialog looks them up by id.
	 */
	protected void callShowDialog(ShowDialogPrm _prm) {
		mShowDlgPrms.put(_prm.mDlgId, _prm);	
		super.showDialog(_prm.mDlgId);
	}
	
	/**
	 * Returns null when no settings are stored for the id.
	 */
	@Override protected Dialog onCreateDialog(final int _dlgId) {
		AlertDialog.Builder builder = null;
		AlertDialog dlg = null;
		final ShowDialogPrm prm = mShowDlgPrms.get(_dlgId);
		
		if (prm != null) {
			builder = new AlertDialog.Builder(this);
			builder.setTitle(prm.mTitle == null ? null : prm.mTitle);
			builder.setCancelable(prm.mIsCancelable);
			if (prm.mIconResId != -1) builder.setIcon(prm.mIconResId);
			if (prm.mType == ShowDialogPrm.TYPE_MSG_SIMPLE || prm.mType == ShowDialogPrm.TYPE_MSG_YES || prm.mType == ShowDialogPrm.TYPE_MSG_YESNO || prm.mType == ShowDialogPrm.TYPE_CANCEL_CNFM) builder.setMessage(prm.mMsg);
			if (prm.mType == ShowDialogPrm.TYPE_RADIO_LIST) {
				// A radio tap only records the choice; the positive button reports it.
				builder.setSingleChoiceItems(prm.mListRows, prm.mListSelInd, new AlertDialog.OnClickListener() {
				    public void onClick(DialogInterface _dlg, int _selInd) {
				    	prm.mListSelInd = _selInd;
				    }
				});
			} else if (prm.mType == ShowDialogPrm.TYPE_LIST) {
				// Tapping a plain list row reports the choice at once as a positive event.
				builder.setItems(prm.mListRows, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface _dlg, int _selInd) {
				    	prm.mListSelInd = _selInd;
						onDialogEvent(_dlgId, prm, true);
					}
				});				
			}
			if (prm.mType == ShowDialogPrm.TYPE_MSG_YES || prm.mType == ShowDialogPrm.TYPE_MSG_YESNO || prm.mType == ShowDialogPrm.TYPE_CANCEL_CNFM || prm.mType == ShowDialogPrm.TYPE_RADIO_LIST) {
				builder.setPositiveButton(prm.mPositiveTxt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface _dlg, int _which) {
						onDialogEvent(_dlgId, prm, true);
					}
				});
			}
			if (prm.mType == ShowDialogPrm.TYPE_MSG_YESNO || prm.mType == ShowDialogPrm.TYPE_CANCEL_CNFM || prm.mType == ShowDialogPrm.TYPE_RADIO_LIST) {
				builder.setNegativeButton(prm.mNegativeTxt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface _dlg, int _which) {
						onDialogEvent(_dlgId, prm, false);
					}
				});
			}
			if (prm.mType == ShowDialogPrm.TYPE_LAYOUT) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View view = inflater.inflate(prm.mLyaoutResId, null);
				builder.setView(view);
			}
			dlg = builder.create();
			// removeDialog drops the cached dialog, so the next showDialog with this id runs
			// onCreateDialog again with the latest settings.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface _dlg) {
					removeDialog(_dlgId);
					onDialogDismiss(_dlgId, prm);
				}
			});
		}
		
		return dlg;
	}
	
	/**
	 * Runs before every display; for a layout dialog the subclass fills in the inflated view here.
	 */
	@Override protected void onPrepareDialog(int _dlgId, Dialog _dialog) {
		final ShowDialogPrm prm = mShowDlgPrms.get(_dlgId);
		
		if (prm.mType == ShowDialogPrm.TYPE_LAYOUT) {
			onDialogSetView(_dlgId, _dialog, prm);
		}
	}

	/**
	 * By default only the end-confirm dialog is handled: a positive answer ends the activity and
	 * returns false, and every other case returns true. An override should pass
	 * DLG_ID_ACT_END_CNRM to super to keep this.
	 */
	protected boolean onDialogEvent(int _dlgId, ShowDialogPrm _prm, boolean _isPositive) {
		boolean rtn = true;
 
		switch (_dlgId) {
		case DLG_ID_ACT_END_CNRM:
			if (_isPositive) {
				mActMngr.end(mThis, RES_CD_CANCEL, new Intent());
				rtn = false;
			}
			break;
		}

		return rtn;
	}

	protected void onDialogDismiss(int _dlgId, ShowDialogPrm _prm) {
	}

	protected void onDialogSetView(int _dlgId, Dialog _dlg, ShowDialogPrm _prm) {
	}
	
	/**
	 * The fields start unfocusable so none takes focus when the screen opens; onWindowFocusChanged
	 * turns focus back on.
	 */
	protected void initEditFocusOut(EditText[] _edits) {
		mInitOutEdits = _edits;
		for (EditText edit : mInitOutEdits) {
			edit.setFocusable(false);
		}
	}

	/**
	 * Runs on every focus change and turns focus on again each time, which has no further effect
	 * after the first.
	 */
	@Override public void onWindowFocusChanged(boolean _hasFocus) {

		if (mInitOutEdits != null) {
			for (EditText edit : mInitOutEdits) {
				edit.setFocusable(true);
				edit.setFocusableInTouchMode(true);
			}
		}
	}
	

	/**
	 * Any exception is ignored, for example when no view has focus.
	 */
	public void hideSoftKeyboard() {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
		}
	}

	
	
	
	/**
	 * Returns false if the speech intent cannot be started, for example when no recognizer is
	 * installed. Results arrive in evtVoiceInput.
	 */
	protected boolean openVoiceInput(String _prompt) {
		Intent intnt = null;
		boolean rtn = true;
		
		intnt = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intnt.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intnt.putExtra(RecognizerIntent.EXTRA_PROMPT, _prompt);

		try {
			startActivityForResult(intnt, REQ_CD_VOICE_INPUT);
		} catch (Exception ex) {
			FLog.e(ex, "FActivity.openVoiceInput");
			rtn = false;
		}

		return rtn;
	}
	
	/**
	 * Returns true for the voice request code so onActivityResult stops there. A result that is
	 * not OK, or an empty result list, is reported as evtVoiceInput(false, null).
	 */
	private boolean onActivityResultForVoiceInput(int _req, int _res, Intent _intnt) {
		boolean rtn = false;
		ArrayList<String> txts;
		
		if (_req == REQ_CD_VOICE_INPUT) {

			if (_res != RESULT_OK) {
				evtVoiceInput(false, null);
			} else {
				txts = _intnt.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (txts.size() == 0) {
					evtVoiceInput(false, null);
				} else {
					evtVoiceInput(true, txts.toArray(new String[0]));
				}
			}
			rtn = true;
		}
		
		return rtn;
	}
	
	protected void evtVoiceInput(boolean _isOk, String[] _txts) {
	}

	/**
	 * The first call records the time, shows a toast and returns false. A later call that
	 * FTime.isTimeIn finds within 2000 ms of that time returns true, and the start time is not
	 * reset.
	 */
	protected boolean checkDoubleBackEnd()
	{
		boolean isEnd = false;
		if (new FTime().isTimeIn(mDoubleBackEndStartTime, DUBLE_BACK_END_TIME)) {
			isEnd = true;
		} else {
			mDoubleBackEndStartTime = new FTime().getTime();
			Toast.makeText(this, getString(R.string.double_back_end_msg), Toast.LENGTH_SHORT).show();
		}

		return isEnd;
	}
}
