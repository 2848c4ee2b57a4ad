/*
 * Shows a grey "Loading..." placeholder and then a photo, either a Bitmap handed in or an image
 * fetched from a URL on a background ImageDownLoadThread. Each URL overload of CF_drawPhoto
 * switches to the loading layout, clears the old image, records imgPath and starts a thread. The
 * thread tries the connection up to three times, turns the stream into bytes with GooslDec,
 * decodes them and scales them to this view's size, then posts the result to image_handler.
 * handleMessage draws the bitmap only if its path still matches imgPath, fades the loading text
 * out and the photo in, and notifies the completion listener. Failure messages are matched against
 * uniqueKey.
 */
package info.plus.dental.control;

import DraneRia.Crypt.GooslDec;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import info.plus.dental.CommonFunction;
import info.plus.dental.DeprecateFunctions;
import info.plus.dental.R;
import info.plus.dental.WeakReferenceHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implements WeakReferenceHandler.ObjectHandlerMessage so that the handler built around this view
 * in each constructor can pass download results to handleMessage.
 */
public class CustomPhotoDownLoadView extends FrameLayout implements WeakReferenceHandler.ObjectHandlerMessage
{
	/**
	 * Values of Message.what posted by ImageDownLoadThread: 0 reports a failed download, and 1
	 * carries a decoded bitmap in obj.
	 */
	private final static int HANDLERJOB_ERROR_MESSAGE = 0;
	private final static int HANDLERJOB_DRAW_IMAGE = 1;
	
	ImageView imageView_photo;
	SlideTextView slideTextView;
	Context context;
	/**
	 * URL of the latest request. handleMessage drops any bitmap whose "path" differs from it, and
	 * CF_drawPhoto(Bitmap) sets it to an empty string.
	 */
	String imgPath; // for reuse imageview
	int photoWidth;
	int photoHeight;
	/**
	 * Key of the current request, -1 when none was given. A failure message with a different
	 * non-negative key is ignored.
	 */
	int uniqueKey;
	WeakReferenceHandler image_handler;
	/** 自定義事件：onDrawPhotoCompletedEvent() **/
	private OnDrawPhotoCompletedEventListener onDrawPhotoCompletedEventListener;

	/**
	 * Both constructors set the same starting state: no fixed photo size, uniqueKey -1, a handler
	 * for this view, and then the child views.
	 */
	public CustomPhotoDownLoadView(Context context)
	{
		super(context);
		
		this.context = context;
		this.photoWidth = this.photoHeight = 0;
		this.uniqueKey = -1;
		image_handler = new WeakReferenceHandler(this);
		setUIControl();
	}
	
