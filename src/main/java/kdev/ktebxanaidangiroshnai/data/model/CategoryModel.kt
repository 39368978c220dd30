/*
 * Category id and title passed between Android components as a Parcelable. writeToParcel and the
 * nested Creator must write and read the fields in the same order.
 */
package kdev.ktebxanaidangiroshnai.data.model

import android.os.Parcel
import android.os.Parcelable

data class CategoryModel(val catId:Int,val title:String):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeInt(catId)
            writeString(title)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CategoryModel> = Creator()
    }

    class Creator : Parcelable.Creator<CategoryModel> {
        override fun createFromParcel(`in`: Parcel): CategoryModel {
            // Reads the int first, then the string. The !! is needed because readString returns
            // String?, while title is non-null.
            return CategoryModel(`in`.readInt(), `in`.readString()!!)
        }

        override fun newArray(size: Int): Array<CategoryModel?> {
            return arrayOfNulls(size)
        }
    }

}
