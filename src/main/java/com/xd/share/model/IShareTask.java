package com.xd.share.model;

import android.content.Intent;

/**
 * One platform's share, made with the ShareFragment that hosts it and the callback it reports to.
 */
public interface IShareTask {

    void share(ShareTask task);

    /**
     * Drops what the task holds; called when its ShareFragment goes away.
     */
    void release();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
