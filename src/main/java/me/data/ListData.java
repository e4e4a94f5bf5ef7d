/*
 * Paged list model that keeps the rows already shown in mList and rows fetched ahead in mPreload,
 * and runs the refresh, get-more and preload task queues that subclasses build. Each running queue
 * sits in mTasks at its operation index, together with the sequence numbers of the callers waiting
 * on it, so asking again for a running operation only registers another caller. When a queue
 * finishes, taskQueueFinished routes to RefreshCallback or GetMoreCallback, which merge the JSON
 * found in mRefreshJson or mGetMoreJson, update status and paging state, free the slot and then
 * notify listeners. Refresh results and SaveCache write a per-account cache file that LoadCache
 * reads back.
 */
package me.data;

import android.text.TextUtils;

import me.app.MyApplication;

import util.misc.JsonUtils;
import util.misc.utils;
import util.network.APITask;
import util.task.TaskQueue;
import util.task.TaskQueueListener;

public abstract class ListData extends Data implements TaskQueueListener {
	public static final int REFRESH_OPERATION = 0;
	public static final int GET_MORE_OPERATION = 1;
			
	/**
	 * These values double as indexes into mTasks; ALL (5) means every slot in CancleOperation and
	 * IsOperation, and CHANGE (4) is only reported to listeners after login or logout.
	 */
	public static final int LIST_OPERATION_REFRESH = 1;
	public static final int LIST_OPERATION_GET_MORE = 2;
	public static final int LIST_OPERATION_PRELOAD = 3;
	public static final int LIST_OPERATION_CHANGE = 4;
	public static final int LIST_OPERATION_ALL = 5;
	
	public static final int LIST_UPDATE_TYPE_CHANGE_ALL = 1;
	public static final int LIST_UPDATE_TYPE_UPDATE = 2;
	public static final int LIST_UPDATE_TYPE_INSERT = 3;
	public static final int LIST_UPDATE_TYPE_REMOVE = 4;
	
	/**
	 * Rows fetched ahead in mPreload are not part of mList until a later get-more or preload
	 * merges them onto the end of mList.
	 */
	public Object[] mList;
	public Object[] mPreload;
	public boolean m_bHasMore;
	public Object  mGetMoreJson;
	protected Object mRefreshJson;
	public int     mStatus;
	public Object  mAdditional;
	
	private String mPlaceHolder;
	/**
	 * When mCacheToken is non-null, get-more pages by token plus row offset; otherwise it pages by
	 * mLastStamp.
	 */
	private long mLastStamp;
	private String mCacheToken;
	/**
	 * Fixed 32 slots indexed by operation number; a null slot means that operation is idle.
	 */
	TaskChainItem[] mTasks;
	
	public 		ListData() {
		mList = new Object[0];
		mPreload = new Object[0];
		mTasks = new TaskChainItem[32];
	}
	
	protected abstract TaskQueue GenRefreshTaskChain();
	protected abstract TaskQueue GenGetMoreTaskChain();
	protected abstract boolean    MessageHandler(String msg, int arg1, int error, Object[] params);
	protected String getCacheKey() {
		return null;
	}
	
	/**
	 * Resets rows and paging state but leaves mTasks alone, so queues that are already running
	 * still finish and call back.
	 */
	public void Clean() {	
		mList = new Object[0];
		mPreload = new Object[0];
		mAdditional = null;
		m_bHasMore = false;
		mLastStamp = 0;
		mCacheToken = null;
		
		mStatus = STATUS_NO_CONNECT_AND_NO_DATA;
		System.gc();
	}
	
	/**
	 * Only removes the caller seq; the queue is cleaned and its slot freed once no caller is
	 * waiting, e.g. if callers 7 and 9 wait on refresh, cancelling 7 keeps it running for 9. A
	 * non-ALL ope must be a valid index below 32.
	 */
	public void CancleOperation(int ope, int seq) {
		if(ope == LIST_OPERATION_ALL) {
			for(int i=0; i<mTasks.length; ++i) {
				if(mTasks[i]!=null) {
					mTasks[i].mEnvironment.removeElement(seq);
					if(mTasks[i].mEnvironment.size() == 0) {
						mTasks[i].task.clean();
						mTasks[i] = null;
					}
				}
			}
		}
		else {
			if(mTasks[ope] != null) {
				mTasks[ope].mEnvironment.removeElement(seq);
				if(mTasks[ope].mEnvironment.size() == 0) {
					mTasks[ope].task.clean();
					mTasks[ope] = null;
				}
			}
		}
	}
	
