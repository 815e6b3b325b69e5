/*
 * Carries one conversion's parameters as a Serializable value, with equality, hashing and a
 * readable form over all eight properties.
 */
package app.convert

import java.io.Serializable

class ConvertRequest(
    val srcPath: String,
    val targetPath: String,
    val startRange: Long,
    val endRange: Long,
    val itemId: Int,
    val data: HashMap<String, String>?,
    var recordId: Int,
    val gain: Int
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ConvertRequest) return false
        // Data maps compare by contents, and a null map matches only another null.
        return srcPath == other.srcPath && targetPath == other.targetPath && startRange == other.startRange && endRange == other.endRange && itemId == other.itemId && data == other.data && recordId == other.recordId && gain == other.gain
    }

    /**
     * Hashes fields in the same order as equals with multiplier 31, and null data adds 0. recordId
     * is mutable, so changing it moves a request already kept in a hash set or map.
     */
    override fun hashCode(): Int {
        var result = srcPath.hashCode()
        result = 31 * result + targetPath.hashCode()
        result = 31 * result + startRange.hashCode()
        result = 31 * result + endRange.hashCode()
        result = 31 * result + itemId
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + recordId
        result = 31 * result + gain
        return result
    }

    override fun toString(): String {
        return "ConvertRequest(srcPath=$srcPath, targetPath=$targetPath, startRange=$startRange, endRange=$endRange, id=$itemId, data=$data, recId=$recordId, gain=$gain)"
    }
}
