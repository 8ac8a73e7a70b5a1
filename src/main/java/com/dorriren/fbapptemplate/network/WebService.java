/*
 * Fetches a URL over Apache HttpClient inside an AsyncTask and returns either the trimmed response
 * text or a model parsed from it with Gson (JSON mode) or Simple XML. A caller first configures
 * the instance (headers, form or JSON post fields, POST versus GET, JSON mode, timeout, no-result
 * dialog text) and then calls an async method. That method's background step runs getXmlFromUrl,
 * and its UI-thread step hands result and exception to the listener. Every response carrying
 * Cache-Control records a per-URL max-age policy in static tables shared by all instances;
 * instances built with cache enabled reuse a cached model while that window lasts.
 */
package com.dorriren.fbapptemplate.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dorriren.fbapptemplate.R;
import com.dorriren.fbapptemplate.util.DialogHelper;
import com.dorriren.fbapptemplate.util.HelperMethods;
import com.dorriren.fbapptemplate.util.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONStringer;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class WebService {
	
	private static final String TAG = WebService.class.getSimpleName();
	/**
	 * When true, getModelFromUrl may return a model from the static cache instead of requesting;
	 * only the boolean constructor sets it.
	 */
	private boolean _useCacheControlHeader = false;
	/**
	 * Connection timeout handed to HttpConnectionParams in milliseconds; zero leaves the request
	 * without params so the client default applies.
	 */
	private int _Timeout = 0;
	private HashMap<String, String> _headers = new HashMap<String, String>();
	/**
	 * Kept as an ordered list, so adding the same key twice sends both pairs in form mode.
	 */
	private List<NameValuePair> _postEntities = new ArrayList<NameValuePair>();
	private boolean _IsPostMethod = false;
	private String _NoResultTitle;
	private String _NoResultMessage;
	/**
	 * Selects Gson parsing and turns off the skip of leading non-tag text; it does not affect the
	 * request body, which _IsPostJson controls.
	 */
	private boolean _isJson;
	
	/**
	 * With POST and at least one field, sends the fields as one JSON object and sets Content-type
	 * to application/json.
	 */
	private boolean _IsPostJson;
	
	public WebService(boolean useCacheControlHeader) {
		_useCacheControlHeader = useCacheControlHeader;
	}
	
	/**
	 * Always leaves the cache disabled.
	 */
	public WebService(int timeout) {
		this(false);
		_Timeout = timeout;
	}
	
	
	/**
	 * Runs one blocking request, so callers invoke it from doInBackground. Custom headers are set
	 * after the JSON Content-type, so a caller header of the same name replaces it.
	 */
	private String getXmlFromUrl(String url) throws ParseException, IOException, JSONException { 
	    DefaultHttpClient httpClient = new DefaultHttpClient();  
	    HttpUriRequest request;
	    
	    if(_IsPostMethod){
	    	request = new HttpPost(url);
	    	// A POST with no fields is sent without a body.
	    	if(_postEntities.size() > 0){
		    	if(_IsPostJson){
		    		request.setHeader("Content-type","application/json");
		    	}
		    	((HttpPost)request).setEntity(getPostEntities());
	    	}
	    } else {
	    	request = new HttpGet(url);
	    }
	    
	    if(_headers.size() > 0){
	    	for(Map.Entry<String, String> entry : _headers.entrySet()){
	    		request.setHeader(entry.getKey(), entry.getValue());
	    	}
	    }

	    if(_Timeout != 0){
	    	HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, _Timeout);
			request.setParams(httpParams);
	    }
	    
	    HttpResponse httpResponse = httpClient.execute(request);
	    
	    // Records a cache policy whenever the header is present, even on instances that never read
	    // the cache.
	    if((httpResponse.containsHeader("Cache-Control"))){
	    	Header header = httpResponse.getFirstHeader("Cache-Control");
	    	populateCacheInfo(url, header);
	    }
	    // Trimmed before the check so leading whitespace alone does not trigger the skip.
	    String xml = EntityUtils.toString(httpResponse.getEntity(), "UTF-8").trim();
	    if(!_isJson){
		    // Example: "OK<root/>" becomes "<root/>"; with no '<' at all indexOf gives -1, max
		    // makes it 0 and the text is kept whole.
		    if(!xml.startsWith("<")){
		    	// Skip anything before the first tag, if there is one
		    	int index = xml.indexOf('<');
		    	xml = xml.substring(Math.max(index, 0));
		    }
	    }
		return xml;
	}  
	
	
	private StringEntity getPostEntities() throws UnsupportedEncodingException, JSONException
	{
		// Returns null when there are no fields; getXmlFromUrl already checks size before calling.
		if(_postEntities.size()<=0) return null;
		if(_IsPostJson) {			
			return getJsonPostEntities();
		}
		return new UrlEncodedFormEntity(_postEntities, "UTF-8");
	}
	
	/**
	 * Fields a=1 and b=x produce {"a":"1","b":"x"}; every value is written as a string.
	 */
	private StringEntity getJsonPostEntities() throws JSONException, UnsupportedEncodingException
	{
		
		JSONStringer json = new JSONStringer(); 
		json.object();
		
		for(NameValuePair nameValue :_postEntities){
			json.key(nameValue.getName()).value(nameValue.getValue());
		}
		
		json.endObject();
		
		return new StringEntity(json.toString(), "UTF-8");
	}
	
	/**
	 * Raw-text variant with no online check, dialogs or parsing; on failure the listener receives
	 * a null result together with the caught exception.
	 */
	public void getResponseFromUrlAsync(String url, final WebServiceCompletedEventsListener<String> listener) {
	    AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
		    // Written in doInBackground and read only in onPostExecute, which runs after it
		    // returns.
		    Exception exception = null;
		    
		    @Override
		    protected void onPreExecute() {    	
		    	super.onPreExecute();
		    }
		    
	    	@Override    	
	    	protected String doInBackground(String... urls) {
	    		String urlArg = urls[0];
	    		String retVal = null;
	    		try {
	    			retVal = getXmlFromUrl(urlArg);
	    		} catch (Exception e) {		
	    			exception = e;
	    			String message = "Error in getModelFromUrl()";
	    			if (e.getMessage() != null)
	    				message += ": " + e.getMessage();
	    			Log.e(TAG, message);
	    		}    		
	    		return retVal;
	    	}
	    	 
	    	@Override
	    	protected void onPostExecute(String result) {
	    		if (listener != null)
	    			listener.onServiceCompleted(result, exception);
	    		
	    		super.onPostExecute(result);
	    	}
	    };
	    
	    task.execute(url);
	}
		
	/**
	 * Cache window for one URL, timed from the moment the Cache-Control header was parsed.
	 */
	private class CachePolicy{
		public int _cacheSecondsMaxAge;
		public Date _lastServerHit;
		public int _cacheSecondsSMaxAge;
		
		public CachePolicy(int cacheSecondsMaxAge, int cacheSecondsSMaxAge) {
			_cacheSecondsMaxAge = cacheSecondsMaxAge;
			_cacheSecondsSMaxAge = cacheSecondsSMaxAge;
			_lastServerHit = new Date();
		}
	}
	
	//Static Entries for Static Cache
	private static final Hashtable<String, Object> _cachedResponse = new Hashtable<String, Object>();
	private static final Hashtable<String, CachePolicy> _cachePolicies = new Hashtable<String, CachePolicy>();
	/**
	 * Parses the header, e.g. "public, max-age=60, s-maxage=120" gives 60 and 120, while "public"
	 * has no '=' and is ignored. A non-numeric value throws NumberFormatException out of
	 * getXmlFromUrl. The old policy is removed first, so a response whose header gives two zero
	 * ages leaves the URL with no policy and its cached model stops being served.
	 */
	private void populateCacheInfo(String url, Header header){
		
		if(_cachePolicies.containsKey(url)){ //Drop any previous policy for this URL
			_cachePolicies.remove(url);
		}
		
		int _cacheSecondsMaxAge = 0;
		int _cacheSecondsSMaxAge = 0;
		
		String[] splitted = header.getValue().split("\\,");
		
		for(String part : splitted){
			String[] values = part.split("\\=");
			if(values.length ==2){
				if(values[0].trim().equalsIgnoreCase("max-age")){
					_cacheSecondsMaxAge = Integer.parseInt(values[1].trim());
				}
				else if(values[0].trim().equalsIgnoreCase("s-maxage")){
					_cacheSecondsSMaxAge = Integer.parseInt(values[1].trim());
				}
			}
		}

		if(!(_cacheSecondsMaxAge == 0 && _cacheSecondsSMaxAge == 0)){
			CachePolicy cp = new CachePolicy(_cacheSecondsMaxAge, _cacheSecondsSMaxAge);
			_cachePolicies.put(url, cp);
		}
	}
	
	


	private <T> T getModelFromUrl(String url,
			Class<T> modelClass,
			boolean strict,			
			WebServiceProcessingEventsListener<T> postProcessListener) throws Exception {
		
		// Starts from a fetch and only switches to the cache once the policy and a cached model
		// are both confirmed.
		boolean needServerHit = true;
		T model = null;
		if(_useCacheControlHeader){
			if(_cachePolicies.containsKey(url)){
				CachePolicy cp = _cachePolicies.get(url);
				if(cp._cacheSecondsMaxAge > 0 || cp._cacheSecondsSMaxAge > 0){
					// s-maxage wins when positive; with max-age=60 and s-maxage=120 the window is
					// 120 seconds.
					int maxAge = cp._cacheSecondsSMaxAge > 0 ? cp._cacheSecondsSMaxAge : cp._cacheSecondsMaxAge;
					long seconds = HelperMethods.getSecondsElapsed(cp._lastServerHit);
					// Strictly greater, so at exactly 120 elapsed seconds the URL is fetched
					// again.
					if(maxAge > seconds){
						needServerHit = false;
					}
				}
			}
			if(!needServerHit){
				// A policy can exist without a cached model, for example after a raw fetch or a
				// fetch by an instance without cache, so the code falls back to the server.
				if(_cachedResponse.containsKey(url)){
					model = (T) _cachedResponse.get(url);
				}
				else{
					needServerHit = true;
				}
			}
		}
		if(needServerHit){
			// Hooks run in order: text rewrite, then parsing, then a final model rewrite. JSON
			// mode never calls doCustomParsing.
			String stringFromUrl = getXmlFromUrl(url);
			if (postProcessListener != null)
				stringFromUrl = postProcessListener.onWebServiceHttpResponseFinish(stringFromUrl);
			if(_isJson){
				Gson gson = new Gson();
				model = gson.fromJson(stringFromUrl, modelClass);
			}
			else{
				if (postProcessListener != null)
					model = postProcessListener.doCustomParsing(stringFromUrl);
				// Custom parsing goes first; a null from it falls through to Persister, which
				// applies the strict flag.
				if (model == null) {				
					Serializer serializer = new Persister();
					model = serializer.read(modelClass, stringFromUrl, strict);
				}
			}
			if (postProcessListener != null)
				model = postProcessListener.onBeforeServiceCompleted(model);
		}
		
		// Stores only after a fresh fetch whose response left a positive policy, so the window
		// starts at this fetch.
		if(_useCacheControlHeader && needServerHit && _cachePolicies.containsKey(url)){
			CachePolicy cp = _cachePolicies.get(url);
			if(cp._cacheSecondsMaxAge > 0 || cp._cacheSecondsSMaxAge > 0){
				_cachedResponse.put(url, model);
			}
		}
		
		
		return model;
	}
	
	/**
	 * Shows the progress dialog and uses no processing hooks.
	 */
	public <T> void getModelFromUrlAsync(final Context ctx, 
										String url,
										final Class<T> modelClass,
										final boolean strict,
										final boolean raiseDialogIfNoInternet,							 
										final WebServiceCompletedEventsListener<T> listener){
		getModelFromUrlAsync(ctx, url, modelClass, strict, true, raiseDialogIfNoInternet, listener, null);
	}

	/**
	 * Same as the primary overload with the progress dialog shown.
	 */
	public <T> void getModelFromUrlAsync(final Context ctx, 
			 String url,
			 final Class<T> modelClass,
			 final boolean strict,
			 final boolean raiseDialogIfNoInternet,							 
			 final WebServiceCompletedEventsListener<T> listener,
			 final WebServiceProcessingEventsListener<T> postProcessListener){
		getModelFromUrlAsync(ctx, url, modelClass, strict, true, raiseDialogIfNoInternet, listener, postProcessListener);
	}

	
	/**
	 * Same as the primary overload without processing hooks.
	 */
	public <T> void getModelFromUrlAsync(final Context ctx, 
										String url,
										final Class<T> modelClass,
										final boolean strict,
										final boolean showProgressDialog,
										final boolean raiseDialogIfNoInternet,							 
										final WebServiceCompletedEventsListener<T> listener){
		getModelFromUrlAsync(ctx, url, modelClass, strict, showProgressDialog, raiseDialogIfNoInternet, listener, null);
	}
	
	/**
	 * Primary overload; the others delegate here.
	 */
	public <T> void getModelFromUrlAsync(final Context ctx, 
			 String url,
			 final Class<T> modelClass,
			 final boolean strict,
			 final boolean showProgressDialog,
			 final boolean raiseDialogIfNoInternet,							 
			 final WebServiceCompletedEventsListener<T> listener,
			 final WebServiceProcessingEventsListener<T> postProcessListener){
		
		AsyncTask<String, Void, T> task = new AsyncTask<String, Void, T>() {
			
			private ProgressDialog progressDialog;
    		
    		Exception exception = null;
    		
    		@Override
			protected void onPreExecute() {
    			// Checked on the UI thread; when offline the network dialog appears only if
    			// requested, no progress dialog is shown, and the task still runs.
    			boolean internetExists = Network.isOnline(ctx);
    			if(raiseDialogIfNoInternet && !internetExists){
    				DialogHelper.showNetworkRequiredMessage(ctx);
    			}
    			
    			if(internetExists && showProgressDialog) {
    				String msg = ctx.getString(R.string.loading);
        			progressDialog = ProgressDialog.show(ctx, "", msg, true, false);
        		}
    			super.onPreExecute();
    		}
    		
	    	@Override    	
	    	protected T doInBackground(String... urls) {
	    		String urlArg = urls[0];
	    		T retVal = null;
	    		// Offline at this point returns null without an exception, so the listener
	    		// receives (null, null).
	    		if (Network.isOnline(ctx))	    		
		    		try {
		    			retVal = getModelFromUrl(urlArg, modelClass, strict, postProcessListener);
		    		} catch (Exception e) {		
		    			exception = e;
		    			String message = "Error in getModelFromUrl()";
		    			if (e.getMessage() != null)
		    				message += ": " + e.getMessage();
		    			Log.e(TAG, message);
		    		}    		
	    		return retVal;
	    	}
	    	 
	    	@Override
	    	protected void onPostExecute(T result) {
	    		if(progressDialog != null && progressDialog.isShowing()) {
            		progressDialog.dismiss();
            	}
	    		// Only connect timeouts get a toast; every other exception reaches the listener
	    		// alone.
	    		if (exception instanceof ConnectTimeoutException) {
	    			Toast.makeText(ctx, R.string.MSG_TIMEOUT, Toast.LENGTH_SHORT).show();
	    		}
	    		
                // Fires on any null result, including failures and offline runs, and only when a
                // non-empty message was configured.
                if(result == null && !StringUtils.isEmpty(_NoResultMessage)){
                	DialogHelper.showInfoMessage(ctx, _NoResultTitle, _NoResultMessage);
                }
	    		
	    		if (listener != null)
	    			listener.onServiceCompleted(result, exception);
	    		
	    		super.onPostExecute(result);
	    	}
	    };
	    
	    task.execute(url);
	}
	
	public static interface WebServiceCompletedEventsListener<T>{
		public void onServiceCompleted(T result, Exception exception);
	}
	
	/**
	 * Optional hooks around fetching and parsing; each return value replaces what it received.
	 */
	public static interface WebServiceProcessingEventsListener<T>{
		public String onWebServiceHttpResponseFinish(String response);
		public T doCustomParsing(String strToParse);		
		public T onBeforeServiceCompleted(T result);
	}
	
	/**
	 * A header with the same name replaces the earlier value.
	 */
	public void headerAdd(String name, String value){
		_headers.put(name, value);
	}
	
	public void headerRemove(String name){
		_headers.remove(name);
	}
	
	public void headersClear(){
		_headers.clear();
	}
	
	/**
	 * Appends without checking for an existing key.
	 */
	public void postEntityAdd(String key, String value){
		_postEntities.add(new BasicNameValuePair(key, value));
	}
	
	/**
	 * Removes every field with that name, not just the first.
	 */
	public void postEntityRemove(String name){
		Iterator<NameValuePair> iterator = _postEntities.iterator();
		while(iterator.hasNext()){
			if(iterator.next().getName().equals(name)){
				iterator.remove();
			}
		}
	}
	
	public void postEntityClear(){
		_postEntities.clear();
	}
	
	public boolean isPostMethod() {
		return _IsPostMethod;
	}

	/**
	 * Chooses POST for later requests; GET is used otherwise.
	 */
	public void setIsPostMethod(boolean usePost) {
		this._IsPostMethod = usePost;
	}

	public void setNoResultDialogTitle(String title){
		_NoResultTitle = title;
	}
	
	public String getNoResultDialogTitle(){
		return _NoResultTitle;
	}
	
	
	public void setIsJson(boolean isJson){
		_isJson = isJson;
	}
	
	public boolean isJson(){
		return _isJson;
	}
	
	
	public void setNoResultDialogMessage(String message){
		_NoResultMessage = message;
	}
	
	public String getNoResultDialogMessage(){
		return _NoResultMessage;
	}

	public boolean isPostJson() {
		return _IsPostJson;
	}

	public void setIsPostJson(boolean _IsPostJson) {
		this._IsPostJson = _IsPostJson;
	}
}
