/*
 * Adapts a list of `DirectoryEntity` values to list rows. Each row shows the directory name, its
 * image count in parentheses and a cover thumbnail loaded through Glide. A `ViewHolder` is created
 * once per inflated row and stored in the row's tag. Recycled rows reuse their holder and only
 * rebind to the entity at the new position.
 */
package pick.directory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.dordevex.picsstitch.R

class DirectoryAdapter(
    private val glide: RequestManager?,
    private val directories: List<DirectoryEntity>
) : BaseAdapter() {
    override fun getCount(): Int {
        return directories.size
    }

    override fun getItem(position: Int): Any {
        return directories[position]
    }

    override fun getItemId(position: Int): Long {
        // An empty list yields id 0 instead of indexing.
        if (directories.size > 0) {
            return directories[position].getId().toLong()
        }
        return 0L
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var rowView = convertView
        // Only a fresh inflation creates a holder, so every recycled `convertView` is expected to
        // carry a `ViewHolder` tag.
        if (rowView == null) {
            rowView = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_directory, parent, false)

            val holder = ViewHolder(rowView, glide = glide)
            rowView.tag = holder
            holder.bind(directories[position])
        } else {
            (rowView.tag as ViewHolder).bind(directories[position])
        }
        return rowView
    }

    class ViewHolder(view: View, private val glide: RequestManager?) {
        private var image: ImageView? = null
        private var name: TextView? = null
        private var count: TextView? = null

        init {
            image = view.findViewById(R.id.image)
            name = view.findViewById(R.id.name)
            count = view.findViewById(R.id.count)
        }

        fun bind(directory: DirectoryEntity?) {
            if (directory != null) {
                name?.text = directory.getName()
                // A directory holding 12 images shows "(12)".
                count?.text = ("(" + directory.getImages().size + ")")
                val requestOptions = RequestOptions()
                requestOptions.centerCrop().dontAnimate().placeholder(R.mipmap.img_loading)
                // The first image is the cover, and a null Glide manager skips loading.
                if (image != null && (directory.getImages().size) > 0) {
                    val cover = directory.getImages()[0]
                    glide?.applyDefaultRequestOptions(requestOptions)?.load(cover.getUri())?.into(image!!)
                }
            }
        }
    }
}
