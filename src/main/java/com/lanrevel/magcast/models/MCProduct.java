/*
 * Models one magazine issue: it fills its fields from server JSON, works out a status code and
 * price label, loads the cover from a private file cache or over HTTP, and downloads, unzips and
 * deletes the issue's content in a per-product folder on external storage. download or
 * downloadForFree asks the server for a zip URL on a new thread, then downloadIssueWithContentUrl
 * fetches and unpacks it with resume support. That thread writes downloading, downloaded and
 * fileSize while the UI reads them, and each change is broadcast with the product id. A preference
 * flag kept while a download is pending lets the constructor restart it.
 */
package com.lanrevel.magcast.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solnerix.badabebaibcebe.R;
import com.lanrevel.magcast.activities.BasePreviewActivity;
import com.lanrevel.magcast.activities.FullVersionActivity;
import com.lanrevel.magcast.activities.TextVersionActivity;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.constants.MCProductStatus;
import com.lanrevel.magcast.helpers.Decompress;
import com.lanrevel.magcast.helpers.HashingHelper;
import com.lanrevel.magcast.helpers.HttpRequestHelper;
import com.lanrevel.magcast.helpers.MCAlertDialog;
import com.lanrevel.magcast.helpers.MCAnalyticsHelper;
import com.lanrevel.magcast.helpers.MCPublisher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MCProduct extends MCBaseProduct {
		
	public static final String PRODUCT_WAS_PURCHASED = "productWasPurchased";
	
	public static final String PRODUCT_WAS_DOWNLOADED = "productWasDownloaded";
	
	public static final String PRODUCT_STATUS_UPDATED = "productStatusDidUpdate";
	
	private boolean available;
	
	private String coverPath;
		
	private int published;
	
	private boolean purchased;
	
	private Date date;
	
	private boolean free;
	
	
	/**
	 * Set true before the worker thread starts and false when it ends, on success or failure;
	 * getStatus gives it top priority.
	 */
	private boolean downloading;
	
	private boolean cancelCoverDownload;	
	
	/**
	 * Bytes of archive.zip on disk so far, counting any bytes kept from an earlier run.
	 */
	private long downloaded;
	
	/**
	 * Expected total archive size, set once the response headers arrive.
	 */
	private long fileSize;
	
	private String formattedDate;
	
	private int displayType;
	
	/**
	 * Always 0 or 1; view falls back to it when displayType is 2.
	 */
	private int defaultDisplayType;
	
	private boolean invisible;
	
	private String issueNo;
	
	private boolean needUpdate;
	
	private boolean special;
	
	private boolean subscribersOnly;
	
	private String summary;
	
	private String videoHtml;
	
	private String errorString;
	
	private String iosProductId;
		
	public MCProduct(JSONObject jsonObject, Context context) {
		super(jsonObject, context);
		
		// restoreDownload must run after updateProduct, because the download key and destination
		// folder are built from issueNo and productId.
		updateProduct(jsonObject);
		restoreDownload();
	}
			
	/**
	 * Each key is read in its own try block, so a missing or mistyped key leaves that field at its
	 * previous value and a partial JSON object refreshes only what it contains.
	 */
	public boolean updateProduct(JSONObject jsonObject) {
		
		try {
			this.productId = jsonObject.getString("androidProductId");
		} catch (JSONException e) {}
		
		// An empty id is replaced by a placeholder, so getDestinationPath still gets a non-empty
		// folder segment instead of a doubled slash.
		if (this.productId.length() == 0) {this.productId = "falseproductid";}
		
		
		try {
			this.iosProductId = jsonObject.getString("productID");
		} catch (JSONException e) {}
		
		try {
			available = jsonObject.getBoolean("available");	
		} catch (JSONException e) {}		
							
		
		// display types: 0 = full, 1 = text, 2 = all
		try {
			String displayType = jsonObject.getString("iPhoneDefaultDisplayType");
			// Any value other than "text", "all" included, maps to full, so the default is only
			// ever 0 or 1.
			if (displayType.equals("text")) {
				this.defaultDisplayType = 1;
			} else {
				this.defaultDisplayType = 0;
			}
			
		} catch (JSONException e) {}
		
		
		try {
			String displayType = jsonObject.getString("displayType");
			if (displayType.equals("text")) {
				this.displayType = 1;
			} else if (displayType.equals("all")) {
				this.displayType = 2;
			} else {
				this.displayType = 0;
			}
			
		} catch (JSONException e) {}
		
		
		
		try {
			coverPath = jsonObject.getString("coverPath");				
		} catch (JSONException e) {}
		
		
		try {
			published = jsonObject.getInt("published");
		} catch (JSONException e) {}
		
		try {
			purchased = jsonObject.getBoolean("purchased");
		} catch (JSONException e) {}
		
		try {
			coverPath = jsonObject.getString("coverPath");
		} catch (JSONException e) {}
		
		String dateString = null;
		try {
			dateString = jsonObject.getString("date");
		} catch (JSONException e) {}		
		
		if (dateString != null) {
			try {
				// Parsed in the device locale, so month and zone names in the string must match
				// it; on a parse failure date keeps its earlier value and, if that is non-null,
				// formattedDate is rebuilt from it.
				this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).parse(dateString);
			} catch (ParseException e) {}
			
			if (this.date != null) {
				this.formattedDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(this.date);
			}
		}
		
		
		try {
			this.free = jsonObject.getBoolean("isFree");
		} catch (JSONException e) {}
		
		try {
			this.invisible = jsonObject.getBoolean("isInvisible");
		} catch (JSONException e) {}
		
		try {
			this.issueNo = jsonObject.getString("issueNo");
		} catch (JSONException e) {}
		
		try {
			this.special = jsonObject.getBoolean("isSpecial");
		} catch (JSONException e) {}
		
		try {
			this.subscribersOnly = jsonObject.getBoolean("isSubscribersOnly");
		} catch (JSONException e) {}
		
		
		try {
			this.summary = jsonObject.getString("summary");
		} catch (JSONException e) {}
		
		
		
		try {
			this.videoHtml = jsonObject.getString("videoHtml");
		} catch (JSONException e) {}
		
				
		return false;
	}
		
	public boolean isAvailable() {
		return available;
	}
	
	public String getCoverPath() {
		return coverPath;
	}
	
	public int getDefaultDisplayType() {
		return defaultDisplayType;
	}
	
	public int getDisplayType() {
		return displayType;
	}
	
	public Date getDate() {
		return date;
	}
	
	public boolean isDownloading() {
		return downloading;
	}

	public long getDownloaded() {
		return downloaded;
	}

	public long getFileSize() {
		return fileSize;
	}
		
	public String getFormattedDate() {
		return formattedDate;
	}
	
	public boolean isFree() {
		return free;
	}
	
	public String getIosProductId() {
		return iosProductId;
	}
	
	public String getIssueNo() {
		return issueNo;
	}
	
	@Override
	public String getName() {
		return "Mag Issue " + this.getIssueNo();
	}
	
	public boolean isNeedUpdate() {
		return needUpdate;
	}
	
	public int getPublished() {
		return published;
	}
	
	public boolean isPurchased() {
		return purchased;
	}
	
	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
	
	public boolean isInvisible() {
		return invisible;
	}
	
	public boolean isSpecial() {
		return special;
	}
	
	public boolean isSubscribersOnly() {
		return subscribersOnly;
	}
	
	public String getSummary() {
		return summary;
	}

	// status: 0 = not ready, 1 = downloading, 2 = downloaded, 3 = ready, 4 = purchasing
	public int getStatus() {
		// Later checks override earlier ones, so the order is downloading, then purchasing, then
		// downloaded, then purchased or free, else 0; a free issue already unpacked returns 2, and
		// the same issue mid-download returns 1.
		int status;
		
		if (purchased || free) {
			status = 3;
		} else {
			status = 0;
		}
		
		if (purchased || free) {
			status = 3;
		}
		
		if (downloading) {
			status = 1;			
		} else if (isPurchasing()) {
			status = 4;
		} else if (isDownloaded()) {
			status = 2;
		};
		
		return status;
	}
	
	@Override
	public String getPrice() {
		
		// Labels are tried in order: subscribers-only, special, needing update, free, then any
		// owned status (1, 2 or 3); otherwise the base class price stands, so a purchased ordinary
		// issue shows the purchased string instead of its price.
		String price = super.getPrice();
		
		if (isSubscribersOnly()) {
			price = context.getString(R.string.subscribers_only);
		} else if (isSpecial()) {
			price = context.getString(R.string.special_issue); 
		} else if (needUpdate) {
			price = context.getString(R.string.update);
		} else if (isFree() || 
				getStatus() == 3 || 
				getStatus() == 1 || 
				getStatus() == 2) {
			if (isFree()) {
				price = context.getString(R.string.free);
			} else if (getStatus() == 3 || 
					getStatus() == 1 || 
					getStatus() == 2) {
				price = context.getString(R.string.purchased);
			} else {
				price = "";
			}
		}		
		return price;
	}
	
	public String getVideoHtml() {
		return videoHtml;
	}
	
	// One load at a time per product, so no loader reads the cover file while another writes it.
	public synchronized Bitmap getCoverBitmap() {
		
		// A cancel request left over from an earlier load is cleared so it cannot abort this one.
		this.cancelCoverDownload = false;
		
		Bitmap result = getCoverBitmapFromCache();
		
		// A bitmap under 10000 bytes counts as unusable, like a missing one. The server is tried
		// once here and up to three more times in the loop, four attempts at most, each after a
		// 200 ms pause; only a usable result is cached.
		if ((result == null || result.getByteCount() < 10000)) {
			result = this.downloadCoverBitmapFromServer();
			int loadCount = 0;
			
			while (result == null || result.getByteCount() < 10000) {
				
				result = this.downloadCoverBitmapFromServer();
				loadCount += 1;
				
				if (loadCount >= 3) {
					break;
				}
			}
			
			if (result == null || result.getByteCount() < 10000) {
				result = null;
			} else {
				this.saveCoverBitmapInCache(result);
			}			
		}		
			
		return result;
	}	

	/**
	 * Reads issue<issueNo>.png from app-private storage; a missing file or read error gives null,
	 * which sends getCoverBitmap to the server.
	 */
	private Bitmap getCoverBitmapFromCache() {
		Bitmap result = null;
		try {
			String fileName = this.getIssueCoverPath();
			InputStream is = context.openFileInput(fileName);
			result = BitmapFactory.decodeStream(is);
			is.close();
		} catch (FileNotFoundException e) {			
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
		return result;
	}
		
	/**
	 * Any URL or network failure, or data that does not decode, returns null.
	 */
	private Bitmap downloadCoverBitmapFromServer() {
		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {}
		
		Thread currentThread = Thread.currentThread();
		
		Bitmap result = null;
						
		// A cancel request is honoured once: it makes this call return null and is then cleared,
		// so later attempts in the retry loop run again.
		if (this.cancelCoverDownload || currentThread.isInterrupted()) {
			this.cancelCoverDownload = false;
			return null;
		}
		
		try {
			URL url = new URL(this.getCoverPath());
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.connect();						
			InputStream is = conn.getInputStream();
			result = BitmapFactory.decodeStream(is);
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
		
	/**
	 * Writes PNG into the same private file the cache reader opens, replacing any earlier cover
	 * for this issue number.
	 */
	private void saveCoverBitmapInCache(Bitmap bitmap) {
		if (bitmap != null) {
			try {								
				FileOutputStream fos = context.openFileOutput(this.getIssueCoverPath(), Context.MODE_PRIVATE);				
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (FileNotFoundException e) {			
				e.printStackTrace();
			} catch (IOException e) {			
				e.printStackTrace();
			} 
		}
	}

	private String getIssueCoverPath() {
		return "issue" + this.getIssueNo() + ".png";
	}
	
	/**
	 * Checked only at the start of each server attempt; a transfer already reading from the
	 * network runs on.
	 */
	public void cancelCoverDownload() {
		this.cancelCoverDownload = true;
	}
	
	public void setPurchasing(boolean purchasing) {
		this.purchasing = purchasing;
		this.sendProductDidUpdateNotification();
	}
		
	/**
	 * Deletion happens only after the user confirms; removing the whole destination folder makes
	 * isDownloaded false again, and the broadcast lets listeners refresh.
	 */
	public void archive(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(context.getString(R.string.archive_alert_title));
		builder.setMessage(context.getString(R.string.archive_alert_text));
						
		builder.setPositiveButton(context.getString(R.string.archive), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						File rootFolder = new File(getDestinationPath());
						deleteRecursive(rootFolder);
						sendProductDidUpdateNotification();
												
						MCAnalyticsHelper.logEvent("Delete " + getName(), true, getContext());
					}
				});
		
		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {}
			
		});
		
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	/**
	 * Children go first because File.delete cannot remove a non-empty directory.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	            deleteRecursive(child);
	        }
	    }
	    fileOrDirectory.delete();
	}
	
	public void download() {
		// Starts only when getStatus equals neither MCProductStatusDownloading nor
		// MCProductStatusAvailable. The worker asks the products endpoint for a zip path and hands
		// it to downloadIssueWithContentUrl; any exception, a null reply or a non-success status
		// leaves needToShowErrorAlert true.
		if (this.getStatus() != MCProductStatus.MCProductStatusDownloading && this.getStatus() != MCProductStatus.MCProductStatusAvailable) {
			this.downloaded = 0;
			this.errorString = null;
			// Set on the calling thread before the worker starts, so getStatus already returns 1
			// when this broadcast is handled.
			this.downloading = true;
			this.sendProductDidUpdateNotification();
			
			Thread webThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					boolean needToShowErrorAlert = true;
					try {
						
						if(isFree()) {
							if(MCPublisher.sharedPublisher(context).isHasBranchUserCode(context)) {
								Log.i("ContentValues", "FREE ISSUE LOG" + " ~~~~~");
							    try {
							    	HttpRequestHelper.logEventWithEventCode("android_free_issue_download", context);
						        } catch (JSONException e) {
						            e.printStackTrace();
						        }
							}							
						}
						
									
						SharedPreferences appSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
						// The preference picks which server base the request goes to; without it
						// the original base is used.
						boolean isUsingNewUrl = appSharedPreferences.getBoolean("isUsingNewURL", false);
						String urlString;
						if(isUsingNewUrl){
							urlString = Constants.NEW_SERVER_PRODUCTS_URL + "/" + getProductId();
						}else{
							urlString = Constants.SERVER_PRODUCTS_URL + "/" + getProductId();
						}

						   
									JSONObject json = HttpRequestHelper.makePostRequest(urlString, null, getContext());
									
									if (json != null && json.getString("status").equals("success")) {
										JSONObject result = json.getJSONObject("result");
										String zipPath = result.getString("zipPath");									
										downloadIssueWithContentUrl(zipPath);
																				
										needToShowErrorAlert = false;
									} else if (json != null) {
										// The server's result text is kept and appended to the
										// alert on its own line.
										errorString = json.getString("result");
									}						
					} catch (Exception e) {}
					
					if (needToShowErrorAlert) {
						((Activity)getContext()).runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								
								if (isSubscribersOnly() && !isPurchased()) {
									MCAlertDialog.showErrorWithText(
											context.getString(R.string.you_should_be_active_subscriber_to_download), 
											getContext());
								} else {
									MCAlertDialog.showErrorWithText(
											context.getString(R.string.cant_get_issue_from_server) + (errorString == null ? "" : "\n" + errorString), getContext());
								}
							}
						});
					}
					
					// Reached on success and failure alike, so downloading never stays true once
					// the worker ends.
					downloading = false;
					sendProductDidUpdateNotification();
				}
			});
			webThread.start();
		}
		
	}
	
	public void downloadForFree() {
		// Unlike download, it does not check the current status, always uses the original server
		// base, puts an MD5 of a string built from issueNo and the product id in the path, and
		// shows no server error text.
		this.downloaded = 0;
		this.downloading = true;		
		this.sendProductDidUpdateNotification();
				
		Thread webThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean needToShowErrorAlert = true;
				try {
					
					String originString = "mca" + issueNo + "------" + getProductId() + "product";
					String hashString = HashingHelper.md5(originString);					
					
					String urlString = Constants.SERVER_PRODUCTS_URL + "/" + getProductId() + "/" + hashString;
					JSONObject json = HttpRequestHelper.makePostRequest(urlString, null,getContext());
					
					if (json != null && json.getString("status").equals("success")) {
						JSONObject result = json.getJSONObject("result");
						String zipPath = result.getString("zipPath");									
						downloadIssueWithContentUrl(zipPath);
																				
						needToShowErrorAlert = false;
					} 						
				} catch (Exception e) {}
				
				if (needToShowErrorAlert) {
					((Activity)getContext()).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {							
							MCAlertDialog.showErrorWithText(context.getString(R.string.cant_get_issue_from_server), getContext());
						}
					});
				}
				
				downloading = false;
				sendProductDidUpdateNotification();
			}
		});
		webThread.start();		
	}
	
	private void downloadIssueWithContentUrl(String contentUrl) throws IOException {
		// Runs on a download worker thread. The resume flag is stored before any bytes arrive, so
		// if the transfer is cut off, restoreDownload starts it again on the next construction and
		// it continues from the bytes already in archive.zip.
		SharedPreferences settings = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(this.getDownloadKey(), true);
		editor.putBoolean(PRODUCT_WAS_DOWNLOADED, true);
		editor.commit();		
		
		String archivePath = this.getDestinationPath() + "archive.zip";
		
		File archiveFile = new File(archivePath);
		
		// resume a partially downloaded archive
		if (archiveFile.exists()) {
			this.downloaded = archiveFile.length();
		}
											
		URL url = new URL(contentUrl);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestProperty("Range", "bytes=" + this.downloaded + "-");
		conn.setDoInput(true);							
		
		// A server that ignores or refuses the range (the archive may already be whole) sends it all again.
		if (this.downloaded > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
			this.downloaded = 0;
			conn.disconnect();
			conn = (HttpURLConnection)url.openConnection();
		}
		
		// getContentLength covers only this response, so the kept bytes are added: with 300000
		// bytes on disk and a 206 reply of 700000, fileSize is 1000000.
		this.fileSize = this.downloaded + conn.getContentLength();
		
		File rootFolder = new File(this.getDestinationPath());
		
		if(!rootFolder.exists()){
			rootFolder.mkdirs();
		}
				
		InputStream in = conn.getInputStream();
		BufferedInputStream bufin = new BufferedInputStream(in);
		FileOutputStream fos;
		// After a reset to 0 the file is truncated; otherwise new bytes go after the kept ones.
		if (this.downloaded == 0) {
			fos = new FileOutputStream(archivePath);
		} else {
			fos = new FileOutputStream(archivePath, true);
		}
		BufferedOutputStream bufferedOutput = new BufferedOutputStream(fos, 1024);
		int byteCount;
		byte[] buffer = new byte[1024];
		int readChunksCount = 0;
		try {
			while(true) {
				byteCount = bufin.read(buffer, 0, 1024);
				if (byteCount < 0) {
					break;
				}						
				bufferedOutput.write(buffer, 0, byteCount);
				this.downloaded += byteCount;
				readChunksCount += 1;
				
				// Broadcasting every 100 reads, at most 102400 bytes apart, avoids an update for
				// each 1024-byte chunk.
				if (readChunksCount % 100 == 0) {
					this.sendProductDidUpdateNotification();
				}
				
			}
		} finally {
			bufferedOutput.close();
			bufin.close();
		}
		
		try {		 
			Decompress d = new Decompress(archivePath, this.getDestinationPath());
			d.unzip();
			
			// archive.zip is removed only after a successful unzip, since isDownloaded treats its
			// presence as unfinished.
			archiveFile.delete();
			
			editor.remove(this.getDownloadKey());
			editor.commit();
			
			MCAnalyticsHelper.logEvent("Download " + getName(), true, getContext());
		} catch (Exception e) {
			e.printStackTrace();
			// A failed unzip leaves no archive, partial content or resume flag behind, and fails the download.
			deleteRecursive(new File(this.getDestinationPath()));
			editor.remove(this.getDownloadKey());
			editor.commit();
			// The caller's catch then leaves needToShowErrorAlert true and shows the error.
			throw e;
		}	
	}
			
	/**
	 * Restarts a download whose flag survived an interrupted transfer; download's own status check
	 * still applies.
	 */
	private void restoreDownload() {
		SharedPreferences settings = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		boolean needDownload = settings.getBoolean(this.getDownloadKey(), false);
		if (needDownload && this.getStatus() != MCProductStatus.MCProductStatusDownloading) {
			this.download();
		}
	}
	
	private String getDownloadKey() {
		return "downloadIssue" + this.issueNo;
	}	
	
	/**
	 * True only when the product folder lists at least one entry and holds no archive.zip; a
	 * missing or empty folder, or one still holding the archive, counts as not downloaded.
	 */
	public boolean isDownloaded() {
		File rootFolder = new File(getDestinationPath());
		File[] rootList = rootFolder.listFiles();
		
		File archiveFile = new File(getDestinationPath() + "archive.zip");
		
		return !(rootList == null || rootList.length == 0 || archiveFile.exists());
	}	
	
	/**
	 * The trailing slash matters because callers append archive.zip directly; with no context the
	 * empty string is returned.
	 */
	public String getDestinationPath() {
		if (context != null) {
			return context.getExternalFilesDir(null).getAbsolutePath() + "/magcastappFiles/" + this.getProductId() + "/";
		} else {
			return "";
		}
	}
			
	@Override
	public void sendProductDidUpdateNotification() {
		Intent intent = new Intent(PRODUCT_STATUS_UPDATED);
		intent.putExtra("productId", this.getProductId());
		
		broadCastManager.sendBroadcast(intent);
	}
	
	/**
	 * A choice saved per issue under getDisplayTypeKey wins over the product's setting, and
	 * displayType 2 falls back to defaultDisplayType: displayType 2 with a text default and
	 * nothing saved opens the text version, and once the full version is opened 0 is saved and
	 * later views open it.
	 */
	public void view(Activity activity) {
		
		SharedPreferences settings = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		
		int productDisplayType = 0;
		
		if (this.displayType == 0) {
			productDisplayType = 0;
		} else if (this.displayType == 1) {
			productDisplayType = 1;
		} else if (this.displayType == 2) {
			productDisplayType = this.defaultDisplayType;
		}
				
		int viewType = settings.getInt(this.getDisplayTypeKey(), productDisplayType); 
		if (viewType == 0) {
			this.viewFullVersion(activity);	
		} else {
			this.viewTextVersion(activity);
		}
		
		MCAnalyticsHelper.logEvent("View " + getName(), true, getContext());
	}
	
	public void viewFullVersion(Activity activity) {
		Intent intent = new Intent(activity, FullVersionActivity.class);
		this.displayIntentWithType(intent, 0, activity);
	}
	
	public void viewTextVersion(Activity activity) {
		Intent intent = new Intent(activity, TextVersionActivity.class);
		this.displayIntentWithType(intent, 1, activity);
	}

	/**
	 * Saves the opened type as this issue's choice, so view reopens the same version, and passes
	 * issueNo as the only extra.
	 */
	private void displayIntentWithType(Intent intent, int type, Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(this.getDisplayTypeKey(), type);
		editor.commit();
		
		Bundle extras = new Bundle();
		extras.putString("issueNo", issueNo);
		intent.putExtras(extras);
		activity.startActivityForResult(intent, BasePreviewActivity.REQUEST_CODE);
	}
	
	public String getDisplayTypeKey() {
		return "issue" + issueNo + "DisplayType";
	}
	
	@Override
	public String savePlayStorePurchaseUrl() {
		return Constants.SERVER_PRODUCTS_URL + "/android_purchase";
	}
	
	@Override
	public void succesfullPurchase() {
		
		// download starts only when a purchase was in progress, and before purchasing is cleared
		// and purchased set; a purchase reported while purchasing is false only updates flags and
		// broadcasts. PRODUCT_WAS_PURCHASED is stored with apply, which writes in the background,
		// then broadcast with the product id ahead of the status update.
		if (this.purchasing) {
			this.download();
		}		
		
		this.purchased = true;
		this.purchasing = false;
		
		SharedPreferences settings = this.context.getSharedPreferences("MyPreferences", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PRODUCT_WAS_PURCHASED, true);								
		editor.apply();

		Intent purchasedIntent = new Intent(PRODUCT_WAS_PURCHASED);
		purchasedIntent.putExtra("productId", this.getProductId());
		broadCastManager.sendBroadcast(purchasedIntent);
		
		this.sendProductDidUpdateNotification();						
	}
	
	@Override
	public void failedToPurchase() {
		this.purchasing = false;
		this.sendProductDidUpdateNotification();
	}
	
	
	@Override
	public String getProductType() {
		// Billing product type for a one-off purchase, where subscriptions use subs.
		return "inapp";
	}
}
