/*
 * Keeps the unread counts returned by the message-number endpoint, with no cache file, and reads
 * each category's count from the JSON object held in data. setNotification replaces that object
 * directly and notifies listeners, and a logout message clears it and notifies them again. Each
 * getter reads one key, and a missing key counts as 0.
 */
package me.data;

import util.misc.JsonUtils;
import util.network.SingleApiTaskChain;

public class MessageNumber extends SimpleData {
	public static final String NOTIFYCATION 	= "notification" ;
	public static final String MESSAGE			= "message" ;
	public static final String COMMODITY		= "commodity";
	public static final String BID				= "bid";
	public static final String FREIND_ACTION	= "activity";
	public static final String COMMENT			= "comment";
	public static final String INVITE			= "invite";
	public static final String FEED			= "feed";


	@Override
	protected String getCacheFileKey() {
		return null;
	}

	@Override
	protected SingleApiTaskChain refresh_operation() {
		String api = "/notification/message_no.json?&auth_token=";
		
		return new  SingleApiTaskChain(api);
	}
	
	public void setNotification(Object notification) {
		data = notification;
		InvokeCallback(ERROR_SUCCESSFULL, 0, null, null);
	}
	
	@Override
	public Object getData() {
		return data;
	}

	/**
	 * Sums seven categories; "feed" is left out and only checked by hasNewFeeds. Example:
	 * notification 2, message 3, the rest absent, gives 5.
	 */
	public int totalNum(){
		 int totalNum = 0;
		 totalNum += JsonUtils.getInteger(data, NOTIFYCATION, 0);
		 totalNum += JsonUtils.getInteger(data, MESSAGE, 0);
		 totalNum += JsonUtils.getInteger(data, COMMODITY, 0);
		 totalNum += JsonUtils.getInteger(data, BID, 0);
		 totalNum += JsonUtils.getInteger(data, FREIND_ACTION, 0);
		 totalNum += JsonUtils.getInteger(data, COMMENT, 0);
		 totalNum += JsonUtils.getInteger(data, INVITE, 0);
		 return totalNum;
		
	}
	
	public int notifinationNum() {
		return JsonUtils.getInteger(data, NOTIFYCATION, 0);
	}
	
	public int messsageNum() {
		return JsonUtils.getInteger(data, MESSAGE, 0);
	} 
	
	public int sendNum() {
		return JsonUtils.getInteger(data, COMMODITY, 0);
	}
	
	
	public int bidNum() {
		return JsonUtils.getInteger(data, BID, 0);
	}
	
	public int followNum() {
		return JsonUtils.getInteger(data, FREIND_ACTION, 0);
	}
	
	public int commentNum() {
		return JsonUtils.getInteger(data, COMMENT, 0);
	}
	
	public int inviteNum() {
		return JsonUtils.getInteger(data, INVITE, 0);
	}

	public boolean hasNewFeeds() {
		return JsonUtils.getInteger(data, FEED, 0) > 0;
	}
	
	/**
	 * Only logout is handled; other messages leave the counts as they are.
	 */
	@Override
	public void messageHandler(String message, int param1, int param2,
			Object params) {

		if(message.equals("logout")) {
			data = null;
			InvokeCallback(ERROR_SUCCESSFULL, 0, null, null);
		}
	}
}
