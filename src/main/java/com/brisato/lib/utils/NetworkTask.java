/*
 * Runs one HTTP POST of string form parameters to a URL on whatever thread executes it, records
 * the status and response body, and reports to a TaskListener before and after the request. run
 * drives the sequence. It checks for a stop request, marks the task running with state 11 and
 * notifies. It then calls performRequest and notifies again with state 0 or -1. requestStop
 * detaches the listener so later notifications are dropped. The task can be flattened to a Bundle
 * and rebuilt, or copied, and two tasks are equal when their taskId and token match.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.os.SystemClock;

import com.brisato.lib.controller.GlobalLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NetworkTask implements Runnable {
	/**
	 * Carried over by the copy constructor and shown by toString, but not stored in the Bundle.
	 */
	public Object attachment;// 附加信息

	// 任务ID
	public int taskId = -1;
	/**
	 * Must be true for notifyListener to call back; run sets it and leaves it true after
	 * finishing.
	 */
	public boolean running = false;

	// 0 : success
	// -1 : failed

	// ----- 10: waiting ----
	// 11: running
	public int state = 10;

	// 任务标识 （区分不同任务）
	public String token = null;
	/**
	 * A null url makes run report state -1 without making any request.
	 */
	public String url;
	// 验证信息
	public String verify = null;

	// 是否接着排队
	public boolean continueQueue = false;

	// 判断是否已经请求停止
	public boolean stopRequested = false;

	// HTTP 状态码，或 900~903 表示连接异常
	private int webStatus = -1;
	/**
	 * Carried by the Bundle, the copy constructor and toString; performRequest does not send it.
	 */
	private String jsonStr;

	/**
	 * Response body, kept only after a 200 response and cleared to null on any other outcome.
	 */
	private String webContent;

	/**
	 * String keys mapped to String values, sent as form fields; the Bundle form does not include
	 * them.
	 */
	private Map params = new HashMap();

	/**
	 * Cleared by requestStop, and not copied by the copy constructor or the Bundle.
	 */
	protected TaskListener listener;

	// 构造函数
	public NetworkTask(final Bundle bundle) {
		super();
		// Reads the keys written by getBundle, while params, attachment and listener are not
		// restored. A missing "state" key reads as 0, the success code; task_id and web_status
		// default to -1.
		this.url = bundle.getString("url");
		this.jsonStr = bundle.getString("json_str");
		this.webContent = bundle.getString("web_content");
		this.token = bundle.getString("token");
		this.state = bundle.getInt("state");
		this.verify = bundle.getString("verify");
		this.taskId = bundle.getInt("task_id", -1);
		this.webStatus = bundle.getInt("web_status", -1);
		this.running = bundle.getBoolean("is_run");
		this.continueQueue = bundle.getBoolean("is_contin_queue");
		this.stopRequested = bundle.getBoolean("is_req_stop");
	}

	public NetworkTask(final int taskID) {
		this.taskId = taskID;
	}

	public NetworkTask(final int taskid, final String url) {
		this.taskId = taskid;
		this.url = url;
	}

	/**
	 * params are copied into a new Hashtable, so later puts on either task do not affect the
	 * other; attachment is the same object reference and the listener is not copied.
	 */
	public NetworkTask(final NetworkTask task) {
		this.taskId = task.taskId;
		this.url = task.url;

		this.jsonStr = task.jsonStr;
		if (task.params != null) {
			this.params = new Hashtable();
			if (task.params != null && task.params.size() > 0) {
				this.params.putAll(task.params);
			}
		}

		this.state = task.state;
		this.running = task.running;
		this.webContent = task.webContent;
		this.webStatus = task.webStatus;

		this.attachment = task.attachment;
		this.token = task.token;
		this.continueQueue = task.continueQueue;
		this.stopRequested = task.stopRequested;
	}

	private boolean performRequest() {
		boolean result;
		// Needs a URL, a params map and running set to true; run provides the last two before
		// calling.
		if (this.url == null || this.params == null || !this.running) {
			this.webStatus = -1;
			this.state = -1;
			return false;
		} else {
			// state starts at -1, so any exit below other than a 200 response leaves it at
			// failure.
			this.state = -1;
			this.webContent = null;
			GlobalLog.e("URL: " + this.url);
			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(this.url);
			List formParams = new ArrayList();
			Set set = this.params.keySet();
			String key;
			String val;
			// The for loop's update clause logs each key|val after that pair is added.
			for (final Iterator iterator = set.iterator(); iterator.hasNext(); GlobalLog
					.e(key + "|" + val)) {
				key = (String) iterator.next();
				val = (String) this.params.get(key);
				formParams.add(new BasicNameValuePair(key, val));
			}
			GlobalLog.e("jsonKey : " + this.params.toString());
			try {
				// If the encoding were rejected, the POST would go out without a form body.
				final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(formParams,
						"UTF-8");
				post.setEntity(formEntity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				// Both the socket read timeout and the connect timeout are 10,000 ms (10 s).
				client.getParams().setIntParameter("http.socket.timeout",
						1000 * 10);
				client.getParams().setIntParameter(
						"http.connection.timeout", 1000 * 10);

				final HttpResponse response = client.execute(post);
				final int code = response.getStatusLine().getStatusCode();
				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					// The body is read for every status so that it can be logged on errors.
					this.webContent = EntityUtils.toString(entity);
					if (this.webContent != null) {
						GlobalLog.e("res content: " + this.webContent);
					}
				}
				// Only 200, 404 and 500 are stored; any other code leaves webStatus as it was.
				if (code == HttpStatus.SC_OK) {
					this.webStatus = code;
				} else if (code == HttpStatus.SC_NOT_FOUND) {
					this.webStatus = HttpStatus.SC_NOT_FOUND;
				} else if (code == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					this.webStatus = HttpStatus.SC_INTERNAL_SERVER_ERROR;
				}
			} catch (ClientProtocolException e) {
				// Catch order matters: ConnectTimeoutException is an InterruptedIOException, and
				// all three are IOExceptions, so the narrower types must come first to yield 901
				// and 902.
				this.webStatus = 900;
			} catch (ConnectTimeoutException e) {
				this.webStatus = 901;
			} catch (InterruptedIOException e) {
				this.webStatus = 902;
			} catch (IOException e) {
				this.webStatus = 903;
			} catch (Exception e) {
				this.webStatus = -1;
			}
			// A new client is made for each request, so its connections are shut down here.
			client.getConnectionManager().shutdown();
			GlobalLog.e("server connect error" + this.webStatus);
			// On failure the body is dropped, so getWebContent returns null.
			if (this.webStatus != HttpStatus.SC_OK) {
				if (this.webContent != null) {
					GlobalLog.e("Network Error: " + this.webContent);
				}
				this.webContent = null;
				this.state = -1;
				result = false;
			} else {
				this.state = 0;
				result = true;
			}
			return result;
		}

	}

	public void setListener(final TaskListener taskListener) {
		this.listener = taskListener;
	}

	/**
	 * Does not interrupt a request in progress. It only suppresses the final callback, since
	 * listener is null and running false, and makes a later run return at once.
	 */
	public void requestStop() {
		GlobalLog.e("Network Task REQ STOP");
		this.listener = null;
		this.running = false;
		this.stopRequested = true;
	}

	/**
	 * Calls back only while running is true and a listener is set, which is why run sets running
	 * briefly around the null-url notification.
	 */
	protected void notifyListener() {
		GlobalLog.e("send message: " + this.taskId + " state: " + this.state);
		if (this.running && this.listener != null) {
			this.listener.onTaskStateChanged(this);
		}
	}

	/**
	 * 获得报文字符串
	 */
	public final String getWebContent() {
		return this.webContent;
	}

	/**
	 * A null value is stored as "", so the form field is sent empty.
	 */
	public final void putParam(final String key, String val) {
		if (this.params == null) {
			this.params = new Hashtable();
		}
		if (val == null) {
			val = "";
		}
		this.params.put(key, val);
	}

	/**
	 * Only taskId and token are compared, matching hashCode, so tasks with different URLs or
	 * params can still be equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean result = true;
		if (this == obj) {
			result = true;
			return result;
		} else if (obj == null) {
			result = false;
			return result;
		} else if (this.getClass() != obj.getClass()) {
			result = false;
			return result;
		}
		final NetworkTask other = (NetworkTask) obj;
		if (this.taskId != other.taskId) {
			result = false;
			return result;
		}
		if (this.token == null) {
			if (other.token != null) {
				result = false;
				return result;
			}
		} else if (!this.token.equals(other.token)) {
			result = false;
			return result;
		}
		return result;
	}

	/**
	 * Writes every field the Bundle constructor reads, so a round trip keeps them, while params,
	 * attachment and listener are lost.
	 */
	public Bundle getBundle() {
		final Bundle bundle = new Bundle();
		bundle.putString("url", this.url);
		bundle.putString("json_str", this.jsonStr);
		bundle.putString("web_content", this.webContent);
		bundle.putString("token", this.token);
		bundle.putInt("state", this.state);
		bundle.putString("verify", this.verify);
		bundle.putInt("task_id", this.taskId);
		bundle.putInt("web_status", this.webStatus);
		bundle.putBoolean("is_run", this.running);
		bundle.putBoolean("is_contin_queue", this.continueQueue);
		bundle.putBoolean("is_req_stop", this.stopRequested);
		return bundle;
	}

	/**
	 * Example: taskId 5 with a null token gives 31 + 5 = 36, then 31 × 36 + 0 = 1116.
	 */
	@Override
	public int hashCode() {
		int result = 31 + this.taskId;
		result = 31 * result + (this.token == null ? 0 : this.token.hashCode());
		return result;
	}

	/**
	 * Returns false after requestStop even if running were still true.
	 */
	public final boolean isRunning() {
		return this.running && !this.stopRequested;
	}

	@Override
	public void run() {
		// A stopped task returns without changing its state or notifying.
		if (this.stopRequested) {
			GlobalLog.w("HAS REQ STOP");
			return;
		}
		// Reports failure once with state -1; running is set only so notifyListener passes its
		// check, then reset.
		if (this.url == null) {
			this.state = -1;
			this.running = true;
			this.notifyListener();
			this.running = false;
			return;
		}
		this.running = true;
		// The state 11 notification goes out before the request starts.
		this.state = 11;
		this.notifyListener();
		// performRequest treats null params as failure, so an empty map is supplied.
		if (this.params == null) {
			this.params = new HashMap();
		}

		// uptimeMillis is monotonic, so the measured time is not affected by wall-clock changes.
		final long start = SystemClock.uptimeMillis();
		// Its boolean result is unused; listeners read state (0 or -1) instead.
		this.performRequest();
		final long elapsedMillis = SystemClock.uptimeMillis() - start;

		GlobalLog.d("EXE TIME: " + elapsedMillis + " STATUS: " + this.webStatus);
		GlobalLog.i("WEB RES: " + this.getWebContent());
		// The second callback carries the final state, and running stays true afterwards.
		this.notifyListener();
	}

	/**
	 * Returns null for an unknown key or when no params exist.
	 */
	public final String getParam(final String key) {
		if (this.params == null) {
			return null;
		}
		return (String) this.params.get(key);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("NetworkTask [");
		sb.append("mWebStatus=");
		sb.append(this.webStatus);
		sb.append(", taskId=");
		sb.append(this.taskId);
		sb.append(", isRun=");
		sb.append(this.running);
		sb.append(" url=");
		sb.append(this.url);
		sb.append(", verify=");
		sb.append(this.verify);
		sb.append(", jsonStr=");
		sb.append(this.jsonStr);
		sb.append(", attach=");
		sb.append(this.attachment);
		sb.append(", webContent=");
		sb.append(this.webContent);
		sb.append(", state=");
		sb.append(this.state);
		sb.append(", token=");
		sb.append(this.token);
		sb.append(", jsonKey=");
		sb.append(this.params);
		sb.append("]");
		return sb.toString();
	}
}
