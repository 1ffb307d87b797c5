/*
 * Shares links, quoted links and photos to Facebook through the SDK's ShareDialog, turning each
 * ShareHolder type into the matching share content and reporting the outcome to an
 * XDGShareCallback. The constructor creates a CallbackManager at once but builds the dialog later,
 * through a Handler post. The callback registered on the dialog maps SDK success, cancel and error
 * onto the XDG callback. Results only arrive if the host passes its activity results to
 * onActivityResult, which hands them to the CallbackManager. After release both references are
 * null, so later shows and forwarded results are ignored.
 */
package com.xd.share.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.xd.intl.common.utils.FileUtils;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.XDLogger;
import com.xd.share.callback.XDGShareCallback;
import com.xd.share.model.IShareTask;
import com.xd.share.model.ShareFragment;
import com.xd.share.model.ShareHolder;
import com.xd.share.model.ShareTask;

import java.util.ArrayList;
import java.util.List;

public class FacebookShareTaskImpl implements IShareTask {

    /**
     * Routes activity results back to the callback registered on the dialog; set in the
     * constructor and cleared by release.
     */
    private CallbackManager mCallbackManager;
    /**
     * Null until the posted Runnable has run, and null again after release; show checks it before
     * use.
     */
    private ShareDialog mShareDialog;
    private XDGShareCallback shareCallback;

    public FacebookShareTaskImpl(final ShareFragment shareFragment, XDGShareCallback shareCallback) {
        mCallbackManager = CallbackManager.Factory.create();
        this.shareCallback = shareCallback;
        // new Handler() binds to the looper of the calling thread, so the constructor must run on
        // a thread that has one, and the dialog is created only after the current message
        // finishes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mShareDialog = new ShareDialog(shareFragment);
                // Registering ties the dialog's outcome to mCallbackManager, which only delivers
                // it when onActivityResult is fed the matching result.
                mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        if (shareCallback != null) {
                            shareCallback.shareSuccess();
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (shareCallback != null) {
                            shareCallback.shareCancel();
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // The error is logged with a prefix, but the callback receives only the
                        // raw SDK message.
                        String message = "facebook share error: " + error.getMessage();
                        XDLogger.e(message);
                        if (shareCallback != null) {
                            shareCallback.shareFailed(error.getMessage());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void share(ShareTask task) {

        ShareHolder shareHolder = task.holder();

        switch (shareHolder.getShareType()) {
            case ShareHolder.TYPE_LINK:
                ShareContent newsFeedContent = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareHolder.getLinkUrlString())).build();
                show(newsFeedContent);
                break;

            case ShareHolder.TYPE_LINK_QUOTE:
                ShareContent quotedLinkContent = new ShareLinkContent.Builder()
                        .setQuote(shareHolder.getMessage())
                        .setContentUrl(Uri.parse(shareHolder.getLinkUrlString()))
                        .build();
                show(quotedLinkContent);
                break;

            case ShareHolder.TYPE_BITMAP:
                List<SharePhoto> sharePhotos = new ArrayList<>();
                // Null entries are skipped, so bitmaps [a, null, b] give a two-photo post; the
                // content is still built and shown even if every entry was null.
                for (Bitmap bitmap : shareHolder.getBitmap()) {
                    if (bitmap == null) continue;
                    SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bitmap).build();
                    sharePhotos.add(sharePhoto);
                }
                SharePhotoContent multiplePhotoContent = new SharePhotoContent.Builder()
                        .addPhotos(sharePhotos)
                        .build();
                show(multiplePhotoContent);
                break;

            case ShareHolder.TYPE_IMAGE_URI:
                Uri imageUri = shareHolder.getImageUri();
                // A null URI fails at once through the callback, and no dialog is shown.
                if (imageUri == null) {
                    if (shareCallback != null) {
                        shareCallback.shareFailed("facebook share error, imageUri is null.");
                    }
                    return;
                }
                SharePhotoContent singlePhotoContent = null;
                // Content and file URIs are handed to the SDK as the image URL; any other URI is
                // treated as a plain path and resolved below.
                if (FileUtils.isContentScheme(imageUri) || FileUtils.isFileScheme(imageUri)) {
                    SharePhoto sharePhoto = new SharePhoto.Builder().setImageUrl(imageUri).build();
                    singlePhotoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
                } else {
                    try {
                        String imagePath = imageUri.getPath();
                        // First asks FileUtils for a content URI for the path, then falls back to
                        // decoding the file into a bitmap.
                        Uri contentUri = FileUtils.getImageContentUriByFilePath(LifeUtil.getApp(), imagePath);
                        if (contentUri != null) {
                            SharePhoto sharePhoto = new SharePhoto.Builder().setImageUrl(contentUri).build();
                            singlePhotoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                            if (bitmap != null) {
                                SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bitmap).build();
                                singlePhotoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();
                            } else if (shareCallback != null) {
                                shareCallback.shareFailed("facebook share error, image not found: " + imagePath);
                            }
                        }
                    } catch (Throwable throwable) {
                        // Any Throwable from the lookup or the decode is logged and reported;
                        // singlePhotoContent stays null, so no dialog follows.
                        String message = "facebook share error: " + throwable.getMessage();
                        XDLogger.e(message);
                        if (shareCallback != null) {
                            shareCallback.shareFailed(message);
                        }
                    }
                }
                // When neither the lookup nor the decode yields content, the share fails.
                if (singlePhotoContent != null) {
                    show(singlePhotoContent);
                }
                break;

            // Types not handled above are reported as failures without opening the dialog.
            default:
                if (shareCallback != null) {
                    shareCallback.shareFailed("unsupported share type:" + shareHolder.getShareType());
                }
        }
    }

    /**
     * AUTOMATIC mode lets the SDK pick how the dialog is presented; if the dialog has not been
     * created yet or was released, nothing is shown and no callback fires.
     */
    private void show(ShareContent content) {
        if (mShareDialog != null) {
            mShareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }
    }

    @Override
    public void release() {
        // Dropping both references makes show and onActivityResult do nothing afterwards; the XDG
        // callback itself is kept.
        mCallbackManager = null;
        mShareDialog = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Guarded because release may have cleared the manager before a late result arrives.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
