/*
 * Describes one media folder: id, name, item count and type value, with isAll marking the folder
 * that holds everything. assetCount, isAll and modifiedDate are mutable and all feed equals and
 * hashCode. Changing one after the entity is stored in a hash set or used as a map key breaks
 * lookups for it.
 */
package media.asset

class AssetPathEntity(
    val id: String,
    val name: String,
    var assetCount: Int,
    val typeInt: Int,
    // 是否是全部文件夹
    var isAll: Boolean = false,
    var modifiedDate: Long? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AssetPathEntity) return false

        if (id != other.id) return false
        if (name != other.name) return false
        if (assetCount != other.assetCount) return false
        if (typeInt != other.typeInt) return false
        if (isAll != other.isAll) return false
        if (modifiedDate != other.modifiedDate) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + assetCount
        result = 31 * result + typeInt
        // The flag adds 1 or 0, so two folders differing only in isAll hash differently.
        result = 31 * result + (if (isAll) 1 else 0)
        // A null date contributes 0.
        result = 31 * result + (modifiedDate?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AssetPathEntity(id=$id, name=$name, assetCount=$assetCount, typeInt=$typeInt, isAll=$isAll, modifiedDate=$modifiedDate)"
    }
}
