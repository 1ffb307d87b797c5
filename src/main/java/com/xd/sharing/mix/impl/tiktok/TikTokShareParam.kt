package com.xd.sharing.mix.impl.tiktok

import android.os.Parcel
import android.os.Parcelable

import com.xd.sharing.mix.base.AbsShareParam
import com.xd.sharing.mix.base.SharePlatformType

/**
 * TikTok share parameters: a video path, or else the image of the base param. Made with Builder.
 */
class TikTokShareParam : AbsShareParam<TikTokShareParam, TikTokShareParam.Builder> {

    /**
     * 分享到TikTok的视频路径，设置后优先于图片
     */
    val videoUrl: String?

    private constructor(builder: Builder) : super(builder) {
        this.videoUrl = builder.videoUrl
    }

    constructor(source: Parcel) : super(source) {
        this.videoUrl = source.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(this.videoUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TikTokShareParam?> =
            object : Parcelable.Creator<TikTokShareParam?> {
                override fun createFromParcel(source: Parcel): TikTokShareParam? {
                    return TikTokShareParam(source)
                }

                override fun newArray(size: Int): Array<TikTokShareParam?> {
                    return arrayOfNulls(size)
                }
            }

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    override val platform: SharePlatformType
        get() = SharePlatformType.TikTok

    class Builder : AbsShareParam.Builder<TikTokShareParam, Builder>() {

        internal var videoUrl: String? = null

        fun setVideoUrl(videoUrl: String?): Builder {
            this.videoUrl = videoUrl
            return this
        }

        override fun build(): TikTokShareParam {
            return TikTokShareParam(this)
        }

        override fun readFrom(model: TikTokShareParam?): Builder {
            if (model == null) {
                return this
            }
            return super.readFrom(model).setVideoUrl(model.videoUrl)
        }
    }
}
