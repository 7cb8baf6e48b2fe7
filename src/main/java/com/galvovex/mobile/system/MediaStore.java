package com.galvovex.mobile.system;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * 系统媒体库的入口
 */
public class MediaStore {

	public static class Images {
		public static class Media {
			public static final Uri EXTERNAL_CONTENT_URI = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		public static class Thumbnails {
			public static Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options) {
				return android.provider.MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
			}
		}
	}

	public static class Video {
		public static class Media {
			public static final Uri EXTERNAL_CONTENT_URI = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}

		public static class Thumbnails {
			public static Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options) {
				return android.provider.MediaStore.Video.Thumbnails.getThumbnail(cr, origId, kind, options);
			}
		}
	}
}
