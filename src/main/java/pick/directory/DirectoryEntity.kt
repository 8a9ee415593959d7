/*
 * Groups images under a directory id and name. Equality and hashing use only the id, so entities
 * with the same id but different names or images compare equal.
 */
package pick.directory

data class DirectoryEntity(
    private val images: MutableList<ImageEntity> = mutableListOf<ImageEntity>(),
    private val id: Int = 0,
    private val name: String? = null
) {
    fun addImage(image: ImageEntity?) {
        // Null images are ignored.
        if (image != null) images.add(image)
    }

    fun getId(): Int {
        return id
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getImages(): MutableList<ImageEntity> {
        return images
    }

    fun getName(): String? {
        return name
    }

    // Directories are equal when their ids match
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DirectoryEntity) return false
        return id == other.id
    }

    override fun hashCode() = id

}
