/*
 * Downloads a URL with an HTTP GET and returns the body as bytes, or posts form fields to a URL
 * and reports whether the server answered 200. Each call builds its own client through
 * createHttpClient, so no connection state is shared between calls. Errors are logged and turned
 * into a null or false result rather than thrown.
 */
package com.braridor.adblockbrowser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FNet 
{
	/*
	 * HTTP通信して結果をバイト配列で取得
	 *   url	: (I)通信先URL
	 *   不具合	: ネットワークエラー
	 *   戻り値	: バイト配列。null：なにかあった
	 */
	public static byte[] download(String url)
	{
		HttpClient httpClient = createHttpClient();
		HttpGet httpGet = new HttpGet(url);
		InputStream in = null;
		ByteArrayOutputStream baos = null;
		// Stays null until the whole body is read, so each early return yields null.
		byte[] out = null;
		byte[] work = new byte[1024];
		
		try {
			int len;
			
			// 通信
			FLog.d("FNet.download start:" + url);
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine s = response.getStatusLine();
			if(HttpURLConnection.HTTP_OK != s.getStatusCode()) {
				
				// Codes of 400 and up log as a download failure, and other non-200 codes such as
				// 301 log as a communication failure; both return null.
				if(HttpURLConnection.HTTP_BAD_REQUEST <= s.getStatusCode()) {
					FLog.d("FNet.download err:通信成功だがダウンロード失敗");
				}
				else {
					FLog.d("FNet.download err:通信失敗");
				}
				return out;
			}
			in = response.getEntity().getContent();
			
			baos = new ByteArrayOutputStream();
			while(true) {
				len = in.read(work, 0, work.length);
				// Any count below 1 ends the loop, covering the -1 that read returns at end of
				// stream.
				if(1 > len) {
					break;
				}
				baos.write(work, 0, len);
			}
			
			out = baos.toByteArray();
			
			// BOMを除去
			if((out.length >= 3) && (out[0] == (byte)0xef) && (out[1] == (byte)0xbb) && (out[2] == (byte)0xbf)) {
				// EF BB BF is the UTF-8 byte order mark, so a 10-byte body that starts with it
				// becomes a 7-byte copy.
				byte[] bomDel = new byte[out.length-3];
				System.arraycopy(out, 3, bomDel, 0, bomDel.length);
				out = bomDel;
			}
			
			FLog.d("FNet.download ok");
		}
		catch(Exception ex) {
			// A failure partway through reading lands here too, and the bytes read so far are
			// discarded.
			FLog.d("FNet.download err:" + ex.getMessage());
			return null;
		}
		finally {
			try {
				if(null != baos) {
					baos.close();
				}
				if(null != in) {
					in.close();
				}
				// Aborting the request releases its connection even when the body was not read to
				// the end.
				httpGet.abort();
			}
			catch(Exception ex) {}
		}
		
		return out;
	}
	
	/*
	 * HTTP通信してpostする
	 *   cgiUrl		: (I)CGIのurl
	 *   postPairs	: (I)名前,値,名前,値,・・・
	 *   不具合		: ネットワークエラー
	 *   戻り値		: true=成功 false=失敗
	 */
	public static boolean post(String cgiUrl, String[] postPairs)
	{
		/*
		 * リクエストパラメータ指定
		 */
		int i, numPair;
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		// Elements are taken two at a time as name and value, so with five elements the fifth is
		// ignored.
		numPair = postPairs.length / 2;
		for(i = 0 ; i < numPair ; i++) {
			nvp.add(new BasicNameValuePair(postPairs[i*2+0], postPairs[i*2+1]));
		}
		
		HttpClient httpClient = createHttpClient();
		
		try {
			HttpPost httpPost = new HttpPost(cgiUrl);
			httpPost.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));
			
			FLog.d("FNet.post start:" + cgiUrl);
			// Only a 200 answer counts as success: the caller then drops what it sent.
			StatusLine s = httpClient.execute(httpPost).getStatusLine();
			if(HttpURLConnection.HTTP_OK != s.getStatusCode()) {
				FLog.d("FNet.post err:" + s);
				return false;
			}
			FLog.d("FNet.post ok");
		}
		catch(Exception ex) {
			FLog.d("FNet.post err:" + ex.getMessage());
			return false;
		}
		finally {
			// Closes the connection, whose response is not read.
			httpClient.getConnectionManager().shutdown();
		}
		
		return true;
	}
	
	/*
	 * 通信の準備
	 *   戻り値		: HttpClient
	 */
	private static HttpClient createHttpClient()
	{
		// Both timeouts are in milliseconds: 5 seconds to connect and 8 seconds waiting for data.
		HttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        // 接続のタイムアウト
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        // データ取得のタイムアウト
        HttpConnectionParams.setSoTimeout(params, 8000);
		return httpClient;
	}
}
