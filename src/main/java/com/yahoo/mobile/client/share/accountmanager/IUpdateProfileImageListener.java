package com.yahoo.mobile.client.share.accountmanager;

/**
 * Profile image upload callback interface
 */
public interface IUpdateProfileImageListener {

    /** The image was stored at this address */
    void onSuccess(String imageUrl);

    /** The image could not be uploaded */
    void onFailure(int errorCode, String errorMessage);
}
