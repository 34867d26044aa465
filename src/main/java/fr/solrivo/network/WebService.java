package fr.solrivo.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import fr.solrivo.mapguide.Application;
import fr.solrivo.mapguide.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebService {
	protected static final String TAG = WebService.class.getSimpleName();

	/**
	 * This gives the file name ".network.WebService".
	 */
	protected static final String PREFERENCES_FILE = ".network." + TAG;
	protected static final String PREFERENCE_COOKIE = "cookie";
	

	private static WebService sInstance;

	/**
	 * Get a singleton instance of the WebService
	 * @return instance
	 */
	public static WebService getInstance() {
		// The single instance is created lazily on first use.
		if (sInstance == null)
			sInstance = new WebService();
		return sInstance;
	}

	private WebService() {
	}

	/**
	 * Build a query string from a list of parameters
	 * @param params parameters
	 * @return query string
	 */
	public static String buildQueryString(List<NameValuePair> params) {
		// Pairs are joined with '&' and each name and value is URL-encoded. For example, (a, "x
		// y") and (b, "1&2") give "a=x+y&b=1%262". The list may be empty, giving "".
		StringBuffer buf = new StringBuffer();
		int i = 0;
		for (NameValuePair pair : params) {
			if (i > 0)
				buf.append('&');
			buf.append(URLEncoder.encode(pair.getName()));
			buf.append('=');
			buf.append(URLEncoder.encode(pair.getValue()));
			i++;
		}

		return buf.toString();
	}

	/**
	 * Request a JSON object with a GET
	 * @param task JSON task
	 */
	public void getJSON(JSONTask task) {
		// The method is stored on the task itself, so a task passed to getJSON and then postJSON
		// uses the method of the last call.
		task.setHttpMethod(Task.HttpMethod.GET);
		InternalTask internalTask = new InternalTask();
		internalTask.execute(task);
		// Only the last started request is tracked. Earlier ones keep running but can no longer be
		// reached by cancelCurrentTask.
		mCurrentTask = internalTask;
	}

	/**
	 * Request a JSON object with a POST
	 * @param task JSON task
	 */
	public void postJSON(JSONTask task) {
		task.setHttpMethod(Task.HttpMethod.POST);
		InternalTask internalTask = new InternalTask();
		internalTask.execute(task);
		mCurrentTask = internalTask;
	}

	/**
	 * Request an XML document with a GET
	 * @param task XML task
	 */
	public void getXML(XMLTask task) {
		task.setHttpMethod(Task.HttpMethod.GET);
		InternalTask internalTask = new InternalTask();
		internalTask.execute(task);
		mCurrentTask = internalTask;
	}

	/**
	 * Request to cancel current running task
	 * @param mayInterruptIfRunning See AsyncTask.cancel
	 */
	public void cancelCurrentTask(boolean mayInterruptIfRunning) {
		// This is a no-op when no request is running or the last one has already finished.
		if (mCurrentTask != null)
			mCurrentTask.cancel(mayInterruptIfRunning);
	}

	protected void taskDone(InternalTask task) {
		if (task == mCurrentTask)
			mCurrentTask = null;
	}

	// current running task
	InternalTask mCurrentTask;

	/**
	 * This carries the task and any failure from the worker thread to onPostExecute.
	 */
	private static class InternalTaskResult {
		public Exception mException;
		public Task mTask;
	}

	private static class InternalTask extends AsyncTask<Task, Float, InternalTaskResult> {
		@Override
		protected InternalTaskResult doInBackground(Task... args) {
			// With no argument there is nothing to request.
			if (args.length == 0)
				return null;

			Task task = args[0];

			InternalTaskResult result = new InternalTaskResult();
			result.mTask = task;

			// Get URI according to the HTTP method
			HttpUriRequest request = null;
			List<NameValuePair> params = task.getParams();

			switch (task.getHttpMethod()) {
			case GET:
				StringBuffer buf = new StringBuffer();
				buf.append(task.getUrl());
				
				// The "?" is only appended when there are parameters, so an empty list leaves the
				// URL untouched.
				if (params.size() > 0) {
					buf.append('?');
					buf.append(WebService.buildQueryString(params));
				}
				String url = buf.toString();
				Log.d(TAG, String.format("GET %s", url));
				request = new HttpGet(url);
				break;
			case POST:
				request = new HttpPost(task.getUrl());
				UrlEncodedFormEntity entity;
				try {
					// The POST parameters go in the form-encoded body, not in the URL.
					entity = new UrlEncodedFormEntity(params, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					result.mException = e;
					return result;
				}
				((HttpPost) request).setEntity(entity);
				Log.d(TAG, String.format("POST %s", task.getUrl()));
				// This string is only for the log. The request body is the UTF-8 form entity built
				// above.
				Log.d(TAG, WebService.buildQueryString(params));
				break;
			}

			// Add headers
			for (NameValuePair header : task.getHeaders()) {
				request.addHeader(header.getName(), header.getValue());
			}

			// Add the saved cookies if needed
			if (task.usesSavedCookies())
				request.addHeader("Cookie", getInstance().getSavedCookies());

			HttpClient http = new DefaultHttpClient();
			
			// Set timeouts
			HttpParams httpParams = http.getParams();

			// Both timeouts are in milliseconds and are read from resources on every request, so a
			// config change applies to the next call.
			HttpConnectionParams.setConnectionTimeout(httpParams, Application.getContext().getResources().getInteger(R.integer.config_web_service_connection_timeout));
			HttpConnectionParams.setSoTimeout(httpParams, Application.getContext().getResources().getInteger(R.integer.config_web_service_so_timeout));

			HttpResponse response;
			try {
				response = http.execute(request);
			} catch (ClientProtocolException e) {
				// On a network failure the client is shut down and the exception is delivered to
				// onError from onPostExecute.
				http.getConnectionManager().shutdown();
				result.mException = e;
				return result;
			} catch (IOException e) {
				http.getConnectionManager().shutdown();
				result.mException = e;
				return result;
			}

			// This runs on the worker thread. Cookies are saved and the body is parsed here,
			// before the cancellation check.
			if (result.mTask != null)
				result.mTask.onResponse(http, response);
			// The response has been read, so the client's connections are released.
			http.getConnectionManager().shutdown();

			// Avoid calling the task if it has been cancelled
			if (isCancelled())
				result.mTask = null;

			return result;
		}

		@Override
		protected void onPostExecute(InternalTaskResult result) {
			super.onPostExecute(result);

			// The task is read before mTask is cleared below, so the callbacks can still reach it.
			Task task = result.mTask;
			// This only clears the current task if it is this one, so a newer request started
			// meanwhile stays cancellable.
			WebService.getInstance().taskDone(this);

			// Release the reference to the task
			result.mTask = null;

			if (result.mException != null) {
				Log.e(TAG, "Web service error", result.mException);
				task.onError(result.mException, null);
			} else if (task.mResponseError != null)
				task.onError(task.mResponseError, task.mResponseErrorString);
			else
				task.onComplete();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Notify the service that this task is done
			WebService.getInstance().taskDone(this);
		}
	}

	/**
	 * A Web service task, abstract
	 */
	static abstract class Task {
		/**
		 * A kind of HTTP request
		 */
		public enum HttpMethod {
			GET, POST
		}

		private boolean mSaveCookies;
		private String mUrl;
		private List<NameValuePair> mParams;
		private List<NameValuePair> mHeaders;
		private HttpMethod mMethod;
		private boolean mUseSavedCookies;

		public Task(String url, List<NameValuePair> params, List<NameValuePair> headers) {
			mSaveCookies = true;
			mUseSavedCookies = true;
			mUrl = url;
			// The lists are copied, and null becomes an empty list, so getParams and getHeaders
			// never return null. Later changes to the caller's lists do not affect the task.
			mParams = params == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(params);
			mHeaders = headers == null ? new ArrayList<NameValuePair>() : new ArrayList<NameValuePair>(headers);
		}

		/**
		 * @return true if cookies from this task should be stored
		 */
		public boolean doesSaveCookies() {
			return mSaveCookies;
		}

		/**
		 * Set if cookies from this task should be store
		 * @param saveCookies
		 */
		public void setSaveCookies(boolean saveCookies) {
			mSaveCookies = saveCookies;
		}
		
		/**
		 * @return true if cookies from before should be sent
		 */
		public boolean usesSavedCookies() {
			return mUseSavedCookies;
		}

		/**
		 * Set if cookies from before should be used
		 * @param use
		 */
		public void setUseSavedCookies(boolean use) {
			mUseSavedCookies = use;
		}
		/**
		 * Get the request URL
		 * @return URL
		 */
		public String getUrl() {
			return mUrl;
		}

		/**
		 * Set the HTTP method to use
		 * @param method HTTP method
		 */
		public void setHttpMethod(HttpMethod method) {
			mMethod = method;
		}

		/**
		 * @return HTTP method used
		 */
		public HttpMethod getHttpMethod() {
			return mMethod;
		}

		/**
		 * @return a copy of the parameters
		 */
		public List<NameValuePair> getParams() {
			// A copy is returned, so callers cannot change the task's parameters through it.
			return new ArrayList<NameValuePair>(mParams);
		}

		/**
		 * Set the parameters
		 * @param params
		 */
		public void setParams(List<NameValuePair> params) {
			mParams = new ArrayList<NameValuePair>(params);
		}

		/**
		 * Add a parameter to the task
		 * @param key parameter key
		 * @param value parameter value
		 */
		public void addParam(String key, String value) {
			mParams.add(new BasicNameValuePair(key, value));
		}

		/**
		 * @return a copy of the headers
		 */
		public List<NameValuePair> getHeaders() {
			return new ArrayList<NameValuePair>(mHeaders);
		}

		/**
		 * Set the headers
		 * @param headers
		 */
		public void setHeaders(List<NameValuePair> headers) {
			mHeaders = new ArrayList<NameValuePair>(headers);
		}

		/**
		 * Called when the HTTP response has been received by the task, in the web service thread
		 * @param resp HTTP response
		 */
		void onResponse(HttpClient http, HttpResponse resp) {
			// Subclasses must call super first so cookies are saved before the body is consumed.
			if (doesSaveCookies())
				WebService.getInstance().saveCookies(resp);
		}

		/**
		 * Called when the task has completed, and the response has been parsed (if applicable)
		 */
		public abstract void onComplete();
		
		public abstract void onError(Exception exception, String response);

		/**
		 * Keeps a failure to read or parse the response, which onError then gets on the UI thread
		 * instead of onComplete.
		 */
		void fail(Exception exception, String response) {
			mResponseError = exception;
			mResponseErrorString = response;
		}

		Exception mResponseError;
		String mResponseErrorString;
	}

	/**
	 *  Web service task that requests a JSON object
	 */
	public static abstract class JSONTask extends Task {

		public JSONTask(String url, List<NameValuePair> params, List<NameValuePair> headers) {
			super(url, params, headers);
		}

		@Override
		void onResponse(HttpClient http, HttpResponse resp) {
			super.onResponse(http, resp);
			String responseString = null;
			try {
				responseString = convertResponseToString(resp);
				Log.d(TAG, responseString);
				mResponse = new JSONObject(responseString);
			} catch (IOException e) {
				fail(e, responseString);
			} catch (JSONException e) {
				// maybe it's an array?
				try {
					// A top-level JSON array is wrapped as {"array": [...]}, so onComplete always
					// receives a JSONObject.
					JSONArray array = new JSONArray(responseString);
					JSONObject object = new JSONObject();
					object.put("array", array);
					mResponse = object;
				} catch (JSONException e2) {
					fail(e, responseString);
				}
			}
		}

		public void onComplete() {
			try {
				onComplete(mResponse);
			} catch (JSONException e) {
				// A JSONException thrown by the subclass is only logged and is not passed to
				// onError.
				Log.e(TAG, "Could not onComplete", e);
			}
		}

		public abstract void onComplete(JSONObject response) throws JSONException;

		JSONObject mResponse;
	}

	/**
	 * Web service task that parses the received XML document
	 */
	public static abstract class XMLTask extends Task {

		public XMLTask(String url, List<NameValuePair> params, List<NameValuePair> headers) {
			super(url, params, headers);
		}

		// Document builder factory for the entire app
		private static DocumentBuilderFactory sDocumentBuilderFactory;
		private static DocumentBuilder sDocumentBuilder;

		private static DocumentBuilderFactory getDocumentBuilderFactory() {
			if (sDocumentBuilderFactory == null) {
				sDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
				sDocumentBuilderFactory.setValidating(false);
				sDocumentBuilderFactory.setIgnoringComments(true);
				// Namespace awareness lets callers look up elements by namespace URI in the parsed
				// Document.
				sDocumentBuilderFactory.setNamespaceAware(true);
				// Do not resolve external entities from the received documents
				try {
					sDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					sDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
			}

			return sDocumentBuilderFactory;
		}

		private static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
			if (sDocumentBuilder == null) {
				sDocumentBuilder = getDocumentBuilderFactory().newDocumentBuilder();
			}

			return sDocumentBuilder;
		}

		@Override
		void onResponse(HttpClient http, HttpResponse resp) {
			super.onResponse(http, resp);
			String responseString = null;
			try {
				responseString = convertResponseToString(resp);
				StringReader reader = new StringReader(responseString);
				InputSource source = new InputSource(reader);

				// The builder is created once and shared by every XML request.
				mResponse = getDocumentBuilder().parse(source);
			} catch (IOException e) {
				fail(e, responseString);
			} catch (SAXException e) {
				fail(e, responseString);
			} catch (ParserConfigurationException e) {
				fail(e, responseString);
			}
		}

		public void onComplete() {
			onComplete(mResponse);
		}

		public abstract void onComplete(Document response);

		Document mResponse;
	}

	/**
	 * Lines are rebuilt with "\n", so line endings are normalised and a trailing newline is always
	 * added. For example, "a\r\nb" becomes "a\nb\n", and an empty body gives "".
	 */
	protected static String convertResponseToString(HttpResponse resp) throws IOException {
		HttpEntity entity = resp.getEntity();
		InputStream instream = entity.getContent();
		// The reader has no charset argument, so the platform default charset is used to decode
		// the body.
		BufferedReader reader = new BufferedReader(new InputStreamReader(instream), 2048);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				instream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	private SharedPreferences getPreferences() {
		Context context = Application.getContext();
		// This is null when the Application has no context yet, and callers must handle that.
		return context == null ? null : context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Saving and reading the cookie are synchronized on the singleton.
	 */
	private synchronized void saveCookies(HttpResponse resp) {
		Header[] headers = resp.getHeaders("Set-Cookie");
		// Make sure we don't replace the previous cookies
		if (headers.length == 0)
			return;
		
		// Assume we have one cookie
		String cookie = headers[0].getValue();
		// An empty or missing value leaves the previously stored cookie unchanged.
		if (cookie == null || cookie.length() == 0)
			return;

		Log.d(TAG, "Saving cookie");
		
		SharedPreferences preferences = getPreferences();
		if (preferences == null)
			Log.e(TAG, "Could not save cookies");
		else {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREFERENCE_COOKIE, cookie);
			// commit writes synchronously, so the cookie is stored before the next request reads
			// it.
			editor.commit();
		}
	}
	
	/**
	 * Clear the cookies from previous connections
	 */
	public void clearCookies() {
		SharedPreferences preferences = getPreferences();
		if (preferences == null)
			Log.e(TAG, "Could not clear cookies");
		else {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove(PREFERENCE_COOKIE);
			editor.commit();
		}
	}
	
	private synchronized String getSavedCookies() {
		SharedPreferences preferences = getPreferences();
		// When nothing has been saved this returns "", and the Cookie header is still added, with
		// an empty value.
		return preferences.getString(PREFERENCE_COOKIE, "");
	}
}