	/**
	 * Starts a refresh queue only when none is running; InvokeOpeChange(true) here pairs with the
	 * false that RefreshCallback sends when it ends.
	 */
	public void Refresh(int seq) {
		if(mTasks[LIST_OPERATION_REFRESH] == null) {
			mTasks[LIST_OPERATION_REFRESH] = new TaskChainItem();
			mTasks[LIST_OPERATION_REFRESH].task = GenRefreshTaskChain();
			mTasks[LIST_OPERATION_REFRESH].task.start(null);
			mTasks[LIST_OPERATION_REFRESH].task.mListener = this;
			
			InvokeOpeChange(LIST_OPERATION_REFRESH, true);
		}
		
		// Removing before adding keeps each caller listed once, moved to the end.
		Integer o = seq;
		mTasks[LIST_OPERATION_REFRESH].mEnvironment.removeElement(o);
		mTasks[LIST_OPERATION_REFRESH].mEnvironment.addElement(o);
	}
	
	/**
	 * A new page is started only when no preload, get-more or refresh is running and the server
	 * reported more rows. Returns false when afterwards there is no get-more queue to wait on, for
	 * example while a preload is still running.
	 */
	public boolean GetMore(int seq) {
		boolean bSucess = true;
		if(mTasks[LIST_OPERATION_PRELOAD]==null && mTasks[LIST_OPERATION_GET_MORE]==null && mTasks[LIST_OPERATION_REFRESH]==null && IsHaveMore()) {
			boolean bGetMore = false;
			if(mPreload.length == 0) {
				bGetMore = true;
			}
			else {
				// preloaded rows are already there: run a placeholder queue and merge them on finish
				TaskQueue fake = new TaskQueue();
				// The placeholder's listener is a separate object, not this, so taskQueueFinished
				// never sees it and only PreloadCallback handles its finish.
				fake.AddTask(0, new APITask(Common.GetSingletonsInstance().mMultiTaskManager, "http://fake"));
				
				mTasks[LIST_OPERATION_GET_MORE] = new TaskChainItem();
				fake.start(null);
				fake.mListener = new TaskQueueListener() {
					@Override
					public void taskQueueFinished(TaskQueue task, Object obj) {
						PreloadCallback();
					}
				};
				mTasks[LIST_OPERATION_GET_MORE].task = fake;
			}
			
			if(bGetMore) {
				TaskQueue newTask = GenGetMoreTaskChain();
				
				// taskQueueFinished passes the Boolean it receives to GetMoreCallback as the
				// preload flag, which decides whether rows go into mList or into mPreload.
				newTask.start(false);
				newTask.mListener = this;
				
				mTasks[LIST_OPERATION_GET_MORE] = new TaskChainItem();
				mTasks[LIST_OPERATION_GET_MORE].task = newTask;
			}
		}
		
		Integer o = seq;
		if(mTasks[LIST_OPERATION_GET_MORE] != null) {
			mTasks[LIST_OPERATION_GET_MORE].mEnvironment.removeElement(o);
			mTasks[LIST_OPERATION_GET_MORE].mEnvironment.addElement(o);
		}
		else {
			bSucess = false;
		}
		return bSucess;
	}
	
	/**
	 * Fetches the next page ahead only while mPreload is empty; if preloaded rows are already
	 * waiting, nothing starts and false is returned.
	 */
	public boolean Preload(int seq) {
		boolean bSucess = true;
		if(mTasks[LIST_OPERATION_PRELOAD]==null && mTasks[LIST_OPERATION_GET_MORE]==null && mTasks[LIST_OPERATION_REFRESH]==null && IsHaveMore()) {
			boolean bGetMore = false;
			if(mPreload.length == 0) {
				bGetMore = true;
			}
			
			if(bGetMore) {
				TaskQueue newTask = GenGetMoreTaskChain();
				newTask.start(true);
				newTask.mListener = this;
				mTasks[LIST_OPERATION_PRELOAD] = new TaskChainItem();
				mTasks[LIST_OPERATION_PRELOAD].task = newTask;
			}
		}
		
		Integer o = seq;
		if(mTasks[LIST_OPERATION_PRELOAD] != null) {
			mTasks[LIST_OPERATION_PRELOAD].mEnvironment.removeElement(o);
			mTasks[LIST_OPERATION_PRELOAD].mEnvironment.addElement(o);
		}
		else {
			bSucess = false;
		}
		return bSucess;
	}
	
