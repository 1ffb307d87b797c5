package com.xd.sharing.mix.base

import android.os.Parcel

/**
 * The fields every platform's share takes: an image (a file path or content Uri) and a text. A
 * subclass writes its own fields to a Parcel after these and reads them back in the same order.
 */
abstract class AbsShareParam<P : AbsShareParam<P, B>, B : AbsShareParam.Builder<P, B>> : ISharePlatformParam {

    val imageUrl: String?

    val contentText: String?

    protected constructor(builder: Builder<P, B>) {
        this.imageUrl = builder.imageUrl
        this.contentText = builder.contentText
    }

    protected constructor(source: Parcel) {
        this.imageUrl = source.readString()
        this.contentText = source.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.imageUrl)
        dest.writeString(this.contentText)
    }

    abstract class Builder<P : AbsShareParam<P, B>, B : Builder<P, B>> {

        internal var imageUrl: String? = null
        internal var contentText: String? = null

        fun setImageUrl(imageUrl: String?): B {
            this.imageUrl = imageUrl
            return self()
        }

        fun setContentText(contentText: String?): B {
            this.contentText = contentText
            return self()
        }

        abstract fun build(): P

        /**
         * Copies the base fields of model; a null model leaves the builder unchanged.
         */
        open fun readFrom(model: P?): B {
            if (model == null) {
                return self()
            }
            return setImageUrl(model.imageUrl).setContentText(model.contentText)
        }

        @Suppress("UNCHECKED_CAST")
        private fun self(): B = this as B
    }
}
