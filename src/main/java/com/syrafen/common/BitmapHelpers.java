/*
 * Android bitmap utilities that read image bounds, decode with subsampling, fit sizes by aspect
 * ratio, crop a centered region and save as JPEG or PNG. The decoders pick a power-of-two
 * inSampleSize by halving while both halves stay at or above the accepted size. getCentralRect
 * chains that decode with fitBiggestRect, a crop and a final scale.
 */
package com.syrafen.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapHelpers {
	
	public static BitmapFactory.Options getBitmapOptions(String src) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
		return options;
	}
	
	/**
	 * A bounds-only decode consumes the stream, which is why the four-argument decodeBitmap takes
	 * a second stream.
	 */
	public static BitmapFactory.Options getBitmapOptions(InputStream is) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);
		return options;
	}
	
	/**
	 * Returns null when the file is readable, at most 2 MiB (2,097,152 bytes) and within 1000 px
	 * on each side; otherwise it returns a message for the user.
	 */
	public static String analizeImage(String src) {
		File file = new File(src);
		
		if (!file.canRead())
			return "Nie można odczytać wybranego pliku.";
		
		if (file.length() > 1024 * 1024 * 2)
			return "Plik nie może być większy niż 2MB";
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
				
		if (options.outWidth > 1000 || options.outHeight > 1000)
			return "Żaden z wymiarów grafiki nie może przekraczać 500px";
		
		return null;
	}

	public static Bitmap decodeBitmap(String path, int imgWidth, int imgHeight, int acceptedWidth, int acceptedHeight) {
		int scale = 1;
		
		// scale image
		while (true) {
			// Example: 4000x3000 with 800x600 accepted halves to 2000x1500 (scale 2), then to
			// 1000x750 (scale 4). A further half would give 500, below 800, so decoding uses
			// inSampleSize 4.
			if (imgWidth / 2 < acceptedWidth || imgHeight / 2 < acceptedHeight)
				break;
			
			imgWidth /= 2;
			imgHeight /= 2;
			scale *= 2;
		}
		
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, o2);
	}

	public static Bitmap decodeAndScaleBitmap(String path, int imgWidth, int imgHeight, int acceptedWidth, int acceptedHeight) {
		int scale = 1;
		
		// scale image
		while (true) {
			if (imgWidth / 2 < acceptedWidth || imgHeight / 2 < acceptedHeight)
				break;
			
			imgWidth /= 2;
			imgHeight /= 2;
			scale *= 2;
		}
		
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		Bitmap bmp = BitmapFactory.decodeFile(path, o2);		
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		// The longer side is pinned to the accepted size, and squares take the height branch; e.g.
		// a 1000x500 decode into 800x600 has ratio 2.0 and becomes 800x400.
		float ratio = (float)bw / bh;

		// fit image
		if (bw > bh) {
			bw = acceptedWidth;
			bh = (int) (bw / ratio);
		} else {
			bh = acceptedHeight;
			bw = (int) (bh * ratio);
		}
		
		Bitmap r = Bitmap.createScaledBitmap(bmp, bw, bh, false);
		bmp.recycle();
		
		return r;
	}
	
	public static Bitmap decodeBitmap(String path, int acceptedWidth, int acceptedHeight) {
		BitmapFactory.Options options = getBitmapOptions(path);
		
		Dbg.d("bitmap options: " + options);
		
		if (options != null) {
			Dbg.d("  outWidth: " + options.outWidth);
			Dbg.d("  outHeight: " + options.outHeight);
		}
		
		int imgWidth = options.outWidth;
		int imgHeight = options.outHeight;
		int scale = 1;
		
		// scale image
		while (true) {
			if (imgWidth / 2 < acceptedWidth || imgHeight / 2 < acceptedHeight)
				break;
			
			imgWidth /= 2;
			imgHeight /= 2;
			scale *= 2;
		}
		
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		Dbg.d("  scale: " + o2.inSampleSize);
		return BitmapFactory.decodeFile(path, o2);
	}
	
	/**
	 * Decodes is but measures is2, since a bounds-only decode consumes its stream; both streams
	 * must hold the same image.
	 */
	public static Bitmap decodeBitmap(InputStream is, InputStream is2, int acceptedWidth, int acceptedHeight) {
		BitmapFactory.Options options = getBitmapOptions(is2);
		Dbg.d("get bitmap options" + options);
		int imgWidth = options.outWidth;
		int imgHeight = options.outHeight;
		int scale = 1;
		
		// scale image
		while (true) {
			if (imgWidth / 2 < acceptedWidth || imgHeight / 2 < acceptedHeight)
				break;
			
			imgWidth /= 2;
			imgHeight /= 2;
			scale *= 2;
		}
		
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;		
		Bitmap bmp = BitmapFactory.decodeStream(is, null, o2);
		return bmp;
	}
	
	public static Point getBestFit(int w, int h, int acc_w, int acc_h) {
		Dbg.d("get best fit: " + w + ", " + h + " -> " + acc_w + ", " + acc_h);
		int resw;
		int resh;
		
		float ratio = (float) w / (float) h;
		float acc_ratio = (float) acc_w / (float) acc_h;
		
		// A relatively wider source is pinned to acc_w, otherwise to acc_h; e.g. 1600x800 into
		// 800x800 gives 800x400.
		if (ratio > acc_ratio) {
			resh = (int)(acc_w / ratio);
			resw = acc_w;
		} else {
			resh = acc_h;
			resw = (int)(acc_h * ratio);
		}
		
		return new Point(resw, resh);
	}
	
	public static Point getBestImageFit(String url, int acc_w, int acc_h) {
		BitmapFactory.Options options = getBitmapOptions(url);
		int imgw = options.outWidth;
		int imgh = options.outHeight;
		
		return getBestFit(imgw, imgh, acc_w, acc_h);
	}
	
	private static Rect makeRect(int l, int t, int w, int h) {
		return new Rect(l, t, l + w, t + h);
	}
	
	/**
	 * Builds a full-width crop with the target ratio, centered vertically. It returns null when
	 * top goes negative, i.e. when the needed height exceeds cur_h by 2 px or more, since integer
	 * division rounds -1/2 to 0.
	 */
	private static Rect getWFit(int cur_w, int cur_h, int acc_w, int acc_h) {
		Rect r;
		int w = cur_w;
		int h = (int) (w / ((float)acc_w / acc_h));
		int l = (cur_w - w) / 2;
		int t = (cur_h - h) / 2;
		r = makeRect(l, t, w, h);
		
		if (isRectOk(r))
			return r;
		else
			return null;
	}
	
	private static Rect getHFit(int cur_w, int cur_h, int acc_w, int acc_h) {
		Rect r;
		int h = cur_h;
		int w = (int) (h * ((float)acc_w / (float)acc_h));
		int l = (cur_w - w) / 2;
		int t = (cur_h - h) / 2;
		r = makeRect(l, t, w, h);
				
		if (isRectOk(r))
			return r;
		else
			return null;
	}
	
	
	private static long getRectField(Rect r) {
		return r.width() * r.height();
	}
	
	private static boolean isRectOk(Rect r) {
		return r.left >= 0 && r.top >= 0;
	}
	
	/**
	 * Returns whichever of the full-height and full-width crops fits, and the larger by area when
	 * both do, with ties going to full-width. E.g. a 1000x500 source with a 400x400 target:
	 * full-height gives (250,0)-(750,500), while full-width needs 1000 px of height and fails.
	 */
	public static Rect fitBiggestRect(int cur_w, int cur_h, int acc_w, int acc_h) {
		
		Rect xr = getHFit(cur_w, cur_h, acc_w, acc_h);
		
		if (xr == null)
			return getWFit(cur_w, cur_h, acc_w, acc_h);
		
		Rect rr = getWFit(cur_w, cur_h, acc_w, acc_h);
		if (rr == null)
			return xr;
		
		float feld1 = getRectField(rr);
		float feld2 = getRectField(xr);
		
		if (feld2 > feld1)
			return xr;
		else
			return rr;
	}
	
	/**
	 * Logs and returns null on any failure, including a failed decode.
	 */
	public static Bitmap getCentralRect(String url, int acc_w, int acc_h) {
		try {
			Bitmap dst_bmp;
			Dbg.d("decoding " + url);
			Bitmap src_bmp = decodeBitmap(url, acc_w, acc_h);
			
			Dbg.d("decoded: " + src_bmp);
			
			int cur_w = src_bmp.getWidth();
			int cur_h = src_bmp.getHeight();
	
			Dbg.d("source resolution wxh " + cur_w + " " + cur_h);
			Dbg.d("desired resolution wxh " + acc_w + " " + acc_h);
	
			Rect best = fitBiggestRect(cur_w, cur_h, acc_w, acc_h);
			int l = best.left;
			int t = best.top;
			int w = best.width();
			int h = best.height();
			
			Dbg.d("creating dest from src bitmap (" + l + ", " + t + ") " + w + " " + h);
			Bitmap dst_bmp0 = Bitmap.createBitmap(src_bmp, l, t, w, h);
			// Only an offset crop is scaled to exactly acc_w x acc_h; a crop at (0,0) is returned
			// at its own size.
			if (l > 0 || t > 0) {
				src_bmp.recycle();
				Dbg.d("rect src is " + dst_bmp0.getWidth() + "x" + dst_bmp0.getHeight());
				dst_bmp = Bitmap.createScaledBitmap(dst_bmp0, acc_w, acc_h, true);
				dst_bmp0.recycle();
				Dbg.d("dst_bmp src is " + dst_bmp.getWidth() + "x" + dst_bmp.getHeight());
			} else
				dst_bmp = dst_bmp0;
			
			return dst_bmp;
		} catch (Exception e) {
			Dbg.e(e);
			return null;
		}
	}

	/**
	 * Saves as JPEG at quality 80. The stream goes to Helpers.closeStream whether or not compress
	 * throws, while an IOException from opening the file reaches the caller.
	 */
	public static boolean saveImage(Bitmap src, File f) throws IOException {
		
		FileOutputStream out;
		
		out = new FileOutputStream(f);
		
		try {
			return src.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			Helpers.closeStream(out);
		}
	}
	
	public static boolean saveImagePng(Bitmap src, File f) throws IOException {
		FileOutputStream out;
		
		out = new FileOutputStream(f);
		
		try {
			// PNG is lossless, so compress ignores the quality value.
			return src.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			Helpers.closeStream(out);
		}
	}
}