	public int  GetStatus() {
		return mStatus;
	}
	
	/**
	 * For ALL, true as soon as any slot is busy; otherwise true only when that one slot is busy.
	 */
	public boolean IsOperation(int ope) {
		boolean bIs = true;
		if(ope == LIST_OPERATION_ALL) {
			for(int i=0; i<mTasks.length; ++i) {
				if(mTasks[i]!=null) {
					return bIs;
				}
			}
			bIs = false;
		}
		else if(mTasks[ope] == null) {
			bIs = false;
		}
		return bIs;
	}
	
	public boolean IsHaveMore() {
		return m_bHasMore;
	}
	
	
	/**
	 * Appends after the shown rows; mPreload is left as it is, so preloaded rows still follow the
	 * new row.
	 */
	public void InsertRow(Object info) {
		mStatus = STATUS_HAVE_DATA;
		
		Object[] old = mList;
		mList = new Object[old.length + 1];
		System.arraycopy(old, 0, mList, 0, old.length);
		mList[old.length] = info;
	}
	
	public void InsertRowToHead(Object info) {
		Object[] old = mList;
		mList = new Object[old.length + 1];
		System.arraycopy(old, 0, mList, 1, old.length);
		mList[0] = info;
		
		
		mStatus = STATUS_HAVE_DATA;
	}
	
	/**
	 * Out-of-range indexes are ignored. Example: removing index 1 from three rows copies old[0],
	 * then old[2] into a two-row array. Status turns EMPTY only when no rows remain and no more
	 * pages exist.
	 */
	public void RemoveRow(int index) {
		if(index>=0 && index<mList.length) {
			mList[index] = null;
			
			Object[] old = mList;
			mList = new Object[old.length - 1];
			System.arraycopy(old, 0, mList, 0, index);
			System.arraycopy(old, index+1, mList, index, old.length - index - 1);
			
			if(mList.length == 0 && !m_bHasMore) {
				mStatus = STATUS_EMPTY;
			}
		}
	}
	
	/**
	 * The file key is the account's person id, "_", then the subclass key. A missing or unparsable
	 * file leaves the current state unchanged; a subclass without a key resets to the empty
	 * no-connect state instead.
	 */
	public void LoadCache() {
		String key = getCacheKey();
		if(!TextUtils.isEmpty(key)) {
			Object data = null;
			key = mTransit.mAccount.getPersonID()+"_" + key;
			String s = MyApplication.mFileManager.ReadStringFormFile(key);
			if(s != null) 
				data = JsonUtils.Parse(s);
			
			if(data != null) {
				ReadResult(data);
				
				if(mList.length > 0) {
					mStatus = STATUS_HAVE_DATA;
				}
				else {
					mStatus = STATUS_EMPTY;
				}
				
				// Here additional and more come from the top level of the cached object, the
				// layout SaveCache writes, overriding what ReadResult took from inside "result".
				mAdditional = JsonUtils.getObject(data, "additional");
				m_bHasMore = JsonUtils.getInteger(data, "more", 0)==1?true:false;
			}
		}
		else {
			mList = new Object[0];
			mPreload = new Object[0];
			m_bHasMore = false;
			mStatus = STATUS_NO_CONNECT_AND_NO_DATA;
		}
	}
	
	/**
	 * Saves only when there are rows to show; preloaded rows are not saved. The nesting, with list
	 * under "result" and more and additional at the top, is what LoadCache and ReadResult expect.
	 */
	public void SaveCache() {
		if(mStatus == STATUS_HAVE_DATA) {
			Object list = JsonUtils.New(true);
			for(int i=0; i<mList.length; ++i) {
				JsonUtils.add(mList[i], list);
			}
			
			Object result = JsonUtils.New(false);
			JsonUtils.setObject(result, "list", list);
			Object data = JsonUtils.New(false);
			JsonUtils.setObject(data, "result", result);
			JsonUtils.setInteger(data, "more", m_bHasMore?1:0);
			JsonUtils.setObject(data, "additional", mAdditional);
			SaveData(data);
		}
	}

