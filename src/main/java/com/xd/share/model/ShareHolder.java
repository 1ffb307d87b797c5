package com.xd.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * What to share. The share type tells the tasks which fields count: TYPE_LINK (a link, or text for
 * LINE), TYPE_BITMAP (bitmaps), TYPE_LINK_QUOTE (a link with the message as its quote),
 * TYPE_IMAGE_URI (an image file or content Uri). Twitter/X takes message, link and image whatever
 * the type.
 */
public class ShareHolder {

    public static final int TYPE_LINK = 1;
    public static final int TYPE_BITMAP = 2;
    public static final int TYPE_LINK_QUOTE = 3;
    public static final int TYPE_IMAGE_URI = 4;

    private final int shareType;
    private final String message;
    private final String linkUrlString;
    private final List<Bitmap> bitmap;
    private final Uri imageUri;

    private ShareHolder(Builder builder) {
        this.shareType = builder.shareType;
        this.message = builder.message;
        this.linkUrlString = builder.linkUrlString;
        this.bitmap = builder.bitmap;
        this.imageUri = builder.imageUri;
    }

    public int getShareType() {
        return shareType;
    }

    public String getMessage() {
        return message;
    }

    public String getLinkUrlString() {
        return linkUrlString;
    }

    public List<Bitmap> getBitmap() {
        return bitmap;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public static class Builder {
        private int shareType;
        private String message = "";
        private String linkUrlString = "";
        private final List<Bitmap> bitmap = new ArrayList<>();
        private Uri imageUri;

        public Builder setShareType(int shareType) {
            this.shareType = shareType;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setLinkUrl(String linkUrlString) {
            this.linkUrlString = linkUrlString;
            return this;
        }

        public Builder addBitmap(Bitmap bitmap) {
            this.bitmap.add(bitmap);
            return this;
        }

        public Builder setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public ShareHolder build() {
            return new ShareHolder(this);
        }
    }
}
