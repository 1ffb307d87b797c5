/*
 * Holds the TapTap-specific share fields on top of the AbsShareParam base, built either through
 * the nested Builder or restored from a Parcel. The Builder collects five nullable strings, and
 * build passes the builder itself to the private constructor. readFrom copies an existing param
 * back into a builder so it can be changed and rebuilt. writeToParcel writes the base fields and
 * then the five strings in a fixed order, and the Parcel constructor reads them back in that same
 * order, so the two must change together.
 */
package com.xd.sharing.mix.impl.taptap

import android.os.Parcel
import android.os.Parcelable

import com.xd.sharing.mix.base.AbsShareParam
import com.xd.sharing.mix.base.SharePlatformType

class TapTapShareParam : AbsShareParam<TapTapShareParam, TapTapShareParam.Builder> {

    /**
     * TapTap分享App的id
     */
    val appId: String?

    /**
     * TapTap分享时分享到的圈子的id
     */
    val groupLabelId: String?

    /**
     * TapTap分享内容的话题id，可设置多个
     */
    val hashtagIds: String?

    /**
     * TapTap分享的文字标题
     */
    val title: String?

    /**
     * TapTap分享失败时使用的url
     */
    val failUrl: String?

    private constructor(builder: Builder) : super(builder) {
        this.appId = builder.appId
        this.groupLabelId = builder.groupLabelId
        this.hashtagIds = builder.hashtagIds
        this.title = builder.title
        this.failUrl = builder.failUrl
    }

    /**
     * Reads the base fields first, then the five strings in exactly the order writeToParcel wrote
     * them. Swapping any two would quietly put values into the wrong fields.
     */
    constructor(source: Parcel) : super(source) {
        this.appId = source.readString()
        this.groupLabelId = source.readString()
        this.hashtagIds = source.readString()
        this.title = source.readString()
        this.failUrl = source.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The base fields must come before the subclass fields to match what the Parcel
        // constructor expects.
        super.writeToParcel(dest, flags)
        dest.writeString(this.appId)
        dest.writeString(this.groupLabelId)
        dest.writeString(this.hashtagIds)
        dest.writeString(this.title)
        dest.writeString(this.failUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TapTapShareParam?> =
            object : Parcelable.Creator<TapTapShareParam?> {
                override fun createFromParcel(source: Parcel): TapTapShareParam? {
                    return TapTapShareParam(source)
                }

                override fun newArray(size: Int): Array<TapTapShareParam?> {
                    // Returns an array of the requested size filled with nulls, as
                    // Parcelable.Creator requires.
                    return arrayOfNulls(size)
                }
            }

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    /**
     * Always reports TapTap, whatever the field values.
     */
    override val platform: SharePlatformType
        get() = SharePlatformType.TapTap

    class Builder : AbsShareParam.Builder<TapTapShareParam, Builder>() {

        /**
         * These are internal so the private constructor can read them. Every setter accepts null
         * and returns the same builder for chaining.
         */
        internal var appId: String? = null
        internal var groupLabelId: String? = null
        internal var hashtagIds: String? = null
        internal var title: String? = null
        internal var failUrl: String? = null

        fun setAppId(appId: String?): Builder {
            this.appId = appId
            return this
        }

        fun setGroupLabelId(groupLabelId: String?): Builder {
            this.groupLabelId = groupLabelId
            return this
        }

        fun setHashtagIds(hashtagIds: String?): Builder {
            this.hashtagIds = hashtagIds
            return this
        }

        fun setTitle(title: String?): Builder {
            this.title = title
            return this
        }

        fun setFailUrl(failUrl: String?): Builder {
            this.failUrl = failUrl
            return this
        }

        override fun build(): TapTapShareParam {
            return TapTapShareParam(this)
        }

        /**
         * A null model leaves the builder unchanged. Otherwise super.readFrom copies the base
         * fields, and the five TapTap fields overwrite anything set earlier.
         */
        override fun readFrom(model: TapTapShareParam?): Builder {
            if (model == null) {
                return this
            }
            return super.readFrom(model)
                .setAppId(model.appId)
                .setGroupLabelId(model.groupLabelId)
                .setHashtagIds(model.hashtagIds)
                .setTitle(model.title)
                .setFailUrl(model.failUrl)
        }
    }
}