	void SaveData(Object json) {
		String key = getCacheKey();
		if(!TextUtils.isEmpty(key)) {
			String s = JsonUtils.Encode(json);
			key = mTransit.mAccount.getPersonID()+"_" + key;
			MyApplication.mFileManager.WriteStringToFile(key, s);
		}
	}
	
	public void deleteCache(){
		String key = getCacheKey();
		if(!TextUtils.isEmpty(key)) {
			key = mTransit.mAccount.getPersonID()+"_" + key;
			MyApplication.mFileManager.deleteDataToFile(key);
		}
	}
	
	/**
	 * With bPreload the old preload rows join mList and the new rows become the preload. Otherwise
	 * everything is joined, e.g. 20 rows, 10 preloaded and 10 new give 40 rows and an empty
	 * preload. An empty page forces m_bHasMore false even when "more" is 1.
	 */
	void AppendResult(boolean bPreload, Object dataRoot) {
		m_bHasMore = JsonUtils.getInteger(dataRoot, "more", 0) == 1?true:false;
		
		Object list = JsonUtils.getObject(dataRoot, "list");
		int len = JsonUtils.length(list);
		if(len > 0) {
			if(bPreload) {
				Object[] temp = new Object[mList.length + mPreload.length];
				System.arraycopy(mList, 0, temp, 0, mList.length);
				System.arraycopy(mPreload, 0, temp, mList.length, mPreload.length);
				mList = temp;
				
				mPreload = new Object[len];
				for(int i=0; i<len; ++i) {
					mPreload[i] = JsonUtils.getObject(list, i);
				}
			}
			else {
				Object[] temp = new Object[mList.length + len + mPreload.length];
				System.arraycopy(mList, 0, temp, 0, mList.length);
				System.arraycopy(mPreload, 0, temp, mList.length, mPreload.length);
				for(int i=0; i<len; ++i) {
					temp[mList.length + i + mPreload.length] = JsonUtils.getObject(list, i);
				}
				mList = temp;
				mPreload = new Object[0];
			}
		}
		else {
			m_bHasMore = false;
		}
		
	}
	
	/**
	 * Replaces the whole list from a refresh or cache response; Clean runs first so no old rows,
	 * token or stamp survive.
	 */
	void ReadResult(Object jsonRoot) {
		if(jsonRoot != null) {
			Object dataRoot = JsonUtils.getObject(jsonRoot, "result");
			
			Clean();
			mAdditional = JsonUtils.getObject(dataRoot, "additional");
			AppendResult(false, dataRoot);
			int cacheType = JsonUtils.getType(dataRoot, "cache");
			// a string "cache" token selects token paging, otherwise paging goes by stamp
			if(cacheType == 4) {
				mCacheToken = JsonUtils.getString(dataRoot, "cache", null);
			}
			else {
				mLastStamp = JsonUtils.getLong(dataRoot, "stamp", 0);
			}
			
			mPlaceHolder = JsonUtils.getString(dataRoot, "next_start", "");
		}
	}
	
	
	/**
	 * On failure the old rows are kept and only a no-data status turns into a network error. The
	 * raw response is cached whether or not it has rows.
	 */
	void RefreshCallback(int err) {

		if(err == ERROR_SUCCESSFULL) {
			ReadResult(mRefreshJson);
			SaveData(mRefreshJson);
			
			if(mList.length + mPreload.length > 0) {
				mStatus = STATUS_HAVE_DATA;
			}
			else {
				mStatus = STATUS_EMPTY;
			}
		}
		else if(mStatus == STATUS_NO_CONNECT_AND_NO_DATA) {
			mStatus = STATUS_NETWORK_ERROR_AND_NO_DATA;
		}
		// The response is held in js because mRefreshJson is cleared before the error text is read
		// for the callback.
		Object js = mRefreshJson;
		
		// The slot is freed before listeners are called, so a listener can start another refresh
		// at once.
		mTasks[LIST_OPERATION_REFRESH].task.clean();
		mTasks[LIST_OPERATION_REFRESH] = null;
		mRefreshJson = null;
		
		
		InvokeOpeChange(LIST_OPERATION_REFRESH, false);
		InvokeCallback(err, LIST_OPERATION_REFRESH, JsonUtils.GetError(js, err), null);
	}
	

	
	/**
	 * A failed page merges nothing. mCacheToken is never changed here, while the stamp is updated
	 * only when paging is not by token.
	 */
	void GetMoreCallback(int err, boolean bPreload) {
		if(err == ERROR_SUCCESSFULL) {
			Object dataRoot = JsonUtils.getObject(mGetMoreJson, "result");
			
			mPlaceHolder = JsonUtils.getString(dataRoot, "next_start", "");
			
			AppendResult(bPreload, dataRoot);
			
			int cacheType = JsonUtils.getType(dataRoot, "cache");
			if(cacheType != 4) {
				mLastStamp = JsonUtils.getLong(dataRoot, "stamp", 0);
			}
		}
		Object js = mGetMoreJson;
		
		if(bPreload) {
			mTasks[LIST_OPERATION_PRELOAD].task.clean();
			mTasks[LIST_OPERATION_PRELOAD] = null;
			InvokeCallback(err, LIST_OPERATION_PRELOAD, JsonUtils.GetError(js, err), null);
		}
		else {
			mTasks[LIST_OPERATION_GET_MORE].task.clean();
			mTasks[LIST_OPERATION_GET_MORE] = null;
			InvokeCallback(err, LIST_OPERATION_GET_MORE, JsonUtils.GetError(js, err), null);
		}	
	}
	
