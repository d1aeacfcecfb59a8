/*
 * Carries a money total with an income or expense type and makes it Parcelable, writing and
 * reading its two fields in the same order.
 */
package com.belnerel.bk.bean.db

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IntDef

/**
 * @Desc:        杂七杂八的统计数据
 */
class TotalData(var totalMoney: Double = 0.0, // 总金额
                var type: Int = 0 // 类型，收入还是支出
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<TotalData> {
        override fun createFromParcel(parcel: Parcel): TotalData {
            return TotalData(parcel)
        }

        override fun newArray(size: Int): Array<TotalData?> {
            return arrayOfNulls(size)
        }

        const val TYPE_INCOME = 0 // 收入汇总类型
        const val TYPE_EXPENSE = 1 // 支出汇总类型
    }

    /**
     * Source-only IntDef that limits annotated ints to TYPE_INCOME or TYPE_EXPENSE.
     */
    @IntDef(value = [TYPE_INCOME, TYPE_EXPENSE])
    @Retention(AnnotationRetention.SOURCE)
    annotation class Type

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeDouble(totalMoney)
            writeInt(type)
        }
    }

    /**
     * Reads totalMoney then type, matching writeToParcel; changing one order without the other
     * corrupts both values.
     */
    constructor(parcel: Parcel) : this() {
        parcel.apply {
            totalMoney = readDouble()
            type = readInt()
        }
    }
}
