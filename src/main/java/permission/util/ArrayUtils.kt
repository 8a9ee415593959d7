/*
 * Copies every element of an array, in order, into a new `ArrayList`.
 */
package permission.util

fun <T> Array<T>.toArrayList(): ArrayList<T> {
    val arrayList: ArrayList<T> = arrayListOf()
    for (item in this) arrayList.add(item)
    return arrayList
}