	/**
	 * Merges the preloaded rows without a request and reports success as a get-more to listeners.
	 */
	void PreloadCallback() {
		Object[] temp = new Object[mList.length + mPreload.length];
		System.arraycopy(mList, 0, temp, 0, mList.length);
		System.arraycopy(mPreload, 0, temp, mList.length, mPreload.length);
		mList = temp;
		mPreload = new Object[0];
		
		mTasks[LIST_OPERATION_GET_MORE].task.clean();
		mTasks[LIST_OPERATION_GET_MORE] = null;
		
		InvokeCallback(ERROR_SUCCESSFULL, LIST_OPERATION_GET_MORE, null, null);
	}
	
	/**
	 * The base class acts on login and logout only when the subclass's MessageHandler returns true
	 * and params[0] is the same account object as the current one.
	 */
	protected void messageHandler(String msg, int arg1, int error, Object[] params) {
		 if(MessageHandler(msg, arg1, error, params) == true) {
			 if(msg.equals("logout")) {
				 if(mTransit.mAccount == params[0]) {
					 Clean();
					 InvokeCallback(ERROR_SUCCESSFULL, LIST_OPERATION_CHANGE, null, null);
				 }
			 }
			 else if(msg.equals("login")) {
				 if(mTransit.mAccount == params[0]) {
					 LoadCache();
					 InvokeCallback(ERROR_SUCCESSFULL, LIST_OPERATION_CHANGE, null, null);
				 }
			 }
		 }
	}

	@Override
	public void recyle() {
		for(int i=0; i<mTasks.length; ++i) {
			if(mTasks[i] != null) {
				mTasks[i].task.clean();
				mTasks[i] = null;
			}
		}
		Clean();
		super.recyle();
	}

	@Override
	public void taskQueueFinished(TaskQueue task, Object obj) {
		if(mTasks[LIST_OPERATION_REFRESH]!=null && mTasks[LIST_OPERATION_REFRESH].task == task) {
			RefreshCallback(task.GetError());
		}
		else {
			if(obj != null) {
				GetMoreCallback(task.GetError(), (Boolean)obj);
			}
		}
	}
	
	/**
	 * Example: token "abc" with 20 rows and 10 preloaded appends "&cache=abc&start=30", since
	 * preloaded rows count as already fetched; without a token it appends "&stamp=" and
	 * mLastStamp.
	 */
	protected void AppendGetMoreKeyValues(StringBuffer buffer) {
		if(mCacheToken != null) {
			buffer.append("&cache=");
			buffer.append(utils.URLEncode(mCacheToken));
			buffer.append("&start=");
			buffer.append(mList.length + mPreload.length);
		}
		else {
			buffer.append("&stamp=");
			buffer.append(mLastStamp);
		}

		if(!TextUtils.isEmpty(mPlaceHolder))
			buffer.append("&next_start=").append(mPlaceHolder);
	}
	
	protected long getLastTimeStamp() {
		return mLastStamp;
	}
}
