/*
 * Binds each entry of the activity's app list to a card, loading its icon with Picasso and
 * mirroring install and download state held by the activity. Every card shares one CardLook: the
 * RecyclerView is handed to it when the adapter attaches, each holder's glow is set up once when
 * the holder is created, and prepare resets the card on every bind. Glow and reflection are added
 * only after the icon loads and the holder still shows that app. A click opens options for an
 * installed app, or else starts a download.
 */
package com.selvaza.adbstore

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class AppAdapter(private val activity: MainActivity) : RecyclerView.Adapter<AppAdapter.ViewHolder>() {

    /** One look engine shared by every card in this grid. */
    val look = CardLook(activity)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Without the recycler, the restyle pass that CardLook posts on focus changes has nothing
        // to run on.
        look.attach(recyclerView)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.app_icon)
        val title: TextView = view.findViewById(R.id.app_title)
        val progressBar: ProgressBar = view.findViewById(R.id.download_progress)
        val installedIcon: ImageView = view.findViewById(R.id.installed_icon)
        val cv: CardViews
        var key: String? = null  // current app id, guards against recycled binds

        init {
            cv = CardViews(
                view,
                view.findViewById(R.id.img_wrap),
                view.findViewById(R.id.img_box),
                view.findViewById(R.id.glow),
                view.findViewById(R.id.reflect),
                title
            )
            // Done once per holder rather than per bind, since the glow's render effect does not
            // depend on the app.
            look.setupGlow(cv.glow)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = activity.appList[position]
        val appid = app.appid
        holder.key = appid
        // Must run before the new load, so a recycled card drops the previous app's glow,
        // reflection and focus pose.
        look.prepare(holder.cv)

        Picasso.get().load(app.appico).placeholder(R.drawable.ic_placeholder)
            .error(R.drawable.ic_error).fit().centerInside().into(holder.icon, object : Callback {
                override fun onSuccess() {
                    // Ignore a stale load if this holder was rebound meanwhile.
                    if (holder.key != appid) return
                    // Glow and reflection need a bitmap; any other drawable skips them.
                    val bm = (holder.icon.drawable as? BitmapDrawable)?.bitmap ?: return
                    look.art(holder.cv, bm, appid)
                }
                override fun onError(e: Exception?) {}
            })

        val installedPackageName = activity.getInstalledPackageName(app.packname)
        // A null package name means not installed.
        val isInstalled = installedPackageName != null

        holder.title.text = app.apptitle
        // Keeps the title's selected state in line with a recycled view's current focus.
        holder.title.isSelected = holder.itemView.hasFocus()
        holder.installedIcon.visibility = if (isInstalled) View.VISIBLE else View.GONE

        // Restores the bar from the activity's progress map, so an in-progress download reappears
        // after scrolling.
        val savedProgress = activity.downloadProgress[app.appid]
        if (savedProgress != null) {
            holder.progressBar.visibility = View.VISIBLE
            holder.progressBar.progress = savedProgress
        } else {
            holder.progressBar.visibility = View.GONE
        }

        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            look.focus(holder.cv, hasFocus)
        }

        holder.itemView.setOnClickListener {
            // Uses the install state captured at this bind.
            if (isInstalled) {
                activity.showInstalledAppOptionsDialog(app, installedPackageName!!)
            } else {
                // Only one download at a time: it starts when none is running or the running one
                // is this app.
                if (activity.downloadingApp == null || activity.downloadingApp == app.appid) {
                    activity.downloadAndInstallApp(app, holder.progressBar)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return activity.appList.size
    }
}