	public CustomPhotoDownLoadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;
		this.photoWidth = this.photoHeight = 0;
		this.uniqueKey = -1;
		image_handler = new WeakReferenceHandler(this);
		setUIControl();
	}	
	
	private void setUIControl() 
	{
		// 設置初始的背景灰色
		setBackgroundColor(Color.rgb(188, 188, 188));
		
		FrameLayout.LayoutParams tmp_lpImageLoading = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tmp_lpImageLoading.gravity = Gravity.CENTER;				
		// The loading text is centered with a 20 dip margin on every side.
		tmp_lpImageLoading.setMargins(CommonFunction.CF_convertDipToPixel(context, 20), CommonFunction.CF_convertDipToPixel(context, 20), CommonFunction.CF_convertDipToPixel(context, 20), CommonFunction.CF_convertDipToPixel(context, 20));
		slideTextView = new SlideTextView(context);
		slideTextView.setLayoutParams(tmp_lpImageLoading);
		slideTextView.CF_setText("Loading...");
		slideTextView.CF_setTextSize(24, TypedValue.COMPLEX_UNIT_DIP);
		slideTextView.CF_setTextColor(Color.rgb(0, 0, 0));
		slideTextView.CF_setBackgroundColor("#BCBCBC");
		
		// 設置圖片並讓圖片可以自由伸縮
		imageView_photo = new ImageView(context);
		imageView_photo.setAdjustViewBounds(false);
		imageView_photo.setScaleType(ScaleType.FIT_XY); // 讓圖片自動伸縮以填滿ImageView範圍 
		imageView_photo.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Order matters here. The FrameLayout draws later children above earlier ones, so the
		// photo covers the loading text.
		addView(slideTextView);
		addView(imageView_photo);
		
		// Starts in the loading state: photo hidden, text visible, grey background.
		CF_showPhotoLayout(false);
	}
	
	public void CF_setTextSize(int p_size, int p_type)
	{
		slideTextView.CF_setTextSize(p_size, p_type);
	}
	
	public void CF_setTextColor(int p_color)
	{
		slideTextView.CF_setTextColor(p_color);
	}
	
	public void CF_setTextBackground(String p_color)
	{
		slideTextView.CF_setBackgroundColor(p_color);
	}
	
	public void CF_drawPhoto(Bitmap p_bitmap, boolean p_flagUseAnim)
	{
		imageView_photo.clearAnimation();
		slideTextView.clearAnimation();
		imageView_photo.setImageBitmap(p_bitmap);
		// An empty imgPath means the result of any earlier URL download no longer matches in
		// handleMessage, so that result is dropped.
		imgPath = "";
		
		// With animation, the loading text fades out while the photo stays hidden. Only when that
		// fade ends is the photo shown and faded in.
		if(p_flagUseAnim)
		{	
			Animation tmp_animOut = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out);
			tmp_animOut.setAnimationListener(
				new Animation.AnimationListener() 
				{
					public void onAnimationStart(Animation animation) 
					{
		            	CF_showPhotoLayout(false);
	                }

		            public void onAnimationEnd(Animation animation) 
		            {
		            	CF_showPhotoLayout(true);
		            	imageView_photo.clearAnimation();
		        		slideTextView.clearAnimation();
		                Animation tmp_animIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		                imageView_photo.startAnimation(tmp_animIn);
	                }

	                public void onAnimationRepeat(Animation animation) 
	                {
	                }
	                
				});
			slideTextView.startAnimation(tmp_animOut);	   
		}
		else
		{
			// to show Photo layout
			CF_showPhotoLayout(true);
		}
	}
	
	/** 直接傳入圖片網址進行處理 **/
	public void CF_drawPhoto(String p_url)
	{
		// Keeps the current uniqueKey, while the thread posts key -1, so a failure of this
		// download always reaches showErrorImage through the -1 branch in handleMessage.
		CF_showPhotoLayout(false);
		// 先將上一次圖片清除
		imageView_photo.setImageBitmap(null);
		imgPath = p_url;
		
		// Each URL gets its own download; a result for an earlier URL is dropped in handleMessage.
		ImageDownLoadThread tmp_threadDownLoad = new ImageDownLoadThread(context, imgPath);
		tmp_threadDownLoad.start();
	}
	
	/**
	 * Switches between two states: the photo on a transparent background, or the loading text on
	 * the same rgb(188,188,188) grey that setUIControl sets.
	 */
	public void CF_showPhotoLayout(boolean p_flagShowPhoto)
	{
		if(p_flagShowPhoto)
		{
			// 顯示Photo的layout
			imageView_photo.setVisibility(View.VISIBLE);
			slideTextView.setVisibility(View.GONE);			
			setBackgroundColor(Color.TRANSPARENT); // 如果已有圖片，就不需要再顯示灰色背景了~
		}
		else
		{
			// 顯示Loading的layout	
			imageView_photo.setVisibility(View.GONE);
			slideTextView.setVisibility(View.VISIBLE);	
			setBackgroundColor(Color.rgb(188, 188, 188));
		}
	}
	
	/**
	 * Sets the key that handleMessage compares failure messages against. It does not change the
	 * key a running download thread will post.
	 */
	public void CF_setUniqueKey(int p_uniqueKey)
	{
		uniqueKey = p_uniqueKey;
	}
	
	/** 直接傳入圖片網址進行處理，並記錄此圖片的唯一辨識號碼 **/
	public void CF_drawPhoto(String p_url, int p_uniqueKey)
	{
		// Each URL gets its own download; a result for an earlier URL is dropped in handleMessage.
		imageView_photo.clearAnimation();
		slideTextView.clearAnimation();
		CF_showPhotoLayout(false);
		// 先將上一次圖片清除
		imageView_photo.setImageBitmap(null);
		// The key is stored before the thread starts, so a failure of this download passes the
		// equality check in handleMessage.
		uniqueKey = p_uniqueKey;
		imgPath = p_url;
		ImageDownLoadThread tmp_threadDownLoad = new ImageDownLoadThread(context, imgPath, p_uniqueKey);
		tmp_threadDownLoad.start();
	}
	
	/**
	 * Also fixes this view's size in pixels through LinearLayout.LayoutParams. It resets the photo
	 * to fill the view with FIT_XY, which undoes any earlier CF_setPhotoScaleType or
	 * CF_setPhotoLayoutParams call. The thread gets key -1.
	 */
	public void CF_drawPhoto(String p_url, int p_photoWidth, int p_photoHeight)
	{
		CF_showPhotoLayout(false);
		// 先將上一次圖片清除
		imageView_photo.setImageBitmap(null);
		imgPath = p_url;		
		photoWidth = p_photoWidth;
		photoHeight = p_photoHeight;
		// 初始化所要顯示的寬度與高度	
		setLayoutParams(new LinearLayout.LayoutParams(photoWidth, photoHeight));
		// 重新調整所顯示圖片寬與高的比例為「縮放至符合版面」的模式
		imageView_photo.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));	
		imageView_photo.setScaleType(ScaleType.FIT_XY); // 讓圖片自動伸縮以填滿ImageView範圍 
		
		ImageDownLoadThread tmp_threadDownLoad = new ImageDownLoadThread(context, imgPath);
		tmp_threadDownLoad.start();
	}
	
	/**
	 * Same as the three-argument form, except that the thread posts p_uniqueKey. The uniqueKey
	 * field is left as it was, so failure messages are matched against the key set earlier through
	 * CF_setUniqueKey or CF_drawPhoto(String, int).
	 */
	public void CF_drawPhoto(String p_url, int p_photoWidth, int p_photoHeight, int p_uniqueKey)
	{
		CF_showPhotoLayout(false);
		// 先將上一次圖片清除
		imageView_photo.setImageBitmap(null);
		imgPath = p_url;		
		photoWidth = p_photoWidth;
		photoHeight = p_photoHeight;
		// 初始化所要顯示的寬度與高度	
		setLayoutParams(new LinearLayout.LayoutParams(photoWidth, photoHeight));
		// 重新調整所顯示圖片寬與高的比例為「縮放至符合版面」的模式
		imageView_photo.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));	
		imageView_photo.setScaleType(ScaleType.FIT_XY); // 讓圖片自動伸縮以填滿ImageView範圍 
		
		ImageDownLoadThread tmp_threadDownLoad = new ImageDownLoadThread(context, imgPath, p_uniqueKey);
		tmp_threadDownLoad.start();
	}
	
	/**
	 * Controls how the image should be resized or moved to match the size of the ImageView. 
	 **/
	public void CF_setPhotoScaleType(ScaleType p_scaleType)
	{
		imageView_photo.setScaleType(p_scaleType);
	}
	
	/** set PhotoView AdjustViewBounds **/
	public void CF_setPhotoAdjustViewBounds(Boolean p_flagAdjust) 
	{
		imageView_photo.setAdjustViewBounds(p_flagAdjust);
	}
	
	/** set and apply FrameLayout.LayoutParams **/
	public void CF_setPhotoLayoutParams(FrameLayout.LayoutParams p_param)
	{
		imageView_photo.setLayoutParams(p_param);
	}
	
	/** reInitial Layout and clear Bitmap **/
	public void CF_clear()
	{
		// Unlike the URL overloads, this leaves imgPath unchanged, so a download still running for
		// that path can still draw its result.
		CF_showPhotoLayout(false);
		// 先將上一次圖片清除
		imageView_photo.setImageBitmap(null);				
	}
	
	public void CF_recycle()
	{
	}
	
	/** 設定圖片的透明度 **/
	public void CF_setImageAlpha(int p_alpha)
	{
		DeprecateFunctions.CF_setImageAlpha(imageView_photo, p_alpha);
	}
	
	/**註冊自定義事件：OnDrawPhotoCompletedEventListener**/
	public void CE_OnDrawPhotoCompletedEventListener(OnDrawPhotoCompletedEventListener p_listener)
	{
		// Only one listener is kept: a new call replaces the previous one, and null removes it.
		onDrawPhotoCompletedEventListener = p_listener;
	}
		
	/** 錯誤圖片 **/
	private void showErrorImage()
	{
	}
	
	/** 取得目前圖片的路徑  **/
	public String CF_getImagePath()
	{
		// Returns the URL of the last URL request, an empty string after CF_drawPhoto(Bitmap), or
		// null if neither has been called.
		return imgPath;
	}
	
	/** 取得目前的圖片  **/
	public Bitmap CF_getPhotoBitmap()
	{
		// Stays null when no drawable is set or when the drawable is not a BitmapDrawable.
		Bitmap result = null;
		if(imageView_photo.getDrawable() != null)
		{
			Drawable tmp_drawable = imageView_photo.getDrawable();
			if(tmp_drawable instanceof BitmapDrawable)
			{
				Bitmap tmp_bitmap = ((BitmapDrawable)tmp_drawable).getBitmap();
				if(tmp_bitmap != null)
				{
					result = tmp_bitmap;
				}
			}			
		}
		return result;
	}
			
	/** handleMessage **/
	public void handleMessage(Message p_message)
	{
		// Handles each message posted by ImageDownLoadThread, where arg1 holds the thread's key
		// (-1 when the request had none). Any NullPointerException raised while handling is
		// caught, and the message is then ignored.
		try 
		{
			switch (p_message.what) 
			{
				// Example: with uniqueKey 7, a failure with arg1 5 shows nothing, while arg1 7 or
				// arg1 -1 calls showErrorImage.
				case HANDLERJOB_ERROR_MESSAGE:
				{
					// 這邊表示丟進來的id是預設的-1(不用偷看id)，直接顯示錯誤代表沒有照片網址
					if(p_message.arg1 == -1)
					{
						showErrorImage();
					}
					else
					{
						// 因為丟進來的id不小於0且與目前的uniqueKey相等，表示應該要顯示載入失敗
						if(p_message.arg1 >= 0 && p_message.arg1 == uniqueKey)
						{
							showErrorImage();
						}
					}
				}
				break;
			
				case HANDLERJOB_DRAW_IMAGE:
				{
					// obj holds the bitmap, and the message data carries the requested URL under
					// "path", which run sets.
					Bitmap tmp_bitmap = (Bitmap)p_message.obj;
					
					// a photo of a URL that is no longer asked for is not drawn
					if(!p_message.getData().getString("path").equals(imgPath))
						break;
					
					if(tmp_bitmap != null)
					{
						// The bitmap is set while the photo is still hidden. The fade-out of the
						// loading text then reveals it, the same way as in CF_drawPhoto(Bitmap,
						// true).
						imageView_photo.setImageBitmap(tmp_bitmap);
						imageView_photo.clearAnimation();
						Animation tmp_animOut = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out);
						tmp_animOut.setAnimationListener(
							new Animation.AnimationListener() 
							{
								public void onAnimationStart(Animation animation) 
								{
					            	CF_showPhotoLayout(false);
				                }

					            public void onAnimationEnd(Animation animation) 
					            {
					            	CF_showPhotoLayout(true);
					            	imageView_photo.clearAnimation();
					        		slideTextView.clearAnimation();
					                Animation tmp_animIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
					                imageView_photo.startAnimation(tmp_animIn);
				                }

				                public void onAnimationRepeat(Animation animation) 
				                {
				                }
			                
							});
						slideTextView.startAnimation(tmp_animOut);
						
						// The listener gets the key the thread was started with (-1 for the
						// overloads without one). It is called as the fade starts, not when the
						// fade ends.
						if(onDrawPhotoCompletedEventListener != null)
						{
							onDrawPhotoCompletedEventListener.onDrawPhotoCompletedEvent(this, p_message.arg1);
						}
					}
					else
					{
						showErrorImage();
					}
				}
				break;
			}
		} 
		catch (NullPointerException e) 
		{
		}
	}

	/** 圖片下載的Thread **/
	public class ImageDownLoadThread extends Thread
	{
		/**
		 * Inner class: it posts to the enclosing view's image_handler and sizes bitmaps by that
		 * view's width and height.
		 */
		Context context;
		/**
		 * URL to fetch. It is also sent back under "path" so that handleMessage can recognise
		 * stale results.
		 */
		String strImgPath;
		int uniqueKey; // for calling id of each image when background thread is finished.
		
		public ImageDownLoadThread(Context p_context, String p_strImgPath)
		{
			context = p_context;
			strImgPath = p_strImgPath;
			uniqueKey = -1;
		}
		
		public ImageDownLoadThread(Context p_context, String p_strImgPath, int p_uniqueKey)
		{
			context = p_context;
			strImgPath = p_strImgPath;
			uniqueKey = p_uniqueKey;
		}
		
		public ImageDownLoadThread(Context p_context, String p_strImgPath, boolean p_flagThumb)
		{
			context = p_context;
			strImgPath = p_strImgPath;
			uniqueKey = -1;
		}
		
		/**
		 * When image_handler is set, each run posts one message: a draw message for a non-null
		 * bitmap, or an error message when anything was thrown.
		 */
		public void run()
		{
			Bitmap tmp_bitmap;
			boolean tmp_flagOccurException = false;
			try
			{
				tmp_bitmap = getImageBitmapFromURL(strImgPath);
				if(tmp_bitmap != null && image_handler != null)
				{
					// Both arg1 and arg2 carry the key, and handleMessage reads arg1.
					Message tmp_message = image_handler.obtainMessage(HANDLERJOB_DRAW_IMAGE, uniqueKey, uniqueKey, tmp_bitmap);
					tmp_message.getData().putString("path", strImgPath);
					image_handler.sendMessage(tmp_message);
				}			
				else
				{
					// destroy tmp_bitmap for reuse memory space
					tmp_bitmap.recycle();
				}

			} 
			catch (MalformedURLException e) 
			{
				tmp_flagOccurException = true;
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				tmp_flagOccurException = true;
			} 
			catch (SQLiteException e) 
			{
				tmp_flagOccurException = true;
				e.printStackTrace();
			}
			catch (NullPointerException e)
			{
				tmp_flagOccurException = true;
				e.printStackTrace();
			}
			catch(Exception e)
			{
				tmp_flagOccurException = true;
				e.printStackTrace();
			}
			
			// Each of the five catch blocks only logs and sets the flag, so any failure, including
			// a malformed URL, ends in one error message carrying this thread's key.
			if(tmp_flagOccurException && image_handler != null)
			{
				image_handler.sendMessage(image_handler.obtainMessage(HANDLERJOB_ERROR_MESSAGE, uniqueKey, uniqueKey, null));
			}
		}
		
		/**到Server抓取圖片並解碼，失敗時重試，三次都失敗則拋出IOException**/
		private Bitmap getImageBitmapFromURL(String p_urlPath) throws IOException 
		{
			// 連線到伺服端取得圖片
			URL url = new URL(p_urlPath); 
			// A malformed URL has already thrown from the line above, so it is never retried. One
			// GooslDec instance serves all three attempts.
			GooslDec tmp_gooslDec = new GooslDec();
			
			// 若連線到伺服端連線有問題，就嘗試再次連線
			for(int tmp_times = 0; tmp_times < 3; ++tmp_times) // Trying to connect for 3 times.
			{
				try
				{
					// Each attempt opens a fresh connection with a 10 s connect timeout and a 30 s
					// read timeout.
					URLConnection conn = url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(30000);
					conn.connect();
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
					
					// CF_decodeDataFromStream turns the stream into the byte array that
					// BitmapFactory decodes below.
					byte[] dataByte_decode = tmp_gooslDec.CF_decodeDataFromStream(bis);
					bis.close();
					// decodeByteArray returns null for bytes it cannot decode, and reSizedBitmap
					// passes null through unchanged.
					Bitmap tmp_bitmap = BitmapFactory.decodeByteArray(dataByte_decode, 0, dataByte_decode.length);
					return reSizedBitmap(context, tmp_bitmap);
				}
				catch(IOException e)
				{
					// 連線失敗，再試一次
				}
				catch(Exception e)
				{
					// Exceptions other than IOException are also retried, after logging.
					// IOExceptions are retried without logging.
					e.printStackTrace();
				}
			}
			// Reached only after three failed attempts. run turns this exception into an error
			// message.
			throw new IOException();
		}
		
		/**
		 * Scales against the enclosing view's current getWidth() and getHeight(), both read from
		 * this background thread. The bitmap size is first taken at a target density of density *
		 * DENSITY_DEFAULT, e.g. 2.0 * 160 = 320.
		 */
		public Bitmap reSizedBitmap(Context p_context, Bitmap p_bitmap)
		{
			Bitmap reSizedBitmap = p_bitmap;
			if(reSizedBitmap != null)
			{
				DisplayMetrics tmp_metrics = context.getResources().getDisplayMetrics();
				
				int tmp_bitmapWidth = p_bitmap.getScaledWidth((int) (tmp_metrics.density * DisplayMetrics.DENSITY_DEFAULT));
				int tmp_bitmapHeight = p_bitmap.getScaledHeight((int) (tmp_metrics.density * DisplayMetrics.DENSITY_DEFAULT));
				
				// 如果圖片寬度大於ImageView寬度，直接進行resize就好
				if(tmp_bitmapWidth > getWidth())
				{
					// 計算縮放比例
					int tmp_width = getWidth();
					// Example: with a view 480 wide and a 960x640 bitmap, the height is 640 *
					// 480/960 = 320, giving 480x320. The aspect ratio is kept, and the height is
					// not capped by getHeight().
					int tmp_height = (int) (tmp_bitmapHeight*(((float)tmp_width)/((float)tmp_bitmapWidth)));				
					reSizedBitmap = Bitmap.createScaledBitmap(reSizedBitmap, tmp_width, tmp_height, true);
				}
				else
				{
					// Both ratios divide by the view width, so the test below only asks whether
					// the bitmap is at least as wide as it is tall.
					float tmp_widthRatio = (float) tmp_bitmapWidth / getWidth();
					float tmp_heightRatio = (float) tmp_bitmapHeight / getWidth();
					// 如果圖片寬度小於ImageView寬度，但是寬度型圖片，直接resize成ImageView寬度就好
					if(tmp_widthRatio >= tmp_heightRatio)
					{
						// 計算縮放比例
						int tmp_width = getWidth();
						// Example: a 300x200 bitmap in a view 480 wide is enlarged to 480x320.
						int tmp_height = (int) (tmp_bitmapHeight*(((float)tmp_width)/((float)tmp_bitmapWidth)));				
						reSizedBitmap = Bitmap.createScaledBitmap(reSizedBitmap, tmp_width, tmp_height, true);
					}
					// 如果是高度型圖片，縮放至高度
					else
					{
						// 計算縮放比例
						int tmp_height = getHeight();
						// Example: a 200x300 bitmap in a view 400 high becomes 266x400, with the
						// width truncated from 266.7.
						int tmp_width = (int) (tmp_bitmapWidth*(((float)tmp_height)/((float)tmp_bitmapHeight)));				
						reSizedBitmap = Bitmap.createScaledBitmap(reSizedBitmap, tmp_width, tmp_height, true);
					}
					
				}
			}
			
			// Returns null input untouched. Otherwise it returns a bitmap whose width or height
			// matches the view.
			return reSizedBitmap;
		}
	}
	
	/**自定義事件：OnDrawPhotoCompletedEventListener**/
	public interface OnDrawPhotoCompletedEventListener
	{
		/**
		 * p_uniqueKey is the key the finished download was started with, -1 when none was given.
		 */
		void onDrawPhotoCompletedEvent(CustomPhotoDownLoadView p_photoDownLoadView, int p_uniqueKey);
	}
}
